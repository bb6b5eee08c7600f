/*
 * Stores the key-set entry's map key as the chat-room view model's fully qualified class name,
 * plus an unassigned field of that type.
 */
package com.solrafen.messenger.ui.screens;

public final class ChatRoomViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.ChatRoomViewModel";

  static ChatRoomViewModel keepFieldType;
}
