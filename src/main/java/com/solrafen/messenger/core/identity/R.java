package com.solrafen.messenger.core.identity;

public final class R {
    private R() {}
}
