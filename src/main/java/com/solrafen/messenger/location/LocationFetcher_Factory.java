/*
 * Creates LocationFetcher objects on request: the factory keeps a provider of the Android Context
 * and, on each get(), asks it for a Context and hands that to the LocationFetcher constructor, so
 * each call builds a fresh instance.
 */
package com.solrafen.messenger.location;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class LocationFetcher_Factory implements Factory<LocationFetcher> {
  private final Provider<Context> contextProvider;

  public LocationFetcher_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationFetcher get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Wraps a javax.inject provider as a Dagger provider, so both create overloads reach the same
   * constructor.
   */
  public static LocationFetcher_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new LocationFetcher_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static LocationFetcher_Factory create(Provider<Context> contextProvider) {
    return new LocationFetcher_Factory(contextProvider);
  }

  public static LocationFetcher newInstance(Context context) {
    return new LocationFetcher(context);
  }
}
