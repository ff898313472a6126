/*
 * Writes each section's current position into the pos column of the row whose id matches its local
 * id, and logs each section whose update call returns true.
 */
package flipboard.service;

import android.content.ContentValues;

class SectionPosUpdateAction extends DatabaseHandler {
    final SectionPosUpdateTask task;

    SectionPosUpdateAction(SectionPosUpdateTask task) {
        super();
        this.task = task;
    }

    @Override
    public void populate() {
        // One argument array is reused for every section, and its only slot is overwritten before
        // each update.
        String[] args = new String[1];
        for (Section thisSection : task.sections) {
            args[0] = String.valueOf(thisSection.getLocalId());
            ContentValues v = new ContentValues();
            v.put("pos", thisSection.getPosition());
            if (updateRows(v, "id = ?", args)) {
                UserManager.log.info("set db section pos: %s: %d ", thisSection.getDisplayTitle(), thisSection.getPosition());
            }
        }

    }
}
