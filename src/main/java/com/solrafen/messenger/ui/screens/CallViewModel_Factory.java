/*
 * Creates CallViewModel objects from a CallController and a WebRtcEngine. Each get() asks the
 * controller provider first, then the RTC provider, and passes both to the constructor in that
 * order. Each call builds a new view model; whether the two dependencies are shared depends on how
 * their providers are scoped.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.call.CallController;
import com.solrafen.messenger.call.WebRtcEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<CallController> controllerProvider;

  private final Provider<WebRtcEngine> rtcProvider;

  public CallViewModel_Factory(Provider<CallController> controllerProvider,
      Provider<WebRtcEngine> rtcProvider) {
    this.controllerProvider = controllerProvider;
    this.rtcProvider = rtcProvider;
  }

  @Override
  public CallViewModel get() {
    return newInstance(controllerProvider.get(), rtcProvider.get());
  }

  public static CallViewModel_Factory create(
      javax.inject.Provider<CallController> controllerProvider,
      javax.inject.Provider<WebRtcEngine> rtcProvider) {
    // Both javax.inject providers are adapted to Dagger's Provider type before the constructor
    // stores them.
    return new CallViewModel_Factory(Providers.asDaggerProvider(controllerProvider), Providers.asDaggerProvider(rtcProvider));
  }

  public static CallViewModel_Factory create(Provider<CallController> controllerProvider,
      Provider<WebRtcEngine> rtcProvider) {
    return new CallViewModel_Factory(controllerProvider, rtcProvider);
  }

  public static CallViewModel newInstance(CallController controller, WebRtcEngine rtc) {
    return new CallViewModel(controller, rtc);
  }
}
