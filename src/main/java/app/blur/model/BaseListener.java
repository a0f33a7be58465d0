package app.blur.model;

import callback.ResultListener;

/**
 * Base listener with an empty finish callback
 *
 * @param <R> The result type
 */
public abstract class BaseListener<R> implements ResultListener<R> {

    /**
     * Empty, so subclasses override this only when they need it.
     */
    @Override
    public void onFinished() {
        // Default implementation - can be overridden
    }
}
