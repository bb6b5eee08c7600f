package com.solrafen.messenger.core.network;

public final class R {
    private R() {}
}
