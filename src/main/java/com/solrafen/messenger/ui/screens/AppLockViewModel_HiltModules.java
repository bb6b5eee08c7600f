/*
 * Registers AppLockViewModel in Hilt's view model maps through two nested Dagger modules that
 * share the same class key.
 */
package com.solrafen.messenger.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppLockViewModel_HiltModules {
  private AppLockViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the view model as a ViewModel under its class key, so the map resolves that key to an
     * AppLockViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AppLockViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AppLockViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the class key to the key set; the value is always true and serves as a presence marker.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AppLockViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
