/*
 * Supplies CompanionBridge objects to Dagger from four dependency providers held in final fields.
 * Each get() pulls one value from every provider and passes them to newInstance, which calls the
 * constructor. The create overloads build the factory, converting javax.inject providers first.
 */
package com.solrafen.messenger.companion;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.core.messaging.ConversationRepository;
import com.solrafen.messenger.core.storage.dao.WalletDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CompanionBridge_Factory implements Factory<CompanionBridge> {
  private final Provider<MessagingFacade> messagingProvider;

  private final Provider<WalletDao> walletDaoProvider;

  private final Provider<ConversationRepository> convRepoProvider;

  private final Provider<PairingStorage> pairingStorageProvider;

  public CompanionBridge_Factory(Provider<MessagingFacade> messagingProvider,
      Provider<WalletDao> walletDaoProvider, Provider<ConversationRepository> convRepoProvider,
      Provider<PairingStorage> pairingStorageProvider) {
    this.messagingProvider = messagingProvider;
    this.walletDaoProvider = walletDaoProvider;
    this.convRepoProvider = convRepoProvider;
    this.pairingStorageProvider = pairingStorageProvider;
  }

  @Override
  public CompanionBridge get() {
    return newInstance(messagingProvider.get(), walletDaoProvider.get(), convRepoProvider.get(), pairingStorageProvider.get());
  }

  public static CompanionBridge_Factory create(Provider<MessagingFacade> messagingProvider,
      Provider<WalletDao> walletDaoProvider, Provider<ConversationRepository> convRepoProvider,
      Provider<PairingStorage> pairingStorageProvider) {
    return new CompanionBridge_Factory(messagingProvider, walletDaoProvider, convRepoProvider, pairingStorageProvider);
  }

  public static CompanionBridge_Factory create(
      javax.inject.Provider<MessagingFacade> messagingProvider,
      javax.inject.Provider<WalletDao> walletDaoProvider,
      javax.inject.Provider<ConversationRepository> convRepoProvider,
      javax.inject.Provider<PairingStorage> pairingStorageProvider) {
    // Adapts each javax.inject.Provider into Dagger's Provider type, so the one constructor, which
    // takes only the Dagger type, can accept providers from either API.
    return new CompanionBridge_Factory(Providers.asDaggerProvider(messagingProvider), Providers.asDaggerProvider(walletDaoProvider), Providers.asDaggerProvider(convRepoProvider), Providers.asDaggerProvider(pairingStorageProvider));
  }

  /**
   * Lets callers that already hold the four dependencies build a bridge without providers; get()
   * also routes through here.
   */
  public static CompanionBridge newInstance(MessagingFacade messaging, WalletDao walletDao,
      ConversationRepository convRepo, PairingStorage pairingStorage) {
    return new CompanionBridge(messaging, walletDao, convRepo, pairingStorage);
  }
}
