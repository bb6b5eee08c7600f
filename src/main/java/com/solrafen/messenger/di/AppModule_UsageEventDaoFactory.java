/*
 * Yields a UsageEventDao by handing a MessengerDatabase to AppModule.usageEventDao. The two create
 * overloads differ only in the provider type they accept, and both end in the constructor. get()
 * then resolves the database afresh on each call before delegating to the static method.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.storage.MessengerDatabase;
import com.solrafen.messenger.core.storage.dao.UsageEventDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_UsageEventDaoFactory implements Factory<UsageEventDao> {
  private final Provider<MessengerDatabase> dbProvider;

  public AppModule_UsageEventDaoFactory(Provider<MessengerDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public UsageEventDao get() {
    return usageEventDao(dbProvider.get());
  }

  public static AppModule_UsageEventDaoFactory create(
      javax.inject.Provider<MessengerDatabase> dbProvider) {
    // Providers.asDaggerProvider adapts the javax.inject provider so the field keeps one type.
    return new AppModule_UsageEventDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_UsageEventDaoFactory create(Provider<MessengerDatabase> dbProvider) {
    return new AppModule_UsageEventDaoFactory(dbProvider);
  }

  public static UsageEventDao usageEventDao(MessengerDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.usageEventDao(db));
  }
}
