package io.summa.coligo.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.summa.coligo.grid.GridService;

/**
 * Plays the part of the system for the app under Robolectric: binds the app's bound services
 * to real instances, as Android would.
 */
final class AppHost {

    private AppHost() {
    }

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        bind(app, GridService.class);
        bind(app, AppService.class);
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
