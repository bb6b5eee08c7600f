/*
 * Produces StickerRepository objects from a StickerDao provider. get() fetches one DAO and passes
 * it to newInstance, which calls the constructor, so each get() yields a new repository.
 */
package com.solrafen.messenger.core.storage;

import com.solrafen.messenger.core.storage.dao.StickerDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class StickerRepository_Factory implements Factory<StickerRepository> {
  private final Provider<StickerDao> stickerDaoProvider;

  public StickerRepository_Factory(Provider<StickerDao> stickerDaoProvider) {
    this.stickerDaoProvider = stickerDaoProvider;
  }

  @Override
  public StickerRepository get() {
    return newInstance(stickerDaoProvider.get());
  }

  public static StickerRepository_Factory create(Provider<StickerDao> stickerDaoProvider) {
    return new StickerRepository_Factory(stickerDaoProvider);
  }

  public static StickerRepository_Factory create(
      javax.inject.Provider<StickerDao> stickerDaoProvider) {
    // Wraps the javax.inject provider via Providers.asDaggerProvider, so either provider API can
    // create this factory.
    return new StickerRepository_Factory(Providers.asDaggerProvider(stickerDaoProvider));
  }

  public static StickerRepository newInstance(StickerDao stickerDao) {
    return new StickerRepository(stickerDao);
  }
}
