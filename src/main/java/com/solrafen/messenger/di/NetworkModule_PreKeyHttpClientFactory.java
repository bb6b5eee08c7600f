/*
 * Supplies a PreKeyHttpClient from NetworkModule, built from an HttpClient and a base string read
 * from providers. get() calls each provider every time and forwards the values to the static
 * preKeyHttpClient. Since the factory stores no client, every repeated get() reaches
 * NetworkModule.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.PreKeyHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_PreKeyHttpClientFactory implements Factory<PreKeyHttpClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_PreKeyHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public PreKeyHttpClient get() {
    return preKeyHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_PreKeyHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_PreKeyHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_PreKeyHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_PreKeyHttpClientFactory(httpProvider, baseProvider);
  }

  public static PreKeyHttpClient preKeyHttpClient(HttpClient http, String base) {
    // If NetworkModule returns null, checkNotNullFromProvides throws a NullPointerException
    // instead of returning it.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.preKeyHttpClient(http, base));
  }
}
