/*
 * Returns AppBindings' function taking a Context, a ValidSectionLink and a String with no result;
 * a null one makes checkNotNullFromProvides throw a NullPointerException.
 */
package app.bridge;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import dagger.internal.Preconditions;

/**
 * Provides the opener of a section link.
 */
public final class NavigationModule {
  public static Function3<Context, ValidSectionLink, String, Unit> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getValidSectionLinkOpener());
  }
}
