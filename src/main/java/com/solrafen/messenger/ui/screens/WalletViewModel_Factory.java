/*
 * Creates WalletViewModel instances by holding providers for its eight dependencies and resolving
 * them only in get(). The dependencies span wallet and usage storage, identity, messaging, mining
 * and three HTTP clients. Both create overloads end in the constructor, with javax.inject
 * providers adapted first, and newInstance is the one place that invokes the WalletViewModel
 * constructor. No result is cached, so each get() returns a new view model.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.network.BtcHttpClient;
import com.solrafen.messenger.core.network.CoinHttpClient;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.storage.dao.UsageEventDao;
import com.solrafen.messenger.core.storage.dao.WalletDao;
import com.solrafen.messenger.token.MiningEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class WalletViewModel_Factory implements Factory<WalletViewModel> {
  /**
   * The dependencies are held as providers, so nothing is resolved until a view model is
   * requested. Each get() asks every provider again.
   */
  private final Provider<WalletDao> walletDaoProvider;

  private final Provider<UsageEventDao> usageDaoProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<BtcHttpClient> btcHttpProvider;

  private final Provider<MessagingFacade> messagingProvider;

  private final Provider<MiningEngine> miningProvider;

  private final Provider<IdentityHttpClient> identityHttpProvider;

  private final Provider<CoinHttpClient> coinHttpProvider;

  public WalletViewModel_Factory(Provider<WalletDao> walletDaoProvider,
      Provider<UsageEventDao> usageDaoProvider, Provider<IdentityRepository> identityRepoProvider,
      Provider<BtcHttpClient> btcHttpProvider, Provider<MessagingFacade> messagingProvider,
      Provider<MiningEngine> miningProvider, Provider<IdentityHttpClient> identityHttpProvider,
      Provider<CoinHttpClient> coinHttpProvider) {
    this.walletDaoProvider = walletDaoProvider;
    this.usageDaoProvider = usageDaoProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.btcHttpProvider = btcHttpProvider;
    this.messagingProvider = messagingProvider;
    this.miningProvider = miningProvider;
    this.identityHttpProvider = identityHttpProvider;
    this.coinHttpProvider = coinHttpProvider;
  }

  @Override
  public WalletViewModel get() {
    // Resolves the eight providers in declaration order and passes the results by position. An
    // exception from any provider stops creation before the view model exists.
    return newInstance(walletDaoProvider.get(), usageDaoProvider.get(), identityRepoProvider.get(), btcHttpProvider.get(), messagingProvider.get(), miningProvider.get(), identityHttpProvider.get(), coinHttpProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider. Provider types are invariant
   * in their type argument, so an argument placed in the wrong slot fails to compile.
   */
  public static WalletViewModel_Factory create(
      javax.inject.Provider<WalletDao> walletDaoProvider,
      javax.inject.Provider<UsageEventDao> usageDaoProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<BtcHttpClient> btcHttpProvider,
      javax.inject.Provider<MessagingFacade> messagingProvider,
      javax.inject.Provider<MiningEngine> miningProvider,
      javax.inject.Provider<IdentityHttpClient> identityHttpProvider,
      javax.inject.Provider<CoinHttpClient> coinHttpProvider) {
    return new WalletViewModel_Factory(Providers.asDaggerProvider(walletDaoProvider), Providers.asDaggerProvider(usageDaoProvider), Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(btcHttpProvider), Providers.asDaggerProvider(messagingProvider), Providers.asDaggerProvider(miningProvider), Providers.asDaggerProvider(identityHttpProvider), Providers.asDaggerProvider(coinHttpProvider));
  }

  public static WalletViewModel_Factory create(Provider<WalletDao> walletDaoProvider,
      Provider<UsageEventDao> usageDaoProvider, Provider<IdentityRepository> identityRepoProvider,
      Provider<BtcHttpClient> btcHttpProvider, Provider<MessagingFacade> messagingProvider,
      Provider<MiningEngine> miningProvider, Provider<IdentityHttpClient> identityHttpProvider,
      Provider<CoinHttpClient> coinHttpProvider) {
    // Dagger providers are passed through unchanged and in the same order.
    return new WalletViewModel_Factory(walletDaoProvider, usageDaoProvider, identityRepoProvider, btcHttpProvider, messagingProvider, miningProvider, identityHttpProvider, coinHttpProvider);
  }

  /**
   * Argument order must match the WalletViewModel constructor. For example, btcHttpProvider
   * supplies btcHttp, the fourth argument, and miningProvider supplies mining, the sixth.
   */
  public static WalletViewModel newInstance(WalletDao walletDao, UsageEventDao usageDao,
      IdentityRepository identityRepo, BtcHttpClient btcHttp, MessagingFacade messaging,
      MiningEngine mining, IdentityHttpClient identityHttp, CoinHttpClient coinHttp) {
    return new WalletViewModel(walletDao, usageDao, identityRepo, btcHttp, messaging, mining, identityHttp, coinHttp);
  }
}
