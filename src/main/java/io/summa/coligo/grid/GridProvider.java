/*
 * Holds the single Grid for the process and chooses which configuration creates it. obtain and
 * onContextCreate create the Grid lazily from the application context. They use a configuration
 * set through setConfiguration if there is one, and otherwise read one by reflection from the
 * app's generated BuildConfig class. onContextDestroy tears the Grid down and clears it, so the
 * next obtain builds a fresh one while keeping the configuration. Creation failures are logged,
 * not thrown, so callers must handle a null Grid.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.util.Log;

import io.summa.coligo.grid.configuration.Configuration;
import io.summa.coligo.grid.configuration.ConfigurationBuilder;
import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.context.ContextLifecycle;

import java.lang.reflect.Field;

public enum GridProvider implements GridProvide, ContextLifecycle {
    /**
     * The enum's one constant is the singleton. Its state lives in the constant body, and obtain,
     * onContextCreate and onContextDestroy synchronize on it.
     */
    INSTANCE {

        private final String tag = GridProvider.class.getSimpleName();

        private Grid grid;
        private Configuration configuration;

        @Override
        public synchronized Grid obtain(final Context context) {
            if (grid == null) {
                onContextCreate(context);
            }

            return grid;
        }

        @Override
        public void setConfiguration(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public Configuration getConfiguration() {
            return configuration;
        }

        @Override
        public synchronized void onContextCreate(final Context context) {
            if (grid != null) {
                Log.w(tag, "Grid is already initialized.");

                return;
            }

            // Only the application context is passed on, so the Grid does not keep a reference to
            // the calling Service or Activity.
            final Context applicationContext = context.getApplicationContext();

            if (grid == null) {
                synchronized (Grid.class) {
                    if (grid == null) {
                        // Builds the fully qualified name of the app's BuildConfig, so package a.b
                        // gives a.b.BuildConfig. The class is looked up in the application's
                        // package, not in this library's package.
                        final String classPath = applicationContext.getPackageName() + "." + BuildConfig.class.getSimpleName();
                        try {
                            final Class<?> config = Class.forName(classPath);

                            initFromBuildConfiguration(config);
                        } catch (ClassNotFoundException ex) {
                            Log.e(tag, ex.getMessage(), ex);
                        }

                        try {
                            // Throws IllegalArgumentException when neither source produced a
                            // configuration, and the catch leaves grid null.
                            grid = new GridFactory(applicationContext, configuration).build();

                            Log.i(tag, "Grid instance CREATED: " + grid);
                        } catch (IllegalArgumentException ex) {
                            Log.e(tag, ex.getMessage(), ex);
                        }
                    }
                }
            }

            if (grid != null) {
                // Reached with a non-null grid only when this call created it, because an existing
                // Grid returns early above. The Grid therefore gets its create callback once per
                // instance.
                grid.onContextCreate(applicationContext);
            } else {
                Log.e(tag, "No Grid instantiated.");
            }
        }

        @Override
        public synchronized void onContextDestroy() {

            if (grid != null) {
                grid.onContextDestroy();

                Log.i(tag, "Grid instance DESTROYED: " + grid);

                grid = null;
            } else {
                Log.w(tag, "Grid is already un initialized.");
            }
        }

        // A configuration set explicitly wins and is only logged. Otherwise five public static
        // fields are read, and the Object passed to get is ignored for static fields. If any field
        // is missing, a warning is logged and configuration stays null.
        private void initFromBuildConfiguration(final Class<?> config) {
            if (configuration != null) {
                final boolean hasSSLEnabled = configuration.isSsl();
                final String message = String.format("Grid configuration provided by end-user: %s, %s, %b",
                        configuration.getMainEndpoint().getUrl(),
                        configuration.getMeetingsEndpoint().getUrl(),
                        hasSSLEnabled);
                Log.i(tag, message);
                return;
            }

            try {
                final Field SSL = config.getField("SSL");
                final Field SSL_HASH = config.getField("SSL_HASH");
                final Field SERVER_URL = config.getField("SERVER_URL");
                final Field MEETINGS_URL = config.getField("MEETINGS_URL");
                final Field MEETINGS_SSL_HASH = config.getField("MEETINGS_SSL_HASH");

                final boolean hasSSLEnabled = (Boolean) SSL.get(new Object());
                final String sslHash = (String) SSL_HASH.get(new Object());
                final String serverUrl = (String) SERVER_URL.get(new Object());
                final String meetingsServerUrl = (String) MEETINGS_URL.get(new Object());
                final String meetingsServerSSLHash = (String) MEETINGS_SSL_HASH.get(new Object());

                final String message = String.format("Grid configuration provided by Gradle plugin: %s, %s, %b, %s, %s", serverUrl, meetingsServerUrl, hasSSLEnabled, sslHash, meetingsServerSSLHash);
                Log.i(tag, message);

                final Endpoint mainEndpoint = new Endpoint(serverUrl, "Main server", hasSSLEnabled, sslHash);
                // The meetings endpoint reuses the main endpoint's SSL flag; only its URL and hash
                // come from separate fields.
                final Endpoint meetingsEndpoint = new Endpoint(meetingsServerUrl, "Meetings", mainEndpoint.isSsl(), meetingsServerSSLHash);

                configuration = new ConfigurationBuilder()
                        .setMainEndpoint(mainEndpoint)
                        .setMeetingsEndpoint(meetingsEndpoint)
                        .build();
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
                Log.w(tag, "No Grid configuration provided by Gradle plugin");
            }
        }
    }
}
