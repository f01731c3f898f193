/*
 * Turns a bitmap into an ARGB_8888 card-shaped copy. It first paints an opaque mask from a rounded
 * rectangle plus a square fill, then draws the source through that mask with SRC_IN. The corner
 * radius comes from an optional integer resource, looked up by name in the host app, with a fixed
 * dp fallback. getInstance must be called with a context before roundCorners, because roundCorners
 * reads the shared static context.
 */
package com.welmetix.welmetix.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.welmetix.welmetix.utils.ResourceHelper;

public class RoundedImageProcessor {
    @SuppressLint("StaticFieldLeak")
    private static RoundedImageProcessor instance = null;
    @SuppressLint("StaticFieldLeak")
    static Context context;

    /**
     * There is one shared instance, and each call replaces the static context, so resources come
     * from the most recent caller's context.
     */
    public static RoundedImageProcessor getInstance(Context ctx) {
        if (instance == null)
            instance = new RoundedImageProcessor();
        context = ctx;
        return instance;
    }
    public Bitmap roundCorners(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        ResourceHelper uiUtils = ResourceHelper.getInstance(context);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        float roundCardCornerRadius;
        // getIdentifier returns 0 when the host app defines no integer resource with this name,
        // which selects the fallback radius.
        final int nv_cent_crd_radius_id = context.getResources().getIdentifier("nv_center_cardview_radius", "integer", context.getPackageName());
        if (nv_cent_crd_radius_id != 0) {
            int nv_cent_crd_radius = context.getResources().getInteger(nv_cent_crd_radius_id);
            if (nv_cent_crd_radius >= 0) {
                // Integer division halves the value before conversion, so 9 becomes 4 dp. A
                // negative value falls back to 4 dp plus 0.9 dp.
                roundCardCornerRadius = uiUtils.dpToPx(nv_cent_crd_radius/2);
            } else {
                roundCardCornerRadius = uiUtils.dpToPx(4) + uiUtils.dpToPxFloat(0.9f);
            }
        } else {
            roundCardCornerRadius = uiUtils.dpToPx(4) + uiUtils.dpToPxFloat(0.9f);
        }
        // Only the top corners end up rounded: the lower half is filled square
        final Rect bottomRect = new Rect(0, bitmap.getHeight() / 2, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);


        canvas.drawRoundRect(rectF, roundCardCornerRadius, roundCardCornerRadius, paint);

        canvas.drawRect(bottomRect, paint);


        // SRC_IN keeps source pixels only where the mask drawn above is opaque, so the area
        // outside the rounded corners stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (bitmap != null)
            canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
