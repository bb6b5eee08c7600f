package com.solrafen.messenger.shared

/** Canonical UTF-8 byte representation of a transfer. */
public fun canonicalTransferPayload(
    fromAccountId: String,
    toAccountId: String,
    amountMicroGene: Long,
    transferId: String,
): ByteArray =
    "from=$fromAccountId&to=$toAccountId&amount=$amountMicroGene&id=$transferId".toByteArray()
