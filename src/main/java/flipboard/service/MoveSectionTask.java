package flipboard.service;

/**
 * Carries an account and two indices; when run, it passes a MoveSectionAction built from itself to
 * the account's applyStateChange.
 */
class MoveSectionTask implements Runnable {
    final UserManager account;
    final int fromIndex;
    final int toIndex;

    MoveSectionTask(UserManager account, final int fromIndex, final int toIndex) {
        this.account = account;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        account.applyStateChange(new MoveSectionAction(this));
    }
}
