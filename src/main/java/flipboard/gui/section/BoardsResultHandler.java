/*
 * Adapts a set of captured values to an RxJava Consumer: each value it receives is cast to
 * BoardsResponse and passed, with the twelve values held since construction, to
 * BoardsMenu.onBoardsLoaded. The Kotlin Ref holders are shared mutable boxes, so whatever
 * onBoardsLoaded or any other holder of the same ref writes into them is seen on the next
 * emission.
 */
package flipboard.gui.section;

import app.feed.ActionSheet;
import flipboard.activities.FlipboardActivity;
import flipboard.model.BoardsResponse;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

import java.util.List;
import java.util.Set;
import io.reactivex.rxjava3.functions.Consumer;

public final class BoardsResultHandler implements Consumer {
    public final ActionSheet host;

    public final kotlin.jvm.internal.Ref.ObjectRef boardsLoader;

    public final Section section;

    public final IntRef boardsSource;

    public final List sections;

    public final FlipboardActivity activity;

    public final FeedItem feedItem;

    public final Set selectedIds;

    public final Set followedIds;

    public final Set pendingIds;

    public final BooleanRef firstFilter;

    public final BooleanRef secondFilter;

    /**
     * Stores every argument by reference, so the list, sets and Ref boxes stay shared with the
     * caller that created this handler.
     */
    public BoardsResultHandler(ActionSheet actionSheet, kotlin.jvm.internal.Ref.ObjectRef ref, Section section2, IntRef boardsSource2, List list, FlipboardActivity flipboardActivity, FeedItem feedItem2, Set set, Set set2, Set set3, BooleanRef firstFilter2, BooleanRef secondFilter2) {
        this.host = actionSheet;
        this.boardsLoader = ref;
        this.section = section2;
        this.boardsSource = boardsSource2;
        this.sections = list;
        this.activity = flipboardActivity;
        this.feedItem = feedItem2;
        this.selectedIds = set;
        this.followedIds = set2;
        this.pendingIds = set3;
        this.firstFilter = firstFilter2;
        this.secondFilter = secondFilter2;
    }

    @Override
    public final void accept(Object obj) {
        BoardsMenu.onBoardsLoaded(this.host, this.boardsLoader, this.section, this.boardsSource, this.sections, this.activity, this.feedItem, this.selectedIds, this.followedIds, this.pendingIds, this.firstFilter, this.secondFilter, (BoardsResponse) obj);
    }
}
