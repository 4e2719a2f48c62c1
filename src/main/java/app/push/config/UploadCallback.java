/*
 * Upload callbacks: success per id with an event string, failure with an address.
 */
package app.push.config;

import android.content.Context;

public interface UploadCallback {
    void onUpload(Context context, String id, String evt);

    void onUploadFailed(Context context, String id, String address);
}
