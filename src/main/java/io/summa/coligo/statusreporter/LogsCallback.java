package io.summa.coligo.statusreporter;

import java.io.File;

/**
 * An interface to abstract logs passing.
 */
public interface LogsCallback {
  /**
   * Callback upon logs obtaining completion.
   *
   * @param logsFile The file object containing the logs or null if no log file is available
   */
  void onLogsObtained(File logsFile);
}
