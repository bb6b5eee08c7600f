/*
 * Builds WebRtcEngine instances for Dagger from a Context provider: get() fetches the current
 * Context and passes it to newInstance, which calls the constructor, so every call creates a new
 * engine.
 */
package com.solrafen.messenger.call;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class WebRtcEngine_Factory implements Factory<WebRtcEngine> {
  private final Provider<Context> contextProvider;

  public WebRtcEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WebRtcEngine get() {
    return newInstance(contextProvider.get());
  }

  public static WebRtcEngine_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new WebRtcEngine_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static WebRtcEngine_Factory create(Provider<Context> contextProvider) {
    return new WebRtcEngine_Factory(contextProvider);
  }

  /**
   * Can be called directly with any Context when no Dagger provider is at hand.
   */
  public static WebRtcEngine newInstance(Context context) {
    return new WebRtcEngine(context);
  }
}
