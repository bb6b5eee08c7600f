/*
 * Holds ChatListViewModel's class name as the string key for its lazily keyed binding.
 */
package com.solrafen.messenger.ui.screens;

public final class ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.ChatListViewModel";

  static ChatListViewModel keepFieldType;
}
