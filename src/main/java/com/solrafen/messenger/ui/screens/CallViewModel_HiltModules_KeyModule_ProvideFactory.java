/*
 * Supplies the true key-set marker for CallViewModel by delegating to KeyModule.provide().
 */
package com.solrafen.messenger.ui.screens;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Stateless, so a single holder-built instance is shared by every caller.
   */
  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
