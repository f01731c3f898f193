/*
 * handleScroll attaches a one-shot scroll listener to the current activity's content view. Each
 * scroll recomputes the largest scrolled percentage. Once that reaches the campaign's threshold,
 * the listener removes itself and, after a post, show raises the counters and picks the display
 * method by template. The manager supplies the activity, the context and the counters.
 */
package com.welmetix.welmetix.internal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.welmetix.welmetix.inapp.InAppDisplayer;
import com.welmetix.welmetix.inapp.InAppMessage;
import com.welmetix.welmetix.inapp.InAppNotificationManager;

/**
 * Shows a campaign whose "scroll" is not 0 once the user has scrolled that percentage of the
 * current activity's scrolling view (a ScrollView-like container whose one child is taller than
 * it). As for the timed campaigns, the view and per-launch counts are raised when it is shown.
 */
public class ScrollHandler {

    private static final String NV_SH = "NV-SH";
    private final InAppNotificationManager manager;

    public ScrollHandler(InAppNotificationManager manager) {
        this.manager = manager;
    }

    public void handleScroll(final InAppMessage message) {
        // Without a live activity no listener is added and the campaign is not shown.
        final Activity activity = manager.getActivity(manager.context);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final View content = activity.findViewById(android.R.id.content);
        // The tree observer fires for a scroll in any view under the content, so nested scrolling
        // containers are also seen.
        content.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // For example, with scroll 50 the listener keeps waiting until some container is
                // at least half way down.
                if (scrolledPercent(content) < message.scroll) {
                    return;
                }
                // Removing the listener first makes the campaign show once, even if more scroll
                // events follow.
                content.getViewTreeObserver().removeOnScrollChangedListener(this);
                // Shown after the current frame, not while the scroll is being drawn.
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished between the scroll and the posted run.
                        if (!activity.isFinishing()) {
                            show(message);
                        }
                    }
                });
            }
        });
        // The level is INFO, so type 1 sends nothing to the back end; the line only reaches the
        // Android log.
        Logger.log(Logger.LogLevel.INFO, NV_SH, "NID = " + message.notificationId + " waits for " + message.scroll + "% scroll.", 1);
    }

    /** The largest scrolled share, in percent, of any ScrollView-like container under view. */
    private static int scrolledPercent(View view) {
        int percent = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only a group with exactly one child is measured as a scroll container; its children
            // are still searched below.
            if (group.getChildCount() == 1) {
                // The scroll range is the child's height minus the group's inner height. A 3000 px
                // child in a 1000 px group without padding gives 2000, and scrollY 1000 then gives
                // 50 %.
                int range = group.getChildAt(0).getHeight() - (group.getHeight() - group.getPaddingTop() - group.getPaddingBottom());
                // A child that fits gives a range of 0 or less and counts as 0 %, which also
                // avoids dividing by zero.
                if (range > 0) {
                    percent = group.getScrollY() * 100 / range;
                }
            }
            // Recurses into every child and keeps the largest share found.
            for (int i = 0; i < group.getChildCount(); i++) {
                percent = Math.max(percent, scrolledPercent(group.getChildAt(i)));
            }
        }
        return percent;
    }

    /** The same template and pos choice as InAppNotificationManager.showTemplates. */
    private void show(InAppMessage message) {
        // Both counters are raised before the template is chosen, even when no branch matches.
        manager.incrementViewCount(message.notificationId);
        manager.incrementClickCount(message.notificationId);
        InAppDisplayer displayer = new InAppDisplayer(manager.context);
        String template = message.templateType;
        if (template.equals("1")) {
            displayer.showWebAlertDialog(manager.context, message, manager);
        } else if (template.equals("2")) {
            displayer.showTwoButtonDialog(message, manager);
        } else if (template.equals("3") || template.equals("101")) {
            displayer.showWebPopup(message, manager, 0);
        } else if (template.equals("7")) {
            displayer.showWebPopup(message, manager, 1);
        } else if (template.equals("4") || template.equals("102")) {
            displayer.showFullScreenActivity(message, manager, 0);
        } else if (template.equals("8")) {
            displayer.showFullScreenActivity(message, manager, 1);
        } else if ((template.equals("5") || template.equals("6")) && message.pos == 0) {
            // Template 5 passes 0 and template 6 passes 1.
            displayer.showInLinearLayout(message, manager, template.equals("5") ? 0 : 1);
        } else if ((template.equals("5") || template.equals("6")) && message.pos == 1) {
            displayer.showInRelativeLayout(message, manager, template.equals("5") ? 0 : 1);
        }
    }
}
