package io.summa.coligo.softphone;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;

import io.summa.coligo.softphone.activity.MainActivity;

/**
 * Avatars that Glide loads from the stand-in server's HTTP server, by the names the roster,
 * the phonebook and the settings give, into the roster, the phonebook and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class AvatarsTest {

    private AppHost host;

    @After
    public void stop() {
        // host stays null when AppHost.start throws, and then there is nothing to stop.
        if (host != null) {
            host.stop();
        }
    }

    /** The image Glide put into the view, or null while it shows its placeholder. */
    private static Bitmap loaded(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            // Layer 1 of a TransitionDrawable is the one the crossfade ends on, the loaded image;
            // layer 0 is what it fades from.
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // Glide may wrap the image, e.g. to square it.
        drawable = drawable == null ? null : drawable.getCurrent();
        if (drawable instanceof GlideBitmapDrawable) {
            return ((GlideBitmapDrawable) drawable).getBitmap();
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private Bitmap served(String name) throws Exception {
        try (InputStream in = new URL("http://localhost:" + host.server.httpPort() + "/avatars/" + name).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static boolean sameCentre(Bitmap a, Bitmap b) {
        int x = a.getPixel(a.getWidth() / 2, a.getHeight() / 2);
        int y = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Each channel may differ by up to 8, which absorbs resampling; for example centres
        // (200,10,10) and (195,14,10) count as the same.
        return Math.abs(Color.red(x) - Color.red(y)) <= 8 && Math.abs(Color.green(x) - Color.green(y)) <= 8
                && Math.abs(Color.blue(x) - Color.blue(y)) <= 8;
    }

    private void assertShows(ImageView view, String avatar) throws Exception {
        AppHost.waitFor("the avatar " + avatar, () -> loaded(view) != null);
        assertTrue(avatar, sameCentre(loaded(view), served(avatar)));
    }

    private static ImageView avatarOf(MainActivity main, int list, int nameId, String name) {
        View row = TabScreens.row(TabScreens.shown(main.getWindow().getDecorView(), list), nameId, name);
        return row.findViewById(R.id.ivAvatar);
    }

    @Test
    public void showsTheServedAvatarsInTheRosterThePhonebookAndTheDrawer() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("anna", "anna-pass");
        // The rows are looked up by name, so the roster must have filled before any avatarOf call.
        AppHost.waitFor("the roster", () -> !TabScreens.all(main.getWindow().getDecorView(), R.id.rvRoster).isEmpty());
        assertShows(avatarOf(main, R.id.rvRoster, R.id.tvUsername, "Ben Keller"), "ben.png");
        assertShows(avatarOf(main, R.id.rvRoster, R.id.tvUsername, "Clara Meier"), "clara.png");
        assertShows(avatarOf(main, R.id.rvPhonebook, R.id.tvUsername, "Eva Frei"), "contact-c001.png");
        assertShows(main.findViewById(R.id.ivUserInfoAvatar), "anna.png");
        // Without this check, two identical avatars would let a mix-up between Ben's and Clara's
        // rows pass.
        assertTrue("ben.png and clara.png differ", !sameCentre(served("ben.png"), served("clara.png")));
    }
}
