package com.solrafen.messenger.ui.screens

/**
 * In micro units: 5_000_000 micro is 5 whole units.
 */
private const val MAX_BET_MICRO = 5_000_000L

private const val HOURLY_LIMIT = 20

private const val FEE_RATE = 100L
