/*
 * Turns the URL-reservation response into the upload input. A failed response throws with the
 * server's error message; otherwise the reserved URL is paired with the file content loaded from
 * the gate's local path through the sheet's activity.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;

import app.feed.MagazineActions;
import app.feed.StringPair;

import io.reactivex.rxjava3.functions.Function;

class UploadResultMapper implements Function<FlapObjectResult<String>, StringPair> {
    final StoragePermissionGate gate;

    UploadResultMapper(StoragePermissionGate gate) {
        this.gate = gate;
    }

    @Override
    public StringPair apply(FlapObjectResult<String> flapObjectResult) {
        if (!flapObjectResult.success) {
            throw new RuntimeException(flapObjectResult.errormessage);
        }
        String content = MagazineActions.loadContent(gate.sheet.activity, gate.localPath);
        return new StringPair(flapObjectResult.result, content);
    }
}
