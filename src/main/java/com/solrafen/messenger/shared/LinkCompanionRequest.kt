/*
 * Serializable pair of an account id string and a companion token string.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
public data class LinkCompanionRequest(val accountId: String, val companionToken: String)
