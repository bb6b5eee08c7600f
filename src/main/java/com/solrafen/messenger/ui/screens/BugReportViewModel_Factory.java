/*
 * Creates BugReportViewModel objects, which take no dependencies.
 */
package com.solrafen.messenger.ui.screens;

import dagger.internal.Factory;

public final class BugReportViewModel_Factory implements Factory<BugReportViewModel> {
  @Override
  public BugReportViewModel get() {
    return newInstance();
  }

  /**
   * The factory has no state, so create() returns one shared instance, built by the holder class
   * on first use.
   */
  public static BugReportViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BugReportViewModel newInstance() {
    return new BugReportViewModel();
  }

  private static final class InstanceHolder {
    static final BugReportViewModel_Factory INSTANCE = new BugReportViewModel_Factory();
  }
}
