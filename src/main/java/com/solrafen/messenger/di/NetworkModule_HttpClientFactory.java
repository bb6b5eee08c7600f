/*
 * Supplies the HttpClient from NetworkModule.httpClient, which takes no inputs. Because the
 * factory has no state, one instance is shared through a lazy holder.
 */
package com.solrafen.messenger.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

public final class NetworkModule_HttpClientFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return httpClient();
  }

  public static NetworkModule_HttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient httpClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.httpClient());
  }

  /**
   * The holder's INSTANCE is created on the first call to create(), when the JVM initializes this
   * nested class.
   */
  private static final class InstanceHolder {
    static final NetworkModule_HttpClientFactory INSTANCE = new NetworkModule_HttpClientFactory();
  }
}
