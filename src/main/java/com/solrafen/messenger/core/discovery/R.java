package com.solrafen.messenger.core.discovery;

public final class R {
    private R() {}
}
