/*
 * Holds one URL per ad event and per playback milestone, with plain getters for some of them and a
 * lookup that maps a quartile index to its playback URL.
 */
package flipboard.model;

import java.io.Serializable;

/** URLs the app calls when an ad is shown, viewed, flipped, played… */
public class AdMetricValues implements Serializable {
    public String display;
    public String viewed;
    public String flip;
    public String like;
    public String comment;
    public String share;
    public String resume;
    public String pause;
    public String loops;
    public String playback_duration;
    public String collapse;
    public String tap_to_expand;
    public String ad_unsafe_position;
    public String follow;
    public String unfollow;
    public String rewind;
    public String controls_interaction;
    public String playback_percent_0;
    public String playback_percent_25;
    public String playback_percent_50;
    public String playback_percent_75;
    public String playback_percent_100;

    public String getDisplay() { return display; }
    public String getViewed() { return viewed; }
    public String getFlip() { return flip; }
    public String getComment() { return comment; }
    public String getShare() { return share; }
    public String getResume() { return resume; }
    public String getLoops() { return loops; }
    public String getPlayback_duration() { return playback_duration; }
    public String getCollapse() { return collapse; }
    public String getTap_to_expand() { return tap_to_expand; }

    /** The playback metric of a quartile index 0..4 (start, 25, 50, 75, complete); null outside it. */
    public String getImpressionForPosition(int quartile) {
        // Index 2 returns playback_percent_50. A negative index or any index above 4 returns null,
        // as does a milestone field that was never set.
        switch (quartile) {
            case 0: return playback_percent_0;
            case 1: return playback_percent_25;
            case 2: return playback_percent_50;
            case 3: return playback_percent_75;
            case 4: return playback_percent_100;
            default: return null;
        }
    }
}
