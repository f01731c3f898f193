/*
 * Captures AppUtils.activityName once, when this interface is first initialized, as screenName.
 */
package com.welmetix.welmetix.device;

import com.welmetix.welmetix.utils.AppUtils;

public interface ApiConstants {
    String screenName = AppUtils.activityName;
}
