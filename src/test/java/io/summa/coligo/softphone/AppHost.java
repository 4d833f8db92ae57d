package io.summa.coligo.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gridserver.GridServer;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.GridService;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.grid.configuration.ConfigurationBuilder;
import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.phonebook.local.LocalContactsProvider;
import io.summa.coligo.softphone.activity.LoginActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.SplashActivity;
import io.summa.coligo.softphone.helper.CallHelper;

/**
 * Plays the part of the system for the app under Robolectric: starts the stand-in Grid server,
 * points the SDK at it (localhost, SSL off; the meetings web app's address is a whole URL, as the
 * build's MEETINGS_URL is) and binds the app's bound services to real
 * instances, as Android would.
 */
final class AppHost {

    private static final long WAIT_MS = 20000;

    final GridServer server;
    final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** The main screen that signIn reached, to move it through its lifecycle. */
    ActivityController<MainActivity> mainScreen;

    private AppHost(GridServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    static AppHost start() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        freshProcess();
        GridServer server = GridServer.start(0);
        // late callbacks of an earlier test may have rebuilt a Grid for that test's server
        GridProvider.INSTANCE.onContextDestroy();
        pointAt(server);
        AppHost host = new AppHost(server);
        host.bind(GridService.class);
        host.bind(AppService.class);
        return host;
    }

    /** Points the SDK at the server (localhost, SSL off); takes effect when the Grid is next built. */
    static void pointAt(GridServer server) {
        Endpoint endpoint = new Endpoint("localhost:" + server.port(), "Main server", false);
        GridProvider.INSTANCE.setConfiguration(new ConfigurationBuilder()
                .setMainEndpoint(endpoint)
                .setMeetingsEndpoint(new Endpoint("http://localhost:" + server.httpPort() + "/", "Meetings", false))
                .build());
    }

    /**
     * Each test starts the app as a new process would: the app's singletons that keep an earlier
     * test's application or state are dropped.
     */
    private static void freshProcess() throws Exception {
        CallLogHelper.INSTANCE = null;
        LocalContactsProvider.INSTANCE.set(null);
        Field callHelper = CallHelper.class.getDeclaredField("INSTANCE");
        callHelper.setAccessible(true);
        callHelper.set(null, null);
    }

    void stop() {
        if (mainScreen != null) {
            // The main screen's lists are registered with the SDK's process-wide providers: it is
            // closed as the system would close it, so that no later test's data reaches them.
            try {
                mainScreen.destroy();
            } catch (RuntimeException e) {
                System.out.println("AppHost: closing the main screen: " + e);
            }
        }
        GridProvider.INSTANCE.onContextDestroy();
        // The SDK's stores are process-wide: drop the stored login and close the databases, so
        // that the next test starts as a fresh install. The store refuses the main thread.
        Thread wipe = new Thread(AuthModelProvider.INSTANCE::deleteModel);
        wipe.start();
        try {
            wipe.join(WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        DataManager.MEMORY.onContextDestroy();
        DataManager.FILESYSTEM.onContextDestroy();
        server.stop();
    }

    /**
     * Plays the system for the services the app asks to start (Robolectric only records them):
     * waits until the app asks for the first one, then creates each service once and hands it the
     * start command, as Android would, and so on for the services those start. The other records
     * are the screens' bindings (Robolectric records a bind as a start) and are dropped. Returns
     * the classes started, in order.
     */
    List<Class<?>> runStartedServices(Class<? extends Service> first) throws ClassNotFoundException {
        List<Intent> pending = new ArrayList<>();
        waitFor(first.getSimpleName() + " to be started", () -> {
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (first.getName().equals(intent.getComponent().getClassName())) {
                    pending.add(intent);
                    return true;
                }
            }
            return false;
        });
        shadowOf(app).clearStartedServices();
        List<Class<?>> started = new ArrayList<>();
        while (!pending.isEmpty()) {
            Intent intent = pending.remove(0);
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, started.size() + 1);
            started.add(serviceClass);
            idle();
            pending.addAll(shadowOf(app).getAllStartedServices());
            shadowOf(app).clearStartedServices();
        }
        return started;
    }

    /**
     * Launches the app as the launcher does and signs in through the login screen's own fields
     * and button; returns the main screen it opens.
     */
    MainActivity signIn(String username, String password) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = nextStarted(splash);
        if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            ((EditText) login.findViewById(R.id.username)).setText(username);
            ((EditText) login.findViewById(R.id.password)).setText(password);
            login.findViewById(R.id.btnSignIn).performClick();
            next = nextStarted(login);
        }
        waitForStoredSignIn(app);
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return mainScreen.get();
    }

    /**
     * Waits until the sign-in is stored (the login and the logged-in flag), which the SDK does on
     * another thread after it reports CONNECTED; on a device the next screen starts later than that.
     */
    static void waitForStoredSignIn(Context context) {
        waitFor("the stored sign-in", () -> AuthModelProvider.INSTANCE.getActiveModel() != null
                && GridProvider.INSTANCE.obtain(context).isUserLoggedIn());
    }

    /** Idles the main looper until the condition holds; fails after a bounded wait. */
    static void waitFor(String what, BooleanSupplier condition) {
        long wallEnd = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > wallEnd) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for the app's delayed posts. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private void bind(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.put(serviceClass, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
