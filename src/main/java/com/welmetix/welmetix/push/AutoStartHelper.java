/*
 * Decides whether to prompt the user to allow the app to start automatically on devices from a
 * fixed set of makers, and if so shows a dialog whose positive button opens that maker's settings
 * screen. checkAutoStart reads the device brand and passes supported ones to checkConditions.
 * checkConditions compares two stored timestamps against a minute window and only then calls
 * openSettingsForBrand. openSettingsForBrand picks a per-brand method that checks the settings app
 * is installed and builds the dialog. All of this runs on static context and helper fields that
 * getInstance must set first. The dialog also records a new "nvLastADShownTime" and keeps a
 * shown/dismissed flag up to date.
 */
package com.welmetix.welmetix.push;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.DateUtils;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.util.Date;

/**
 * Only one instance is created, but its methods work only through the static fields, which every
 * getInstance call replaces.
 */
public class AutoStartHelper {

    @SuppressLint("StaticFieldLeak")
    private static AutoStartHelper instance;

    /**
     * Replaced by each getInstance call and used both to build the dialogs and to start the
     * settings activities, so the most recent caller's context is the one used.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * The three helpers below are null until getInstance runs, and checkConditions and the
     * per-brand methods dereference them.
     */
    @SuppressLint("StaticFieldLeak")
    private static PrefsHelper prefs;
    @SuppressLint("StaticFieldLeak")
    private static AppUtils packageChecker;
    @SuppressLint("StaticFieldLeak")
    private static ResourceHelper uiHelper;

    /**
     * Package and activity names tried in order by the fallback chain in openOppoSettings.
     */
    private static String oppoSafeCenterPackage = "com.coloros.safecenter";
    private static String oppoSafePackage = "com.oppo.safe";
    private static String oppoSafeCenterStartupActivity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    private static String oppoSafeStartupActivity = "com.oppo.safe.permission.startup.StartupAppListActivity";
    private static String oppoSafeCenterStartupAppActivity = "com.coloros.safecenter.startupapp.StartupAppListActivity";

    /**
     * Package and activity names tried in order by the fallback chain in openVivoSettings.
     */
    private static String vivoIqooSecurePackage = "com.iqoo.secure";
    private static String vivoPermissionPackage = "com.vivo.permissionmanager";
    private static String vivoWhiteListActivity = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
    private static String vivoBgStartUpActivity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
    private static String vivoBgStartUpManager = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";

