/*
 * Runs an AsyncJob in three stages: onPreExecute on the calling thread, call on a cached thread
 * pool, then onPostExecute with the result on the main thread. BackgroundTask carries the job to
 * the pool, and PostResultTask carries its result back through a Handler bound to the main looper.
 * If call throws, onFinished is posted to the main thread instead.
 */
package util2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.blur.task.AsyncJob;

public class AsyncRunner {

    private final Handler handler;
    private final Executor executor;

    public AsyncRunner() {
        // Bound to the main looper so that posted runnables run on the UI thread, whichever thread
        // built the runner.
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newCachedThreadPool();
    }

    public <R> void execute(final AsyncJob<R> task) {
        try {
            // Runs synchronously before submission; if it throws, the job is never submitted and
            // the exception is only printed.
            task.onPreExecute();
            this.executor.execute(new BackgroundTask(this.handler, task));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class BackgroundTask<R> implements Runnable {
        private final Handler handler;
        private final AsyncJob<R> task;

        public BackgroundTask(Handler handler, AsyncJob<R> task) {
            this.handler = handler;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                R result = this.task.call();
                this.handler.post(new PostResultTask<>(this.task, result));
            } catch (Exception e) {
                e.printStackTrace();
                // A job whose call throws gets onFinished instead of onPostExecute.
                this.handler.post(this.task::onFinished);
            }
        }
    }

    public static class PostResultTask<R> implements Runnable {
        private final AsyncJob<R> task;
        private final R result;

        public PostResultTask(AsyncJob<R> task, R result) {
            this.task = task;
            this.result = result;
        }

        /** @see java.lang.Runnable#run() */
        @Override
        public void run() {
            this.task.onPostExecute(result);
        }
    }
}
