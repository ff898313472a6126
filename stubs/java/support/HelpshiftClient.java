// Stand-in for the Helpshift support SDK (customer support chat and FAQs), which no Maven registry serves and
// whose service can't be reached here: only the members the app calls. It keeps what the app hands it (the
// install, the signed-in user, the push token) and opens no support screen.
package support;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

public final class HelpshiftClient {
    private static String appId;
    private static Map<String, ?> user;
    private static String pushToken;

    private HelpshiftClient() {
    }

    public static void install(Application application, String platformId, String domain, Map<String, ?> config) {
        appId = platformId;
    }

    public static boolean isInstalled() {
        return appId != null;
    }

    public static void login(Map<String, ?> userData) {
        user = userData;
    }

    public static void logout() {
        user = null;
    }

    public static Map<String, ?> getUser() {
        return user;
    }

    public static void registerPushToken(String token) {
        pushToken = token;
    }

    public static String getPushToken() {
        return pushToken;
    }

    public static void handlePush(Map<String, String> data) {
    }

    public static void showConversation(Activity activity, Map<String, ?> metadata) {
    }

    public static void showFaqs(Activity activity, Map<String, ?> metadata) {
    }

    public static void showFaqSection(Activity activity, String sectionPublishId, Map<String, ?> metadata) {
    }

    public static void showSingleFaq(Activity activity, String faqPublishId, Map<String, ?> metadata) {
    }
}
