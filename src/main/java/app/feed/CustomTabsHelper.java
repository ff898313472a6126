/*
 * Picks which installed browser package should open Custom Tabs and launches a URL with it, or
 * hands the URL to a fallback when none qualifies. getPreferredPackage queries the PackageManager
 * for apps that handle VIEW intents and also expose the Custom Tabs service, then picks one by
 * preference and stores it in the static cachedPackage. openCustomTab relies on that choice, and
 * hasSpecializedHandler decides whether the system default may be used.
 */
package app.feed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

	/**
	 * Holds the last non-null choice for the life of the process; a null result is not cached, so
	 * the lookup reruns on every call until some package qualifies.
	 */
	private static String cachedPackage = null;
	private static final String STABLE_PACKAGE = "com.android.chrome";
	private static final String BETA_PACKAGE = "com.chrome.beta";
	private static final String DEV_PACKAGE = "com.chrome.dev";
	private static final String LOCAL_PACKAGE = "com.google.android.apps.chrome";
	public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

	public static String getPreferredPackage(Context context) {
		if (cachedPackage != null) {
			return cachedPackage;
		}

		PackageManager pm = context.getPackageManager();
		// Get default VIEW intent handler.
		Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"));
		// Flag 0 returns the single activity the system would pick, which may be a chooser rather
		// than a browser; the later contains check rules out anything not in the supporting list.
		ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
		String defaultViewHandlerPackageName = null;
		if (defaultViewHandlerInfo != null) {
			defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
		}

		// Get all apps that can handle VIEW intents.
		List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
		List<String> packagesSupportingCustomTabs = new ArrayList<String>();
		for (ResolveInfo info : resolvedActivityList) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
			serviceIntent.setPackage(info.activityInfo.packageName);
			// A package is kept only if it answers both the VIEW intent and the Custom Tabs
			// service action.
			if (pm.resolveService(serviceIntent, 0) != null) {
				packagesSupportingCustomTabs.add(info.activityInfo.packageName);
			}
		}

		// Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
		// and service calls.
		if (packagesSupportingCustomTabs.isEmpty()) {
			cachedPackage = null;
		} else if (packagesSupportingCustomTabs.size() == 1) {
			cachedPackage = packagesSupportingCustomTabs.get(0);
		} else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
				&& !hasSpecializedHandler(context, activityIntent)
				&& packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
			cachedPackage = defaultViewHandlerPackageName;
		} else if (packagesSupportingCustomTabs.contains(STABLE_PACKAGE)) {
			cachedPackage = STABLE_PACKAGE;
		} else if (packagesSupportingCustomTabs.contains(BETA_PACKAGE)) {
			cachedPackage = BETA_PACKAGE;
		} else if (packagesSupportingCustomTabs.contains(DEV_PACKAGE)) {
			cachedPackage = DEV_PACKAGE;
		} else if (packagesSupportingCustomTabs.contains(LOCAL_PACKAGE)) {
			cachedPackage = LOCAL_PACKAGE;
		}
		return cachedPackage;
	}

	/**
	 * Returns true as soon as one handler's matched filter names both a data authority and a data
	 * path and has activity info; GET_RESOLVED_FILTER is needed so resolveInfo.filter is filled
	 * in.
	 */
	private static boolean hasSpecializedHandler(Context context, Intent intent) {
		try {
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> handlers = pm.queryIntentActivities(intent,
					PackageManager.GET_RESOLVED_FILTER);
			if (handlers == null || handlers.size() == 0) {
				return false;
			}
			for (ResolveInfo resolveInfo : handlers) {
				IntentFilter filter = resolveInfo.filter;
				if (filter == null) {
					// No intent filter matches this intent?
					// Error on the side of staying in the browser, ignore
					continue;
				}
				if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) {
					continue;
				}
				if (resolveInfo.activityInfo == null) {
					continue;
				}
				return true;
			}
		} catch (RuntimeException e) {
			Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
		}
		return false;
	}

	public static void openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri,
			String sourceSectionUrl, FallbackCallback fallback) {
		String packageName = CustomTabsHelper.getPreferredPackage(context);
		// With no usable package the URL goes to the fallback; if fallback is null too, nothing is
		// opened.
		if (packageName == null) {
			if (fallback != null) {
				fallback.onFallback(context, uri);
			}
		} else {
			// The referrer tells the opened page which app launched it, in the android-app scheme
			// built from this app's package name.
			customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
					Uri.parse("android-app://" + context.getPackageName()));

			// Pinning the package makes the intent go to the chosen browser instead of the system
			// chooser.
			customTabsIntent.intent.setPackage(packageName);
			customTabsIntent.launchUrl(context, uri);
		}
	}

	public interface FallbackCallback {
		void onFallback(Context context, Uri uri);
	}
}
