/*
 * A uni-app module whose JS-callable methods open the gallery or a scan activity for the front or
 * back of an ID card, and report every outcome to JS through the global event "idCardResultEvent".
 * initIDCardScan hands the key and secret to the IDCardRecognizeManager singleton, which the
 * gallery path later uses for recognition. A gallery pick comes back with request code 100: the
 * image's file path is resolved and recognized on CameraThreadPool behind a loading dialog, and
 * the result is posted back on the UI thread. A scan comes back with request code 102, and its
 * "resultData" extra is forwarded unchanged.
 */
package com.example.shared_permission.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.example.shared_permission.scan.dialog.LoadingDialog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IDCardModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void initIDCardScan(String scanKey, String scanSecret) {
        IDCardRecognizeManager.getInstance().initScanPlugin(scanKey, scanSecret);

    }

    //获取相册图片
    @UniJSMethod(uiThread = true)
    public void pictureSelected() {
        if (mUniSDKInstance == null) {
            return;
        }
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        // Without read permission this only asks for it (request code 0) and returns, so JS must
        // call pictureSelected again after the grant because nothing here reopens the picker.
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)mUniSDKInstance.getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return;
        }
        // The picked image comes back in onActivityResult with request code 100.
        Intent imageIntent = new Intent(Intent.ACTION_PICK);
        imageIntent.setType("image/*");
        ((FragmentActivity)mUniSDKInstance.getContext()).startActivityForResult(imageIntent, 100);
    }

    // 开始扫描正面
    @UniJSMethod(uiThread = true)
    public void startIDCardFrontPage() {
        if (mUniSDKInstance == null) {
            return;
        }

        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Intent intent = new Intent(mUniSDKInstance.getContext(), IDCardScanActivity.class);
        // Front and back scans both write the same idCard.jpg in private app storage, so each scan
        // overwrites the previous image.
        File imageFile = new File(mUniSDKInstance.getContext().getFilesDir(), "idCard.jpg");
        String outputFilePath = imageFile.getAbsolutePath();
        intent.putExtra("outputFilePath", outputFilePath);
        // Both sides use request code 102, so onActivityResult cannot tell front from back and the
        // JS caller must track which side it asked for.
        intent.putExtra("contentType", "IDCardFront");
        ((FragmentActivity)mUniSDKInstance.getContext()).startActivityForResult(intent, 102);
    }

    // 开始扫描背面
    @UniJSMethod(uiThread = true)
    public void startIDCardBackPage() {
        if (mUniSDKInstance == null) {
            return;
        }

        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Intent intent = new Intent(mUniSDKInstance.getContext(), IDCardScanActivity.class);
        File imageFile = new File(mUniSDKInstance.getContext().getFilesDir(), "idCard.jpg");
        String outputFilePath = imageFile.getAbsolutePath();
        intent.putExtra("outputFilePath", outputFilePath);
        intent.putExtra("contentType", "IDCardBack");
        ((FragmentActivity)mUniSDKInstance.getContext()).startActivityForResult(intent, 102);
    }

    /**
     * Turns a gallery content URI into a file path by reading the MediaStore DATA column of the
     * first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = mUniSDKInstance.getContext().getContentResolver().query(contentUri, null, null, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            // If the query throws or returns null, or gives no row or no data column, the URI's
            // own path is used as the file path.
            return contentUri.getPath();
        } else {
            try {
                // getColumnIndex returns -1 when the provider has no DATA column, which is why idx
                // is checked before reading.
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : contentUri.getPath();
            } finally {
                // The cursor is closed even when moveToFirst or getString throws.
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            Map map = new HashMap<>();
            // A picker closed without a choice can return null data, which is reported as
            // isOperation "N".
            if (data == null) {
                map.put("isOperation", "N");
                mUniSDKInstance.fireGlobalEventCallback("idCardResultEvent", map);
                return;
            }
            Uri uri = data.getData();
            LoadingDialog loadingDialog = new LoadingDialog(mUniSDKInstance.getContext());
            loadingDialog.show();
            // Recognition runs off the UI thread, and the dialog and event are handled back on it
            // through the Activity context.
            CameraThreadPool.execute(() ->{
                String result = IDCardRecognizeManager.getInstance().getUserInfo(getRealPathFromURI(uri));
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> {
                    loadingDialog.cancel();
                    // A failed recognition only shows a toast and fires no event, so the JS
                    // listener hears nothing for that attempt.
                    if ("error".equals(result)) {
                        Toast.makeText(mUniSDKInstance.getContext(), "识别失败，请重新识别", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    map.put("resultData", result);
                    map.put("isOperation", "Y");
                    mUniSDKInstance.fireGlobalEventCallback("idCardResultEvent", map);
                });

            });
        }
        if (requestCode == 102) {
            Map<String, Object> map = new HashMap<>();
            if (resultCode == Activity.RESULT_CANCELED) {
                map.put("isOperation", "N");
                mUniSDKInstance.fireGlobalEventCallback("idCardResultEvent", map);
                return;
            }
            // A non-cancelled result with no data intent fires no event at all.
            if (data == null) {
                return;
            }
            // The extra is forwarded as given, so resultData is null if the scan activity did not
            // set it.
            map.put("resultData", data.getStringExtra("resultData"));
            map.put("isOperation", "Y");
            mUniSDKInstance.fireGlobalEventCallback("idCardResultEvent", map);
        }
    }


}
