/*
 * Creates a CompanionHttpClient through NetworkModule by combining an HttpClient with a base
 * string. Both inputs come from providers held as fields and are read on each get(), with the HTTP
 * provider evaluated first. The static companionHttpClient then checks that the module's return
 * value is not null.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.CompanionHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_CompanionHttpClientFactory implements Factory<CompanionHttpClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_CompanionHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public CompanionHttpClient get() {
    return companionHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_CompanionHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    // Adapts each provider with Providers.asDaggerProvider, then builds the factory the same way
    // as the overload below.
    return new NetworkModule_CompanionHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_CompanionHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_CompanionHttpClientFactory(httpProvider, baseProvider);
  }

  public static CompanionHttpClient companionHttpClient(HttpClient http, String base) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.companionHttpClient(http, base));
  }
}
