/*
 * Builds a SubscriptionHttpClient through NetworkModule from three inputs: an HttpClient, a base
 * string and an IdentityRepository. Unlike the two-input network factories, it also holds a
 * provider for the repository. get() resolves all three on each call in HTTP, base, repository
 * order before delegating to the static subscriptionHttpClient. Nothing is cached, so every get()
 * reaches NetworkModule again.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.network.SubscriptionHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_SubscriptionHttpClientFactory implements Factory<SubscriptionHttpClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  /**
   * Resolved last in get(), after the HTTP client and base string, and its value goes straight to
   * NetworkModule.
   */
  private final Provider<IdentityRepository> identityRepoProvider;

  public NetworkModule_SubscriptionHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider, Provider<IdentityRepository> identityRepoProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
    this.identityRepoProvider = identityRepoProvider;
  }

  @Override
  public SubscriptionHttpClient get() {
    return subscriptionHttpClient(httpProvider.get(), baseProvider.get(), identityRepoProvider.get());
  }

  public static NetworkModule_SubscriptionHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider) {
    // Each of the three javax.inject providers is adapted separately, and the arguments must
    // follow the constructor's HTTP, base, repository order.
    return new NetworkModule_SubscriptionHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider), Providers.asDaggerProvider(identityRepoProvider));
  }

  public static NetworkModule_SubscriptionHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider, Provider<IdentityRepository> identityRepoProvider) {
    return new NetworkModule_SubscriptionHttpClientFactory(httpProvider, baseProvider, identityRepoProvider);
  }

  public static SubscriptionHttpClient subscriptionHttpClient(HttpClient http, String base,
      IdentityRepository identityRepo) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.subscriptionHttpClient(http, base, identityRepo));
  }
}
