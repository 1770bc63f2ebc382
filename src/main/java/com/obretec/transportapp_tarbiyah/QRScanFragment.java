/*
 * Shows a button that hands the scan to an external scanner app through its SCAN intent action,
 * and a label for the outcome. The result comes back through onActivityResult, matched on
 * SCAN_REQUEST. If no scanner is installed, the label shows a message instead. The back key
 * returns to HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class QRScanFragment extends Fragment {
    // Request code of the scanner app's result
    static final int SCAN_REQUEST = 101;
    /**
     * Kept as a field because both the click handler and onActivityResult write to it.
     */
    TextView lblResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qr_scan, container, false);
        Button btnScan = (Button) view.findViewById(R.id.btnScanInQr);
        lblResult = (TextView) view.findViewById(R.id.lblResultInQr);
        MainActivity.changeHeader(getResources().getString(R.string.qr_scan));

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the scan to an installed scanner app, which returns the text it read
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // Asks the scanner to read QR codes only.
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    // Starting the scan from the fragment, not from its activity, is what sends
                    // the result to this fragment's onActivityResult.
                    startActivityForResult(intent, SCAN_REQUEST);
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app handles the scan action.
                    lblResult.setText(getString(R.string.qr_no_scanner));
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, another request code or a missing intent leaves the label as it was.
        if (requestCode == SCAN_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            lblResult.setText(data.getStringExtra("SCAN_RESULT"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener below needs both a view and an activity.
        if (getView() == null || getActivity() == null) {
            return;
        }
        // The view has to hold focus to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key release matches, so one press makes one transaction; true consumes
                // it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                    ft.commit();

                    return true;
                }
                return false;
            }
        });
    }
}
