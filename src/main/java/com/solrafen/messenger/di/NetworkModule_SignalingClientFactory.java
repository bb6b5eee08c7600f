/*
 * Supplies a SignalingClient by giving NetworkModule an HttpClient and a base string taken from
 * providers. Each get() re-reads both providers, HTTP first, and calls the static signalingClient.
 * Whether one client is shared therefore depends only on provider and binding scope, not on this
 * factory.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.SignalingClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_SignalingClientFactory implements Factory<SignalingClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_SignalingClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public SignalingClient get() {
    return signalingClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_SignalingClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_SignalingClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_SignalingClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_SignalingClientFactory(httpProvider, baseProvider);
  }

  public static SignalingClient signalingClient(HttpClient http, String base) {
    // A null return from NetworkModule.signalingClient fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.signalingClient(http, base));
  }
}
