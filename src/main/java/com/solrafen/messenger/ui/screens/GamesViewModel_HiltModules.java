/*
 * Registers the games view model with Hilt through two Dagger modules. One binds the view model
 * into the view model map under a lazy class key, and the other adds the same key, with the value
 * true, to the key set.
 */
package com.solrafen.messenger.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GamesViewModel_HiltModules {
  private GamesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model as a ViewModel entry keyed by class name. The key must match
     * the one in KeyModule.
     */
    @Binds
    @IntoMap
    @LazyClassKey(GamesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(GamesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true, so only the key identifies this entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(GamesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
