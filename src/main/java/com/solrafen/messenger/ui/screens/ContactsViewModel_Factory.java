/*
 * Builds contacts view models for Dagger from five providers, covering contacts, conversations,
 * invites, identity and mining. The constructor or a create overload stores the providers, and
 * get() resolves each one and hands the values to newInstance in the view model's constructor
 * order. The javax.inject overload wraps its arguments first, and newInstance can be used on its
 * own with resolved objects.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.contacts.ContactsRepository;
import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.messaging.ConversationRepository;
import com.solrafen.messenger.core.network.InviteHttpClient;
import com.solrafen.messenger.token.MiningEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ContactsViewModel_Factory implements Factory<ContactsViewModel> {
  /**
   * Like the other provider fields, this is read only inside get(), so the view model sees
   * whatever the provider yields at that moment.
   */
  private final Provider<ContactsRepository> repoProvider;

  private final Provider<ConversationRepository> convRepoProvider;

  private final Provider<InviteHttpClient> inviteHttpProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<MiningEngine> miningProvider;

  /**
   * Arguments must follow the order of the stored fields. They are stored without null checks.
   */
  public ContactsViewModel_Factory(Provider<ContactsRepository> repoProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<InviteHttpClient> inviteHttpProvider,
      Provider<IdentityRepository> identityRepoProvider, Provider<MiningEngine> miningProvider) {
    this.repoProvider = repoProvider;
    this.convRepoProvider = convRepoProvider;
    this.inviteHttpProvider = inviteHttpProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.miningProvider = miningProvider;
  }

  @Override
  public ContactsViewModel get() {
    // Each call asks every provider once, from left to right, and returns a new view model. An
    // exception from any provider stops construction.
    return newInstance(repoProvider.get(), convRepoProvider.get(), inviteHttpProvider.get(), identityRepoProvider.get(), miningProvider.get());
  }

  /**
   * Adapts each javax.inject provider with Providers.asDaggerProvider before delegating to the
   * constructor.
   */
  public static ContactsViewModel_Factory create(
      javax.inject.Provider<ContactsRepository> repoProvider,
      javax.inject.Provider<ConversationRepository> convRepoProvider,
      javax.inject.Provider<InviteHttpClient> inviteHttpProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<MiningEngine> miningProvider) {
    return new ContactsViewModel_Factory(Providers.asDaggerProvider(repoProvider), Providers.asDaggerProvider(convRepoProvider), Providers.asDaggerProvider(inviteHttpProvider), Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(miningProvider));
  }

  /**
   * Passes Dagger providers straight through unchanged. The arguments' static types decide which
   * create overload is used.
   */
  public static ContactsViewModel_Factory create(Provider<ContactsRepository> repoProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<InviteHttpClient> inviteHttpProvider,
      Provider<IdentityRepository> identityRepoProvider, Provider<MiningEngine> miningProvider) {
    return new ContactsViewModel_Factory(repoProvider, convRepoProvider, inviteHttpProvider, identityRepoProvider, miningProvider);
  }

  /**
   * Calls the constructor directly. get() depends on this method, so changes to the view model's
   * constructor signature must be made here as well.
   */
  public static ContactsViewModel newInstance(ContactsRepository repo,
      ConversationRepository convRepo, InviteHttpClient inviteClient,
      IdentityRepository identityRepo, MiningEngine mining) {
    return new ContactsViewModel(repo, convRepo, inviteClient, identityRepo, mining);
  }
}
