/*
 * RxJava Consumer that holds the context of one refresh. It hands that context, together with each
 * FeedItem it receives, to FeedUpdater.onRefreshItem.
 */
package flipboard.service;

import flipboard.model.FeedItem;

import io.reactivex.rxjava3.functions.Consumer;

public final class SectionItemConsumer implements Consumer<FeedItem> {

    public final long timestamp;

    public final UserManager userManager;

    public final Section section;

    public final boolean refresh;

    public final int index;

    public final FeedItemResult feedItemResult;

    @Override
    public final void accept(FeedItem item) {
        // Passes the stored fields unchanged, in constructor order, with the item last.
        FeedUpdater.onRefreshItem(this.timestamp, this.userManager, this.section, this.refresh, this.index, this.feedItemResult, item);
    }

    public SectionItemConsumer(long timestamp, UserManager userManager, Section section, boolean refresh, int index, FeedItemResult feedItemResult) {
        this.timestamp = timestamp;
        this.userManager = userManager;
        this.section = section;
        this.refresh = refresh;
        this.index = index;
        this.feedItemResult = feedItemResult;
    }
}
