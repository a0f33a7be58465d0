/*
 * Creates Processor objects from a data source and a config store. get asks each provider for a
 * value on every call and passes both to newInstance. newInstance can also be called directly when
 * the two dependencies are already available, without building a factory.
 */
package app.di;

import app.inject.InstanceFactory;
import app.inject.ValueProvider;
import app.settings.ConfigStore;
import app.source.DataSource;

public final class ProcessorFactory implements InstanceFactory<Processor> {
  private final ValueProvider<DataSource> sourceProvider;

  private final ValueProvider<ConfigStore> configProvider;

  public ProcessorFactory(ValueProvider<DataSource> sourceProvider,
      ValueProvider<ConfigStore> configProvider) {
    this.sourceProvider = sourceProvider;
    this.configProvider = configProvider;
  }

  @Override
  public Processor get() {
    // Both providers are queried on each call, so whether the source and config are shared between
    // processors depends on the providers, not on this factory.
    return newInstance(sourceProvider.get(), configProvider.get());
  }

  public static ProcessorFactory create(ValueProvider<DataSource> sourceProvider,
      ValueProvider<ConfigStore> configProvider) {
    return new ProcessorFactory(sourceProvider, configProvider);
  }

  public static Processor newInstance(DataSource source, ConfigStore config) {
    return new Processor(source, config);
  }
}
