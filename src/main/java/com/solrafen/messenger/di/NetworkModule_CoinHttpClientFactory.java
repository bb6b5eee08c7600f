/*
 * Supplies a CoinHttpClient that NetworkModule assembles from an HttpClient and a base string.
 * get() resolves the HTTP provider, then the base provider, and forwards both to the static
 * coinHttpClient. No result is kept between calls, so whether one client is reused depends on how
 * the providers and this binding are scoped.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.CoinHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_CoinHttpClientFactory implements Factory<CoinHttpClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_CoinHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public CoinHttpClient get() {
    return coinHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_CoinHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_CoinHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_CoinHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_CoinHttpClientFactory(httpProvider, baseProvider);
  }

  public static CoinHttpClient coinHttpClient(HttpClient http, String base) {
    // checkNotNullFromProvides turns a null from NetworkModule into a NullPointerException at this
    // point.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.coinHttpClient(http, base));
  }
}
