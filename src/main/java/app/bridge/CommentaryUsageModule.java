/*
 * Returns AppBindings' function taking a Context and four Strings with no result;
 * checkNotNullFromProvides throws a NullPointerException if it is null.
 */
package app.bridge;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

import dagger.internal.Preconditions;

/**
 * Provides the confirm-email prompt shown before a report.
 */
public final class CommentaryUsageModule {
  public static Function5<Context, String, String, String, String, Unit> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getReportEmailSender());
  }
}
