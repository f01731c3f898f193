/*
 * Arranges and colours the one or two call-to-action buttons of an in-app message according to its
 * numeric ctaTemplate. layoutButtons hands off to one of three layout routines by template number.
 * Each routine sizes the buttons and spacer against a given pixel width, sets text and colours,
 * and for drawable templates registers pre-draw listeners that build GradientDrawable backgrounds
 * once a height is measured. layoutButtons then adds whichever buttons are present to the
 * container. Colour strings in "#..." or "rgba(r,g,b,a)" form become Android colours through
 * applyViewColor for plain views and text, and through applyDrawableColors for a drawable's fill
 * and stroke. The public transparentBackground flag is shared state: routines and listeners set it
 * just before applyDrawableColors reads it, and it decides whether a drawable's fill is cleared.
 */
package com.welmetix.welmetix.inapp;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * An instance keeps one mutable flag between calls, so a styler reused for several messages starts
 * each call with whatever value the last template or listener left.
 */
public class InAppButtonStyler {

    /**
     * When true, applyDrawableColors clears the drawable's fill and only the stroke shows;
     * applyViewColor never reads it. Starts true.
     */
    public boolean transparentBackground = true;

    /**
     * Sets the fill and a 3-pixel stroke of solidDrawable from two colour strings. A null or empty
     * string leaves that part unchanged, and a string starting with anything but "#" or "r" is
     * ignored. Only the fill depends on transparentBackground. Every caller in this class passes
     * buttonColor as both arguments, so the stroke is drawn in the button colour whether or not
     * the fill is cleared.
     */
    public void applyDrawableColors(String fillColor, String strokeColor, GradientDrawable solidDrawable)
    {
        if (fillColor != null && fillColor.length() != 0) {
            // A hex fill is used as given, alpha included, unless transparentBackground replaces
            // it with Color.TRANSPARENT. A malformed hex string throws from Color.parseColor,
            // since nothing here catches it.
            if (fillColor.substring(0, 1).equals("#")) {
                if (transparentBackground){
                    solidDrawable.setColor(Color.TRANSPARENT);
                } else {
                    solidDrawable.setColor(Color.parseColor(fillColor));
                }
            } else if (fillColor.substring(0, 1).equals("r")){
                // strips "rgba(" and ")" and splits into r, g, b, alpha
                fillColor = fillColor.substring(5, fillColor.length()-1);
                // Example: "rgba(0,128,255,1)" becomes "0,128,255,1" and splits into "0", "128",
                // "255" and "1". The r, g and b parts must carry no spaces, because
                // Integer.parseInt rejects them, while Float.parseFloat trims the alpha part.
                List<String> fillColorArray = Arrays.asList(fillColor.split(","));
                Float fillOpacity = Float.parseFloat(fillColorArray.get(3));
                int a = (int) (double) fillOpacity;
                int r = Integer.parseInt(fillColorArray.get(0));
                int g = Integer.parseInt(fillColorArray.get(1));
                int b = Integer.parseInt(fillColorArray.get(2));

                a=(int)(a*255f);
                // Both branches overwrite the alpha computed above, so the fill's opacity comes
                // only from transparentBackground. In the opaque branch the colour is masked to
                // its low 24 bits and re-parsed from a six-digit hex string, which
                // Color.parseColor reads as fully opaque. Example: "rgba(0,128,255,0.3)" becomes
                // "#0080ff".
                if (!transparentBackground) {
                    a = 1;
                    solidDrawable.setColor(Color.parseColor(String.format("#%06x", Color.argb(a, r, g, b) & 0xffffff)));
                } else if (transparentBackground){
                    a=0;
                    solidDrawable.setColor(Color.argb(a, r, g, b));
                }
            }
        }

        // The stroke ignores transparentBackground; a hex stroke colour is drawn 3 pixels wide
        // exactly as parsed.
        if (strokeColor != null && strokeColor.length() != 0) {
            if (strokeColor.substring(0, 1).equals("#")) {
                solidDrawable.setStroke(3, Color.parseColor(strokeColor));
            } else if (strokeColor.substring(0, 1).equals("r")){
                // Same "rgba(" parsing as the fill, and the stroke likewise ends fully opaque.
                // Example: for "rgba(255,0,0,0.4)" the cast turns 0.4 into 0, scaling keeps 0, the
                // check raises it to 1, and masking to 24 bits gives "#ff0000", opaque red.
                strokeColor = strokeColor.substring(5, strokeColor.length()-1);
                List<String> strokeColorArray = Arrays.asList(strokeColor.split(","));
                Float strokeOpacity = Float.parseFloat(strokeColorArray.get(3));
                int strokealpha = (int) (double) strokeOpacity;
                int strokered = Integer.parseInt(strokeColorArray.get(0));
                int strokegreen = Integer.parseInt(strokeColorArray.get(1));
                int strokeblue = Integer.parseInt(strokeColorArray.get(2));

                strokealpha=(int)(strokealpha*255f);
                if (strokealpha == 0){
                    strokealpha = 1;
                }
                solidDrawable.setStroke(3, Color.parseColor(String.format("#%06x", Color.argb(strokealpha, strokered, strokegreen, strokeblue) & 0xffffff)));
            }
        }
    }

