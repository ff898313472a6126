/*
 * Moves one section within the account's section list from fromIndex to toIndex, then renumbers
 * the section positions; returns false and changes nothing if either index is past the list's
 * size.
 */
package flipboard.service;

class MoveSectionAction implements UserManager.StateChange {
    final MoveSectionTask task;

    MoveSectionAction(MoveSectionTask task) {
        this.task = task;
    }

    @Override
    public boolean run() {
        if (task.fromIndex < task.account.sections.size() && task.toIndex <= task.account.sections.size()) {
            Section movedSection = task.account.sections.remove(task.fromIndex);
            // The removal shortens the list by one, so with 5 sections a toIndex of 5 is clamped
            // to 4, the new end.
            task.account.sections.add(Math.min(task.toIndex, task.account.sections.size()), movedSection);
            task.account.updateSectionPositions(task.account.sections, true);
            return true;
        }
        return false;
    }
}
