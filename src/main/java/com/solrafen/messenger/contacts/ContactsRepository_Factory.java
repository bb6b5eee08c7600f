/*
 * Creates ContactsRepository objects from an Application provider and a ContactDao provider, both
 * stored in final fields at construction. get() reads the Application and then the DAO, in
 * argument order, and passes both to newInstance. newInstance can also be called directly with
 * ready objects.
 */
package com.solrafen.messenger.contacts;

import android.app.Application;

import com.solrafen.messenger.core.storage.dao.ContactDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ContactsRepository_Factory implements Factory<ContactsRepository> {
  private final Provider<Application> appProvider;

  private final Provider<ContactDao> daoProvider;

  public ContactsRepository_Factory(Provider<Application> appProvider,
      Provider<ContactDao> daoProvider) {
    this.appProvider = appProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public ContactsRepository get() {
    return newInstance(appProvider.get(), daoProvider.get());
  }

  public static ContactsRepository_Factory create(Provider<Application> appProvider,
      Provider<ContactDao> daoProvider) {
    return new ContactsRepository_Factory(appProvider, daoProvider);
  }

  public static ContactsRepository_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ContactDao> daoProvider) {
    // Both javax.inject providers are converted to Dagger providers, so this overload reuses the
    // single constructor.
    return new ContactsRepository_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(daoProvider));
  }

  public static ContactsRepository newInstance(Application app, ContactDao contactDao) {
    // Builds a new repository on each call; nothing is cached here.
    return new ContactsRepository(app, contactDao);
  }
}
