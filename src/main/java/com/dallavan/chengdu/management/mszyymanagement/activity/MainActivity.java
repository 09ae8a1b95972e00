/*
 * Hosts the update check: creating the activity builds an UpdateVersion around it. The download
 * dialog is shown only while write access to external storage is held, either at once or after the
 * user grants it in the permission callback.
 */
package com.dallavan.chengdu.management.mszyymanagement.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dallavan.chengdu.management.mszyymanagement.update.UpdateVersion;

public class MainActivity extends Activity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private UpdateVersion updateVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateVersion = new UpdateVersion(this);
    }

    public void verifyStoragePermissions() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            updateVersion.showDownFile();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is cancelled; a denial or another request
        // code does nothing, so no download dialog appears.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateVersion.showDownFile();
        }
    }
}
