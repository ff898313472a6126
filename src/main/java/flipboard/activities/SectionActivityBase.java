/*
 * Base for activities that show a section item: onCreate resolves the section from the "sid"
 * intent extra through the current user, then, only if a section was found, the item named by
 * "extra_current_item", unwrapped by FeedItemValidator. Subclasses read section, feedItem and
 * currentItemId after calling super.onCreate.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public abstract class SectionActivityBase extends FlipboardActivity {
    public Section section;
    protected FeedItem feedItem;
    protected String currentItemId;

    @Override
    public Section getSection() {
        return this.section;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Stops before reading extras when the superclass has already finished the activity, which
        // leaves all three fields null.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();

        String sectionIdentifier = intent.getStringExtra("sid");
        if (sectionIdentifier != null) {
            section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionIdentifier);
        }

        String currentItemId = intent.getStringExtra("extra_current_item");

        if (currentItemId != null && this.section != null) {
            this.currentItemId = currentItemId;
            feedItem = section.findItem(currentItemId);
            feedItem = FeedItemValidator.unwrapActivityItem(feedItem);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance().markItemRead(section, null);
    }
}
