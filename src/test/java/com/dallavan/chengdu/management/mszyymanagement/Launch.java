/*
 * Starts MainActivity under Robolectric against whatever server the "server" property names. It
 * waits about ten seconds at most for the updater to show a dialog or a toast. Then it prints
 * either the dialog's version and content lines or the toast's text.
 */
package com.dallavan.chengdu.management.mszyymanagement;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.dallavan.chengdu.management.mszyymanagement.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The host's part of a start: opens MainActivity as a phone would and prints what the updater shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws InterruptedException {
        Robolectric.setupActivity(MainActivity.class);
        // Each pass sleeps 100 ms so the network thread can answer, then idles the main looper to
        // run the callbacks it posted; 100 passes cap the wait near 10 s.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If both a dialog and a toast appeared, the dialog is printed.
        System.out.println(dialog == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) dialog.findViewById(R.id.tv_version)).getText() + "\n"
                + ((TextView) dialog.findViewById(R.id.tv_content)).getText());
    }
}
