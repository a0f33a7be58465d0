/*
 * Defines a contract for objects that are attached to and detached from an Activity. Both calls
 * may throw any Throwable.
 */
package app.lifecycle;

import android.app.Activity;

public interface ActivitySubscriber {

  void subscribe(Activity activity) throws Throwable;

  void unsubscribe(Activity activity) throws Throwable;
}
