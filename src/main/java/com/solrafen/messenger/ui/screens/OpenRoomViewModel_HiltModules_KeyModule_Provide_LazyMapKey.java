package com.solrafen.messenger.ui.screens;

/**
 * A class to allow looking up the lazy class name from the factory.
 */
public final class OpenRoomViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * A lazy class name to class compile time constant mapping. This should only be used by
   * generated Hilt code.
   */
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.OpenRoomViewModel";

  /**
   * This string must equal the ViewModel's fully qualified name. Renaming or moving the class
   * without updating it breaks the lookup.
   */
  static OpenRoomViewModel keepFieldType;
}
