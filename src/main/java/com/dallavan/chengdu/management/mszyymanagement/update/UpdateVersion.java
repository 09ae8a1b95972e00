/*
 * Checks the server for a newer app build, offers it in a dialog, downloads the APK with a
 * progress bar, and starts installation after checking its signing. Construction fires the version
 * request at once; success() parses the reply into baseUpdateVo and, when the server version code
 * exceeds the installed one, shows the prompt dialog. The download path runs showDownFile, then
 * showDownLoad, then downLoadFile, whose callbacks drive the progress bar, the error state or
 * downLoadSuccess. A retry from the error state sets isReLoad and re-queries the version, so
 * success() and fail() either restart the download or fall back to the error view.
 */
package com.dallavan.chengdu.management.mszyymanagement.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dallavan.chengdu.management.mszyymanagement.AppApplication;
import com.dallavan.chengdu.management.mszyymanagement.R;
import com.dallavan.chengdu.management.mszyymanagement.activity.MainActivity;
import com.dallavan.chengdu.management.mszyymanagement.http.OnRequestListener;
import com.dallavan.chengdu.management.mszyymanagement.http.RequestEvents;
import com.dallavan.chengdu.management.mszyymanagement.http.RequestMethod;
import com.dallavan.chengdu.management.mszyymanagement.http.RequestService;
import com.dallavan.chengdu.management.mszyymanagement.mode.UpdateVo;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.Arrays;

import okhttp3.Call;

public class UpdateVersion implements OnRequestListener {
    /**
     * Prompt dialog built by doNewVersionUpdate; showDownFile dismisses it if present.
     */
    private Dialog builder;
    /**
     * Starts empty and is replaced on each successful check, supplying the dialog text, update
     * type and download URL.
     */
    private UpdateVo baseUpdateVo;
    private View viewDialog;
    private Context context;
    /**
     * Set only by reDownLoad so the next version reply restarts the download instead of reopening
     * the prompt; success and fail both clear it.
     */
    private boolean isReLoad = false;

    public UpdateVersion(Context context) {
        this.context = context;
        baseUpdateVo = new UpdateVo();
        //更新
        dir = AppApplication.appApplication.getStoreDir();
        // Fixed file name, so every download targets the same path in the store directory.
        mFileName = "yyjg.apk";
        // The version check starts from the constructor; no separate call is needed.
        getServerVerCode();
    }

