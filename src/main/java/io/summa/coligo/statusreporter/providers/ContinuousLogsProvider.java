/*
 * Captures this process's logcat output into a text file and hands that file out on request.
 * initialize must run first; start, obtain and file creation throw IllegalStateException without a
 * context. start sets the reading flag and submits the read task to the executor. That task clears
 * the logcat buffers and spawns a shell that filters logcat by this process id. It then appends
 * each non-empty line through a buffered stream to log_data.txt, which it creates on first write.
 * stop destroys the process, closes and nulls every stream, and then clears the flag, which also
 * ends the read loop. obtain flushes pending bytes and passes the current file, possibly null, to
 * the callback. clear stops capture and deletes the file on the executor.
 */
package io.summa.coligo.statusreporter.providers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.statusreporter.LogsCallback;
import io.summa.coligo.statusreporter.LogsProvider;
import io.summa.coligo.statusreporter.capability.Lifecycle;
import io.summa.coligo.statusreporter.capability.Testable;
import io.summa.coligo.statusreporter.capability.Toggleable;
import io.summa.coligo.statusreporter.util.TaskExecutor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A log tracker that runs continuously and captures logged data.
 */
public enum ContinuousLogsProvider implements LogsProvider, Lifecycle, Toggleable, Testable {
  INSTANCE {
    private final Charset utf8 = StandardCharsets.UTF_8;
    // Shared between caller threads and the read task; it is both the started flag and the read
    // loop's condition.
    private final AtomicBoolean reading = new AtomicBoolean();
    // Null until the first line is written, and again after clear.
    private final AtomicReference<File> log = new AtomicReference<>();
    private final AtomicBoolean testMode = new AtomicBoolean();
    private final AtomicReference<Context> context = new AtomicReference<>();
    // Runs both the long-lived read task and clear tasks.
    private final Executor executor = TaskExecutor.getNewInstance(5);
    private final String tag = ContinuousLogsProvider.class.getSimpleName();

    // Opened by the read task on an executor thread, and closed and nulled by stop(), which may
    // run on any thread.
    private InputStream logInputStream;
    private BufferedReader bufferedReader;
    private InputStreamReader inputStreamReader;
    private OutputStream logOutputStream;
    private BufferedOutputStream bufferedOutputStream;
    private Process logProcess;

    @Override
    public synchronized void initialize(Context context) {
      // Only the first context is kept; later calls are ignored until shutdown clears it.
      if (this.context.get() != null) {
        return;
      }

      // Keeps the application context rather than the caller's, so it outlives any Activity passed
      // in.
      this.context.set(context.getApplicationContext());
    }

    @Override
    public void shutdown() {
      stop();
      // After this, isInitialized is false, so start and obtain throw until initialize runs again.
      context.set(null);
      testMode.set(false);
    }

    @Override
    public void start() throws IllegalStateException {
      initCheck();

      // Start is idempotent: a second call while capturing does not submit another read task.
      if (reading.get()) {
        return;
      }

      // Set before submitting so the read loop sees true on entry; if the executor rejects the
      // task, fail() resets it through stop().
      reading.set(true);

      try {
        executor.execute(read);
      } catch (RejectedExecutionException e) {
        fail(e);
      }
    }

    @Override
    public void stop() {
      if (!reading.get()) {
        return;
      }

      // Ending the logcat shell ends its output, so a readLine blocked in the read task returns or
      // throws and the loop can exit.
      if (logProcess != null) {
        logProcess.destroy();
        logProcess = null;
      }

      closeStream(bufferedReader);
      closeStream(inputStreamReader);
      closeStream(logInputStream);

      // The buffered stream is closed before the file stream, so its close flushes pending bytes
      // to the file first.
      closeStream(bufferedOutputStream);
      closeStream(logOutputStream);

      bufferedReader = null;
      inputStreamReader = null;
      logInputStream = null;

      logOutputStream = null;
      bufferedOutputStream = null;


      // Cleared last, so a start() racing with this teardown returns early instead of launching a
      // reader onto half-reset fields.
      reading.set(false);
    }

    @Override
    public boolean isStarted() {
      return reading.get();
    }

    @Override
    public boolean isReady() {
      // True only once a line has been written, which creates the file, and while that file still
      // exists.
      return log.get() != null && log.get().exists();
    }

    @Override
    public boolean isInitialized() {
      return context.get() != null;
    }

    @Override
    public boolean isProcessing() {
      return reading.get();
    }

    @Override
    public void obtain(LogsCallback callback) throws RuntimeException {
      initCheck();

      // If capture was off, it starts now; no line may be written yet, so the callback can receive
      // null.
      if (!reading.get()) {
        start();
      }

      // A local copy, so a stop() that nulls the field between the check and flush cannot cause a
      // NullPointerException.
      final BufferedOutputStream out = bufferedOutputStream;
      if (out != null) {
        try {
          // Flushes buffered lines so the file holds everything read so far before it is handed
          // out.
          out.flush();
        } catch (IOException e) {
          logError(e);
        }
      }

      callback.onLogsObtained(log.get());
    }

    @Override
    public void clear() {
      // Stops capture before deleting, so the read task is no longer writing to the file.
      final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
          stop();

          if (log.get() == null || !(log.get().exists())) {
            return;
          }

          if (log.get().delete()) {
            Log.v(tag, "Log has been cleared: " + getLogPath());
          } else {
            Log.w(tag, "Log could not be cleared: " + getLogPath());
          }

          // Reset even when deletion failed, so the next write resolves the path and opens the
          // file again.
          log.set(null);
        }
      };

