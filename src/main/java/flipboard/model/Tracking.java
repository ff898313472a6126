/*
 * Plain holder for one VAST event's tracking URLs; every list is public, unset ones are null, and
 * nothing here validates or dedupes the URLs.
 */
package flipboard.model;

import java.util.List;

/** The tracking URLs of one VAST event ("start", "firstQuartile", …); the other events' fields stay null. */
public class Tracking {
    public List<String> start;
    public List<String> firstQuartile;
    public List<String> midpoint;
    public List<String> thirdQuartile;
    public List<String> complete;
    public List<String> pause;
    public List<String> fullscreen;
}
