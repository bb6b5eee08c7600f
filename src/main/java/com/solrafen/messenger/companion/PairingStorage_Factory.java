/*
 * Builds PairingStorage objects from an Android Context provider. get() fetches a Context and
 * hands it to newInstance, which calls the constructor, so every get() yields a fresh instance.
 */
package com.solrafen.messenger.companion;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PairingStorage_Factory implements Factory<PairingStorage> {
  private final Provider<Context> contextProvider;

  public PairingStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PairingStorage get() {
    return newInstance(contextProvider.get());
  }

  public static PairingStorage_Factory create(Provider<Context> contextProvider) {
    return new PairingStorage_Factory(contextProvider);
  }

  public static PairingStorage_Factory create(
      javax.inject.Provider<Context> contextProvider) {
    // Wraps a javax.inject provider in Dagger's Provider type before it is stored.
    return new PairingStorage_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static PairingStorage newInstance(Context context) {
    return new PairingStorage(context);
  }
}
