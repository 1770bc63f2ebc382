/*
 * Tests the QR scan screen. Tapping its scan button starts an activity for result with the ZXing
 * scan action, and the text returned in SCAN_RESULT appears in the result label. When no app can
 * take that intent, the label says that no scanner app is installed.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest extends AppTestBase {

    @Test
    public void scannerAppReturnsTheText() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.qr_scan);
        View screen = shownFragment(main).getView();
        screen.findViewById(R.id.btnScanInQr).performClick();
        // Takes the intent the screen launched, so that receiveResult below can answer that same
        // request.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // A RESULT_OK answer must put the scanned text into the label as it is.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BUS-3 Hawk"));
        assertEquals("BUS-3 Hawk", text(screen, R.id.lblResultInQr));
    }

    @Test
    public void noScannerAppSaysSo() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.qr_scan);
        // With checkActivities(true), Robolectric's shadow application makes starting an activity
        // fail when no installed activity resolves the intent, as on a device with no scanner. It
        // is set before the tap so that the launch meets this check.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        View screen = shownFragment(main).getView();
        screen.findViewById(R.id.btnScanInQr).performClick();
        assertEquals("No QR scanner app is installed", text(screen, R.id.lblResultInQr));
    }
}
