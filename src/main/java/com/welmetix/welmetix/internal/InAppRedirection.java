/*
 * Starts the activity whose class is named by the mUrl extra, and reports a missing name only
 * through the log.
 */
package com.welmetix.welmetix.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

public class InAppRedirection extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            Bundle extras = this.getIntent().getExtras();
            String activityName = extras.getString("mUrl");

            if(activityName != null) {
                // mUrl must be a fully qualified class name; a missing extras bundle or an unknown
                // class throws, and the empty catch ignores it.
                startActivity(new Intent(this, Class.forName(activityName)));
            } else {
                Log.e("mUrl", "null");
            }
        } catch (Exception e) {

        }
    }
}
