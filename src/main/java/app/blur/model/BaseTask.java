/*
 * Abstract Runnable base that gives each subclass an untyped listener slot and result slot.
 */
package app.blur.model;

public abstract class BaseTask implements Runnable {
    public Object listener;
    public Object result;
}
