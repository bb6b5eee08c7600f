/*
 * Constructs an AppUpdateClient by delegating to NetworkModule with an HttpClient and a base
 * string, each drawn from a provider. get() reads the two providers, HTTP first and base second,
 * and forwards them to the static appUpdateClient, which refuses a null return. The factory holds
 * only the providers, so each get() yields whatever NetworkModule builds on that call.
 */
package com.solrafen.messenger.di;

import com.solrafen.messenger.core.network.AppUpdateClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class NetworkModule_AppUpdateClientFactory implements Factory<AppUpdateClient> {
  private final Provider<HttpClient> httpProvider;

  private final Provider<String> baseProvider;

  public NetworkModule_AppUpdateClientFactory(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    this.httpProvider = httpProvider;
    this.baseProvider = baseProvider;
  }

  @Override
  public AppUpdateClient get() {
    return appUpdateClient(httpProvider.get(), baseProvider.get());
  }

  public static NetworkModule_AppUpdateClientFactory create(
      javax.inject.Provider<HttpClient> httpProvider, javax.inject.Provider<String> baseProvider) {
    return new NetworkModule_AppUpdateClientFactory(Providers.asDaggerProvider(httpProvider), Providers.asDaggerProvider(baseProvider));
  }

  public static NetworkModule_AppUpdateClientFactory create(Provider<HttpClient> httpProvider,
      Provider<String> baseProvider) {
    return new NetworkModule_AppUpdateClientFactory(httpProvider, baseProvider);
  }

  public static AppUpdateClient appUpdateClient(HttpClient http, String base) {
    // A null from NetworkModule raises a NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.appUpdateClient(http, base));
  }
}