    /**
     * Call this before checkAutoStart or openSettingsForBrand, because it is the only place that
     * sets the static context and helpers those methods read.
     */
    public static AutoStartHelper getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            instance = new AutoStartHelper();
        }
        // Rebuilt on every call, even when the instance already exists, so the helpers are always
        // tied to the context just passed in.
        prefs = new PrefsHelper(appContext);
        packageChecker = AppUtils.getInstance(appContext);
        uiHelper = ResourceHelper.getInstance(appContext);
        return instance;
    }

    /**
     * Holds the most recently built dialog; each new prompt overwrites it.
     */
    public static AlertDialog permissionDialog;
    /**
     * Only read here, for the log lines written when a dialog is about to be built.
     */
    public static int configChangeFlag = 0;
    /**
     * True while no prompt is showing: the dialog's show listener sets it to false and its dismiss
     * listener sets it back to true.
     */
    public static boolean isPermissionDialogCancelled = true;


    /**
     * Runs two time-window gates in order and opens the brand settings only if both pass. A
     * missing timestamp counts as passing, so on a first run the prompt can appear at once.
     */
    private void checkConditions(String brand) {

        // Both flags start true, so a missing preference, an empty stored value or a failure to
        // parse the window all leave that gate open.
        boolean isPushCheckSatisfied = true;
        boolean isDialogCheckSatisfied = true;
        try {
            // Step one -> Is last push received timeFrame satisfied?
            if (prefs.getPreferences().contains("nvLastPushRecTime")) {
                Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "Checking for AS_Push condition!", 2);
                String lastPushRecTime = prefs.getPreferences().getString("nvLastPushRecTime", null);
                if (lastPushRecTime != null && !lastPushRecTime.isEmpty()) {
                    try {
                        // The window is a minute count read from resources; if the resource is
                        // absent, "0" means the window ends exactly at the stored time.
                        String frameTimeStr = uiHelper.getStringOrDefault("nv_showDialogAfterLastPushReceived", "0");
                        int diffFrameForPush = Integer.parseInt(frameTimeStr);
                        isPushCheckSatisfied = isFrameElapsed(lastPushRecTime, diffFrameForPush);
                    } catch (Exception e2) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error2 = " + e2, 0);
                    }
                }
            }

            // Step two -> Is dialog latest timeFrame satisfied?
            if (isPushCheckSatisfied) {
                // The second gate is evaluated only when the first passed; otherwise
                // isDialogCheckSatisfied keeps its default and the push result alone blocks the
                // prompt.
                if (prefs.getPreferences().contains("nvLastADShownTime")) {
                    Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "Checking for AS_Dialog condition!", 2);
                    String lastADShownTime = prefs.getPreferences().getString("nvLastADShownTime", null);
                    if (lastADShownTime != null && !lastADShownTime.isEmpty()) {
                        try {
                            // Reads the same resource value as step one, so both gates use one
                            // minute count.
                            String frameTimeStr = uiHelper.getStringOrDefault("nv_showDialogAfterLastPushReceived", "0");
                            int diffFrameForDialog = Integer.parseInt(frameTimeStr);
                            isDialogCheckSatisfied = isFrameElapsed(lastADShownTime, diffFrameForDialog);
                        } catch (Exception e3) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error3 = " + e3, 0);
                        }
                    }
                }
            }

            // Step third -> Condition Check & Open Settings for Auto_Start permission
            if (isPushCheckSatisfied && isDialogCheckSatisfied) {
                openSettingsForBrand(brand);
            } else {
                if(!isPushCheckSatisfied)
                    Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "AS_Push condition -> FALSE", 2);
                if (!isDialogCheckSatisfied)
                    Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "AS_Dialog condition -> FALSE", 2);
            }
        } catch (Exception e4) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error4 = " + e4, 0);
        }
    }

    /**
     * Adds diffFrame minutes to the parsed time and returns true only when the difference between
     * now and that end point is positive. For example, with a stored time of 10:00:00 and a
     * 30-minute window the end is 10:30:00; at 10:20:00 the method logs the remaining time and
     * returns false.
     */
    private boolean isFrameElapsed(String time, int diffFrame) {
        try {
            Date initialDate = DateUtils.parseDate(time, "yyyy-MM-dd HH:mm:ss");
            Date finalDate = DateUtils.addMinutes(diffFrame, initialDate);

            Date currentDT = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
            // A null date from either helper counts as not elapsed, so the prompt is held back.
            if(finalDate == null || currentDT == null){
                return false;
            }
            long diffTimeFrame = DateUtils.getDifferenceMillis(currentDT, finalDate);
            if (diffTimeFrame <= 0) {
                Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "Auto-Start Permission will resume after " + DateUtils.getTimeDifferenceString(currentDT, finalDate), 0);
                return false;
            } else {
                return true;
            }
        } catch (Exception e5) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error23 = " + e5, 0);
            return false;
        }
    }

    // Open default settings depending on device manufacturer
    public static void openSettingsForBrand(String brand) {
        // The brand must already be lowercase to match a case. An unlisted brand falls to default
        // and nothing is shown. The method is public, so it can skip the time gates in
        // checkConditions.
        switch (brand) {
            case "asus":
                openAsusSettings();
                break;
            case "xiaomi":
                openXiaomiSettings();
                break;
            case "letv":
                openLetvSettings();
                break;
            case "honor":
                openHonorSettings();
                break;
            case "oppo":
                openOppoSettings();
                break;
            case "vivo":
                openVivoSettings();
                break;
            case "nokia":
                openNokiaSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a prompt only if the maker's settings package is installed. The "Allow" button then
     * launches the named activity inside it, and any failure is only logged.
     */
    private static void openAsusSettings() {
        String PACKAGE_ASUS_MAIN = "com.asus.mobilemanager";
        try {
            if (packageChecker.isPackageInstalled(PACKAGE_ASUS_MAIN)) {
                String PACKAGE_ASUS_COMPONENT = "com.asus.mobilemanager.powersaver.PowerSaverSettings";
                showSettingsDialog(PACKAGE_ASUS_MAIN, PACKAGE_ASUS_COMPONENT);
            }
        } catch (Exception e6) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error5 = " + e6, 0);
        }
    }

    private static void openXiaomiSettings() {
        // Securities App (Main Activity)
        String PACKAGE_XIAOMI_MAIN = "com.miui.securitycenter";
        try {
            if (packageChecker.isPackageInstalled(PACKAGE_XIAOMI_MAIN)) {
                //AutoStart Manager Activity
                String PACKAGE_XIAOMI_COMPONENT = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                showSettingsDialog(PACKAGE_XIAOMI_MAIN, PACKAGE_XIAOMI_COMPONENT);
            }
        } catch (Exception e7) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error6 = " + e7, 0);
        }
    }

    private static void openLetvSettings() {
        String PACKAGE_LETV_MAIN = "com.letv.android.letvsafe";
        try {
            if (packageChecker.isPackageInstalled(PACKAGE_LETV_MAIN)) {
                //AutoStart Manager Activity
                String PACKAGE_LETV_COMPONENT = "com.letv.android.letvsafe.AutobootManageActivity";
                showSettingsDialog(PACKAGE_LETV_MAIN, PACKAGE_LETV_COMPONENT);
            }
        } catch (Exception e8) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error7 = " + e8, 0);
        }
    }

    private static void openHonorSettings() {
        String PACKAGE_HONOR_MAIN = "com.huawei.systemmanager";
        try {
            if (packageChecker.isPackageInstalled(PACKAGE_HONOR_MAIN)) {
                //AutoStart Manager Activity
                String PACKAGE_HONOR_COMPONENT = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                showSettingsDialog(PACKAGE_HONOR_MAIN, PACKAGE_HONOR_COMPONENT);
            }
        } catch (Exception e9) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error8 = " + e9, 0);
        }
    }

    private static void openOppoSettings() {
        // Prompts if either candidate package is installed. The click handler does not know which
        // one exists, so it tries the activities in a fixed order.
        if (packageChecker.isPackageInstalled(oppoSafeCenterPackage) || packageChecker.isPackageInstalled(oppoSafePackage)) {
            showDialogWithListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // Each launchComponent failure is rethrown into the next catch, so the
                        // three activities are tried in turn. The first that starts ends the
                        // chain, and if all three fail only logs remain.
                        launchComponent(oppoSafeCenterPackage, oppoSafeCenterStartupActivity);
                    } catch (Exception e5) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e5, 0);
                        try {
                            launchComponent(oppoSafePackage, oppoSafeStartupActivity);
                        } catch (Exception e6) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e6, 0);
                            try {
                                launchComponent(oppoSafeCenterPackage, oppoSafeCenterStartupAppActivity);
                            } catch (Exception e7) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e7, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    private static void openVivoSettings() {
        // Same fallback pattern as the "oppo" case, here with the whitelist activity first and
        // then two background-startup screens.
        if (packageChecker.isPackageInstalled(vivoIqooSecurePackage) || packageChecker.isPackageInstalled(vivoPermissionPackage)) {
            showDialogWithListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        launchComponent(vivoIqooSecurePackage, vivoWhiteListActivity);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error12 = " + e, 0);
                        try {
                            launchComponent(vivoPermissionPackage, vivoBgStartUpActivity);
                        } catch (Exception e2) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error13 = " + e2, 0);
                            try {
                                launchComponent(vivoIqooSecurePackage, vivoBgStartUpManager);
                            } catch (Exception e3) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error14 = " + e3, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    private static void openNokiaSettings() {
        String PACKAGE_NOKIA_MAIN = "com.evenwell.powersaving.g3";
        try {
            if (packageChecker.isPackageInstalled(PACKAGE_NOKIA_MAIN)) {
                //AutoStart Manager Activity
                String PACKAGE_NOKIA_COMPONENT = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";
                showSettingsDialog(PACKAGE_NOKIA_MAIN, PACKAGE_NOKIA_COMPONENT);
            }
        } catch (Exception e10) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error15 = " + e10, 0);
        }
    }


    // Settings UI Helper
    private static void showSettingsDialog(String packageName, String componentName) {
        try {
            Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "1 -> configChangeFlag = " + configChangeFlag + ", isPermissionDialogCancelled = " + isPermissionDialogCancelled, 2);
            if (appContext != null) {
                // The shown-time is stored before the dialog is built, so it is updated even if
                // show throws or the user presses the neutral button. This restarts the second
                // gate in checkConditions.
                resetDialogTimestamp();
                ResourceHelper uiUtils = ResourceHelper.getInstance(appContext);
                String title = uiUtils.getStringOrDefault("nv_auto_start_dialog_title", "Need Permission");
                String description = uiUtils.getStringOrDefault("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                String button1Name = uiUtils.getStringOrDefault("nv_auto_start_dialog_btnOneName", "Allow");
                String button2Name = uiUtils.getStringOrDefault("nv_auto_start_dialog_btnTwoName", "Deny");
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(description).setTitle(title)
                        .setPositiveButton(button1Name, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    launchComponent(packageName, componentName);
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error16 = " + e, 0);
                                }
                            }
                        })
                        .setNeutralButton(button2Name, null)
                        .setCancelable(false);
                // Replaces any earlier dialog reference without dismissing the earlier dialog.
                permissionDialog = builder.create();
                // The dismiss and show listeners keep isPermissionDialogCancelled matching whether
                // this dialog is on screen.
                permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPermissionDialogCancelled = true;
                    }
                });
                permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isPermissionDialogCancelled = false;
                    }
                });
                permissionDialog.show();
            } else {
                // The prompt is skipped, and no timestamp is written on this path.
                Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error17 => Found context NULL.", 0);
            }
        } catch (Exception e11) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error18 = " + e11, 0);
        }
    }

    /**
     * Same dialog as showSettingsDialog, but the caller supplies the positive-button handler,
     * which lets brands with several possible targets run their own fallback chain.
     */
    private static void showDialogWithListener(DialogInterface.OnClickListener onClickListener) {
        try {
            Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "2 -> configChangeFlag = " + configChangeFlag + ", isPermissionDialogCancelled = " + isPermissionDialogCancelled, 2);
            if (appContext != null) {
                // As in showSettingsDialog, the shown-time is recorded before the dialog exists.
                resetDialogTimestamp();
                ResourceHelper uiUtils = ResourceHelper.getInstance(appContext);
                String title = uiUtils.getStringOrDefault("nv_auto_start_dialog_title", "Need Permission");
                String description = uiUtils.getStringOrDefault("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                String button1Name = uiUtils.getStringOrDefault("nv_auto_start_dialog_btnOneName", "Allow");
                String button2Name = uiUtils.getStringOrDefault("nv_auto_start_dialog_btnTwoName", "Deny");
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(description).setTitle(title)
                        .setPositiveButton(button1Name, onClickListener)
                        .setNeutralButton(button2Name, null)
                        .setCancelable(false);
                permissionDialog = builder.create();
                permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPermissionDialogCancelled = true;
                    }
                });
                permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isPermissionDialogCancelled = false;
                    }
                });
                permissionDialog.show();
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error19 => Found context NULL.", 0);
            }
        } catch (Exception e12) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error20 = " + e12, 0);
        }
    }


    /**
     * Starts the named activity with an explicit component intent from the stored context. It logs
     * and then rethrows the failure so that fallback chains can move on to their next candidate.
     */
    private static void launchComponent(String packageName, String componentName) throws Exception {
        try {
            appContext.startActivity(new Intent().setComponent(new ComponentName(packageName, componentName)));
        } catch (Exception e11) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error21 = " + e11, 0);
            throw e11;
        }
    }

    /**
     * Overwrites "nvLastADShownTime" with the value DateUtils produces; checkConditions later
     * parses that value with the "yyyy-MM-dd HH:mm:ss" pattern.
     */
    private static void resetDialogTimestamp() {
        try {
            if (prefs.getPreferences().contains("nvLastADShownTime")) {
                prefs.remove("nvLastADShownTime");
            }
            prefs.putString("nvLastADShownTime", DateUtils.getFormattedTimeAfterHours(null));
        } catch (Exception e12) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error22 = " + e12, 0);
        }
    }


    // open all helping activites of OEMs
    public void checkAutoStart() {
        try {
            // Lowercased so the value matches the lowercase labels compared below and in the
            // switch.
            String brand = Build.BRAND.toLowerCase();
            // This list matches the switch in openSettingsForBrand, so a brand added in one place
            // has to be added in the other as well.
            if (brand.equals("asus") || brand.equals("xiaomi") || brand.equals("letv") || brand.equals("honor") || brand.equals("oppo") || brand.equals("vivo") || brand.equals("nokia")) {
                checkConditions(brand);
            } else {
                Logger.log(Logger.LogLevel.INFO, "NV-ASBS", "No Device found for AutoStart Configuration.." , 0);
            }

        } catch (Exception e13) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ASBS", "Error1 = " + e13, 0);
        }
    }

}
