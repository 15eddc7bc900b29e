/*
 * Stand-in for the uni-app SDK (io.dcloud.feature.uniapp), which no registry serves: only the
 * members that this plug-in uses. The example host in example/ plays the uni-app runtime.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A JS module; the runtime sets mUniSDKInstance and hands it the page activity's results. */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
