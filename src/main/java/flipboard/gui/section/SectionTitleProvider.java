/*
 * Dagger factory that supplies the String from FeedActionsViewModelNames.getViewModelClassName(),
 * failing through checkNotNullFromProvides if that value is null.
 */
package flipboard.gui.section;

public final class SectionTitleProvider implements dagger.internal.Factory<String> {
    public static String getSectionTitle() {
        return dagger.internal.Preconditions.checkNotNullFromProvides(FeedActionsViewModelNames.getViewModelClassName());
    }

    @Override
    public String get() {
        return getSectionTitle();
    }
}
