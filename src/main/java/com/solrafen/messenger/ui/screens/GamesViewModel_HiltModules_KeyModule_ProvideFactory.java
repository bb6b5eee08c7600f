/*
 * Exposes the games key-set entry as a Dagger factory. get() boxes the module's constant true, and
 * create() returns one shared instance held in a nested class that is built on first use.
 */
package com.solrafen.messenger.ui.screens;

import dagger.internal.Factory;

public final class GamesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GamesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GamesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized the first time create() reads it, and the JVM makes that
   * initialization thread-safe.
   */
  private static final class InstanceHolder {
    static final GamesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GamesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
