/*
 * Carries the service login result back to ServiceLoginActivity: notify hands the section to a
 * SectionLoadRunnable posted on the UI thread, which then calls showSectionAndFinish.
 */
package flipboard.activities;

import app.util.SyncListener;

import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * After a social login, we want to navigate to the next screen.
 */
class SocialLoginCallback implements SyncListener<FlipboardManager,Section,Object> {
    final ServiceLoginActivity loginActivity;

    SocialLoginCallback(ServiceLoginActivity activity) {
        loginActivity = activity;
    }

    /**
     * An explicit sectionId wins over the loaded section. When neither applies (no id and
     * viewSectionAfterSuccess false) nothing opens, but the activity always finishes.
     */
    void showSectionAndFinish() {
        if (loginActivity.sectionId != null) {
            SectionLauncher.forSectionId(loginActivity.sectionId).open(loginActivity, "social_login");
        } else if (loginActivity.viewSectionAfterSuccess) {
            SectionLauncher.forSection(loginActivity.section).open(loginActivity, "social_login");
        }
        loginActivity.finish();
    }

    @Override
    public void notify(FlipboardManager flipboardManager, Section s, Object message) {
        flipboardManager.runOnUiThread(new SectionLoadRunnable(this, s));
    }
}
