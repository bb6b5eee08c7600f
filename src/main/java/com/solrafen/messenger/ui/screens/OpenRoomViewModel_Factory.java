/*
 * Builds open-room view models for Dagger from five providers, covering an identity HTTP client,
 * the identity repository, the conversation repository, message storage and the messaging facade.
 * The constructor or a create overload stores the providers, and get() resolves each one and
 * passes the values to newInstance in the view model's constructor order. The javax.inject
 * overload wraps its arguments first, and newInstance can be called directly with resolved
 * objects.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.messaging.ConversationRepository;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.storage.dao.MessageDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class OpenRoomViewModel_Factory implements Factory<OpenRoomViewModel> {
  /**
   * As with the other provider fields, only the provider is kept here. Its value is fetched again
   * each time get() builds a view model.
   */
  private final Provider<IdentityHttpClient> identityClientProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<ConversationRepository> convRepoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<MessagingFacade> facadeProvider;

  /**
   * Arguments must follow the order of the stored fields. They are stored as given, without null
   * checks.
   */
  public OpenRoomViewModel_Factory(Provider<IdentityHttpClient> identityClientProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<MessagingFacade> facadeProvider) {
    this.identityClientProvider = identityClientProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.convRepoProvider = convRepoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.facadeProvider = facadeProvider;
  }

  @Override
  public OpenRoomViewModel get() {
    // Each call asks every provider once, from left to right, and returns a new view model. If any
    // provider throws, no view model is produced.
    return newInstance(identityClientProvider.get(), identityRepoProvider.get(), convRepoProvider.get(), messageDaoProvider.get(), facadeProvider.get());
  }

  /**
   * Adapts each javax.inject provider with Providers.asDaggerProvider before delegating to the
   * constructor.
   */
  public static OpenRoomViewModel_Factory create(
      javax.inject.Provider<IdentityHttpClient> identityClientProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<ConversationRepository> convRepoProvider,
      javax.inject.Provider<MessageDao> messageDaoProvider,
      javax.inject.Provider<MessagingFacade> facadeProvider) {
    return new OpenRoomViewModel_Factory(Providers.asDaggerProvider(identityClientProvider), Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(convRepoProvider), Providers.asDaggerProvider(messageDaoProvider), Providers.asDaggerProvider(facadeProvider));
  }

  /**
   * Takes Dagger providers and passes them through unchanged. The arguments' static types decide
   * which create overload is used.
   */
  public static OpenRoomViewModel_Factory create(
      Provider<IdentityHttpClient> identityClientProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<MessagingFacade> facadeProvider) {
    return new OpenRoomViewModel_Factory(identityClientProvider, identityRepoProvider, convRepoProvider, messageDaoProvider, facadeProvider);
  }

  /**
   * Calls the constructor directly. get() depends on this method, so changes to the view model's
   * constructor must be mirrored here.
   */
  public static OpenRoomViewModel newInstance(IdentityHttpClient identityClient,
      IdentityRepository identityRepo, ConversationRepository convRepo, MessageDao messageDao,
      MessagingFacade facade) {
    return new OpenRoomViewModel(identityClient, identityRepo, convRepo, messageDao, facade);
  }
}
