/*
 * Registers the new-group view model with Hilt through two Dagger modules. One binds the view
 * model into the view model map under a lazy class key, and the other puts that key, with the
 * value true, into the key set.
 */
package com.solrafen.messenger.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NewGroupViewModel_HiltModules {
  private NewGroupViewModel_HiltModules() {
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
    @LazyClassKey(NewGroupViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NewGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true, so only the key distinguishes this entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NewGroupViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
