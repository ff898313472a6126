/*
 * The fragment component implements this; BaseSheetFragment casts its generated component to it
 * when the sheet attaches.
 */
package app.commentary;

/**
 * Injects the dependencies of {@link CommentaryComposeBottomSheet}.
 */
public interface CommentaryComposeInjector {
    void injectCommentaryComposeBottomSheet(CommentaryComposeBottomSheet instance);
}
