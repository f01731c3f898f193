/*
 * Logs the SDK version at INFO behind a fixed marker, e.g. '!SDK-VERSION-STRING! ::
 * welmetix:4.5.0'.
 */
package com.welmetix.welmetix;

import com.welmetix.welmetix.internal.Logger;

class SdkVersionLogger {
    static void logVersion(){
        String version = "4.5.0";
        String strSdkVersionLog = "!SDK-VERSION-STRING!" + " :: welmetix:" + version;
        Logger.log(Logger.LogLevel.INFO,"NV-VD", strSdkVersionLog,0);
    }
}
