/*
 * Provides a ReportHttpClient that NetworkModule assembles from an HttpClient and a base string.
 * get() evaluates the HTTP provider and then the base provider before calling the static
 * reportHttpClient, which throws a NullPointerException if the module returns null. Nothing is
 * retained between calls.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.ReportHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_ReportHttpClientFactory implements Factory<ReportHttpClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_ReportHttpClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public ReportHttpClient get() {
    return reportHttpClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_ReportHttpClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    // Converts each javax.inject provider through Providers.asDaggerProvider, then constructs the
    // factory just as the overload below does.
    return new NetworkModule_ReportHttpClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_ReportHttpClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_ReportHttpClientFactory(httpProvider, baseProvider);
  }

  public static ReportHttpClient reportHttpClient(HttpClient http, String base) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.reportHttpClient(http, base));
  }
}
