/*
 * Checks that when wlan0 is absent, starting the app ends in an alert dialog whose title and
 * message both show network_error and whose positive button reads ok.
 */
package com.mediatek.bonjourExplorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in its own surefire execution, where the stand-in leaves wlan0 out (NO_WIFI). */
@RunWith(RobolectricTestRunner.class)
public class NoWifiTest {
    @Test
    public void withoutWifiTheNetworkErrorDialogShows() throws Exception {
        // Reuses the launcher lookup and polling helpers from ExplorerActivityTest, so the dialog
        // may appear during setup or after a timed refresh.
        explorerActivity app = ExplorerActivityTest.start();
        ExplorerActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String error = app.getString(R.string.network_error);
        assertEquals(error, shadowOf(dialog).getTitle().toString());
        assertEquals(error, shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
