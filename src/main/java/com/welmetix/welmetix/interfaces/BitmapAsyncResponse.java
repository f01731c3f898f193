/*
 * Callback that receives a Bitmap once it has been loaded.
 */
package com.welmetix.welmetix.interfaces;

import android.graphics.Bitmap;

public interface BitmapAsyncResponse {

    void onBitmapLoaded(Bitmap bitmap);
}
