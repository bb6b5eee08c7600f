/*
 * Builds CallController instances for Dagger from a signaling client, the identity repository and
 * a WebRtcEngine. get() draws one value from each provider in that order and passes them to
 * newInstance, which calls the CallController constructor. This factory keeps no instance, so each
 * get() makes a new controller.
 */
package com.solrafen.messenger.call;

import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.network.SignalingClient;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CallController_Factory implements Factory<CallController> {
  private final Provider<SignalingClient> signalingProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  /**
   * The WebRtcEngine can come from WebRtcEngine_Factory, which builds a fresh engine from a
   * Context on every get() call.
   */
  private final Provider<WebRtcEngine> rtcProvider;

  public CallController_Factory(Provider<SignalingClient> signalingProvider,
      Provider<IdentityRepository> identityRepoProvider, Provider<WebRtcEngine> rtcProvider) {
    this.signalingProvider = signalingProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.rtcProvider = rtcProvider;
  }

  @Override
  public CallController get() {
    return newInstance(signalingProvider.get(), identityRepoProvider.get(), rtcProvider.get());
  }

  public static CallController_Factory create(
      javax.inject.Provider<SignalingClient> signalingProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<WebRtcEngine> rtcProvider) {
    // Adapts the javax.inject providers, so both create overloads store the same provider type.
    return new CallController_Factory(Providers.asDaggerProvider(signalingProvider), Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(rtcProvider));
  }

  public static CallController_Factory create(Provider<SignalingClient> signalingProvider,
      Provider<IdentityRepository> identityRepoProvider, Provider<WebRtcEngine> rtcProvider) {
    return new CallController_Factory(signalingProvider, identityRepoProvider, rtcProvider);
  }

  public static CallController newInstance(SignalingClient signaling,
      IdentityRepository identityRepo, WebRtcEngine rtc) {
    return new CallController(signaling, identityRepo, rtc);
  }
}
