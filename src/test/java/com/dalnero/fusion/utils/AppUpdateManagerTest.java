/*
 * Checks the forced-update dialog that MainActivity shows at start when the panel's version is
 * newer than the installed one. Through Robolectric's package manager shadow, the test lowers the
 * installed version code to 0 and grants package installs before building the activity, because
 * the check runs during startup. It then waits for the dialog, presses update, follows the status
 * text from downloading to a signature refusal, and leaves through the exit button, which finishes
 * the activity.
 */
package com.dalnero.fusion.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The panel's update (stubs/data.json: version 1, forced) as MainActivity checks it at its start. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {

    @Test
    public void forcedUpdateHoldsTheMainScreenUntilUpdatedOrLeft() {
        TestSession.signIn("demo", "demo123");
        Context context = TestSession.context();
        // An install older than the panel's version, allowed to install packages
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(0);
        // With installs allowed, the update goes straight to the download instead of the
        // permission request that SettingsFragmentTest sees.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Another dialog may be the latest one at first, so the wait holds until the latest one
        // has the forced update button.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_forced_update_now) != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Versão inicial", ((TextView) dialog.findViewById(R.id.tv_forced_update_message)).getText().toString());
        // Not cancelable, so back or a touch outside cannot dismiss it and the main screen stays
        // held.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.btn_forced_update_now).performClick();
        TextView status = dialog.findViewById(R.id.tv_forced_update_status);
        assertEquals("Baixando atualização...", status.getText().toString());
        // The stand-in's APK is signed by no one: it is downloaded and refused
        TestSession.waitFor(() -> status.getText().toString().contains("Assinatura do APK"), 10000);
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(dialog.findViewById(R.id.btn_forced_update_now).isEnabled());

        dialog.findViewById(R.id.btn_forced_update_exit).performClick();
        // Exit finishes MainActivity rather than only closing the dialog.
        assertTrue(activity.isFinishing());
    }
}
