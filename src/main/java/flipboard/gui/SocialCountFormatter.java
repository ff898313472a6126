/*
 * Builds the activity summary for a feed item, plus service-specific verbs and titles for liking
 * and sharing. getActivitySummary adds each positive like, comment and share count from the item
 * and its cross posts into an insertion-ordered map keyed by label. Equal labels from different
 * services therefore merge into one sum. Each key is split at its first '/': the part before it
 * formats a count of 1 and the part after formats any other count, and the entries are joined with
 * a separator. The label helpers return null to leave a count out, and the verb and title helpers
 * fall back to default strings for unknown action types.
 */
package flipboard.gui;

import android.content.Context;

import app.util.StringFormatter;

import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.R;

public class SocialCountFormatter {
    private static void addCounts(Context context, HashMap<String, Integer> counts, String serviceId, CommentaryResult.Item commentary) {
        // Each count is labeled according to the config of the service it came from.
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        // Counts of zero or below are skipped.
        if (commentary.likeCount() > 0) {
            addCount(counts, getLikeLabel(context, service), commentary.likeCount());
        }
        if (commentary.commentCount() > 0) {
            addCount(counts, getCommentLabel(context, service), commentary.commentCount());
        }
        if (commentary.shareCount() > 0) {
            addCount(counts, getShareLabel(context, service), commentary.shareCount());
        }
    }

    private static void addCount(HashMap<String, Integer> counts, String key, int count) {
        // A null label means the service hides that count; non-positive counts are dropped as
        // well.
        if (key != null && count > 0) {
            Integer previousCount = counts.get(key);
            // Equal labels add up: 3 likes on the item and 2 on a cross post give 5.
            counts.put(key, previousCount != null ? count + previousCount : count);
        }
    }

    public static String getActivitySummary(Context context, FeedItem item) {
        // LinkedHashMap keeps the first-seen order, so the main item's labels come first.
        HashMap<String, Integer> counts = new LinkedHashMap<>();
        addCounts(context, counts, item.getService(), item.getCommentary());
        if (item.getCrossPosts() != null) {
            for (FeedItem crossPost : item.getCrossPosts()) {
                addCounts(context, counts, crossPost.getService(), crossPost.getCommentary());
            }
        }
        if (counts.isEmpty()) {
            // An empty string when no positive count is found.
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (stringBuilder.length() > 0) {
                // The separator goes only between entries, never before the first.
                stringBuilder.append(context.getString(R.string.activity_count_separator));
            }
            String key = entry.getKey();
            Integer value = entry.getValue();
            // The key must contain '/'; the text on either side holds the two forms.
            int slashIndex = key.indexOf('/');
            if (slashIndex >= 0) {
                String formatString;
                // A value of 1 uses the left form and 5 uses the right one; 0 cannot occur,
                // because only positive counts are ever stored.
                if (value == 1) {
                    formatString = key.substring(0, slashIndex);
                } else {
                    formatString = key.substring(slashIndex + 1);
                }
                stringBuilder.append(StringFormatter.format(formatString, value));
            } else {
                // A key without '/' is logged and adds no count text.
                FlipboardManager.getInstance().getLogChannel().warn("invalid activity counts key format: %s", key);
            }
        }
        return stringBuilder.toString();
    }

    private static String getCommentLabel(Context context, ConfigService service) {
        return StringFormatter.format("",
                context.getResources().getString(R.string.comment_singular),
                context.getResources().getString(R.string.comment_plural));
    }

    private static String getLikeLabel(Context context, ConfigService service) {
        // Services that hide likes contribute no like count to the summary.
        if (service.hideLikesInSocialCard) {
            return null;
        }

        String likeActionType = service.likeActionType;
        if (likeActionType != null) {
            // Only "favorite" and "plusOne" change the label; any other type uses the plain like
            // strings.
            if (likeActionType.equals("favorite")) {
                return StringFormatter.format("",
                        context.getResources().getString(R.string.favorite_singular),
                        context.getResources().getString(R.string.favorite_plural));
            } else if (service.likeActionType.equals("plusOne")) {
                return StringFormatter.format("",
                        context.getResources().getString(R.string.plus_one),
                        context.getResources().getString(R.string.plus_one));
            }
        }
        return StringFormatter.format("",
                context.getResources().getString(R.string.like_singular),
                context.getResources().getString(R.string.like_plural));
    }

    private static String getShareLabel(Context context, ConfigService service) {
        String singular = service.singularShareItemString();
        String plural = service.pluralShareItemString();
        // Both forms are required; if either is missing, the share count is left out.
        if (singular != null && plural != null) {
            // Joins the singular and plural forms into one key.
            return "" + singular + "" + plural;
        }
        return null;
    }

    public static String getLikeVerb(Context context, ConfigService service) {
        String likeActionType = service.likeActionType;
        if (likeActionType != null) {
            // A null or unrecognized type falls through to the default verb.
            switch (likeActionType) {
                case "favorite":
                    return context.getString(R.string.like_verb_favorite);
                case "star":
                    return context.getString(R.string.like_verb_star);
                case "plusOne":
                    return context.getString(R.string.like_verb_plus_one);
            }
        }
        return context.getString(R.string.like_verb_default);
    }

    public static String getLikeVerbForState(Context context, ConfigService service, boolean liked) {
        String likeActionType = service.likeActionType;
        if (likeActionType != null) {
            switch (likeActionType) {
                case "favorite":
                    // liked picks the active string, otherwise the inactive one.
                    return context.getString(liked ? R.string.favorite_active : R.string.favorite_inactive);
                case "star":
                    return context.getString(liked ? R.string.star_active : R.string.star_inactive);
                case "plusOne":
                    return context.getString(liked ? R.string.plus_one_active : R.string.plus_one_inactive);
            }
        }
        return context.getString(liked ? R.string.like_active : R.string.like_inactive);
    }

    public static String getLikeTitle(Context context, ConfigService service) {
        String likeActionType = service.likeActionType;
        String base = null;
        if (likeActionType != null) {
            switch (likeActionType) {
                case "favorite":
                    base = context.getString(R.string.like_title_favorite);
                    break;
                case "star":
                    base = context.getString(R.string.like_title_star);
                    break;
                case "plusOne":
                    base = context.getString(R.string.like_title_plus_one);
                    break;
            }
        }
        // Unknown or missing types leave base null, so the default title is used.
        if (base == null) {
            base = context.getString(R.string.like_title_default);
        }
        // The service name is formatted into the chosen template.
        return StringFormatter.format(base, service.getName());
    }

    public static String getShareVerb(Context context, ConfigService service) {
        String shareActionType = service.shareActionType;
        if (shareActionType != null) {
            switch (shareActionType) {
                case "retweet":
                    return context.getString(R.string.share_verb_retweet);
                case "reblog":
                    return context.getString(R.string.share_verb_reblog);
                case "repost":
                    return context.getString(R.string.share_verb_repost);
            }
        }
        return context.getString(R.string.share_verb_default);
    }

    public static String getServiceTitle(Context context, ConfigService service) {
        String base = context.getString(R.string.service_title);
        // The service name is formatted into the service title template.
        return StringFormatter.format(base, service.getName());
    }
}
