/*
 * Builds chat-room view models for Dagger from eight dependency providers. The constructor or
 * either create overload stores the providers, and nothing is resolved until get() runs. get()
 * pulls one value from each provider and passes them to newInstance in the view model's
 * constructor order. The javax.inject overload of create wraps each argument in a Dagger provider
 * first, so both creation paths fill the same fields. newInstance can also be called directly with
 * objects that are already resolved, bypassing the providers.
 */
package com.solrafen.messenger.ui.screens;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.call.CallController;
import com.solrafen.messenger.core.messaging.ConversationRepository;
import com.solrafen.messenger.core.storage.StickerRepository;
import com.solrafen.messenger.core.storage.dao.ContactDao;
import com.solrafen.messenger.location.LocationFetcher;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ChatRoomViewModel_Factory implements Factory<ChatRoomViewModel> {
  /**
   * The providers are kept rather than the values they yield, so resolution waits until get() and
   * happens again on every call.
   */
  private final Provider<Application> appProvider;

  private final Provider<ConversationRepository> repoProvider;

  private final Provider<StickerRepository> stickerRepoProvider;

  private final Provider<MessagingFacade> facadeProvider;

  private final Provider<LocationFetcher> locationFetcherProvider;

  private final Provider<CallController> callControllerProvider;

  private final Provider<ContactDao> contactDaoProvider;

  /**
   * Supplies the screen's saved state. It is asked again on every get() call, and whether it
   * returns a new handle each time depends on the provider.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * The parameter order must match the order of the stored fields and of the arguments in get().
   * Each field is final, is set once here, and is not checked for null.
   */
  public ChatRoomViewModel_Factory(Provider<Application> appProvider,
      Provider<ConversationRepository> repoProvider,
      Provider<StickerRepository> stickerRepoProvider, Provider<MessagingFacade> facadeProvider,
      Provider<LocationFetcher> locationFetcherProvider,
      Provider<CallController> callControllerProvider, Provider<ContactDao> contactDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.appProvider = appProvider;
    this.repoProvider = repoProvider;
    this.stickerRepoProvider = stickerRepoProvider;
    this.facadeProvider = facadeProvider;
    this.locationFetcherProvider = locationFetcherProvider;
    this.callControllerProvider = callControllerProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatRoomViewModel get() {
    // Each call invokes every provider once, from left to right, and returns a new view model. If
    // any provider throws, the exception propagates and no view model is built.
    return newInstance(appProvider.get(), repoProvider.get(), stickerRepoProvider.get(), facadeProvider.get(), locationFetcherProvider.get(), callControllerProvider.get(), contactDaoProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Overload for standard javax.inject providers. Each one is adapted with
   * Providers.asDaggerProvider before construction, so the eight arguments must arrive in
   * constructor order.
   */
  public static ChatRoomViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ConversationRepository> repoProvider,
      javax.inject.Provider<StickerRepository> stickerRepoProvider,
      javax.inject.Provider<MessagingFacade> facadeProvider,
      javax.inject.Provider<LocationFetcher> locationFetcherProvider,
      javax.inject.Provider<CallController> callControllerProvider,
      javax.inject.Provider<ContactDao> contactDaoProvider,
      javax.inject.Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatRoomViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(repoProvider), Providers.asDaggerProvider(stickerRepoProvider), Providers.asDaggerProvider(facadeProvider), Providers.asDaggerProvider(locationFetcherProvider), Providers.asDaggerProvider(callControllerProvider), Providers.asDaggerProvider(contactDaoProvider), Providers.asDaggerProvider(savedStateHandleProvider));
  }

  /**
   * Overload for Dagger's own Provider type, whose arguments go straight to the constructor
   * without wrapping. Java chooses between this method and the other create by the arguments'
   * static types.
   */
  public static ChatRoomViewModel_Factory create(Provider<Application> appProvider,
      Provider<ConversationRepository> repoProvider,
      Provider<StickerRepository> stickerRepoProvider, Provider<MessagingFacade> facadeProvider,
      Provider<LocationFetcher> locationFetcherProvider,
      Provider<CallController> callControllerProvider, Provider<ContactDao> contactDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatRoomViewModel_Factory(appProvider, repoProvider, stickerRepoProvider, facadeProvider, locationFetcherProvider, callControllerProvider, contactDaoProvider, savedStateHandleProvider);
  }

  /**
   * Calls the view model constructor directly with resolved objects. get() also routes through
   * this method, so any change to the view model's constructor must be matched here and in get().
   */
  public static ChatRoomViewModel newInstance(Application app, ConversationRepository repo,
      StickerRepository stickerRepo, MessagingFacade facade, LocationFetcher locationFetcher,
      CallController callController, ContactDao contacts, SavedStateHandle savedStateHandle) {
    return new ChatRoomViewModel(app, repo, stickerRepo, facade, locationFetcher, callController, contacts, savedStateHandle);
  }
}
