/*
 * Helpers for the people screens' tests: icon reads, through Robolectric's shadow, the drawable
 * resource id that an ImageView in a row was created from, and waitForRows waits until a holder
 * has exactly count children.
 */
package com.obretec.transportapp_tarbiyah;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Helpers for the attendance, rating, messaging and misbehaviour screens. */
abstract class PeopleTestBase extends AppTestBase {

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void waitForRows(final ViewGroup holder, final int count) throws Exception {
        waitUntil(() -> holder.getChildCount() == count);
    }
}
