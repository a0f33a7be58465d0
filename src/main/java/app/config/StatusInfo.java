package app.config;

/**
 * Pairs an int code with a string message for one status.
 */
public interface StatusInfo {
  /**
   * Returns int value for this status information.
   */
  int getCode();

  /**
   * Returns string message for this status information.
   */
  String getMessage();
}
