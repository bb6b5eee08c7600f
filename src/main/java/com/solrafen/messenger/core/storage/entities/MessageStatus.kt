/*
 * Lists the delivery states a message's status field can hold.
 */
package com.solrafen.messenger.core.storage.entities

enum class MessageStatus { PENDING, SENT, DELIVERED, FAILED, RECEIVED }
