/*
 * Builds games view models for Dagger from four providers, covering wallet storage, usage events,
 * an identity HTTP client and the messaging facade. The providers are stored at construction, and
 * get() resolves each one and passes the values to newInstance in constructor order. The two
 * create overloads differ only in whether they first wrap javax.inject providers as Dagger
 * providers.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.storage.dao.UsageEventDao;
import com.solrafen.messenger.core.storage.dao.WalletDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GamesViewModel_Factory implements Factory<GamesViewModel> {
  /**
   * Kept as a provider and read only inside get(), so resolution is deferred until a view model is
   * built.
   */
  private final Provider<WalletDao> walletDaoProvider;

  private final Provider<UsageEventDao> usageDaoProvider;

  private final Provider<IdentityHttpClient> identityHttpProvider;

  private final Provider<MessagingFacade> messagingProvider;

  /**
   * Arguments must follow the field order, and they are stored without null checks.
   */
  public GamesViewModel_Factory(Provider<WalletDao> walletDaoProvider,
      Provider<UsageEventDao> usageDaoProvider,
      Provider<IdentityHttpClient> identityHttpProvider,
      Provider<MessagingFacade> messagingProvider) {
    this.walletDaoProvider = walletDaoProvider;
    this.usageDaoProvider = usageDaoProvider;
    this.identityHttpProvider = identityHttpProvider;
    this.messagingProvider = messagingProvider;
  }

  @Override
  public GamesViewModel get() {
    // Each call resolves all four providers once, from left to right, and returns a new view
    // model. A provider's exception propagates.
    return newInstance(walletDaoProvider.get(), usageDaoProvider.get(), identityHttpProvider.get(), messagingProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider before delegating to the
   * constructor.
   */
  public static GamesViewModel_Factory create(
      javax.inject.Provider<WalletDao> walletDaoProvider,
      javax.inject.Provider<UsageEventDao> usageDaoProvider,
      javax.inject.Provider<IdentityHttpClient> identityHttpProvider,
      javax.inject.Provider<MessagingFacade> messagingProvider) {
    return new GamesViewModel_Factory(Providers.asDaggerProvider(walletDaoProvider), Providers.asDaggerProvider(usageDaoProvider), Providers.asDaggerProvider(identityHttpProvider), Providers.asDaggerProvider(messagingProvider));
  }

  public static GamesViewModel_Factory create(Provider<WalletDao> walletDaoProvider,
      Provider<UsageEventDao> usageDaoProvider, Provider<IdentityHttpClient> identityHttpProvider,
      Provider<MessagingFacade> messagingProvider) {
    return new GamesViewModel_Factory(walletDaoProvider, usageDaoProvider, identityHttpProvider, messagingProvider);
  }

  /**
   * Calls the constructor directly. Keep this method in step with the view model's constructor.
   */
  public static GamesViewModel newInstance(WalletDao wallet, UsageEventDao usage,
      IdentityHttpClient identityHttp, MessagingFacade messaging) {
    return new GamesViewModel(wallet, usage, identityHttp, messaging);
  }
}
