/*
 * Creates AppLockViewModel objects: each get() takes an AppLock from the held provider and passes
 * it to the view model's constructor. The static newInstance lets callers that already hold an
 * AppLock skip the provider.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.security.AppLock;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppLockViewModel_Factory implements Factory<AppLockViewModel> {
  private final Provider<AppLock> lockProvider;

  public AppLockViewModel_Factory(Provider<AppLock> lockProvider) {
    this.lockProvider = lockProvider;
  }

  @Override
  public AppLockViewModel get() {
    return newInstance(lockProvider.get());
  }

  public static AppLockViewModel_Factory create(javax.inject.Provider<AppLock> lockProvider) {
    // Adapts a javax.inject provider into Dagger's Provider type.
    return new AppLockViewModel_Factory(Providers.asDaggerProvider(lockProvider));
  }

  public static AppLockViewModel_Factory create(Provider<AppLock> lockProvider) {
    return new AppLockViewModel_Factory(lockProvider);
  }

  public static AppLockViewModel newInstance(AppLock lock) {
    return new AppLockViewModel(lock);
  }
}
