/*
 * Builds a Model from four dependencies held in a_2 fields. get reads each field's get() and
 * forwards the values to newInstance, which calls the Model constructor. create wraps the
 * constructor for static use.
 */
package factories;

import client.Client;

import data.DataSource;
import data.Store;

import r8.a_2;

public final class ModelFactory implements q8.c_2<Model> {
  private final a_2<Session> sessionProvider;

  private final a_2<DataSource> dataSourceProvider;

  private final a_2<Store> storeProvider;

  private final a_2<Client> clientProvider;

  public ModelFactory(a_2<Session> sessionProvider,
      a_2<DataSource> dataSourceProvider, a_2<Store> storeProvider,
      a_2<Client> clientProvider) {
    this.sessionProvider = sessionProvider;
    this.dataSourceProvider = dataSourceProvider;
    this.storeProvider = storeProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public Model get() {
    // The handles are read fresh on every call, in field order, and nothing is cached here. So
    // each call yields a new Model.
    return newInstance(sessionProvider.get(), dataSourceProvider.get(), storeProvider.get(), clientProvider.get());
  }

  public static ModelFactory create(a_2<Session> sessionProvider,
      a_2<DataSource> dataSourceProvider, a_2<Store> storeProvider,
      a_2<Client> clientProvider) {
    return new ModelFactory(sessionProvider, dataSourceProvider, storeProvider, clientProvider);
  }

  public static Model newInstance(Session session, DataSource dataSource,
      Store store, Client client) {
    return new Model(session, dataSource, store, client);
  }
}
