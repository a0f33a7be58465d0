/*
 * Builds a Controller from six dependencies, each held in an a_2 field. Every call to get reads
 * each field's get() in order and passes the results to newInstance, which calls the Controller
 * constructor. The Boolean is unboxed, so a null there throws NullPointerException. create is a
 * static wrapper around the constructor.
 */
package factories;

import cache.Cache;

import data.Config;

import loading.Loader;

import r8.a_2;

import tracking.Tracker;

public final class ControllerFactory implements q8.c_2<Controller> {
  private final a_2<Session> sessionProvider;

  private final a_2<Config> configProvider;

  private final a_2<Tracker> trackerProvider;

  private final a_2<Loader> loaderProvider;

  private final a_2<Cache> cacheProvider;

  private final a_2<Boolean> enabledProvider;

  public ControllerFactory(a_2<Session> sessionProvider,
      a_2<Config> configProvider, a_2<Tracker> trackerProvider,
      a_2<Loader> loaderProvider, a_2<Cache> cacheProvider,
      a_2<Boolean> enabledProvider) {
    this.sessionProvider = sessionProvider;
    this.configProvider = configProvider;
    this.trackerProvider = trackerProvider;
    this.loaderProvider = loaderProvider;
    this.cacheProvider = cacheProvider;
    this.enabledProvider = enabledProvider;
  }

  @Override
  public Controller get() {
    // The handles are read again on each call and this class stores no Controller. Whether the
    // same dependency objects come back is up to each handle.
    return newInstance(sessionProvider.get(), configProvider.get(), trackerProvider.get(), loaderProvider.get(), cacheProvider.get(), enabledProvider.get().booleanValue());
  }

  public static ControllerFactory create(a_2<Session> sessionProvider,
      a_2<Config> configProvider, a_2<Tracker> trackerProvider,
      a_2<Loader> loaderProvider, a_2<Cache> cacheProvider,
      a_2<Boolean> enabledProvider) {
    return new ControllerFactory(sessionProvider, configProvider, trackerProvider, loaderProvider, cacheProvider, enabledProvider);
  }

  public static Controller newInstance(Session session, Config config,
      Tracker tracker, Loader loader, Cache cache, boolean enabled) {
    // Arguments reach the constructor in the same order they arrive here, so callers that build a
    // Controller directly must keep this order.
    return new Controller(session, config, tracker, loader, cache, enabled);
  }
}
