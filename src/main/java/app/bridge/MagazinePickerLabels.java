/*
 * Returns the no-argument Magazine list supplier from getContributorMagazinesProvider; if
 * AppBindings gives null, checkNotNullFromProvides throws a NullPointerException.
 */
package app.bridge;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

/**
 * Provides the supplier of the magazines the user contributes to.
 */
public final class MagazinePickerLabels {
  public static Function0<List<Magazine>> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getContributorMagazinesProvider());
  }
}