      executor.execute(clearTask);
    }

    @Override
    public void toggleTestMode() {
      testMode.set(!testMode.get());
    }

    @Override
    public boolean isInTestMode() {
      return testMode.get();
    }

    private final Runnable read = new Runnable() {
      @Override
      public void run() {
        try {
          final int processId = android.os.Process.myPid();
          // Runtime.exec does not interpret a pipe, so the command runs through sh -c below. grep
          // keeps any line containing the pid as text.
          final String command = String.format("logcat | grep %s", processId);
          final Runtime runtime = Runtime.getRuntime();

          // Empties the main buffer, then every buffer, waiting for each, so the file starts with
          // output logged after capture began.
          runtime.exec("logcat -c").waitFor();
          runtime.exec("logcat -b all -c").waitFor();

          Log.v(tag, "Log obtaining PID: " + processId);

          logProcess = runtime.exec(new String[] {"sh", "-c", command});
          logInputStream = logProcess.getInputStream();
          inputStreamReader = new InputStreamReader(logInputStream, utf8);
          bufferedReader = new BufferedReader(inputStreamReader, 8192);
          String line;

          while (reading.get()) {
            // A null or empty read is skipped without writing, and the loop checks the flag again.
            if ((line = bufferedReader.readLine()) != null && !TextUtils.isEmpty(line)) {
              writeLogLine(line + "\n");
            }
          }
        } catch (Exception e) {
          // Any failure ends up here, including streams closed by stop(); calling stop() resets
          // the state so a later start can run.
          Log.d(tag, "Reading: " + e.getMessage());

          stop();
        }
      }
    };

    private void writeLogLine(String data) throws IllegalStateException {
      // The file is created lazily on the first line, and again if it was deleted meanwhile.
      if (log.get() == null || !(log.get().exists())) {
        initLogFile();
      }

      try {
        if (logOutputStream == null) {
          // Opened once per capture session; FileOutputStream without append truncates an existing
          // file, so each start begins a fresh log.
          logOutputStream = new FileOutputStream(log.get());
          bufferedOutputStream = new BufferedOutputStream(logOutputStream);
        }

        bufferedOutputStream.write(data.getBytes());
      } catch (IOException e) {
        // A write failure ends the whole capture through stop().
        fail(e);
      }
    }

    private void fail(Exception e) {
      logError(e);
      stop();
    }

    private void closeStream(Closeable stream) {
      if (stream == null) {
        return;
      }

      try {
        stream.close();
      } catch (IOException e) {
        Log.d(tag, "Stream: " + e.getMessage());
      }
    }

    private void logError(Exception e) {
      Log.e(tag, e.getMessage(), e);
    }

    private void initLogFile() throws IllegalStateException {
      initCheck();

      if (log.get() != null && log.get().exists()) {
        return;
      }

      // In test mode the file goes under the cache directory, otherwise under the files directory,
      // with the same name in both.
      final File dir = isInTestMode() ?
                           context.get().getCacheDir() :
                           context.get().getFilesDir();

      log.set(new File(dir.getAbsolutePath(), "log_data.txt"));

      Log.v(tag, "Initializing file: " + getLogPath());

      final String errorMessage = "File could not be created: " + getLogPath();

      try {
        if (!log.get().exists()) {
          // createNewFile returns false if the file appeared after the exists() check; that case
          // also throws here.
          if (!log.get().createNewFile() || !log.get().exists()) {
            throw new IllegalStateException(errorMessage);
          }
          Log.v(tag, "File created: " + getLogPath());
        } else {
          Log.v(tag, "File already exists: " + getLogPath());
        }
      } catch (IOException e) {
        logError(e);
        throw new IllegalStateException(errorMessage);
      }
    }

    private void initCheck() throws IllegalStateException {
      if (isInitialized()) {
        return;
      }
      throw new IllegalStateException("Not initialized");
    }

    private String getLogPath() {
      final File file = log.get();
      // Yields an empty string when no file is set; the value only goes into log messages.
      return file != null ? file.getAbsolutePath() : "";
    }
  };
}
