/*
 * Reads wall-clock time through one shared instance that getInstance returns.
 */
package util;

public class Clock {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Clock instance = new Clock();

    public static Clock getInstance() {
        return instance;
    }

    /**
     * @return Milliseconds since the epoch.
     */
    public long currentMillis() {
        return System.currentTimeMillis();
    }
}
