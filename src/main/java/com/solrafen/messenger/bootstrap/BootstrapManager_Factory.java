/*
 * Builds BootstrapManager instances for Dagger from five dependency providers: the identity
 * repository, the signal key and own-identity DAOs, and the identity and pre-key HTTP clients. The
 * constructor stores the providers once. Each get() asks every provider for a value and hands the
 * results to newInstance, which calls the BootstrapManager constructor. Nothing is cached here, so
 * each get() yields a new BootstrapManager; whether its dependencies are shared depends on how
 * their own providers behave.
 */
package com.solrafen.messenger.bootstrap;

import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.network.PreKeyHttpClient;
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao;
import com.solrafen.messenger.core.storage.dao.SignalKeyDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class BootstrapManager_Factory implements Factory<BootstrapManager> {
  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<SignalKeyDao> signalKeyDaoProvider;

  private final Provider<IdentityHttpClient> identityHttpProvider;

  private final Provider<PreKeyHttpClient> preKeyHttpProvider;

  private final Provider<OwnIdentityDao> ownIdentityDaoProvider;

  public BootstrapManager_Factory(Provider<IdentityRepository> identityRepoProvider,
      Provider<SignalKeyDao> signalKeyDaoProvider,
      Provider<IdentityHttpClient> identityHttpProvider,
      Provider<PreKeyHttpClient> preKeyHttpProvider, Provider<OwnIdentityDao> ownIdentityDaoProvider) {
    this.identityRepoProvider = identityRepoProvider;
    this.signalKeyDaoProvider = signalKeyDaoProvider;
    this.identityHttpProvider = identityHttpProvider;
    this.preKeyHttpProvider = preKeyHttpProvider;
    this.ownIdentityDaoProvider = ownIdentityDaoProvider;
  }

  @Override
  public BootstrapManager get() {
    // Java evaluates arguments left to right, so the providers are queried in constructor order,
    // and one that throws stops construction before the later providers run.
    return newInstance(identityRepoProvider.get(), signalKeyDaoProvider.get(), identityHttpProvider.get(), preKeyHttpProvider.get(), ownIdentityDaoProvider.get());
  }

  public static BootstrapManager_Factory create(
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<SignalKeyDao> signalKeyDaoProvider,
      javax.inject.Provider<IdentityHttpClient> identityHttpProvider,
      javax.inject.Provider<PreKeyHttpClient> preKeyHttpProvider,
      javax.inject.Provider<OwnIdentityDao> ownIdentityDaoProvider) {
    // Adapts each javax.inject provider to Dagger's Provider type, so both create overloads end up
    // with the same field types.
    return new BootstrapManager_Factory(Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(signalKeyDaoProvider), Providers.asDaggerProvider(identityHttpProvider), Providers.asDaggerProvider(preKeyHttpProvider), Providers.asDaggerProvider(ownIdentityDaoProvider));
  }

  public static BootstrapManager_Factory create(
      Provider<IdentityRepository> identityRepoProvider,
      Provider<SignalKeyDao> signalKeyDaoProvider,
      Provider<IdentityHttpClient> identityHttpProvider,
      Provider<PreKeyHttpClient> preKeyHttpProvider, Provider<OwnIdentityDao> ownIdentityDaoProvider) {
    return new BootstrapManager_Factory(identityRepoProvider, signalKeyDaoProvider, identityHttpProvider, preKeyHttpProvider, ownIdentityDaoProvider);
  }

  /**
   * Static, so callers that already hold the five dependencies can build a BootstrapManager
   * without any providers; get() also goes through here.
   */
  public static BootstrapManager newInstance(IdentityRepository identityRepo,
      SignalKeyDao signalKeyDao, IdentityHttpClient identityHttp, PreKeyHttpClient preKeyHttp,
      OwnIdentityDao ownIdentityDao) {
    return new BootstrapManager(identityRepo, signalKeyDao, identityHttp, preKeyHttp, ownIdentityDao);
  }
}
