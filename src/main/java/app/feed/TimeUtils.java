package app.feed;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * Formats a time in seconds as 2:51 or sometimes 1:04:16.
	 */
	public static CharSequence formatElapsed(long seconds) {
		return DateUtils.formatElapsedTime(seconds);
	}

	public static CharSequence formatElapsed(int seconds) {
		return formatElapsed((long) seconds);
	}

	/**
	 * Gets the current time in seconds since the UNIX epoch, shifted by the default time zone's offset.
	 */
	public static long currentUtcSeconds() {
		Calendar instance = Calendar.getInstance();
		long now = instance.getTimeInMillis();
		TimeZone timeZone = instance.getTimeZone();
		long offset = now + timeZone.getOffset(now);
		return offset / 1000;
	}
}
