/*
 * Creates GeminiClient objects on request by taking an HttpClient from the held provider on every
 * get() and passing it to the GeminiClient constructor. No instance is cached here, so any sharing
 * depends on how the provider and caller scope it.
 */
package com.solrafen.messenger.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import io.ktor.client.HttpClient;

public final class GeminiClient_Factory implements Factory<GeminiClient> {
  private final Provider<HttpClient> clientProvider;

  public GeminiClient_Factory(Provider<HttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public GeminiClient get() {
    return newInstance(clientProvider.get());
  }

  public static GeminiClient_Factory create(javax.inject.Provider<HttpClient> clientProvider) {
    return new GeminiClient_Factory(Providers.asDaggerProvider(clientProvider));
  }

  public static GeminiClient_Factory create(Provider<HttpClient> clientProvider) {
    return new GeminiClient_Factory(clientProvider);
  }

  public static GeminiClient newInstance(HttpClient client) {
    return new GeminiClient(client);
  }
}
