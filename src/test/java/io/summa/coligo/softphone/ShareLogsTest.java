/*
 * Tests the settings' log collection and log sharing. setUp points Robolectric's ShadowLog output
 * at the file named by the LOGCAT_FILE environment variable before the app starts, so the app's
 * own log lines turn up in the logcat it collects from. tearDown stops the logs provider, stops
 * the host and puts the old stream back. The test taps share-logs before and after turning
 * collection on, checks the stored preference, waits for the log file in the app's files dir, and
 * inspects the chooser intent and the file's content.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.SettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.summa.coligo.softphone.activity.SettingsActivity;
import io.summa.coligo.statusreporter.providers.ContinuousLogsProvider;

/**
 * The logs switch and the share-logs button of the settings. The app's log reaches its
 * logcat as on a device: the test host writes it where the logcat stand-in (stubs/bin) reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-mdpi")
public class ShareLogsTest {

    private AppHost host;
    /**
     * The stream ShadowLog had before this test; tearDown restores it so later tests log where
     * they did before.
     */
    private PrintStream hostLog;

    @Before
    public void setUp() throws Exception {
        hostLog = ShadowLog.stream;
        // The stream is autoflushing, so each log line reaches the file at once while the app may
        // be reading it during the test.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true);
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        // The provider is a shared INSTANCE that would outlive this test, so it is stopped before
        // the host.
        ContinuousLogsProvider.INSTANCE.stop();
        host.stop();
        // Closes this test's file stream before the earlier stream is put back.
        ShadowLog.stream.close();
        ShadowLog.stream = hostLog;
    }

    @Test
    public void collectsLogsAndHandsTheFileToTheChooser() throws Exception {
        // the log stays in the app's own files, where other apps cannot read it
        File log = new File(host.app.getFilesDir(), "log_data.txt");
        SettingsActivity settings = openSettings(host.signIn("anna", "anna-pass"));

        // nothing is collected yet, so there is nothing to share
        settings.findViewById(R.id.shareLogs).performClick();
        // No started activity means that share-logs did nothing while collection was off.
        assertNull(shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.switchLogsObtaining).performClick();
        // Default false, so the assertion fails when the switch stored nothing at all.
        assertTrue(host.app.getSharedPreferences(App.KEY_PREFERENCES_LOGS_OBTAINING, Context.MODE_PRIVATE)
                .getBoolean(App.VALUE_PREFERENCES_LOGS_OBTAINING, false));
        // The file is written asynchronously once collection starts, so the test polls for it.
        AppHost.waitFor("the collected log", log::exists);

        settings.findViewById(R.id.shareLogs).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertNotNull("no chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed out as a content URI from the app's own provider authority, together
        // with a read grant, so the receiving app can open a file in private storage.
        assertEquals("content", stream.getScheme());
        assertEquals("io.summa.coligo.softphone.provider", stream.getAuthority());
        assertTrue(stream.toString(), stream.getPath().endsWith("/log_data.txt"));
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the shared file holds the app's lines collected so far, the device's other lines left out
        String shared = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertFalse(shared.isEmpty());
        assertFalse(shared, shared.contains("I/system: tick"));

        settings.findViewById(R.id.switchLogsObtaining).performClick();
        // Default true, so turning collection off must actively store false; the provider must
        // also report that it has stopped.
        assertFalse(host.app.getSharedPreferences(App.KEY_PREFERENCES_LOGS_OBTAINING, Context.MODE_PRIVATE)
                .getBoolean(App.VALUE_PREFERENCES_LOGS_OBTAINING, true));
        assertFalse(ContinuousLogsProvider.INSTANCE.isStarted());
    }
}
