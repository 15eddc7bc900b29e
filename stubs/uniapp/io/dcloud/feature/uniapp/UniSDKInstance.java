/*
 * Stand-in for the uni-app SDK (io.dcloud.feature.uniapp), which no registry serves: only the
 * members that this plug-in uses. The example host in example/ plays the uni-app runtime.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The runtime hands a global event to the page's JS; a host overrides this to deliver it.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
