/*
 * Static helpers for TextViews: span building, link handling, text measurement and size or line
 * fitting. linkifyString and linkifyStringWithFlag wrap a String in a SpannableString and pass it
 * to linkifySpannable, which adds URL spans and spans for section links. setSpanClickListener and
 * enableLinks are two ways to make those clickable spans respond to touch. HttpsUrlSpan and
 * ColoredClickableSpan carry a color that can be changed after creation through ColorHolder.
 */
package app.feed;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.flipboard.data.models.ValidSectionLink;

import app.util.DimensionUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.FeedSectionLink;
import flipboard.model.ValidSectionLinkConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;
import java.util.regex.Matcher;

public class TextSpanUtils {

	public static void enableLinks(TextView textView) {
		MovementMethod movementMethod = textView.getMovementMethod();
		// Only installs LinkMovementMethod when the view's links are clickable and it is not
		// already set, so an existing LinkMovementMethod is kept as it is.
		if ((movementMethod == null || ! (movementMethod instanceof LinkMovementMethod))) {
			if (textView.getLinksClickable()) {
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	public static SpannableStringBuilder appendSpan(SpannableStringBuilder builder, String text,
	                                                ClickableSpan span) {
		int start = builder.length();
		builder.append(text);
		// The span covers only the text just appended; INCLUSIVE_EXCLUSIVE stops later appends at
		// the end from joining it.
		builder.setSpan(span, start, start + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return builder;
	}

	public static SpannableStringBuilder appendStyledText(SpannableStringBuilder builder, String text, Typeface typeface) {
		final int start = builder.length();
		builder.append(text);
		final int end = builder.length();
		builder.setSpan(new TypefaceStyleSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Measures the length of a string of text with the supplied TextView's style.
	 */
	public static float measureText2(TextView textView, CharSequence text) {
		if (text == null) {
			return 0f;
		}

		TransformationMethod transformationMethod = textView.getTransformationMethod();
		// Applies the view's transformation, such as a caps transform, so the width is measured
		// for the text as it is drawn rather than as stored.
		CharSequence textResult = transformationMethod != null
				? transformationMethod.getTransformation(text, textView) : text;

		return textView.getPaint().measureText(textResult.toString());
	}

	/**
	 * Estimates whether text of the given length fits in at most maxLines lines whose total height stays
	 * within the given height.
	 */
	public static boolean fitsInLines(double minLinesPercentage, int width, int height, int textLength, int maxLines,
	                                  int maxWidth, float lineSpacing) {
		// Characters per line are taken as width times minLinesPercentage divided by maxWidth:
		// width 1000, 0.5 and maxWidth 10 give 50, so 120 characters need ceil(2.4) = 3 lines.
		int lines = (int) Math.ceil((float) textLength / (int) (((width * minLinesPercentage) / maxWidth))); //number of lines needed for given maxWidth space
		if (lines > maxLines) {
			return false;
		}
		// maxWidth plus lineSpacing counts as each line's height; with 3 lines, maxWidth 10 and
		// spacing 2 the text needs 36 pixels, so it fits when height is at least 36.
		return lines * (maxWidth + lineSpacing) <= height;
	}

	public static void setSpanClickListener(TextView textView) {

		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The cast assumes the listener is only set on an FLTextView; any other view
				// throws ClassCastException on the first touch.
				FLTextView widget = (FLTextView) v;
				CharSequence text = widget.getText();
				Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
				int action = event.getAction();
				// DOWN is consumed when it lands on a span so the matching UP is delivered here;
				// the click fires only on UP.
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					try {
						// Touch coordinates are moved into layout space by removing padding and
						// adding scroll, so they match the layout's line and offset lookup.
						x -= widget.getTotalPaddingLeft();
						y -= widget.getTotalPaddingTop();
					} catch (Exception e) {
						CrashReportingKt.recordException(e, null);
					}
					x += widget.getScrollX();
					y += widget.getScrollY();

					Layout layout = widget.getLayout();
					if (layout != null) {
						int line = layout.getLineForVertical(y);
						int off = layout.getOffsetForHorizontal(line, x);

						// A zero-length range finds any ClickableSpan covering that character;
						// when several overlap, the first returned is clicked.
						ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
						if (link.length != 0) {
							if (action == MotionEvent.ACTION_UP) {
								link[0].onClick(widget);
							}
							return true;
						}
					}
				}
				// Returning false for touches that miss a span leaves them to the view's normal
				// handling.
				return false;
			}
		});

	}

	/**
	 * Changes links in place and returns the same object; a null input gives an empty string.
	 */
	public static CharSequence linkifySpannable(final SpannableString links, List<FeedSectionLink> fsLinks, final Section section, final Ad ad, final String referrer, final int color, boolean autoLink, Typeface typeface) {
		if (links == null) {
			return "";
		}

		final FlipboardManager flipboardManager = FlipboardManager.getInstance();
		String linksText = links.toString();
		// When no typeface is given, the manager's medium typeface styles every link.
		final Typeface linkTypeface = typeface == null ? flipboardManager.getMediumTypeface() : typeface;

		if (autoLink) {
			// Each web-pattern match gets an HttpsUrlSpan plus a typeface span over the same
			// range.
			Matcher urlMatcher = Patterns.WEB_URL.matcher(linksText);
			while (urlMatcher.find()) {
				String url = urlMatcher.group();
				HttpsUrlSpan span = new HttpsUrlSpan(url, color);

				links.setSpan(span, urlMatcher.start(), urlMatcher.end(), 0);
				links.setSpan(new TypefaceStyleSpan(linkTypeface), urlMatcher.start(), urlMatcher.end(), 0);
			}
		}

		if (fsLinks != null) {
			for (final FeedSectionLink link : fsLinks) {
				if (link.referringText != null || link.title != null) {
					int start = 0;
					int end = 0;
					// referringText takes priority over title; only the first occurrence is
					// linked, and a link whose text is not found is skipped.
					if (link.referringText != null) {
						start = linksText.indexOf(link.referringText);
						end = start + link.referringText.length();
					} else if (link.title != null) {
						start = linksText.indexOf(link.title);
						end = start + link.title.length();
					}

					if (start < 0) {
						continue;
					}

					ColoredClickableSpan coloredClickableSpan = new ColoredClickableSpan(color) {
						@Override
						public void onClick(View widget) {
							// Clicks are ignored while the manager reports touch as active.
							if (!flipboardManager.isTouchActive()) {
								FlipboardActivity activity = (FlipboardActivity) DimensionUtils.findActivity(widget.getContext());
								ValidSectionLink validSectionLink = ValidSectionLinkConverterKt.toValidSectionLink(link);
								// A link that cannot be turned into a ValidSectionLink does
								// nothing; otherwise the isBoxer flag picks which launcher opens
								// it.
								if (validSectionLink != null) {
									if (FlipboardManager.getInstance().isBoxer()) {
										FlipboardLauncher.openSection(activity,
												validSectionLink,
												true,
												referrer,
												null,
												null, ad, section,
												"briefing_plus_unknown");
									} else {
										SectionLauncher sectionLauncher = SectionLauncher.forFeedLinkWithReferrer(link, ad, section);
										sectionLauncher.open(activity, referrer);
									}
								}
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							// Sets only the color, so the span is colored but not underlined.
							ds.setColor(getColor());
						}
					};
					links.setSpan(coloredClickableSpan, start, end, 0);
					links.setSpan(new TypefaceStyleSpan(linkTypeface), start, end, 0);
				}
			}
		}
		return links;
	}

	public static CharSequence linkifyString(String description, List<FeedSectionLink> links, Section section, Ad ad, String referrer,
	                                         int color, Typeface typeface) {
		if (description == null) {
			return "";
		}

		SpannableString spannableString = new SpannableString(description);
		// This form always turns on auto-linking of web URLs.
		return linkifySpannable(spannableString, links, section, ad, referrer, color, true, typeface);
	}

	public static CharSequence linkifyStringWithFlag(String description, List<FeedSectionLink> links, Section section, Ad ad, String referrer,
	                                                 int color, boolean autoLink, Typeface typeface) {
		if (description == null) {
			return "";
		}

		SpannableString spannableString = new SpannableString(description);
		return linkifySpannable(spannableString, links, section, ad, referrer, color, autoLink, typeface);
	}

	/** The form with the auto-link flag, as [linkifyStringWithFlag]. */
	public static CharSequence linkifyString(String description, List<FeedSectionLink> links, Section section, Ad ad, String referrer,
	                                         int color, boolean autoLink, Typeface typeface) {
		return linkifyStringWithFlag(description, links, section, ad, referrer, color, autoLink, typeface);
	}

	public static void shrinkTextToFit(TextView textView, String text, int maxWidth, int minTextSizePx,
	                                   float textSizeStepPx) {
		float measureText = textView.getPaint().measureText(text);
		if (measureText > maxWidth) { //shrink if text width too large than maxWidth
			// Each pass lowers the size by one step but not below the minimum and remeasures; e.g.
			// 40 px with step 4 and min 30 goes 36, 32, 30. Recursion stops at the minimum even if
			// the text is still wider than maxWidth.
			float newSize = Math.max(minTextSizePx, textView.getTextSize() - textSizeStepPx);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			if (newSize > minTextSizePx) {
				shrinkTextToFit(textView, text, maxWidth, minTextSizePx, textSizeStepPx);
			}
		}
	}

	public static void ellipsizeToLines(TextView textView, int maxLines) {
		CharSequence text = textView.getText();
		// Only SpannedString text is handled; plain strings and other CharSequence types are left
		// untouched.
		if (!(text instanceof SpannedString)) {
			return;
		}

		SpannedString spannedString = (SpannedString) text;
		final String ellipsis = "";

		if (textView.getLineCount() > maxLines) {
			int relative = maxLines - 1;
			// Takes the visible end of the last allowed line and cuts three characters before it,
			// leaving room for the appended ellipsis.
			int ellipsizedLineEndOffset = textView.getLayout().getLineVisibleEnd(relative);
			CharSequence ellipsized = spannedString.subSequence(0, ellipsizedLineEndOffset - 3);
			textView.setText(ellipsized + ellipsis);
		}
	}

	public interface ColorHolder {
		void setColor(int color);
	}

	/**
	 * Abstract so each use supplies onClick; color stays mutable through ColorHolder so a caller
	 * can recolor spans already in the text, and subclasses read it with getColor in
	 * updateDrawState.
	 */
	public abstract static class ColoredClickableSpan extends ClickableSpan implements ColorHolder {
		private int color;

		public ColoredClickableSpan(int color) {
			this.color = color;
		}

		@Override
		public void setColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}
	}


	public static class HttpsUrlSpan extends URLSpan implements ColorHolder {
		private int color;

		public HttpsUrlSpan(String url, int color) {
			super(url);
			this.color = color;
		}

		@Override
		public void setColor(int color) {
			this.color = color;
		}

		@Override
		public String getURL() {
			String url = super.getURL();
			String scheme = Uri.parse(url).getScheme();
			if (TextUtils.isEmpty(scheme)) {
				url = "https://" + url;
			}
			return url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(color);
		}
	}
}
