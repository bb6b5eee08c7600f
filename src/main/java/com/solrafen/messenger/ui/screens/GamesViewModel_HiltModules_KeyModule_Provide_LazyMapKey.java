/*
 * Stores the key-set map key as the games view model's fully qualified class name, plus an
 * unassigned field of that type.
 */
package com.solrafen.messenger.ui.screens;

public final class GamesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.GamesViewModel";

  static GamesViewModel keepFieldType;
}
