/*
 * Produces a BtcHttpClient by feeding NetworkModule.btcHttpClient an HttpClient and a base string,
 * each read from its provider on every get(). The static method can also be called directly with
 * ready values and fails fast on a null result. Either create overload leads to the constructor,
 * and the javax.inject one adapts both providers first.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.BtcHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_BtcHttpClientFactory implements Factory<BtcHttpClient> {
  private final Provider<HttpClient> httpProvider;

  /**
   * Read fresh on each get(), and the string goes to NetworkModule unchanged.
   */
  private final Provider<String> baseProvider;

  public NetworkModule_BtcHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public BtcHttpClient get() {
    return btcHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_BtcHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_BtcHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_BtcHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_BtcHttpClientFactory(httpProvider, baseProvider);
  }

  public static BtcHttpClient btcHttpClient(HttpClient http, String base) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.btcHttpClient(http, base));
  }
}
