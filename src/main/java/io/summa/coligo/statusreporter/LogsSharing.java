/*
 * Shares the captured log file through a system chooser when share() is called, for example on
 * each accepted shake. Calls within one second of the last accepted call are dropped, and so are
 * calls made while a fetch is still pending. The class asks ContinuousLogsProvider for its current
 * file. The callback then turns that file into a content URI under the given authority and starts
 * the chooser. The obtainingLogs flag is set before the fetch and is cleared by the callback, by a
 * thrown exception, or when the provider is not running.
 */
package io.summa.coligo.statusreporter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import io.summa.coligo.statusreporter.providers.ContinuousLogsProvider;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encapsulates logs sharing mechanism.
 */
public class LogsSharing {
  private final Activity activity;
  /**
   * Milliseconds, compared against differences of System.currentTimeMillis(), so a call made 1000
   * ms or less after the last accepted one is ignored.
   */
  private final long debounceTime;
  private final String authority;
  /**
   * Blocks a second fetch while one is pending, so a burst of shakes cannot open several choosers.
   */
  private final AtomicBoolean obtainingLogs;
  private final String tag;
  private final ContinuousLogsProvider provider;

  /**
   * Starts at 0, so the first call always passes the debounce check.
   */
  private long lastShakeTime;

  private final LogsCallback callback = new LogsCallback() {
    @Override
    public void onLogsObtained(File logsFile) {
      // Cleared before any early return, so a failed or skipped share never blocks later calls.
      obtainingLogs.set(false);

      if (activity.isFinishing()) {
        return;
      }

      if (logsFile == null) {
        Log.e(tag, "Logs file is null");
        return;
      }

      if (!logsFile.exists()) {
        Log.e(tag, "Logs file does not exist: " + logsFile);
        return;
      }

      try {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for the authority; the catch below logs it and no chooser is shown.
        final Uri uri = FileProvider.getUriForFile(activity, authority, logsFile);

        Intent intent = ShareCompat.IntentBuilder.from(activity)
            .setType("text/plain")
            .setStream(uri)
            .setChooserTitle("Share application logs")
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        activity.startActivity(intent);
      } catch (IllegalArgumentException e) {
        Log.e(tag, e.getMessage(), e);
      }
    }
  };

  public LogsSharing(final Activity activity, final String authority) {
    this.activity = activity;
    this.debounceTime = 1000;
    this.authority = authority;
    this.obtainingLogs = new AtomicBoolean();
    this.tag = LogsSharing.class.getSimpleName();
    this.provider = ContinuousLogsProvider.INSTANCE;
  }

  public void share() {
    // The window counts from the last accepted call, since skipped calls do not update
    // lastShakeTime: last accepted at 5000, a call at 5800 gives 800 <= 1000 and is skipped, and a
    // call at 6100 gives 1100 and passes.
    if (now() - lastShakeTime <= debounceTime) {
      Log.v(tag, "On shake: skipping");
      return;
    }

    lastShakeTime = now();

    Log.v(tag, "On shake");

    if (obtainingLogs.get()) {
      Log.v(tag, "Logs are being obtained");
      return;
    }

    obtainingLogs.set(true);

    // When the provider is not initialized or not capturing, nothing is fetched and the flag is
    // reset at once.
    if (provider.isInitialized() && provider.isStarted()) {
      try {
        // The shown provider runs the callback on this thread before obtain returns, so the flag
        // is already cleared here unless obtain threw.
        ContinuousLogsProvider.INSTANCE.obtain(callback);
      } catch (RuntimeException e) {
        Log.e(tag, e.getMessage(), e);
        obtainingLogs.set(false);
      }
    } else {
      obtainingLogs.set(false);
    }
  }

  private long now() {
    return System.currentTimeMillis();
  }
}
