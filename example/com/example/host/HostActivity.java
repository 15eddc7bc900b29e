package com.example.host;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

/**
 * The page's activity: it hands its activity and permission results on to every module, and its
 * resume, pause and destroy on to the components and modules, as the uni-app runtime does.
 */
public class HostActivity extends FragmentActivity {

    UniHost host;

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes before the host has made the page's components.
        if (host != null) {
            for (UniVContainer<?> component : host.components.values()) {
                component.onActivityResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (UniVContainer<?> component : host.components.values()) {
            component.onActivityPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (UniVContainer<?> component : host.components.values()) {
            component.onActivityDestroy();
        }
        for (UniModule module : host.modules.values()) {
            module.onActivityDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : host.modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (UniModule module : host.modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
