package com.solrafen.messenger.service;

/** Generated entry point to inject the fields defined in {@link MessageSyncService}. */
public interface MessageSyncService_GeneratedInjector {
  /**
   * Fills the service's injected fields on an instance created elsewhere.
   */
  void injectMessageSyncService(MessageSyncService messageSyncService);
}