    /**
     * Applies a colour string to a view's background, or to its text when forText is set, and
     * returns the colour int. It returns -1 when the string is empty or starts with anything other
     * than "#" or "r". color must be non-null, since length() is called first. Failures while
     * applying are swallowed and the colour is still returned; this includes the
     * ClassCastException from forText on a view that is not a TextView.
     */
    public int applyViewColor(String color, View view, boolean forText, boolean isButton)
    {
        if (color.length() != 0) {
            // A malformed hex string is caught while it is applied, but the parse in the return
            // statement runs outside any try and throws IllegalArgumentException.
            if (color.substring(0, 1).equals("#")) {
                if (!forText) {
                    try {
                        view.setBackgroundColor(Color.parseColor(color));
                    } catch (Exception e) {
                        // ignored
                    }
                }
                else {
                    try {
                        TextView textView = (TextView) view;
                        textView.setTextColor(Color.parseColor(color));
                    } catch (Exception e) {
                        // ignored
                    }
                }
                return Color.parseColor(color);
            }
            else if (color.substring(0, 1).equals("r")) {
                // Expects the exact prefix "rgba(" and a closing ")". The substring drops five
                // leading characters and the last one, so "rgba(255,255,255,0.5)" yields the
                // components 255, 255, 255 and 0.5.
                color = color.substring(5, color.length()-1);
                List<String> colorComponentArray = Arrays.asList(color.split(","));
                Float opacity = Float.parseFloat(colorComponentArray.get(3));
                // The alpha is a fraction scaled to 0-255: 0.5 gives 127 and 1 gives 255.
                int a = (int)(opacity*255f);
                // For buttons, an alpha of 0 is raised to opaque. Example:
                // "rgba(0,0,0,0)" ends as alpha 255 for a button and 0 for anything else.
                if (isButton && a == 0){
                    a = 255;
                }
                int r = Integer.parseInt(colorComponentArray.get(0));
                int g = Integer.parseInt(colorComponentArray.get(1));
                int b = Integer.parseInt(colorComponentArray.get(2));

                // Unlike applyDrawableColors, this keeps the rgba alpha, so partial opacity shows
                // on the background or text.
                if (!forText) {
                    try {
                        view.setBackgroundColor(Color.argb(a, r, g, b));
                    } catch (Exception e) {
                        // ignored
                    }
                } else {
                    try {
                        TextView textView = (TextView) view;
                        textView.setTextColor(Color.argb(a, r, g, b));
                    } catch (Exception e) {
                        // ignored
                    }
                }
                return Color.argb(a, r, g, b);
            }
        }
        return -1;
    }

