package com.example.host;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The page's activity: it hands its activity and permission results on to every module, as the
 * uni-app runtime does.
 */
public class HostActivity extends FragmentActivity {

    UniHost host;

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
