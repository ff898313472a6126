/*
 * Builds one string from the usernames linked to a feed item: the author first, then the usernames
 * of each section link in list order. A set seeded with the current user's account username keeps
 * that user out and keeps any name from appearing twice.
 */
package app.feed;

import app.util.StringFormatter;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.HashSet;
import java.util.Set;

public class ContributorUtils {

    public static String getContributorNames(FeedItem item) {
        Set<String> usernames = new HashSet<String>();
        Account account = FlipboardManager.getInstance().getCurrentUser().findAccountByService("");
        if (account != null) {
            usernames.add(account.getUsername());
        }
        StringBuilder builder = new StringBuilder();
        if (item.getAuthorUsername() != null) {
            String username = item.getAuthorUsername();
            // Set.add returns false for a name already present, so the same call both checks and
            // records it; an author equal to the current user is skipped here.
            if (usernames.add(username)) {
                builder.append(StringFormatter.format("", username));
            }
        }

        if (item.getSectionLinks() != null) {
            for (FeedSectionLink link : item.getSectionLinks()) {
                String username = link.username;
                if (username != null && usernames.add(username)) {
                    builder.append(StringFormatter.format("", username));
                }
            }
        }
        // Empty when the item has no author, no section links, or only names already seen.
        return builder.toString();
    }
}
