/*
 * Message kinds; per MessageEntity's comments, FILE and POLL types use its file and poll fields.
 */
package com.solrafen.messenger.core.storage.entities

enum class MessageType {
    TEXT, IMAGE, AUDIO, PAYMENT, LOCATION, FILE,
    FILE_OFFER, FILE_ACCEPT, FILE_REJECT,
    EMOTICON, STICKER,
    POLL, POLL_VOTE,
}
