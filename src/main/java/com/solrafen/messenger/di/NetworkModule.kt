/*
 * Dagger Hilt wiring for the network layer. It provides one shared Ktor HttpClient and one base
 * URL, and builds every REST client from that pair. The base URL comes from the "solrafen.server"
 * system property when it is set, and otherwise from the built-in default. Because the provider is
 * @Singleton, the value is read once on first injection, and later changes to the property are not
 * seen. The subscription client also gets a signing callback backed by IdentityRepository, which
 * ties this module to the storage wiring in AppModule.
 */
package com.solrafen.messenger.di

import android.util.Base64

import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.network.AppUpdateClient
import com.solrafen.messenger.core.network.BtcHttpClient
import com.solrafen.messenger.core.network.CoinHttpClient
import com.solrafen.messenger.core.network.CompanionHttpClient
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.network.InviteHttpClient
import com.solrafen.messenger.core.network.PreKeyHttpClient
import com.solrafen.messenger.core.network.RelayClient
import com.solrafen.messenger.core.network.ReportHttpClient
import com.solrafen.messenger.core.network.ServerHttpClient
import com.solrafen.messenger.core.network.SignalingClient
import com.solrafen.messenger.core.network.SubscriptionHttpClient

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import io.ktor.client.HttpClient

import javax.inject.Named
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * A single HttpClient serves all the clients below, so its configuration from
     * ServerHttpClient.create applies to every request they make.
     */
    @Provides
    @Singleton
    fun httpClient(): HttpClient = ServerHttpClient.create()

    // HTTPS REST API base. Every `*HttpClient` here is built from this base. The system property
    // "solrafen.server" points a run at another server (the stand-in on this machine).
    @Named("httpUrl") @Provides @Singleton
    fun httpUrl(): String = System.getProperty("solrafen.server") ?: "https://203-0-113-10.sslip.example"

    @Provides @Singleton
    fun identityHttpClient(http: HttpClient, @Named("httpUrl") base: String) = IdentityHttpClient(http, base)

    @Provides @Singleton
    fun preKeyHttpClient(http: HttpClient, @Named("httpUrl") base: String) = PreKeyHttpClient(http, base)

    @Provides @Singleton
    fun relayClient(http: HttpClient, @Named("httpUrl") base: String) = RelayClient(http, base)

    @Provides @Singleton
    fun signalingClient(http: HttpClient, @Named("httpUrl") base: String) = SignalingClient(http, base)

    @Provides @Singleton
    fun inviteHttpClient(http: HttpClient, @Named("httpUrl") base: String) = InviteHttpClient(http, base)

    @Provides @Singleton
    fun btcHttpClient(http: HttpClient, @Named("httpUrl") base: String) = BtcHttpClient(http, base)

    @Provides @Singleton
    fun coinHttpClient(http: HttpClient, @Named("httpUrl") base: String) = CoinHttpClient(http, base)

    @Provides @Singleton
    fun companionHttpClient(http: HttpClient, @Named("httpUrl") base: String) = CompanionHttpClient(http, base)

    @Provides @Singleton
    fun appUpdateClient(http: HttpClient, @Named("httpUrl") base: String) = AppUpdateClient(http, base)

    @Provides @Singleton
    fun reportHttpClient(http: HttpClient, @Named("httpUrl") base: String) = ReportHttpClient(http, base)

    // Subscriptions authenticate the user to the server without a password: a signature over the given bytes,
    // made with the device's own identity key.
    @Provides @Singleton
    fun subscriptionHttpClient(
        http: HttpClient,
        @Named("httpUrl") base: String,
        identityRepo: IdentityRepository,
    ): SubscriptionHttpClient = SubscriptionHttpClient(http, base) { _, body ->
        val pair = identityRepo.bootstrap().identityKeyPair
        // The signer ignores its first argument and signs only the body bytes. It calls
        // bootstrap() on every request. NO_WRAP keeps the Base64 text on one line, because the
        // default flags insert line breaks.
        Base64.encodeToString(
            pair.privateKey.calculateSignature(body),
            Base64.NO_WRAP,
        )
    }

}
