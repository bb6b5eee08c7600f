package com.solrafen.messenger.core.storage;

public final class R {
    private R() {}
}
