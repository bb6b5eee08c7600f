/*
 * Fills the dependency fields of an existing MessageSyncService rather than constructing one.
 * injectMembers takes one value from each of the five providers and writes it straight into the
 * matching field through the static inject helpers. The fields are assigned directly from this
 * class, so they must stay non-private and visible within this package.
 */
package com.solrafen.messenger.service;

import com.solrafen.messenger.bootstrap.BootstrapManager;
import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.core.messaging.ConversationRepository;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MessageSyncService_MembersInjector implements MembersInjector<MessageSyncService> {
  /**
   * Providers are held rather than values, so each injectMembers call asks them afresh for the
   * objects to assign.
   */
  private final Provider<BootstrapManager> bootstrapProvider;

  private final Provider<MessagingFacade> messagingProvider;

  private final Provider<ConversationRepository> convRepoProvider;

  private final Provider<IdentityHttpClient> identityClientProvider;

  private final Provider<OwnIdentityDao> ownIdentityDaoProvider;

  public MessageSyncService_MembersInjector(Provider<BootstrapManager> bootstrapProvider,
      Provider<MessagingFacade> messagingProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<IdentityHttpClient> identityClientProvider,
      Provider<OwnIdentityDao> ownIdentityDaoProvider) {
    this.bootstrapProvider = bootstrapProvider;
    this.messagingProvider = messagingProvider;
    this.convRepoProvider = convRepoProvider;
    this.identityClientProvider = identityClientProvider;
    this.ownIdentityDaoProvider = ownIdentityDaoProvider;
  }

  /**
   * Builds an injector from Dagger providers as given, with no wrapping needed.
   */
  public static MembersInjector<MessageSyncService> create(
      Provider<BootstrapManager> bootstrapProvider, Provider<MessagingFacade> messagingProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<IdentityHttpClient> identityClientProvider,
      Provider<OwnIdentityDao> ownIdentityDaoProvider) {
    return new MessageSyncService_MembersInjector(bootstrapProvider, messagingProvider, convRepoProvider, identityClientProvider, ownIdentityDaoProvider);
  }

  public static MembersInjector<MessageSyncService> create(
      javax.inject.Provider<BootstrapManager> bootstrapProvider,
      javax.inject.Provider<MessagingFacade> messagingProvider,
      javax.inject.Provider<ConversationRepository> convRepoProvider,
      javax.inject.Provider<IdentityHttpClient> identityClientProvider,
      javax.inject.Provider<OwnIdentityDao> ownIdentityDaoProvider) {
    // Each javax.inject provider is adapted separately, in the same order the constructor takes
    // them.
    return new MessageSyncService_MembersInjector(Providers.asDaggerProvider(bootstrapProvider), Providers.asDaggerProvider(messagingProvider), Providers.asDaggerProvider(convRepoProvider), Providers.asDaggerProvider(identityClientProvider), Providers.asDaggerProvider(ownIdentityDaoProvider));
  }

  @Override
  public void injectMembers(MessageSyncService instance) {
    injectBootstrap(instance, bootstrapProvider.get());
    injectMessaging(instance, messagingProvider.get());
    injectConvRepo(instance, convRepoProvider.get());
    injectIdentityClient(instance, identityClientProvider.get());
    injectOwnIdentityDao(instance, ownIdentityDaoProvider.get());
  }

  /**
   * The static setters let other code inject a single field with a value it already holds, without
   * going through the providers.
   */
  public static void injectBootstrap(MessageSyncService instance, BootstrapManager bootstrap) {
    instance.bootstrap = bootstrap;
  }

  public static void injectMessaging(MessageSyncService instance, MessagingFacade messaging) {
    instance.messaging = messaging;
  }

  public static void injectConvRepo(MessageSyncService instance,
      ConversationRepository convRepo) {
    instance.convRepo = convRepo;
  }

  public static void injectIdentityClient(MessageSyncService instance,
      IdentityHttpClient identityClient) {
    instance.identityClient = identityClient;
  }

  public static void injectOwnIdentityDao(MessageSyncService instance,
      OwnIdentityDao ownIdentityDao) {
    instance.ownIdentityDao = ownIdentityDao;
  }
}
