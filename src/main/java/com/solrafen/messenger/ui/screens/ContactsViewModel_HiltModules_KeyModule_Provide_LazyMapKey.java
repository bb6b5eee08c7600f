/*
 * Stores the key-set map key as the contacts view model's fully qualified class name, plus an
 * unassigned field of that type.
 */
package com.solrafen.messenger.ui.screens;

public final class ContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.solrafen.messenger.ui.screens.ContactsViewModel";

  static ContactsViewModel keepFieldType;
}
