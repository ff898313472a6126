package callbacks;

import kotlin.jvm.functions.Function2;

/** A playback-state callback (media id, is playing), as the audio controller's listeners take it. */
public interface PlaybackStateListener<P1, P2, R> extends Function2<P1, P2, R> {
}
