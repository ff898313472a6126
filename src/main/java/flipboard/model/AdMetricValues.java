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
}
