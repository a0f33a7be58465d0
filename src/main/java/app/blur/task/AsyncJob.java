package app.blur.task;

/**
 * A job AsyncRunner runs: onPreExecute on the caller's thread, call in the background,
 * onPostExecute with the result on the main thread.
 */
public interface AsyncJob<R> {
    default void onPreExecute() {
    }

    R call();

    void onPostExecute(R result);

    void onFinished();
}
