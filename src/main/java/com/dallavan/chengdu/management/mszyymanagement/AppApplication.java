/*
 * Keeps the running Application in a static field from onCreate, so code without a Context can
 * reach resources, the screen width and the app's external-storage folder.
 */
package com.dallavan.chengdu.management.mszyymanagement;

import android.app.Application;
import android.os.Environment;

public class AppApplication extends Application {
    public static AppApplication appApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        appApplication = this;
    }

    public String getStoreDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/mszyymanagement";
    }

    public static int getWidthPixels() {
        return appApplication.getResources().getDisplayMetrics().widthPixels;
    }
}
