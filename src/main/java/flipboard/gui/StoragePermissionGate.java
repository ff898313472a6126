/*
 * Links the storage-permission answer to the image upload in ShareToMagazineSheet. A denial throws
 * a SecurityException, which the sheet shows as a settings dialog. A grant reserves an upload URL
 * on an IO thread and passes the response, with localPath, to UploadResultMapper.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.feed.StringPair;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Function;

class StoragePermissionGate implements Function<Boolean, Observable<StringPair>> {
    final ShareToMagazineSheet sheet;
    final String localPath;

    StoragePermissionGate(ShareToMagazineSheet sheet, String localPath) {
        this.sheet = sheet;
        this.localPath = localPath;
    }

    @Override
    public Observable<StringPair> apply(Boolean granted) {
        if (!granted) {
            throw new SecurityException();
        }
        return FlipboardManager.getInstance().getFlapClient().getClient().reserveUrl()
                .subscribeOn(Schedulers.io())
                .map(new UploadResultMapper(this));
    }
}
