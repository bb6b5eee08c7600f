/*
 * Builds a StickerDao from a MessengerDatabase by delegating to AppModule. get() pulls the
 * database from the stored provider and passes it to the static stickerDao, which rejects a null
 * result. Nothing is cached, so each get() asks AppModule again.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.storage.MessengerDatabase;
import com.solrafen.messenger.core.storage.dao.StickerDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_StickerDaoFactory implements Factory<StickerDao> {
  private final Provider<MessengerDatabase> dbProvider;

  public AppModule_StickerDaoFactory(Provider<MessengerDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public StickerDao get() {
    return stickerDao(dbProvider.get());
  }

  public static AppModule_StickerDaoFactory create(
      javax.inject.Provider<MessengerDatabase> dbProvider) {
    return new AppModule_StickerDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_StickerDaoFactory create(Provider<MessengerDatabase> dbProvider) {
    return new AppModule_StickerDaoFactory(dbProvider);
  }

  public static StickerDao stickerDao(MessengerDatabase db) {
    // Throws a NullPointerException here if AppModule hands back null, so a null DAO never reaches
    // callers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.stickerDao(db));
  }
}
