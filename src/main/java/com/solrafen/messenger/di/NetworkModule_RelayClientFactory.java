/*
 * Creates a RelayClient by passing an HttpClient and a base string to NetworkModule.relayClient.
 * Both create overloads end in the constructor, which only stores the providers. get() then
 * resolves them on each call, HTTP first, and relies on the static relayClient to reject a null
 * result.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.RelayClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_RelayClientFactory implements Factory<RelayClient> {
  private final Provider<HttpClient> httpProvider;

  /**
   * Resolved on each get(), and the string is forwarded as it is.
   */
  private final Provider<String> baseProvider;

  public NetworkModule_RelayClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public RelayClient get() {
    return relayClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_RelayClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_RelayClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_RelayClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_RelayClientFactory(httpProvider, baseProvider);
  }

  public static RelayClient relayClient(HttpClient http, String base) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.relayClient(http, base));
  }
}
