/*
 * Creates ChatListViewModel objects from three dependencies: a ConversationRepository, an
 * IdentityRepository and a MessagingFacade. On each get() the providers are queried in that order
 * and their values passed by position to the constructor, so the argument order in newInstance
 * must stay in step with the constructor. No instance is cached, so repeated get() calls build
 * separate view models.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.messaging.ConversationRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  /**
   * Stored as providers so values are fetched at get() time, not when the factory is built.
   */
  private final Provider<ConversationRepository> repoProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<MessagingFacade> messagingProvider;

  public ChatListViewModel_Factory(Provider<ConversationRepository> repoProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<MessagingFacade> messagingProvider) {
    this.repoProvider = repoProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.messagingProvider = messagingProvider;
  }

  @Override
  public ChatListViewModel get() {
    return newInstance(repoProvider.get(), identityRepoProvider.get(), messagingProvider.get());
  }

  public static ChatListViewModel_Factory create(
      javax.inject.Provider<ConversationRepository> repoProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<MessagingFacade> messagingProvider) {
    // Each javax.inject provider is wrapped individually, keeping the same order as the
    // constructor's parameters.
    return new ChatListViewModel_Factory(Providers.asDaggerProvider(repoProvider), Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(messagingProvider));
  }

  public static ChatListViewModel_Factory create(Provider<ConversationRepository> repoProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<MessagingFacade> messagingProvider) {
    return new ChatListViewModel_Factory(repoProvider, identityRepoProvider, messagingProvider);
  }

  public static ChatListViewModel newInstance(ConversationRepository repo,
      IdentityRepository identityRepo, MessagingFacade messaging) {
    return new ChatListViewModel(repo, identityRepo, messaging);
  }
}
