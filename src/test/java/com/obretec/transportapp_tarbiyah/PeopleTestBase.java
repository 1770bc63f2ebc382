package com.obretec.transportapp_tarbiyah;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import org.robolectric.shadows.ShadowDialog;

/** Helpers for the attendance, rating, messaging and misbehaviour screens. */
abstract class PeopleTestBase extends AppTestBase {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tab of the given title under a tab screen and returns the page it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T openTab(Fragment tabs, int tabLayout, int title, Class<T> page) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getView().findViewById(tabLayout)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            if (tab.getText().toString().equals(tabs.getString(title))) tab.performClick();
        }
        idle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Waits until the spinner offers the text, then chooses it. */
    static void choose(final Spinner spinner, final String text) throws Exception {
        waitUntil(() -> position(spinner, text) >= 0);
        spinner.setSelection(position(spinner, text));
        idle();
    }

    private static int position(Spinner spinner, String text) {
        Adapter a = spinner.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (text.equals(String.valueOf(a.getItem(i)))) return i;
        }
        return -1;
    }

    /** Taps a date button and sets the date in the picker it opens. */
    static void pickDate(View button, LocalDate date) {
        button.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void waitForRows(final ViewGroup holder, final int count) throws Exception {
        waitUntil(() -> holder.getChildCount() == count);
    }
}
