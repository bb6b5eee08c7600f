package com.solrafen.messenger.core.crypto;

public final class R {
    private R() {}
}
