/*
 * Both methods write the same empty string to the Crashlytics custom key, so setting and clearing
 * leave the report's email key identical.
 */
package app.bridge;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Keeps the email key of the crash reports empty; the signed-in account's email is not sent.
 */
public final class UserEmailBridge {
  public static void setEmail(String email) {
    FirebaseCrashlytics.getInstance().setCustomKey("email", "");
  }

  public static void clearEmail() {
    FirebaseCrashlytics.getInstance().setCustomKey("email", "");
  }
}
