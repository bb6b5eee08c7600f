/*
 * Hands out a WalletDao built by AppModule from the MessengerDatabase that its provider yields. No
 * instance is cached here: every get() reads the provider and calls AppModule again, so whether
 * callers share a DAO rests on the provider's scoping.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.storage.MessengerDatabase;
import com.solrafen.messenger.core.storage.dao.WalletDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_WalletDaoFactory implements Factory<WalletDao> {
  private final Provider<MessengerDatabase> dbProvider;

  public AppModule_WalletDaoFactory(Provider<MessengerDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public WalletDao get() {
    return walletDao(dbProvider.get());
  }

  public static AppModule_WalletDaoFactory create(
      javax.inject.Provider<MessengerDatabase> dbProvider) {
    return new AppModule_WalletDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_WalletDaoFactory create(Provider<MessengerDatabase> dbProvider) {
    return new AppModule_WalletDaoFactory(dbProvider);
  }

  public static WalletDao walletDao(MessengerDatabase db) {
    // A null from AppModule.walletDao fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.walletDao(db));
  }
}
