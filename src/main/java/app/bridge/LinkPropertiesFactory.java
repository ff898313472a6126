/*
 * Gets, for a context, the function that turns a string and a properties object into an Intent; a
 * null from the bindings object throws NullPointerException at once.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;

import com.flipboard.data.models.BranchProperties;

import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function2;

public final class LinkPropertiesFactory {
  public static Function2<String, BranchProperties, Intent> createLinkProperties(
      Context context) {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getInviteIntentFactory(context));
  }
}
