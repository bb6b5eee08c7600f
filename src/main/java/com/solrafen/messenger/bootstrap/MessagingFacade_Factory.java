/*
 * Builds MessagingFacade instances for Dagger from sixteen dependency providers, covering the
 * application, identity and key storage, message and conversation storage, network clients,
 * contacts and several app services. The constructor stores the providers. get() pulls one value
 * from each and passes them to newInstance, which calls the MessagingFacade constructor with the
 * same sixteen arguments in the same order. One dependency is a BootstrapManager, which
 * BootstrapManager_Factory can supply from its own five providers, so resolving this facade may
 * also resolve that graph. No instance is cached here, so every get() produces a fresh facade.
 */
package com.solrafen.messenger.bootstrap;

import android.app.Application;

import com.solrafen.messenger.contacts.ContactsRepository;
import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.messaging.ConversationRepository;
import com.solrafen.messenger.core.network.CoinHttpClient;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.network.PreKeyHttpClient;
import com.solrafen.messenger.core.network.RelayClient;
import com.solrafen.messenger.core.network.SignalingClient;
import com.solrafen.messenger.core.storage.dao.MessageDao;
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao;
import com.solrafen.messenger.core.storage.dao.SignalKeyDao;
import com.solrafen.messenger.network.GeminiClient;
import com.solrafen.messenger.token.MiningEngine;
import com.solrafen.messenger.update.AppUpdateManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MessagingFacade_Factory implements Factory<MessagingFacade> {
  /**
   * Supplies the Application object itself rather than a general Context, so the facade receives
   * the process-wide application instance.
   */
  private final Provider<Application> appProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<SignalKeyDao> signalKeyDaoProvider;

  private final Provider<PreKeyHttpClient> preKeyHttpProvider;

  private final Provider<RelayClient> relayClientProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ConversationRepository> convRepoProvider;

  /**
   * Supplies the BootstrapManager dependency; when this provider is backed by
   * BootstrapManager_Factory, each get() here builds a new one, because that factory does not
   * cache.
   */
  private final Provider<BootstrapManager> bootstrapProvider;

  private final Provider<IdentityHttpClient> identityHttpProvider;

  private final Provider<SignalingClient> signalingClientProvider;

  /**
   * Resolved anew on each get() like every other provider here; the factory holds no state besides
   * these sixteen final provider references.
   */
  private final Provider<MiningEngine> miningProvider;

  private final Provider<ContactsRepository> contactsRepoProvider;

  private final Provider<OwnIdentityDao> ownIdentityDaoProvider;

  private final Provider<CoinHttpClient> coinHttpProvider;

  private final Provider<AppUpdateManager> appUpdateManagerProvider;

  private final Provider<GeminiClient> geminiClientProvider;

  /**
   * Takes providers rather than instances, so the dependencies are resolved only when get() runs,
   * not when the factory is built.
   */
  public MessagingFacade_Factory(Provider<Application> appProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<SignalKeyDao> signalKeyDaoProvider,
      Provider<PreKeyHttpClient> preKeyHttpProvider, Provider<RelayClient> relayClientProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<BootstrapManager> bootstrapProvider,
      Provider<IdentityHttpClient> identityHttpProvider,
      Provider<SignalingClient> signalingClientProvider, Provider<MiningEngine> miningProvider,
      Provider<ContactsRepository> contactsRepoProvider,
      Provider<OwnIdentityDao> ownIdentityDaoProvider,
      Provider<CoinHttpClient> coinHttpProvider,
      Provider<AppUpdateManager> appUpdateManagerProvider,
      Provider<GeminiClient> geminiClientProvider) {
    this.appProvider = appProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.signalKeyDaoProvider = signalKeyDaoProvider;
    this.preKeyHttpProvider = preKeyHttpProvider;
    this.relayClientProvider = relayClientProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.convRepoProvider = convRepoProvider;
    this.bootstrapProvider = bootstrapProvider;
    this.identityHttpProvider = identityHttpProvider;
    this.signalingClientProvider = signalingClientProvider;
    this.miningProvider = miningProvider;
    this.contactsRepoProvider = contactsRepoProvider;
    this.ownIdentityDaoProvider = ownIdentityDaoProvider;
    this.coinHttpProvider = coinHttpProvider;
    this.appUpdateManagerProvider = appUpdateManagerProvider;
    this.geminiClientProvider = geminiClientProvider;
  }

  /**
   * Implements Factory.get, the method Dagger calls whenever a binding that uses this factory
   * needs a MessagingFacade.
   */
  @Override
  public MessagingFacade get() {
    // The sixteen provider calls run left to right in constructor parameter order. Each call may
    // build its own dependency graph, so one get() can be costly, and a provider that throws
    // aborts the facade before it exists.
    return newInstance(appProvider.get(), identityRepoProvider.get(), signalKeyDaoProvider.get(), preKeyHttpProvider.get(), relayClientProvider.get(), messageDaoProvider.get(), convRepoProvider.get(), bootstrapProvider.get(), identityHttpProvider.get(), signalingClientProvider.get(), miningProvider.get(), contactsRepoProvider.get(), ownIdentityDaoProvider.get(), coinHttpProvider.get(), appUpdateManagerProvider.get(), geminiClientProvider.get());
  }

  public static MessagingFacade_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<SignalKeyDao> signalKeyDaoProvider,
      javax.inject.Provider<PreKeyHttpClient> preKeyHttpProvider,
      javax.inject.Provider<RelayClient> relayClientProvider,
      javax.inject.Provider<MessageDao> messageDaoProvider,
      javax.inject.Provider<ConversationRepository> convRepoProvider,
      javax.inject.Provider<BootstrapManager> bootstrapProvider,
      javax.inject.Provider<IdentityHttpClient> identityHttpProvider,
      javax.inject.Provider<SignalingClient> signalingClientProvider,
      javax.inject.Provider<MiningEngine> miningProvider,
      javax.inject.Provider<ContactsRepository> contactsRepoProvider,
      javax.inject.Provider<OwnIdentityDao> ownIdentityDaoProvider,
      javax.inject.Provider<CoinHttpClient> coinHttpProvider,
      javax.inject.Provider<AppUpdateManager> appUpdateManagerProvider,
      javax.inject.Provider<GeminiClient> geminiClientProvider) {
    // Wraps every javax.inject provider with Providers.asDaggerProvider. The wrapping order must
    // match the constructor's parameter order; because all sixteen provider types differ, a swap
    // fails to compile.
    return new MessagingFacade_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(signalKeyDaoProvider), Providers.asDaggerProvider(preKeyHttpProvider), Providers.asDaggerProvider(relayClientProvider), Providers.asDaggerProvider(messageDaoProvider), Providers.asDaggerProvider(convRepoProvider), Providers.asDaggerProvider(bootstrapProvider), Providers.asDaggerProvider(identityHttpProvider), Providers.asDaggerProvider(signalingClientProvider), Providers.asDaggerProvider(miningProvider), Providers.asDaggerProvider(contactsRepoProvider), Providers.asDaggerProvider(ownIdentityDaoProvider), Providers.asDaggerProvider(coinHttpProvider), Providers.asDaggerProvider(appUpdateManagerProvider), Providers.asDaggerProvider(geminiClientProvider));
  }

  public static MessagingFacade_Factory create(Provider<Application> appProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<SignalKeyDao> signalKeyDaoProvider,
      Provider<PreKeyHttpClient> preKeyHttpProvider, Provider<RelayClient> relayClientProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<ConversationRepository> convRepoProvider,
      Provider<BootstrapManager> bootstrapProvider,
      Provider<IdentityHttpClient> identityHttpProvider,
      Provider<SignalingClient> signalingClientProvider, Provider<MiningEngine> miningProvider,
      Provider<ContactsRepository> contactsRepoProvider,
      Provider<OwnIdentityDao> ownIdentityDaoProvider, Provider<CoinHttpClient> coinHttpProvider,
      Provider<AppUpdateManager> appUpdateManagerProvider,
      Provider<GeminiClient> geminiClientProvider) {
    // Overload for callers that already hold Dagger's own Provider type; it passes them through
    // without wrapping.
    return new MessagingFacade_Factory(appProvider, identityRepoProvider, signalKeyDaoProvider, preKeyHttpProvider, relayClientProvider, messageDaoProvider, convRepoProvider, bootstrapProvider, identityHttpProvider, signalingClientProvider, miningProvider, contactsRepoProvider, ownIdentityDaoProvider, coinHttpProvider, appUpdateManagerProvider, geminiClientProvider);
  }

  /**
   * Static entry point that needs no providers, for callers that already hold all sixteen
   * dependencies; get() builds through it as well, so both paths reach the same constructor.
   */
  public static MessagingFacade newInstance(Application app, IdentityRepository identityRepo,
      SignalKeyDao signalKeyDao, PreKeyHttpClient preKeyHttp, RelayClient relayClient,
      MessageDao messageDao, ConversationRepository convRepo, BootstrapManager bootstrap,
      IdentityHttpClient identityHttp, SignalingClient signalingClient, MiningEngine mining,
      ContactsRepository contactsRepo, OwnIdentityDao ownIdentityDao, CoinHttpClient coinHttp,
      AppUpdateManager appUpdateManager, GeminiClient geminiClient) {
    // Passes the arguments straight through with no null checks or defaults, so any null returned
    // by a provider reaches the MessagingFacade constructor unchanged.
    return new MessagingFacade(app, identityRepo, signalKeyDao, preKeyHttp, relayClient, messageDao, convRepo, bootstrap, identityHttp, signalingClient, mining, contactsRepo, ownIdentityDao, coinHttp, appUpdateManager, geminiClient);
  }
}
