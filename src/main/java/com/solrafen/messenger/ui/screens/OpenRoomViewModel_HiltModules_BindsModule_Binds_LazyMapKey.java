package com.solrafen.messenger.ui.screens;

/**
 * A class to allow looking up the lazy class name from the factory.
 */
public final class OpenRoomViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
  * A lazy class name to class compile time constant mapping. This should only be used by
  * generated Hilt code.
  */
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.OpenRoomViewModel";

  /**
   * The ViewModel class must keep exactly the name in lazyClassKeyName. Moving or renaming it
   * breaks the lookup unless this string changes too.
   */
  static OpenRoomViewModel keepFieldType;
}
