/*
 * Returns AppBindings' no-argument supplier of a Magazine list; a null supplier makes
 * checkNotNullFromProvides throw a NullPointerException.
 */
package app.bridge;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

/**
 * Provides the supplier of the user's own magazines.
 */
public final class MagazinePickerBridge {
  public static Function0<List<Magazine>> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getUserMagazinesProvider());
  }
}
