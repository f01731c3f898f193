/*
 * Runs on the main thread, sets the downloaded drawable as the image view's background, then
 * notifies the optional listener.
 */
package com.welmetix.welmetix.inapp;

import android.graphics.drawable.Drawable;

class ImageSetTask implements Runnable {
    final Drawable drawable;
    final ImageLoadTask loadTask;

    ImageSetTask(ImageLoadTask loadTask, Drawable drawable) {
        this.loadTask = loadTask;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        loadTask.imageView.setBackgroundDrawable(this.drawable);
        if (loadTask.pageLoadListener != null) {
            loadTask.pageLoadListener.onPageLoaded(loadTask.popupView, loadTask.popupLayout);
        }
    }
}
