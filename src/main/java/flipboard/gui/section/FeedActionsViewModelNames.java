/*
 * Returns a fixed, fully qualified view model class name as a string.
 */
package flipboard.gui.section;

public final class FeedActionsViewModelNames {
  public static String getViewModelClassName() {
    return "flipboard.gui.section.FeedActionsViewModel";
  }
}
