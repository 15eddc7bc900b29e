/*
 * Runs one ID card scan as a chain of callbacks. onCreate reads the two extras and either asks for
 * the camera permission or goes straight to takePhoto. A granted permission also leads to
 * takePhoto, and a refusal ends the activity as canceled. takePhoto hands the camera app a content
 * URI for outputFilePath. onActivityResult then recognizes the saved file on CameraThreadPool
 * behind a loading dialog, and returns to the UI thread to set the result and finish. The camera
 * writes to outputFilePath and the recognizer reads from it, so recognition starts only after the
 * camera reports success.
 */
package com.example.shared_permission.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.shared_permission.scan.dialog.LoadingDialog;

import java.io.File;

/**
 * 拍摄身份证正面或背面（extra contentType：IDCardFront / IDCardBack）到 extra outputFilePath，
 * 识别后以 RESULT_OK 和 extra resultData 结束；退出则为 RESULT_CANCELED。
 * The photo is taken by the device's camera app. A failed recognition ends with RESULT_OK and no
 * data, after a toast.
 */
public class IDCardScanActivity extends Activity {

    /**
     * Request codes tell the permission callback and the camera result apart; only
     * REQUEST_TAKE_PHOTO is checked, in onActivityResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;

    private String outputFilePath;
    private String contentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputFilePath = getIntent().getStringExtra("outputFilePath");
        contentType = getIntent().getStringExtra("contentType");
        // The answer arrives later in onRequestPermissionsResult, so nothing else happens in
        // onCreate on this branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from an interrupted request, counts as a refusal and cancels
        // the scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void takePhoto() {
        File file = new File(outputFilePath);
        // The parent directories are created so the camera app can write into a path that may not
        // exist yet.
        file.getParentFile().mkdirs();
        // The authority is the package name plus ".fileprovider" and must match a declared
        // provider, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Without the write grant the camera app could not write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Only the exact string "IDCardBack" selects the back; null or any other contentType, such
        // as "IDCardFront", falls to "front".
        String side = "IDCardBack".equals(contentType) ? "back" : "front";
        CameraThreadPool.execute(() -> {
            String result = IDCardRecognizeManager.getInstance().getUserInfo(outputFilePath, side);
            // The blocking recognition call returns on the pool thread. The dialog, the toast,
            // setResult and finish are then handled back on the UI thread.
            runOnUiThread(() -> {
                loadingDialog.cancel();
                if ("error".equals(result)) {
                    Toast.makeText(this, "识别失败，请重新识别", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("resultData", result));
                }
                finish();
            });
        });
    }
}
