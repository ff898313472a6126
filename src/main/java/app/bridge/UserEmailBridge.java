package app.bridge;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Hands the signed-in Flipboard account's email to the crash reports, beside its username.
 */
public final class UserEmailBridge {
  public static void setEmail(String email) {
    FirebaseCrashlytics.getInstance().setCustomKey("email", email != null ? email : "");
  }

  public static void clearEmail() {
    FirebaseCrashlytics.getInstance().setCustomKey("email", "");
  }
}
