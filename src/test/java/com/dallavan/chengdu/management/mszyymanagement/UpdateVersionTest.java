/*
 * Tests the update flow under Robolectric against a local MockWebServer: each test queues answers,
 * starts MainActivity so its updater asks for the record, then clicks through the dialog and reads
 * its views. Answers are consumed in queue order, one per request the test expects. settle() must
 * follow anything that starts a request, because callbacks are posted to the main looper, which
 * runs only when idled.
 */
package com.dallavan.chengdu.management.mszyymanagement;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.dallavan.chengdu.management.mszyymanagement.activity.MainActivity;
import com.dallavan.chengdu.management.mszyymanagement.update.UpdateVersion;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest {
    /**
     * As a rule, the server starts fresh for each test and shuts down after it, so queued answers
     * don't carry over.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private File apk;

    private void start(MockResponse answer) throws Exception {
        // The property must be set before the activity starts, since the request URL is built from
        // Config.getServer during startup.
        System.setProperty("server", "http://127.0.0.1:" + server.getPort());
        server.enqueue(answer);
        activity = Robolectric.setupActivity(MainActivity.class);
        // sign() registers archive signatures under this exact path, so it must match where the
        // download is saved.
        apk = new File(AppApplication.appApplication.getStoreDir(), "yyjg.apk");
        settle();
    }

    private MockResponse record(int versionCode, String content, String updateType) {
        // The url points back at this server as /<versionCode>.apk, so record(3, ...) asks for
        // /3.apk.
        return new MockResponse().setBody(String.format("{'versionCode':%d,'versionName':'1.1','content':'%s',"
                + "'updateType':'%s','url':'%s'}", versionCode, content, updateType, server.url(versionCode + ".apk")));
    }

    /** Waits for the network calls, then runs what they posted to the main thread, until none is left. */
    private void settle() throws InterruptedException {
        // A callback run while idling may start another request (a retry fetches a record, then
        // the apk), so the loop repeats until no call is running.
        do {
            while (OkHttpUtils.client.dispatcher().runningCallsCount() > 0) {
                Thread.sleep(10);
            }
            shadowOf(getMainLooper()).idle();
        } while (OkHttpUtils.client.dispatcher().runningCallsCount() > 0);
    }

    private View view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        settle();
    }

    /** The device's archive parser can't run here: the test gives the signatures. */
    private void sign(String archive) throws Exception {
        // The installed app gets signature "aa" and the archive at the apk path gets the given
        // one: sign("aa") matches and sign("bb") is foreign.
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature("aa")};
        shadowOf(pm).installPackage(info);
        PackageInfo archived = new PackageInfo();
        archived.packageName = info.packageName;
        archived.signatures = new Signature[]{new Signature(archive)};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archived);
    }

    @Test
    public void startAsksForTheTenantsRecordAndShowsNothingWhenNotNewer() throws Exception {
        // The installed versionCode is 1, so a record with 1 is not newer and no dialog appears.
        start(record(1, "x", "0"));
        assertEquals("/ManagementPlatform/getVersion?tenantpCode=" + Config.TENANTPCODE + "&platform=1",
                server.takeRequest().getPath());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionCodeIsTheInstalledOne() {
        assertEquals(1, UpdateVersion.getVersionCode(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void optionalPromptShowsRecordAndCancelCloses() throws Exception {
        start(record(2, "修复", "0"));
        assertEquals("更新内容：修复", text(R.id.tv_content));
        assertEquals("版本号：1.1", text(R.id.tv_version));
        click(R.id.tv_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forcedPromptWithoutContentHidesCancel() throws Exception {
        start(record(2, "", "1"));
        assertEquals("是否马上下载？", text(R.id.tv_content));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(View.GONE, view(R.id.tv_cancel).getVisibility());
    }

    @Test
    public void failedRequestShowsToast() throws Exception {
        start(new MockResponse().setResponseCode(500));
        assertEquals("获取版本失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sureAsksPermissionThenDownloadsSignedApkAndInstalls() throws Exception {
        start(record(2, "x", "0"));
        // The record was consumed at start, so this body answers the apk download.
        server.enqueue(new MockResponse().setBody("apk"));
        sign("aa");
        click(R.id.tv_sure);
        // The permission isn't granted yet, so the click only requests it; granting through the
        // callback starts the download.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("100%", text(R.id.progressPercent));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The 3-byte body "apk" was saved.
        assertEquals(3, apk.length());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + apk, intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void downloadErrorAndForeignSignatureShowRetryThatDownloadsFromTheFreshRecord() throws Exception {
        start(record(2, "x", "0"));
        // With the permission granted up front, the click downloads at once, and the 404 puts the
        // dialog into its retry state.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.enqueue(new MockResponse().setResponseCode(404));
        click(R.id.tv_sure);
        assertEquals("下载失败", text(R.id.downLoadTitle));
        assertEquals(activity.getColor(R.color.orange), ((TextView) view(R.id.downLoadTitle)).getCurrentTextColor());
        // The retry fetches a fresh record with versionCode 3 and then its apk, which is signed
        // "bb" against the installed "aa".
        server.enqueue(record(3, "x", "0"));
        server.enqueue(new MockResponse().setBody("apk"));
        sign("bb");
        view(R.id.downLoadReset).performClick();
        assertEquals("下载进度", text(R.id.downLoadTitle));
        assertEquals("0%", text(R.id.progressPercent));
        settle();
        // The first three requests are the startup record, the 404 download and the retry's
        // record; the fourth must be the fresh record's url.
        for (int i = 0; i < 3; i++) {
            server.takeRequest();
        }
        assertEquals("/3.apk", server.takeRequest().getPath());
        assertEquals("下载失败", text(R.id.downLoadTitle));
        assertEquals(View.VISIBLE, view(R.id.downLoadReset).getVisibility());
        // A foreign signature leaves the failed state with retry visible and no file at the apk
        // path.
        assertFalse(apk.exists());
    }
}
