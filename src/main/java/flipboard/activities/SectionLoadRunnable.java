/*
 * Runs on the UI thread after a social service login produces a section, and either closes the
 * login activity or opens the resulting section through the callback.
 */
package flipboard.activities;

import flipboard.service.Section;

class SectionLoadRunnable implements Runnable {
    final SocialLoginCallback callback;
    final Section section;

    SectionLoadRunnable(SocialLoginCallback callback, Section s) {
        this.callback = callback;
        section = s;
    }

    @Override
    public void run() {
        // Only act while the login activity is resumed
        if (!callback.loginActivity.resumed) {
            return;
        }
        // With no section and no sectionId there is nothing to open, so the activity just closes;
        // a sectionId alone is still enough to open a section.
        if (section == null && callback.loginActivity.sectionId == null) {
            callback.loginActivity.finish();
        } else {
            callback.loginActivity.section = section;
            callback.showSectionAndFinish();
        }
    }
}
