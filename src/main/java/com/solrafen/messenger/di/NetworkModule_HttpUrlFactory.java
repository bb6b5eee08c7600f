/*
 * Supplies a String from NetworkModule.httpUrl. With no dependencies, create() always returns the
 * single lazily held factory.
 */
package com.solrafen.messenger.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_HttpUrlFactory implements Factory<String> {
  @Override
  public String get() {
    return httpUrl();
  }

  public static NetworkModule_HttpUrlFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String httpUrl() {
    // A null string from the module throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.httpUrl());
  }

  private static final class InstanceHolder {
    static final NetworkModule_HttpUrlFactory INSTANCE = new NetworkModule_HttpUrlFactory();
  }
}
