/*
 * Exposes WalletViewModel's key-set entry as a Factory<Boolean>, where get() and provide() both
 * return KeyModule.provide(), which is true.
 */
package com.solrafen.messenger.ui.screens;

import dagger.internal.Factory;

public final class WalletViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WalletViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WalletViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized only when create() first reads INSTANCE, so the stateless singleton
   * is built once and lazily.
   */
  private static final class InstanceHolder {
    static final WalletViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WalletViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
