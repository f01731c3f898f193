/*
 * A shared singleton that looks up resources by name in the current context's package, turns them
 * into typed values, and falls back to a caller default when the name is absent, empty or
 * rejected. getInstance must be called first, because every method reads the static context it
 * sets. Name lookups go through getIdentifier, which returns 0 for an unknown name, and the typed
 * getters test for that 0 before reading. It also builds the app icon as a bitmap, converts dp to
 * pixels and parses rgba() colour strings.
 */
package com.welmetix.welmetix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.ImageButton;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ResourceHelper {

    @SuppressLint("StaticFieldLeak")
    private static ResourceHelper instance;
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /**
     * Every call replaces the stored context, so all later calls on the single instance use the
     * context from the most recent caller.
     */
    static public ResourceHelper getInstance(Context ctx) {
        if(instance == null) {
            instance = new ResourceHelper();
        }
        context = ctx;
        return instance;
    }

    public  int getRawResourceId(String resourceName) {
        int resourceId = 0;
        try {
            // Yields 0 when no raw resource has this name. Exceptions are logged and also give 0.
            resourceId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        } catch (Exception e) {
            Logger.log(context,Logger.LogLevel.ERROR, "NV-UIU", "Error1 = " + e,0);
        }
        return resourceId;
    }


    /**
     * Unlike the raw lookup there is no try here. An unknown name still returns 0, which callers
     * must check.
     */
    public  int getDrawableResourceId(String resourceName) {
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }


    public  int getIntegerResourceId(String resourceName) {
        return context.getResources().getIdentifier(resourceName, "integer", context.getPackageName());
    }


    public  int getStringResourceId(String resourceName) {
        return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
    }

    /**
     * On API 26 and above the icon of packageName is used. A plain bitmap icon is returned
     * directly, and an adaptive icon is flattened by drawing background under foreground at
     * intrinsic size. Any other drawable type gives null. Below API 26 the icon of the context's
     * own package is decoded, and packageName is ignored.
     */
    public  Bitmap getAppIcon(PackageManager mPackageManager, String packageName) {
        Bitmap bitmapAppIcon = null;
        if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {
            try {
                Drawable drawable = mPackageManager.getApplicationIcon(packageName);
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable)drawable).getBitmap();
                }else if ( drawable instanceof AdaptiveIconDrawable){
                    Drawable backgroundDr = ((AdaptiveIconDrawable) drawable).getBackground();
                    Drawable foregroundDr = ((AdaptiveIconDrawable) drawable).getForeground();
                    Drawable[] layers = new Drawable[2];
                    layers[0] = backgroundDr;
                    layers[1] = foregroundDr;
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    int width = layerDrawable.getIntrinsicWidth();
                    int height = layerDrawable.getIntrinsicHeight();
                    bitmapAppIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    if(bitmapAppIcon != null && bitmapAppIcon.getWidth()>0 && bitmapAppIcon.getHeight()>0){
                        Canvas canvas = new Canvas(bitmapAppIcon);
                        layerDrawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                        layerDrawable.draw(canvas);
                    }else{
                        // if bitmapAppIcon is null or have no height width
                        int nvAppiconId =  context.getResources().getIdentifier("nv_default_appicon", "string", context.getPackageName());
                        // Fallback chain: the string resource nv_default_appicon names a drawable
                        // to use. If that string is missing or empty, or the drawable it names is
                        // missing, the bundled nvdefaulticon is decoded instead.
                        if (nvAppiconId != 0) {
                            String icon = "";
                            icon = context.getString(nvAppiconId);
                            if(!icon.equals("")) {
                                nvAppiconId =  context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                                if (nvAppiconId != 0) {
                                    bitmapAppIcon = BitmapFactory.decodeResource(context.getResources(), nvAppiconId);
                                }else{
                                    bitmapAppIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nvdefaulticon);
                                }
                            }else{
                                bitmapAppIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nvdefaulticon);
                            }
                        }else{
                            bitmapAppIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nvdefaulticon);
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // The exception is thrown before any bitmap is assigned, so an unknown package
                // returns null.
                Logger.log(Logger.LogLevel.ERROR, "NV-UIU", "Error2 = " + e,0);
            }
        }else {
            try {
                int iconID = context.getPackageManager().getApplicationInfo(context.getPackageName(), context.getPackageManager().GET_META_DATA).icon;
                bitmapAppIcon = BitmapFactory.decodeResource(context.getResources(), iconID);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log( Logger.LogLevel.ERROR, "NV-UIU", "Error3 = " + e,0);
            }
        }
        return bitmapAppIcon;
    }



    public  int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) ((dp * density) + 0.5f);
    }


    public  float dpToPxFloat(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // No truncation happens here, so the 0.5 stays in the result: 10dp at density 2.0 returns
        // 20.5.
        return ((dp * density) + 0.5f);
    }


    /**
     * Expects at least four comma-separated numbers between the first "(" and the last ")". Fewer
     * numbers, or text that does not parse, throws to the caller. For example, "rgba(255, 128, 0,
     * 0.5)" gives r=255, g=128, b=0, and alpha 0.5 becomes 50.00, then 50 * 255 / 100 = 127.5,
     * which truncates to 127. The result is {127, 255, 128, 0}.
     */
    public  int[] parseRgbaColor(String rgba)
    {
        // [0] = alpha, [1] = red, [2] = green, [3] = blue
        DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        String rgbaValue = rgba.substring(rgba.indexOf("(")+1, rgba.lastIndexOf(")"));
        String[] rgba_color_list = rgbaValue.split(",");

        // The surrounding spaces left by the split are accepted because Double.parseDouble trims
        // whitespace. Fractional channels are truncated, not rounded.
        Integer r = (int) Double.parseDouble(rgba_color_list[0]);
        Integer g = (int) Double.parseDouble(rgba_color_list[1]);
        Integer b = (int) Double.parseDouble(rgba_color_list[2]);

        double alpha_dbl = Double.parseDouble(rgba_color_list[3]);
        // Locale.US keeps "." as the decimal separator, so parsing the formatted text back works
        // in any device locale. The value is rounded to two places, so 0.333 becomes 33.30 and
        // then 84.
        double alpha_decimal = Double.parseDouble(decimalFormat.format(alpha_dbl * 100).trim());
        Integer alpha = (int) (alpha_decimal * 255/100);

        return new int[]{alpha,r,g,b};

    }

    /**
     * Returns defVal when the string resource is missing, empty, or the literal text "null".
     */
    public String getStringOrDefault(String key, String defVal) {
        String value = defVal;
        try{
            int strID =  getStringResourceId(key);
            if (strID != 0) {
                value =  context.getResources().getString(strID);
                if(value.isEmpty() || value.equals("null"))
                    value = defVal;
            }
        }catch (Exception e){
            Logger.log( Logger.LogLevel.ERROR, "NV-UIU", "Error4 = " + e,0);
        }
        return  value;
    }


    /**
     * Maps the string values "bold", "italic", "normal" and "bold-italic" to Typeface styles. Any
     * other text keeps defVal.
     */
    public int getTextStyle(String key, int defVal)
    {
        int textStyle=defVal;
        try{
            int styleID =  getStringResourceId(key);
            if (styleID != 0) {
                String nv_headerTypeface =  context.getString(styleID);
                switch (nv_headerTypeface){
                    case "bold":
                        textStyle = Typeface.BOLD;
                        break;
                    case "italic":
                        textStyle = Typeface.ITALIC;
                        break;
                    case "normal":
                        textStyle = Typeface.NORMAL;
                        break;
                    case "bold-italic":
                        textStyle = Typeface.BOLD_ITALIC;
                        break;
                }
            }
        }catch (Exception e){
            Logger.log( Logger.LogLevel.ERROR, "NV-UIU", "Error5 = " + e,0);
        }
        return textStyle;
    }


    /**
     * Only values above zero are used. A value of 0 or a negative one gives defVal.
     */
    public  int getPositiveIntegerOrDefault(String key, int defVal)
    {
        int value = defVal;
        try{
            int sizeID = getIntegerResourceId(key);
            if (sizeID != 0) {
                int size =  context.getResources().getInteger(sizeID);
                if(size>0){
                    value = size;
                }else
                    value = defVal;
            }
        }catch (Exception e){
            Logger.log( Logger.LogLevel.ERROR, "NV-UIU", "Error6 = " + e,0);
        }
        return value;
    }


    /**
     * Same as the positive variant, except that 0 is accepted as a real value.
     */
    public  int getNonNegativeIntegerOrDefault(String key, int defVal)
    {
        int value = defVal;
        try{
            int sizeID = getIntegerResourceId(key);
            if (sizeID != 0) {
                int size =  context.getResources().getInteger(sizeID);
                if(size>=0){
                    value = size;
                }else
                    value = defVal;
            }
        }catch (Exception e){
            Logger.log( Logger.LogLevel.ERROR, "NV-UIU", "Error6 = " + e,0);
        }
        return value;
    }


    public  int getColorOrDefault(String key, String defCol)
    {
        // The default is parsed outside the try block, so an invalid defCol throws to the caller
        // even when the colour resource exists.
        int value = Color.parseColor(defCol);
        try{
            int colID = context.getResources().getIdentifier(key, "color", context.getPackageName());
            if (colID != 0) {
                value =  context.getResources().getColor(colID);
            }
        }catch (Exception e){
            Logger.log( Logger.LogLevel.ERROR, "NV-UIU", "Error7 = " + e,0);
        }
        return value;
    }

    public void setScaledImage(ImageButton imageButton, Bitmap bitmap,int bitmapSize){
        Bitmap bMapScaled;
        // The result is a square of bitmapSize dp on each side, so the bitmap's aspect ratio is
        // not kept. For example, 24dp at density 3 gives 72 x 72 pixels.
        bMapScaled = Bitmap.createScaledBitmap(bitmap, dpToPx(bitmapSize), dpToPx(bitmapSize), true);
        imageButton.setImageBitmap(bMapScaled);
    }
}
