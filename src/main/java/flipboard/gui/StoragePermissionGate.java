package flipboard.gui;

import flipboard.service.FlipboardManager;

import rk.a_2;

import app.feed.StringPair;

import vj.m_2;

import yj.g_2;

class StoragePermissionGate implements g_2<Boolean, m_2<StringPair>> {
    final ShareToMagazineSheet sheet;
    final String localPath;

    StoragePermissionGate(ShareToMagazineSheet sheet, String localPath) {
        this.sheet = sheet;
        this.localPath = localPath;
    }

    @Override
    public m_2<StringPair> apply(Boolean granted) {
        // A denial is turned into an exception, and shareToMagazine shows the permission dialog
        // for it.
        if (!granted) {
            throw new SecurityException();
        }
        // The upload URL request runs on the background scheduler, so the file read below does
        // too.
        return FlipboardManager.getInstance().getFlapClient().getFlapApi().requestUploadUrl()
                .x0(a_2.b())
                .f0(new UploadResultMapper(this));
    }
}