    /**
     * Templates 1, 2–9 and 10–17 each get their own layout. Any other value changes no layout
     * params, but the buttons are still added. firstButtonText must be non-null, since equals is called
     * on it first. The literal "null" counts as no text. The spacer is only added between two
     * present buttons.
     */
    public void layoutButtons(final InAppMessage notificationDetails, final LinearLayout btnLL, final LinearLayout spaceView, final TextView showBtn, final TextView showBtnTwo, final int width) {
        int template = notificationDetails.ctaTemplate;

        LinearLayout.LayoutParams btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Template 1 uses weighted side-by-side buttons with flat colours; 2–9 and 10–17 use
        // drawable backgrounds sized from width.
        if (template == 1) {
            layoutSideBySideButtons(btnLLParams, notificationDetails, btnLL, spaceView, showBtn, showBtnTwo, width);
        } else if(template == 2 || template == 3 || template == 4 || template == 5 || template == 6 || template == 7 || template == 8 || template == 9) {
            layoutBasicButtons(btnLLParams, notificationDetails, btnLL, spaceView, showBtn,
       showBtnTwo, width);
        } else if(template == 10 || template == 11 || template == 12 || template == 13 || template == 14 || template == 15 || template == 16 || template == 17) {
            layoutExtendedButtons(btnLLParams, notificationDetails, btnLL, spaceView, showBtn, showBtnTwo, width);
        }

        // Views are added only after the chosen routine has set their layout params and colours,
        // so they join btnLL with those params. The order first button, spacer, second button
        // fixes placement from left to right or top to bottom.
        boolean hasFirstButton = false;
        if (!notificationDetails.firstButtonText.equals("null") && !notificationDetails.firstButtonText.isEmpty() && notificationDetails.firstButtonText != "" ) {
            btnLL.addView(showBtn);
            hasFirstButton = true;
        }

        // Unlike the first text, a null second text is accepted and simply means no second button.
        if (notificationDetails.secondButtonText != null && !notificationDetails.secondButtonText.equals("null") && !notificationDetails.secondButtonText.isEmpty() ) {
            if (hasFirstButton) {
                btnLL.addView(spaceView);
            }
            btnLL.addView(showBtnTwo);
        }
    }

