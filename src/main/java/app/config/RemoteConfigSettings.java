package app.config;

import com.google.firebase.remoteconfig.internal.j_2;

/**
 * Holds the fetch timeout and the minimum interval between fetches.
 */
public class RemoteConfigSettings {

  private final long fetchTimeout;
  private final long minimumFetchInterval;

  /**
   * Returns the configured fetch timeout.
   */
  public long getFetchTimeout() {
    return fetchTimeout;
  }

  /**
   * Returns the configured minimum interval between fetches.
   */
  public long getMinimumFetchInterval() {
    return minimumFetchInterval;
  }

  /**
   * Copies the builder's values, so later changes to the builder do not alter an instance already
   * built.
   */
  private RemoteConfigSettings(Builder builder) {
    this.fetchTimeout = builder.fetchTimeout;
    this.minimumFetchInterval = builder.minimumFetchInterval;
  }

  /** Builder to create {@link RemoteConfigSettings} objects. */
  public static class Builder {
    private long fetchTimeout;
    private long minimumFetchInterval;

    public Builder() {
      this.fetchTimeout = 60L;
      // The default interval is taken from j_2.j; the timeout default is 60.
      this.minimumFetchInterval = j_2.j;
    }

    /**
     * Creates a RemoteConfigSettings object with properties configured using this builder.
     */
    public RemoteConfigSettings build() {
      return new RemoteConfigSettings(this);
    }

    /**
     * Sets the minimum interval between fetches. Negative values are rejected.
     */
    public Builder setMinimumFetchInterval(long minimumFetchInterval) {
      // Zero is accepted. A negative value throws and leaves the previous interval in place.
      if (minimumFetchInterval < 0) {
        throw new IllegalArgumentException(
            "Minimum interval between fetches has to be a non-negative number. "
                + minimumFetchInterval
                + " is an invalid argument");
      }

      this.minimumFetchInterval = minimumFetchInterval;
      return this;
    }

  }
}
