/*
 * Returns AppBindings' Branch client, and checkNotNullFromProvides throws a NullPointerException
 * if it is null.
 */
package app.bridge;

import com.flipboard.branch.BranchHelper;

import dagger.internal.Preconditions;

/**
 * Provides the helper that keeps the received Branch properties.
 */
public final class BranchHelperModule {
  public static BranchHelper create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getBranchClient());
  }
}
