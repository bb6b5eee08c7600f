package com.solrafen.messenger.core.messaging;

public final class R {
    private R() {}
}
