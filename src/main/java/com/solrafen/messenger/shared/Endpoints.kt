/*
 * Endpoints holds the server's URL path templates as string constants, plus a default port as an
 * Int. Segments in braces, such as {accountId}, {flavor} or {ticketId}, stand for values that
 * change per request. Several templates share prefixes, so changing one path can put it in
 * conflict with another.
 */
package com.solrafen.messenger.shared

/**
 * Fixed API paths.
 */
object Endpoints {
    const val REG_LOCK_SET = "/identity/{accountId}/reg-lock"
    const val PREKEYS_FETCH = "/prekeys/{accountId}"
    const val PREKEYS_UPLOAD = "/prekeys"
    /**
     * RELAY_PUSH and RELAY_PULL are the same string, so the path alone does not tell a push from a
     * pull.
     */
    const val RELAY_PUSH = "/relay/{recipientToken}"
    const val RELAY_PULL = "/relay/{recipientToken}"
    /**
     * The acknowledge path is the relay path plus an envelope id and a fixed "/ack" suffix.
     */
    const val RELAY_ACK = "/relay/{recipientToken}/{envelopeId}/ack"
    const val IDENTITY_REGISTER = "/identity/register"
    const val IDENTITY_RECONNECT = "/identity/reconnect"
    /**
     * ACCOUNT_LOOKUP has the same shape as IDENTITY_REGISTER and IDENTITY_RECONNECT if accountId
     * is "register" or "reconnect".
     */
    const val ACCOUNT_LOOKUP = "/identity/{accountId}"
    const val SIGNALING_SOCKET = "/signaling/{accountId}"
    const val OPEN_ROOMS = "/api/open-rooms"
    const val OPEN_ROOM_JOIN = "/api/open-rooms/{id}/join"
    const val SENDER_CERT_PUBKEY = "/sender-cert-pubkey"
    const val TRUST_ROOT_PUBKEY = "/trust-root-pubkey"
    const val INVITES_CREATE = "/invites"

    // Subscription API
    const val SUBSCRIPTION_STATUS = "/subscription/status/{accountId}"
    const val SUBSCRIPTION_INITIATE = "/subscription/initiate"
    const val SUBSCRIPTION_ADDRESSES = "/subscription/addresses"
    const val DISTRIBUTION_QUOTE = "/distribution/quote/{accountId}"
    const val COIN_LEDGER = "/coin-ledger/{accountId}"

    // Shop items
    const val SHOP_ITEMS = "/shop/items"
    const val SHOP_PURCHASE = "/shop/purchase"

    // Beg coin
    const val BEG_COIN = "/beg-coin"
    const val MASTER_BEG_LIST = "/master/beg-list"
    const val MASTER_BEG_APPROVE = "/master/beg-approve"

    // Pricing
    const val PRICING = "/pricing"

    // Coin transfer + Coin Tree
    const val COIN_TRANSFER = "/coin-transfer"
    const val COIN_TREE = "/coin-tree"

    // Master BTC address + status
    const val MASTER_BTC_ADDRESS = "/master/{accountId}/btc-address"
    const val MASTER_BTC_STATUS = "/master/{accountId}/btc-status"

    // In-app update
    const val APP_UPDATE_LATEST = "/app-update/latest/{flavor}"
    /**
     * The download path takes the same flavor and versionCode pair as APP_UPDATE_REQUEST_DOWNLOAD.
     */
    const val APP_UPDATE_DOWNLOAD = "/app-update/download/{flavor}/{versionCode}"

    // Download queue management
    const val APP_UPDATE_REQUEST_DOWNLOAD = "/app-update/request-download/{flavor}/{versionCode}"
    /**
     * {ticketId} shares its name with DownloadQueueResponse.ticketId.
     */
    const val APP_UPDATE_QUEUE_STATUS = "/app-update/queue-status/{ticketId}"
    const val APP_UPDATE_CANCEL_DOWNLOAD = "/app-update/cancel-download/{ticketId}"

    // Admin app binary upload
    const val APP_UPDATE_UPLOAD = "/admin/app-update/upload"

    // Default server port
    const val DEFAULT_PORT = 8080
}