    /**
     * Handles templates 10–17: 10–13 place two buttons in a row and 14–17 stack them. Within each
     * group the templates choose fills in pairs: 10/14 fill both buttons, 11/15 clear both, 12/16
     * fill the first and clear the second, and 13/17 do the reverse. Drawable corners use a fixed
     * radius of 4 pixels.
     */
    public void layoutExtendedButtons(LinearLayout.LayoutParams btnLLParams, final InAppMessage notificationDetails, final LinearLayout btnLL, final LinearLayout spaceView, final TextView showBtn, final TextView showBtnTwo, final int width) {

        int template = notificationDetails.ctaTemplate;

        // For 10, 11, 14 and 15 the flag is set here and the pre-draw listeners leave it alone, so
        // both drawables use this value when they are built later. For 12, 13, 16 and 17 the
        // listeners set it themselves.
        if (template == 10 || template == 14) {
            transparentBackground = false;
        } else if (template == 11 || template == 15) {
            transparentBackground = true;
        }

        // Two-button path: both texts must be non-null, not the literal "null" and non-empty.
        if (notificationDetails.secondButtonText != null && !notificationDetails.secondButtonText.equals(null) && !notificationDetails.secondButtonText.equals("null") && !notificationDetails.secondButtonText.isEmpty() && notificationDetails.firstButtonText != null && !notificationDetails.firstButtonText.equals(null) && !notificationDetails.firstButtonText.equals("null") && !notificationDetails.firstButtonText.isEmpty() ) {
            // Example with width 1000: padding is 100 on the left, right and bottom, which leaves
            // 800 for the buttons.
            btnLL.setPadding(width / 10, 0, width / 10, width / 10);

            btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnLL.setLayoutParams(btnLLParams);
            if (template == 10 || template == 11 || template == 12 || template == 13) {
                btnLL.setOrientation(LinearLayout.HORIZONTAL);

                // With width 1000 each button is 375 wide and the spacer 50, so 375 + 50 + 375
                // fills the 800 left after padding.
                LinearLayout.LayoutParams shwBtnParams = new LinearLayout.LayoutParams((int) (width * 0.375), LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams shwBtnTwoParams = new LinearLayout.LayoutParams((int) (width * 0.375), LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams spaceViewParams = new LinearLayout.LayoutParams(width * 5 / 100, LinearLayout.LayoutParams.MATCH_PARENT);

                showBtn.setLayoutParams(shwBtnParams);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
                spaceView.setLayoutParams(spaceViewParams);
            } else if (template == 14 || template == 15 || template == 16 || template == 17) {
                btnLL.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams shwBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams shwBtnTwoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Stacked layout: buttons take the full width and the spacer becomes a gap 5% of
                // width tall, which is 50 for width 1000.
                LinearLayout.LayoutParams spaceViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width * 5 / 100);

                showBtn.setLayoutParams(shwBtnParams);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
                spaceView.setLayoutParams(spaceViewParams);
            }

            // The background drawable waits for layout. The listener runs before each draw and
            // skips until the button has a non-zero measured height, then builds the drawable and
            // removes itself so the work happens once. Returning false cancels the draw pass in
            // which it runs.
            ViewTreeObserver vto = showBtn.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtn.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawable = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        // The flag is set here, at draw time, because the second button's listener
                        // sets the opposite value for these templates. Each listener sets the flag
                        // right before applyDrawableColors reads it.
                        if (template == 12 || template == 16) {
                            transparentBackground = false;
                        } else if (template == 13 || template == 17) {
                            transparentBackground = true;
                        }
                        // Fill and stroke both come from buttonColor; with transparentBackground
                        // true only the 3-pixel stroke is visible.
                        applyDrawableColors(color, color, solidDrawable);
                        solidDrawable.setCornerRadius(4f);
                        showBtn.setBackgroundDrawable(solidDrawable);
                        showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

            ViewTreeObserver vtoTwo = showBtnTwo.getViewTreeObserver();
            vtoTwo.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtn.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawableTwo = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        // Opposite of the first button's listener, so 12/16 give this button a
                        // cleared fill and 13/17 a solid one.
                        if (template == 12 || template == 16) {
                            transparentBackground = true;
                        } else if (template == 13 || template == 17) {
                            transparentBackground = false;
                        }
                        applyDrawableColors(color, color, solidDrawableTwo);
                        solidDrawableTwo.setCornerRadius(4f);
                        showBtnTwo.setBackgroundDrawable(solidDrawableTwo);
                        showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
            // The spacer is painted in the message background colour. backgroundColor must be
            // non-null, because applyViewColor calls length() on it.
            String color = notificationDetails.backgroundColor;
            applyViewColor(color, spaceView, false, false);
        } else {
            // Single-button path: for 10–13 the button is half the width and is centred by 25%
            // padding on each side, so width 1000 gives 250 + 500 + 250.
            if (template == 10 || template == 11 || template == 12 || template == 13) {
                btnLL.setPadding(width * 25 / 100, 0, width * 25 / 100, width / 10);

                btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnParams = new RelativeLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnTwoParams = new RelativeLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);

                shwBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(shwBtnParams);
                shwBtnTwoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
            } else if(template == 14 || template == 15 || template == 16 || template == 17) {
                // For 14–17 a single button fills the width inside 10% side padding.
                btnLL.setPadding(width / 10, 0, width / 10, width / 10);
                btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnTwoParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                shwBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(shwBtnParams);
                shwBtnTwoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
            }

            // With one button, the container is vertical and centred whatever the template.
            btnLLParams.gravity = Gravity.CENTER;
            btnLL.setLayoutParams(btnLLParams);
            btnLL.setOrientation(LinearLayout.VERTICAL);

            // Same once-only drawable listeners as the two-button path, with the same flag value
            // for each template.
            ViewTreeObserver vto = showBtn.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtn.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawable = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        if (template == 12 || template == 16) {
                            transparentBackground = false;
                        } else if (template == 13 || template == 17) {
                            transparentBackground = true;
                        }
                        applyDrawableColors(color, color, solidDrawable);
                        solidDrawable.setCornerRadius(4f);
                        showBtn.setBackgroundDrawable(solidDrawable);
                        showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

            ViewTreeObserver vtoTwo = showBtnTwo.getViewTreeObserver();
            vtoTwo.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtnTwo.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawableTwo = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        if (template == 12 || template == 16) {
                            transparentBackground = true;
                        } else if (template == 13 || template == 17) {
                            transparentBackground = false;
                        }
                        applyDrawableColors(color, color, solidDrawableTwo);
                        solidDrawableTwo.setCornerRadius(4f);
                        showBtnTwo.setBackgroundDrawable(solidDrawableTwo);
                        showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        // Text, centring and a transparent container background are applied on both paths, before
        // any drawable exists.
        showBtn.setText(notificationDetails.firstButtonText);
        showBtn.setGravity(Gravity.CENTER);
        btnLL.setBackgroundColor(Color.TRANSPARENT);

        // Text colour pairs with the fill: a button whose fill is cleared gets buttonColor text,
        // and a filled one gets buttonTextColor. Example: template 13 gives the first button
        // buttonColor text over a cleared fill, and the second buttonTextColor text over a
        // buttonColor fill.
        String color;
        if(template == 11 || template == 13 || template == 15 || template == 17) {
            color = notificationDetails.buttonColor;
        } else {
            color = notificationDetails.buttonTextColor;
        }
        // isButton is true, so an rgba text colour with alpha 0 is raised to opaque instead of
        // being invisible.
        applyViewColor(color, showBtn, true, true);

        showBtnTwo.setText(notificationDetails.secondButtonText);
        showBtnTwo.setGravity(Gravity.CENTER);
        if(template == 11 || template == 12 || template == 15 || template == 16) {
            color = notificationDetails.buttonColor;
        } else {
            color = notificationDetails.buttonTextColor;
        }
        applyViewColor(color, showBtnTwo, true, true);
    }

    /**
     * Handles templates 2–9 with the same sizes, spacer, flag pairs and text-colour rules as
     * layoutExtendedButtons, each template eight lower: 2–5 in a row and 6–9 stacked. The
     * drawables' corner radius here is half the button's measured height, which gives fully
     * rounded ends. In the single-button row case this routine also centres btnLL's content.
     */
    public void layoutBasicButtons(LinearLayout.LayoutParams btnLLParams, final InAppMessage notificationDetails, final LinearLayout btnLL, final LinearLayout spaceView, final TextView showBtn, final TextView showBtnTwo, final int width) {

        int template = notificationDetails.ctaTemplate;

        if (template == 2 || template == 6) {
            transparentBackground = false;
        } else if (template == 3 || template == 7) {
            transparentBackground = true;
        }

        if (notificationDetails.secondButtonText != null && !notificationDetails.secondButtonText.equals(null) && !notificationDetails.secondButtonText.equals("null") && !notificationDetails.secondButtonText.isEmpty() && notificationDetails.firstButtonText != null && !notificationDetails.firstButtonText.equals(null) && !notificationDetails.firstButtonText.equals("null") && !notificationDetails.firstButtonText.isEmpty() ) {
            btnLL.setPadding(width / 10, 0, width / 10, width / 10);

            btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnLL.setLayoutParams(btnLLParams);
            if (template == 2 || template == 3 || template == 4 || template == 5) {
                btnLL.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams shwBtnParams = new LinearLayout.LayoutParams((int) (width * 0.375), LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams shwBtnTwoParams = new LinearLayout.LayoutParams((int) (width * 0.375), LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams spaceViewParams = new LinearLayout.LayoutParams(width * 5 / 100, LinearLayout.LayoutParams.MATCH_PARENT);

                showBtn.setLayoutParams(shwBtnParams);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
                spaceView.setLayoutParams(spaceViewParams);
            } else if(template == 6 || template == 7 || template == 8 || template == 9) {
                btnLL.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams shwBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams shwBtnTwoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams spaceViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width * 5 / 100);

                showBtn.setLayoutParams(shwBtnParams);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
                spaceView.setLayoutParams(spaceViewParams);
            }

            ViewTreeObserver vto = showBtn.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtn.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawable = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        if (template == 4 || template == 8) {
                            transparentBackground = false;
                        } else if (template == 5 || template == 9) {
                            transparentBackground = true;
                        }
                        applyDrawableColors(color, color, solidDrawable);
                        // Example: a measured height of 96 gives radius 48, and integer division
                        // makes 97 give 48 too. The height is known only after measuring, which is
                        // why this runs in a pre-draw listener.
                        solidDrawable.setCornerRadius(height / 2);
                        showBtn.setBackgroundDrawable(solidDrawable);
                        showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

            ViewTreeObserver vtoTwo = showBtnTwo.getViewTreeObserver();
            vtoTwo.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtn.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawableTwo = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        if (template == 4 || template == 8) {
                            transparentBackground = true;
                        } else if (template == 5 || template == 9) {
                            transparentBackground = false;
                        }
                        applyDrawableColors(color, color, solidDrawableTwo);
                        solidDrawableTwo.setCornerRadius(height / 2);
                        showBtnTwo.setBackgroundDrawable(solidDrawableTwo);
                        showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
            String color = notificationDetails.backgroundColor;
            applyViewColor(color, spaceView, false, false);
        } else {
            if (template == 2 || template == 3 || template == 4 || template == 5) {
                btnLL.setPadding(width * 25 / 100, 0, width * 25 / 100, width / 10);

                btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnParams = new RelativeLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnTwoParams = new RelativeLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);

                shwBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(shwBtnParams);
                shwBtnTwoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
                // Only here is btnLL's own gravity set, centring its child in the single-button
                // row case.
                btnLL.setGravity(Gravity.CENTER);
            } else if(template == 6 || template == 7 || template == 8 || template == 9) {
                btnLL.setPadding(width / 10, 0, width / 10, width / 10);
                btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams shwBtnTwoParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                shwBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(shwBtnParams);
                shwBtnTwoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(shwBtnTwoParams);
            }

            btnLLParams.gravity = Gravity.CENTER;
            btnLL.setLayoutParams(btnLLParams);
            btnLL.setOrientation(LinearLayout.VERTICAL);

            ViewTreeObserver vto = showBtn.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtn.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawable = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        if (template == 4 || template == 8) {
                            transparentBackground = false;
                        } else if (template == 5 || template == 9) {
                            transparentBackground = true;
                        }
                        applyDrawableColors(color, color, solidDrawable);
                        solidDrawable.setCornerRadius(height / 2);
                        showBtn.setBackgroundDrawable(solidDrawable);
                        showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

            ViewTreeObserver vtoTwo = showBtnTwo.getViewTreeObserver();
            vtoTwo.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = showBtnTwo.getMeasuredHeight();
                    if (height != 0) {
                        GradientDrawable solidDrawableTwo = new GradientDrawable();
                        String color = notificationDetails.buttonColor;
                        if (template == 4 || template == 8) {
                            transparentBackground = true;
                        } else if (template == 5 || template == 9) {
                            transparentBackground = false;
                        }
                        applyDrawableColors(color, color, solidDrawableTwo);
                        solidDrawableTwo.setCornerRadius(height / 2);
                        showBtnTwo.setBackgroundDrawable(solidDrawableTwo);
                        showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        // Same text and colour pairing as layoutExtendedButtons: buttonColor text goes on a
        // cleared fill and buttonTextColor on a filled one.
        showBtn.setText(notificationDetails.firstButtonText);
        showBtn.setGravity(Gravity.CENTER);
        btnLL.setBackgroundColor(Color.TRANSPARENT);

        String color;
        if(template == 3 || template == 5 || template == 7 || template == 9) {
            color = notificationDetails.buttonColor;
        } else {
            color = notificationDetails.buttonTextColor;
        }
        applyViewColor(color, showBtn, true, true);

        showBtnTwo.setText(notificationDetails.secondButtonText);
        showBtnTwo.setGravity(Gravity.CENTER);
        if(template == 3 || template == 4 || template == 7 || template == 8) {
            color = notificationDetails.buttonColor;
        } else {
            color = notificationDetails.buttonTextColor;
        }
        applyViewColor(color, showBtnTwo, true, true);
    }

    /**
     * Template 1: both buttons share one row with flat colour backgrounds and no drawables.
     * transparentBackground is neither read nor set here.
     */
    public void layoutSideBySideButtons(LinearLayout.LayoutParams btnLLParams, final InAppMessage notificationDetails, final LinearLayout btnLL, final LinearLayout spaceView, final TextView showBtn, final TextView showBtnTwo, final int width) {

        btnLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLL.setLayoutParams(btnLLParams);

        if (notificationDetails.secondButtonText != null && !notificationDetails.secondButtonText.equals(null) && !notificationDetails.secondButtonText.equals("null") && !notificationDetails.secondButtonText.isEmpty() && notificationDetails.firstButtonText != null && !notificationDetails.firstButtonText.equals(null) && !notificationDetails.firstButtonText.equals("null") && !notificationDetails.firstButtonText.isEmpty() ) {
            btnLL.setOrientation(LinearLayout.HORIZONTAL);
            // Weights 1, 1 and 0.005 against a sum of 2.005 split the row. At 1000 pixels each
            // button gets about 498.75 and the spacer about 2.49, a thin line in the background
            // colour.
            btnLL.setWeightSum((float)2.005);

            LinearLayout.LayoutParams shwBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)1.0);
            showBtn.setLayoutParams(shwBtnParams);
            LinearLayout.LayoutParams shwBtnTwoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)1.0);
            showBtnTwo.setLayoutParams(shwBtnTwoParams);
            LinearLayout.LayoutParams spaceViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.005);
            spaceView.setLayoutParams(spaceViewParams);
            String color = notificationDetails.backgroundColor;
            applyViewColor(color, spaceView, false, false);
        } else {
            // With at most one text, the container turns vertical and both buttons take the full
            // width; layoutButtons later adds only whichever one is present.
            btnLL.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams shwBtnParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            shwBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            showBtn.setLayoutParams(shwBtnParams);
            RelativeLayout.LayoutParams shwBtnTwoParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            showBtnTwo.setLayoutParams(shwBtnTwoParams);
        }

        showBtn.setText(notificationDetails.firstButtonText);
        showBtn.setGravity(Gravity.CENTER);

        // Each button gets buttonColor as its background and buttonTextColor as its text. With
        // isButton true, an rgba colour with alpha 0 is drawn opaque in both. Both buttons are
        // styled even when only one will be added.
        String color = notificationDetails.buttonColor;
        applyViewColor(color, showBtn, false, true);
        // The container also gets buttonColor, so any space around the buttons shows the same
        // colour.
        applyViewColor(color, btnLL, false, true);
        color = notificationDetails.buttonTextColor;
        applyViewColor(color, showBtn, true, true);

        showBtnTwo.setText(notificationDetails.secondButtonText);
        showBtnTwo.setGravity(Gravity.CENTER);

        color = notificationDetails.buttonColor;
        applyViewColor(color, showBtnTwo, false, true);
        color = notificationDetails.buttonTextColor;
        applyViewColor(color, showBtnTwo, true, true);
    }
}
