/*
 * Stand-in for the uni-app SDK (io.dcloud.feature.uniapp), which no registry serves: only the
 * members that this plug-in uses. The example host in example/ plays the uni-app runtime.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/** A native component whose view the runtime creates once and puts on the page. */
public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer {

    private final UniSDKInstance instance;
    private T hostView;

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(instance.getContext());
        }
        return hostView;
    }

    /** The runtime calls these as the page's activity resumes, pauses and is destroyed. */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
