/*
 * Builds an IdentityHttpClient by delegating to NetworkModule with an HttpClient and a base
 * string. get() reads the HTTP provider, then the base provider, on every call and passes both on.
 * Nothing is cached, so NetworkModule is called anew each time. The static identityHttpClient can
 * be used without a factory and still guards against a null return.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.IdentityHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_IdentityHttpClientFactory implements Factory<IdentityHttpClient> {
  private final Provider<HttpClient> httpProvider;

  /**
   * Holds the source of the base string, whose value is not checked or altered before it reaches
   * NetworkModule.
   */
  private final Provider<String> baseProvider;

  public NetworkModule_IdentityHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public IdentityHttpClient get() {
    return identityHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_IdentityHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_IdentityHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_IdentityHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_IdentityHttpClientFactory(httpProvider, baseProvider);
  }

  public static IdentityHttpClient identityHttpClient(HttpClient http, String base) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.identityHttpClient(http, base));
  }
}
