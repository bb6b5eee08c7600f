/*
 * Registers the chat-room view model with Hilt through two Dagger modules. One binds the view
 * model into the view model map under a lazy class key, and the other puts the same key, with the
 * value true, into the key set.
 */
package com.solrafen.messenger.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatRoomViewModel_HiltModules {
  private ChatRoomViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model as a ViewModel map entry keyed by class name. Both modules
     * must use the same key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ChatRoomViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatRoomViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns the constant true every time, so only the key tells this entry apart.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ChatRoomViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
