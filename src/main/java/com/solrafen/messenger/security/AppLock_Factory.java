/*
 * Creates AppLock objects: each get() pulls an Android Context from the stored provider and builds
 * a new AppLock with it.
 */
package com.solrafen.messenger.security;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppLock_Factory implements Factory<AppLock> {
  private final Provider<Context> contextProvider;

  public AppLock_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppLock get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Converts the javax.inject provider to Dagger's Provider, so this overload and the one below
   * build the same kind of factory.
   */
  public static AppLock_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new AppLock_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static AppLock_Factory create(Provider<Context> contextProvider) {
    return new AppLock_Factory(contextProvider);
  }

  public static AppLock newInstance(Context context) {
    return new AppLock(context);
  }
}
