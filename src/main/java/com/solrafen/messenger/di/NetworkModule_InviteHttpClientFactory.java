/*
 * Yields an InviteHttpClient that NetworkModule builds from an HttpClient and a base string. The
 * constructor only stores the two providers. The work happens in get(), which resolves them in
 * HTTP-then-base order and hands them to the static inviteHttpClient, where a null result raises a
 * NullPointerException.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.InviteHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_InviteHttpClientFactory implements Factory<InviteHttpClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_InviteHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public InviteHttpClient get() {
    return inviteHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_InviteHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    // Adapts both javax.inject providers to Dagger's Provider type before construction so the
    // fields have a single type.
    return new NetworkModule_InviteHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_InviteHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_InviteHttpClientFactory(httpProvider, baseProvider);
  }

  public static InviteHttpClient inviteHttpClient(HttpClient http, String base) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.inviteHttpClient(http, base));
  }
}
