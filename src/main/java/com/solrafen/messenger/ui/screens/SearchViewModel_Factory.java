/*
 * Builds a new SearchViewModel on every get() call, reading the ConversationRepository from the
 * stored provider at that moment rather than when the factory is created. The two create overloads
 * accept either a javax.inject or a Dagger provider, and both end in the same constructor.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.core.messaging.ConversationRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<ConversationRepository> repoProvider;

  public SearchViewModel_Factory(Provider<ConversationRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SearchViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static SearchViewModel_Factory create(
      javax.inject.Provider<ConversationRepository> repoProvider) {
    // Adapts the javax.inject provider with Providers.asDaggerProvider so that the field always
    // holds a Dagger provider.
    return new SearchViewModel_Factory(Providers.asDaggerProvider(repoProvider));
  }

  public static SearchViewModel_Factory create(Provider<ConversationRepository> repoProvider) {
    return new SearchViewModel_Factory(repoProvider);
  }

  public static SearchViewModel newInstance(ConversationRepository repo) {
    return new SearchViewModel(repo);
  }
}
