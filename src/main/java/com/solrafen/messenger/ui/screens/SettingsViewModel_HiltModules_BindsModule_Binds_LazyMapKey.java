package com.solrafen.messenger.ui.screens;

/**
 * A class to allow looking up the lazy class name from the factory.
 */
public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
  * A lazy class name to class compile time constant mapping. This should only be used by
  * generated Hilt code.
  */
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.SettingsViewModel";

  /**
   * This string must equal SettingsViewModel's fully qualified name. Renaming or moving the class
   * without updating it breaks the lookup.
   */
  static SettingsViewModel keepFieldType;
}