    /**
     * Returns the installed versionCode, or 100000 if the package lookup fails; a server code must
     * exceed this to trigger an update.
     */
    public static int getVersionCode(Context mContext) {
        int versionCode = 100000;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * 获取服务器端apk的版本号，和从pda中获取的app版本号进行比较。
     */
    private void getServerVerCode() {
        RequestService.CheckUpdate(this);
    }


    public void doNewVersionUpdate() {


        builder = new Dialog(context, R.style.dialog_fullscreen);
        //先得到构造器

        viewDialog = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);

        // Dialog content takes the screen width reported by AppApplication, with height wrapping
        // its content.
        int width = AppApplication.getWidthPixels();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        builder.setContentView(viewDialog, lp);
        // Update type "1" is forced: back can't cancel the dialog and the cancel button is hidden.
        if ("1".equals(baseUpdateVo.getUpdateType())) {
            builder.setCancelable(false);
            viewDialog.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
        } else {
            viewDialog.findViewById(R.id.tv_cancel).setVisibility(View.VISIBLE);
        }
        TextView tv_content = viewDialog.findViewById(R.id.tv_content);
        TextView tv_version = viewDialog.findViewById(R.id.tv_version);
        if (baseUpdateVo != null) {
            // Falls back to a plain download question when the server sends no change notes.
            if (baseUpdateVo.getContent() != null && !baseUpdateVo.getContent().equals("")) {
                tv_content.setText("更新内容：" + baseUpdateVo.getContent());
            } else {
                tv_content.setText("是否马上下载？");
            }
            if (baseUpdateVo.getVersionName() != null && !baseUpdateVo.getVersionName().equals("")) {
                tv_version.setText("版本号：" + baseUpdateVo.getVersionName());
            }
        } else {
            tv_content.setText("是否马上下载？");

        }
        // The layout holds both a has-new and a no-new section; only the has-new one is shown
        // here.
        viewDialog.findViewById(R.id.ll_hasnew).setVisibility(View.VISIBLE);
        viewDialog.findViewById(R.id.ll_nonew).setVisibility(View.GONE);
        viewDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.dismiss();

            }
        });
        // Confirm delegates to MainActivity's permission check, so context must be a MainActivity
        // or the cast throws ClassCastException.
        viewDialog.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity)context).verifyStoragePermissions();

                builder.dismiss();
            }
        });
        builder.show();
    }




    /*******************************************************
     * 下载
     *******************************************************/
    private String dir;
    private String mFileName;
    private Dialog downLoadDialog;
    private View downViewDialog;
    private ProgressBar downLoadProgress;
    /**
     * Download dialog views, set in showDownLoad and reused by reDownLoad, downLoadError and
     * downLoadProgress, so none of those may run before it.
     */
    private TextView progressPercent, downLoadTitle,downLoadReset;

    /**
     * Public entry to the download: closes any open prompt, then builds the progress dialog, which
     * starts fetching.
     */
    public void showDownFile() {
        if (builder != null) {
            builder.dismiss();
        }
        showDownLoad();
    }

    @Override
    public void success(RequestEvents<Enum<?>> action, Object result) {
        // The action tag is cast to RequestMethod; only check_update is handled.
        switch ((RequestMethod) action.type) {
            case check_update:
                if (result != null) {
                    baseUpdateVo = JSON.parseObject(result.toString(), UpdateVo.class);
                    // Example: a server versionCode of "12" against installed 11 proceeds; "11"
                    // skips to the retry check below.
                    if (Integer.valueOf(baseUpdateVo.getVersionCode()) > getVersionCode(context)) {
                        // On a retry the prompt is skipped and the APK is fetched again from the
                        // fresh URL.
                        if (isReLoad) {
                            isReLoad = false;
                            downLoadFile();
                        }else{
                            doNewVersionUpdate();
                        }

                    }
                }
                // Still set only when a retry got an empty reply or no newer version, so the error
                // view returns.
                if (isReLoad) {
                    isReLoad = false;
                    downLoadError();
                }
                break;
        }
    }

    @Override
    public void fail(RequestEvents<Enum<?>> action, Object ex) {
        // Any failed version request shows a toast; during a retry it also restores the error
        // view.
        Toast.makeText(context, "获取版本失败！", Toast.LENGTH_SHORT).show();
        if (isReLoad) {
            isReLoad = false;
            downLoadError();
        }
    }

    private void showDownLoad() {
        downLoadDialog = new Dialog(context, R.style.dialog_fullscreen);
        //先得到构造器
        downViewDialog = LayoutInflater.from(context).inflate(R.layout.dialog_download_apk, null);
        int width = AppApplication.getWidthPixels();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        downLoadDialog.setContentView(downViewDialog, lp);
        downLoadProgress = downViewDialog.findViewById(R.id.downLoadProgress);
        progressPercent = downViewDialog.findViewById(R.id.progressPercent);
        downLoadTitle = downViewDialog.findViewById(R.id.downLoadTitle);
        downLoadReset = downViewDialog.findViewById(R.id.downLoadReset);
        // Progress is shown as a 0–100 percentage, matching the scaling in downLoadFile.
        downLoadProgress.setMax(100);
        downLoadProgress.setProgress(0);
        progressPercent.setText("0%");
        downLoadDialog.show();
        downLoadReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reDownLoad();
            }
        });
        // Download starts as soon as the dialog appears, using the URL from the last version
        // reply.
        downLoadFile();

    }

    /**
     * Resets the dialog to its progress state, then re-queries the version instead of downloading
     * directly; success() completes the retry.
     */
    private void reDownLoad(){
        downLoadProgress.setMax(100);
        downLoadProgress.setProgress(0);
        progressPercent.setText("0%");
        downLoadTitle.setText("下载进度");
        downLoadTitle.setTextColor(context.getResources().getColor(R.color.black));
        downLoadProgress.setVisibility(View.VISIBLE);
        progressPercent.setVisibility(View.VISIBLE);
        downLoadReset.setVisibility(View.GONE);
        isReLoad = true;
        RequestService.CheckUpdate(this);
    }
    /**
     * Error state: hides progress and shows the retry button in orange-titled form.
     */
    private void downLoadError() {
        downLoadTitle.setText("下载失败");
        downLoadProgress.setVisibility(View.GONE);
        progressPercent.setVisibility(View.GONE);
        downLoadReset.setVisibility(View.VISIBLE);
        downLoadTitle.setTextColor(context.getResources().getColor(R.color.orange));
    }

    private void downLoadSuccess(File file) {
        // An APK whose package name or signatures differ from the installed app is deleted and
        // reported as a failed download.
        if (!hasSameSignature(file)) {
            file.delete();
            downLoadError();
            return;
        }
        downLoadDialog.dismiss();
        installAPK(file);

    }

    /**
     * Compares archive and installed signatures with Arrays.equals, so count and order must match;
     * an unreadable archive, another package name, empty archive signatures or a lookup failure
     * yields false.
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void downLoadProgress(int progress) {
        downLoadProgress.setProgress(progress);
        progressPercent.setText(progress + "%");
    }

    /**
     * OkHttpUtils writes the response body to dir/mFileName; its callbacks route to the error
     * view, progress updates or the signature check.
     */
    private void downLoadFile() {
        OkHttpUtils
                .get()
                .url(baseUpdateVo.getUrl())
                .build()
                .execute(new FileCallBack(dir, mFileName)
                {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        downLoadError();
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // Progress arrives as a fraction; 0.457 becomes 45 after the multiply and
                        // truncating cast.
                        downLoadProgress((int) (100 * progress));
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        downLoadSuccess(file);
                    }
                });
    }

    /**
     * Only an existing file that passes the signature check again is handed to the system
     * installer through an ACTION_VIEW intent.
     */
    protected void installAPK(File file) {
        if (file.exists() && hasSameSignature(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the intent start from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 执行的数据类型
            Uri data = Uri.parse("file://" + file.toString());
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }
}
