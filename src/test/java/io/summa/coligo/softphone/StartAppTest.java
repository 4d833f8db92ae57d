/*
 * Walks the real launch path. The test reads the launcher intent from the package manager and
 * builds SplashActivity. It then builds each next activity from the intent the previous one
 * started, filling in the login form along the way. waitForStoredSignIn runs before MainActivity
 * is built, so the main screen starts after the sign-in has been stored. The static show helper
 * prints the decor view tree through the recursive dump and draws the same view into a PNG under
 * the class's NATIVE graphics mode.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.summa.coligo.softphone.activity.LoginActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.SplashActivity;

/**
 * The start: runs the real App and the manifest's launcher activity under Robolectric, follows
 * the screens it opens, prints the view tree of the screen it reaches and writes a screenshot
 * to target/screenshots/start.png.
 * Run: mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void signsInThroughTheLoginScreenToTheMainScreen() throws Exception {
        // The host is started inside the test rather than in a setUp method, and the finally block
        // stops it even when an assertion fails.
        AppHost host = AppHost.start();
        try {
            String pkg = host.app.getPackageName();
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(pkg);
            assertNotNull("no launcher activity", launch);
            // The manifest's launcher activity must be SplashActivity.
            assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // On a fresh host with no one signed in, the splash screen is expected to hand over to
            // LoginActivity.
            Intent next = AppHost.nextStarted(splash);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            ((EditText) login.findViewById(R.id.username)).setText("anna");
            ((EditText) login.findViewById(R.id.password)).setText("anna-pass");
            login.findViewById(R.id.btnSignIn).performClick();
            next = AppHost.nextStarted(login);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            AppHost.waitForStoredSignIn(host.app);

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            AppHost.idle();
            show(main, "start.png");
        } finally {
            host.stop();
        }
    }

    /** Prints the activity's view tree and writes its screenshot under target/screenshots. */
    static void show(Activity activity, String fileName) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        dump(root, "");
        // The bitmap takes the decor view's laid-out size. With the class qualifiers
        // w360dp-h640dp-xhdpi and xhdpi's factor of 2, that is 720 by 1280 pixels when the decor
        // view fills the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the default target/screenshots directory.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), fileName);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect. The assertion fails if
            // compress returns false.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // Views without an id get no label; the others are labelled by their resource name.
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        // EditText and Button are subclasses of TextView, so their text is printed too.
        String text = view instanceof android.widget.TextView
                ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks the tree depth first, adding two spaces of indent for each level.
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws a RuntimeException for an id that is not a resource, such as one
     * made with View.generateViewId. The id is then printed in hex instead.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(view.getId());
        }
    }
}
