/*
 * A tree of plain holders for one parsed VAST ad. Vast holds a VastAd, which holds impression URLs
 * and creatives, each with an optional Linear carrying media files, tracking events and click
 * URLs. Lists start empty, so a parser can append without null checks and readers can iterate an
 * ad that lacks them. Single values such as ad, linear, duration and clickThrough stay null when
 * absent. Only MediaFile is immutable; it is built whole with its dimensions and bitrate.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;


/** A VAST video ad document, as VastParser reads it: the ad with its impressions and creatives. */
public class Vast {
    public VastAd ad;

    /** The first inline ad of the document. */
    public static class VastAd {
        public List<String> impression = new ArrayList<>();
        public List<Creative> creatives = new ArrayList<>();
    }

    public static class Creative {
        public Linear linear;
    }

    /** A linear (video) creative: its files, tracking events and click URLs. */
    public static class Linear {
        /**
         * Kept as the raw string from the document, unparsed.
         */
        public String duration;
        public List<MediaFile> mediaFiles = new ArrayList<>();
        public List<Tracking> trackingEvents = new ArrayList<>();
        public String clickThrough;
        public List<String> clickTracking = new ArrayList<>();
    }

    /** One encoding of the video. */
    public static class MediaFile {
        private final String uri;
        private final String type;
        private final int width;
        private final int height;
        private final int bitrate;

        public MediaFile(String uri, String type, int width, int height, int bitrate) {
            this.uri = uri;
            this.type = type;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public String getUri() {
            return uri;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getBitrate() {
            return bitrate;
        }
    }
}
