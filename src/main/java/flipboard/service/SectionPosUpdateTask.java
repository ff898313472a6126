package flipboard.service;

import java.util.List;

/**
 * When run, asks the account's flap to run a database transaction for "sections" using a
 * SectionPosUpdateAction built from this task's list.
 */
class SectionPosUpdateTask implements Runnable {
    final UserManager account;
    final List<Section> sections;

    SectionPosUpdateTask(UserManager account, List<Section> sections) {
        this.account = account;
        this.sections = sections;
    }

    @Override
    public void run() {
        account.flap.runDatabaseTransaction("sections", true, new SectionPosUpdateAction(this));
    }
}
