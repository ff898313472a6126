package flipboard.gui.section;

public final class SectionTitleProvider implements uk.a_2 {
    /**
     * Returns the section title given by FeedActionsViewModelNames.provideSectionTitle, passed
     * through fh.b_2.d.
     */
    public static String getSectionTitle() {
        return fh.b_2.d(FeedActionsViewModelNames.provideSectionTitle());
    }
}
