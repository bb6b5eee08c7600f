/*
 * Creates SettingsViewModel instances for injection by holding one provider for each of its ten
 * dependencies and resolving them only when get() is called. The two static create overloads
 * accept either javax.inject or Dagger providers, and both end in the constructor. newInstance is
 * the single place that calls the SettingsViewModel constructor, so get() and any direct caller
 * share one argument order. The factory caches nothing, so each get() builds a separate view
 * model.
 */
package com.solrafen.messenger.ui.screens;

import com.solrafen.messenger.bootstrap.MessagingFacade;
import com.solrafen.messenger.companion.CompanionBridge;
import com.solrafen.messenger.core.crypto.IdentityRepository;
import com.solrafen.messenger.core.network.CompanionHttpClient;
import com.solrafen.messenger.core.network.IdentityHttpClient;
import com.solrafen.messenger.core.network.SubscriptionHttpClient;
import com.solrafen.messenger.core.storage.StickerRepository;
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao;
import com.solrafen.messenger.core.storage.dao.WalletDao;
import com.solrafen.messenger.security.AppLock;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Providers are stored rather than resolved objects, so each dependency is looked up again on
   * every get(). Whether that yields a shared object or a new one depends on the binding that
   * supplied the provider.
   */
  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<OwnIdentityDao> ownIdentityDaoProvider;

  private final Provider<AppLock> appLockProvider;

  private final Provider<MessagingFacade> messagingFacadeProvider;

  private final Provider<CompanionBridge> companionBridgeProvider;

  private final Provider<CompanionHttpClient> companionHttpProvider;

  private final Provider<StickerRepository> stickerRepoProvider;

  private final Provider<IdentityHttpClient> identityHttpProvider;

  private final Provider<WalletDao> walletDaoProvider;

  private final Provider<SubscriptionHttpClient> subscriptionHttpProvider;

  /**
   * Only stores the providers and queries none of them, so building the factory creates none of
   * the ten dependencies.
   */
  public SettingsViewModel_Factory(Provider<IdentityRepository> identityRepoProvider,
      Provider<OwnIdentityDao> ownIdentityDaoProvider, Provider<AppLock> appLockProvider,
      Provider<MessagingFacade> messagingFacadeProvider,
      Provider<CompanionBridge> companionBridgeProvider,
      Provider<CompanionHttpClient> companionHttpProvider,
      Provider<StickerRepository> stickerRepoProvider,
      Provider<IdentityHttpClient> identityHttpProvider, Provider<WalletDao> walletDaoProvider,
      Provider<SubscriptionHttpClient> subscriptionHttpProvider) {
    this.identityRepoProvider = identityRepoProvider;
    this.ownIdentityDaoProvider = ownIdentityDaoProvider;
    this.appLockProvider = appLockProvider;
    this.messagingFacadeProvider = messagingFacadeProvider;
    this.companionBridgeProvider = companionBridgeProvider;
    this.companionHttpProvider = companionHttpProvider;
    this.stickerRepoProvider = stickerRepoProvider;
    this.identityHttpProvider = identityHttpProvider;
    this.walletDaoProvider = walletDaoProvider;
    this.subscriptionHttpProvider = subscriptionHttpProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Calls each provider once, in field order, and hands the ten results to newInstance. If any
    // provider throws, no view model is created.
    return newInstance(identityRepoProvider.get(), ownIdentityDaoProvider.get(), appLockProvider.get(), messagingFacadeProvider.get(), companionBridgeProvider.get(), companionHttpProvider.get(), stickerRepoProvider.get(), identityHttpProvider.get(), walletDaoProvider.get(), subscriptionHttpProvider.get());
  }

  /**
   * Each javax.inject provider is adapted with Providers.asDaggerProvider before it reaches the
   * constructor. Provider types are invariant in their type argument, so a provider passed in the
   * wrong position does not compile.
   */
  public static SettingsViewModel_Factory create(
      javax.inject.Provider<IdentityRepository> identityRepoProvider,
      javax.inject.Provider<OwnIdentityDao> ownIdentityDaoProvider,
      javax.inject.Provider<AppLock> appLockProvider,
      javax.inject.Provider<MessagingFacade> messagingFacadeProvider,
      javax.inject.Provider<CompanionBridge> companionBridgeProvider,
      javax.inject.Provider<CompanionHttpClient> companionHttpProvider,
      javax.inject.Provider<StickerRepository> stickerRepoProvider,
      javax.inject.Provider<IdentityHttpClient> identityHttpProvider,
      javax.inject.Provider<WalletDao> walletDaoProvider,
      javax.inject.Provider<SubscriptionHttpClient> subscriptionHttpProvider) {
    return new SettingsViewModel_Factory(Providers.asDaggerProvider(identityRepoProvider), Providers.asDaggerProvider(ownIdentityDaoProvider), Providers.asDaggerProvider(appLockProvider), Providers.asDaggerProvider(messagingFacadeProvider), Providers.asDaggerProvider(companionBridgeProvider), Providers.asDaggerProvider(companionHttpProvider), Providers.asDaggerProvider(stickerRepoProvider), Providers.asDaggerProvider(identityHttpProvider), Providers.asDaggerProvider(walletDaoProvider), Providers.asDaggerProvider(subscriptionHttpProvider));
  }

  public static SettingsViewModel_Factory create(Provider<IdentityRepository> identityRepoProvider,
      Provider<OwnIdentityDao> ownIdentityDaoProvider, Provider<AppLock> appLockProvider,
      Provider<MessagingFacade> messagingFacadeProvider,
      Provider<CompanionBridge> companionBridgeProvider,
      Provider<CompanionHttpClient> companionHttpProvider,
      Provider<StickerRepository> stickerRepoProvider,
      Provider<IdentityHttpClient> identityHttpProvider, Provider<WalletDao> walletDaoProvider,
      Provider<SubscriptionHttpClient> subscriptionHttpProvider) {
    // Dagger providers need no adapting and are passed through in the same order.
    return new SettingsViewModel_Factory(identityRepoProvider, ownIdentityDaoProvider, appLockProvider, messagingFacadeProvider, companionBridgeProvider, companionHttpProvider, stickerRepoProvider, identityHttpProvider, walletDaoProvider, subscriptionHttpProvider);
  }

  /**
   * Arguments map by position onto the SettingsViewModel constructor. The factory's
   * companionHttpProvider feeds companionClient, and subscriptionHttpProvider feeds
   * subscriptionClient. Renaming a field therefore does not change which constructor slot it
   * fills; only its position does.
   */
  public static SettingsViewModel newInstance(IdentityRepository identityRepo,
      OwnIdentityDao ownIdentityDao, AppLock appLock, MessagingFacade messagingFacade,
      CompanionBridge companionBridge, CompanionHttpClient companionClient,
      StickerRepository stickerRepo, IdentityHttpClient identityHttpClient, WalletDao walletDao,
      SubscriptionHttpClient subscriptionClient) {
    return new SettingsViewModel(identityRepo, ownIdentityDao, appLock, messagingFacade, companionBridge, companionClient, stickerRepo, identityHttpClient, walletDao, subscriptionClient);
  }
}
