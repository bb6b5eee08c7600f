/*
 * Creates MiningEngine objects from two data-access dependencies. On each get() it asks the
 * WalletDao provider and then the UsageEventDao provider for a value, and passes them in that
 * order to the MiningEngine constructor. Nothing is cached, so each get() yields a new engine.
 */
package com.solrafen.messenger.token;

import com.solrafen.messenger.core.storage.dao.UsageEventDao;
import com.solrafen.messenger.core.storage.dao.WalletDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MiningEngine_Factory implements Factory<MiningEngine> {
  private final Provider<WalletDao> walletProvider;

  private final Provider<UsageEventDao> usageProvider;

  public MiningEngine_Factory(Provider<WalletDao> walletProvider,
      Provider<UsageEventDao> usageProvider) {
    this.walletProvider = walletProvider;
    this.usageProvider = usageProvider;
  }

  @Override
  public MiningEngine get() {
    return newInstance(walletProvider.get(), usageProvider.get());
  }

  public static MiningEngine_Factory create(javax.inject.Provider<WalletDao> walletProvider,
      javax.inject.Provider<UsageEventDao> usageProvider) {
    // Both javax.inject providers are wrapped as Dagger providers before reaching the same
    // constructor used by the other overload.
    return new MiningEngine_Factory(Providers.asDaggerProvider(walletProvider), Providers.asDaggerProvider(usageProvider));
  }

  public static MiningEngine_Factory create(Provider<WalletDao> walletProvider,
      Provider<UsageEventDao> usageProvider) {
    return new MiningEngine_Factory(walletProvider, usageProvider);
  }

  public static MiningEngine newInstance(WalletDao wallet, UsageEventDao usage) {
    return new MiningEngine(wallet, usage);
  }
}
