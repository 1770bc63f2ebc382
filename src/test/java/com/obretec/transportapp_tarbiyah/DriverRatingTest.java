/*
 * Checks the monthly driver ratings screen: a chosen month lists each driver with three star
 * ratings, no chosen month marks the spinner, and a month with no backend answer shows the
 * no-records dialog. openRatings signs in and opens the screen, and stars reads one RatingBar of a
 * row.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverRatingTest extends PeopleTestBase {

    private static View openRatings() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.driver_rating);
        return shownFragment(main).getView();
    }

    /**
     * Returns the bar's rating as a float, e.g. 2.5 for two and a half stars.
     */
    private static float stars(View item, int id) {
        return ((RatingBar) item.findViewById(id)).getRating();
    }

    @Test
    public void monthShowsEachDriversThreeRatings() throws Exception {
        View v = openRatings();
        choose((Spinner) v.findViewById(R.id.spnSelectMonthInRating), "January");
        v.findViewById(R.id.btnSubmitInRating).performClick();
        final RecyclerView list = (RecyclerView) v.findViewById(R.id.rvRatings);
        // The RecyclerView has four child views once loaded; index 1 is then read by position.
        waitUntil(() -> list.getChildCount() == 4);
        View khalid = list.getChildAt(1);
        assertEquals("Khalid Saeed", text(khalid, R.id.lblDriverNameInDRItem));
        // Half-star values are exact in float, so a delta of zero is enough.
        assertEquals(2.5f, stars(khalid, R.id.rbSpeedLimit), 0f);
        assertEquals(3f, stars(khalid, R.id.rbRashDriving), 0f);
        assertEquals(3.5f, stars(khalid, R.id.rbTimeMaintainance), 0f);
    }

    @Test
    public void noMonthChosenMarksTheSpinner() throws Exception {
        View v = openRatings();
        v.findViewById(R.id.btnSubmitInRating).performClick();
        // idle() runs the click's work; no longer wait is used, since the test expects no list to
        // be requested.
        idle();
        TextView prompt = (TextView) ((Spinner) v.findViewById(R.id.spnSelectMonthInRating)).getSelectedView();
        assertNotNull(prompt.getError());
        assertEquals(Color.RED, prompt.getCurrentTextColor());
        assertEquals("Select month", prompt.getText().toString());
        // A null adapter shows that no list was built for the empty choice.
        assertNull(((RecyclerView) v.findViewById(R.id.rvRatings)).getAdapter());
    }

    @Test
    public void monthWithNoAnswerDoesNotShowTheLastMonth() throws Exception {
        View v = openRatings();
        Spinner months = (Spinner) v.findViewById(R.id.spnSelectMonthInRating);
        choose(months, "January");
        v.findViewById(R.id.btnSubmitInRating).performClick();
        final RecyclerView list = (RecyclerView) v.findViewById(R.id.rvRatings);
        waitUntil(() -> list.getChildCount() == 4);
        // Changes the month and submits with no backend; the dialog must appear instead of the
        // January rows being left as the result.
        withoutBackend(() -> {
            choose(months, "February");
            v.findViewById(R.id.btnSubmitInRating).performClick();
            settle();
            assertEquals("No records found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        });
    }
}
