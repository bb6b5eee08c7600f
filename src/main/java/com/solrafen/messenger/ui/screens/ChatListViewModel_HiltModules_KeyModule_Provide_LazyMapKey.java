/*
 * Holds ChatListViewModel's class name as the string key for its key-set entry.
 */
package com.solrafen.messenger.ui.screens;

public final class ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.ChatListViewModel";

  static ChatListViewModel keepFieldType;
}
