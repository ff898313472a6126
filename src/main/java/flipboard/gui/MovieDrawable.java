/*
 * Plays an android.graphics.Movie as a looping Drawable. Each draw advances a playback clock by
 * the real time elapsed since the previous draw, wrapped modulo the movie duration, and renders
 * that frame into an RGB_565 bitmap. The bitmap is then scaled to cover the bounds, centered.
 * While started and the duration is positive, each draw posts invalidateSelf after 44 ms through
 * FlipboardManager, so start begins the redraw loop and stop ends it after at most one more frame.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

/**
 * Movie -> Drawable wrapper that plays the movie in a loop.
 */
public class MovieDrawable extends Drawable implements Animatable {
    private final Movie movie;
    /**
     * Off-screen frame at the movie's native size; movie.draw renders into it through frameCanvas.
     */
    private final Bitmap frameBitmap;
    private final Canvas frameCanvas;
    private Rect bounds;
    /**
     * Playback position in ms, always kept below durationMs by the modulo in draw.
     */
    private int currentTime;
    /**
     * Stays 0 until the first draw, which suppresses time advance on that frame.
     */
    private long lastFrameTime;
    private boolean started;
    private final int durationMs;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        this.frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        this.frameCanvas = new Canvas(frameBitmap);
        this.durationMs = movie.duration();
        this.bounds = getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        long currentFrameTime = SystemClock.elapsedRealtime();
        // The first frame only records the time, and a zero-length movie never advances.
        if (durationMs > 0 && lastFrameTime > 0) {
            currentTime += currentFrameTime - lastFrameTime;
            // Wraps around to loop: a duration of 1000 ms with 950 + 100 elapsed gives 50.
            currentTime %= durationMs;
            movie.setTime(currentTime);
        }
        movie.draw(frameCanvas, 0, 0);
        canvas.save();
        int w = bounds.width(), h = bounds.height();
        // The larger ratio makes the frame cover the bounds: bounds of 200x100 over a 100x100
        // movie give scale 2, a 200x200 frame and a translation of (0, -50), so the top and bottom
        // are cropped.
        float scale = Math.max(w / (float) movie.width(), h / (float) movie.height());
        int fw = (int) (movie.width() * scale), fh = (int) (movie.height() * scale);
        canvas.translate((w - fw) / 2, (h - fh) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(frameBitmap, 0, 0, null);
        canvas.restore();
        lastFrameTime = currentFrameTime;

        if (isRunning()) {
            FlipboardManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44L);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // UNKNOWN opacity, since setAlpha and setColorFilter do nothing.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void start() {
        started = true;
        // Invalidating triggers a draw, which posts the next frame and so starts the loop.
        invalidateSelf();
    }

    @Override
    public void stop() {
        // Stops further posts; a delayed invalidate that is already queued still runs once.
        started = false;
    }

    @Override
    public boolean isRunning() {
        // Checks the duration directly, so a zero-length movie is never reported as running even
        // after start.
        return movie.duration() > 0 && started;
    }
}
