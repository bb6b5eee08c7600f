/*
 * Builds new-group view models for Dagger from a conversation-repository provider and a
 * contacts-repository provider. get() resolves both providers and passes the values to
 * newInstance, and the create overloads differ only in whether they wrap javax.inject providers
 * first.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.contacts.ContactsRepository;
import com.solrafen.messenger.core.messaging.ConversationRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class NewGroupViewModel_Factory implements Factory<NewGroupViewModel> {
  private final Provider<ConversationRepository> repoProvider;

  private final Provider<ContactsRepository> contactRepoProvider;

  /**
   * The stored providers are read only in get(), so each new view model resolves them again.
   */
  public NewGroupViewModel_Factory(Provider<ConversationRepository> repoProvider,
      Provider<ContactsRepository> contactRepoProvider) {
    this.repoProvider = repoProvider;
    this.contactRepoProvider = contactRepoProvider;
  }

  @Override
  public NewGroupViewModel get() {
    // Resolves the conversation repository before the contacts repository, then returns a new view
    // model.
    return newInstance(repoProvider.get(), contactRepoProvider.get());
  }

  public static NewGroupViewModel_Factory create(
      javax.inject.Provider<ConversationRepository> repoProvider,
      javax.inject.Provider<ContactsRepository> contactRepoProvider) {
    // Adapts both javax.inject providers to Dagger's type before delegating to the constructor.
    return new NewGroupViewModel_Factory(Providers.asDaggerProvider(repoProvider), Providers.asDaggerProvider(contactRepoProvider));
  }

  public static NewGroupViewModel_Factory create(Provider<ConversationRepository> repoProvider,
      Provider<ContactsRepository> contactRepoProvider) {
    return new NewGroupViewModel_Factory(repoProvider, contactRepoProvider);
  }

  /**
   * Calls the constructor directly. get() relies on this method, so keep it in step with the view
   * model's constructor.
   */
  public static NewGroupViewModel newInstance(ConversationRepository repo,
      ContactsRepository contactRepo) {
    return new NewGroupViewModel(repo, contactRepo);
  }
}
