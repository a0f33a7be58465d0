package app.blur.model;

import app.blur.task.AsyncJob;

/**
 * Base listener with an empty finish callback
 *
 * @param <R> The result type
 */
public abstract class BaseListener<R> implements AsyncJob<R> {

    /**
     * Empty, so subclasses override this only when they need it.
     */
    @Override
    public void onFinished() {
        // Default implementation - can be overridden
    }
}
