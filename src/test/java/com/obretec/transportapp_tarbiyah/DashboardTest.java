/*
 * Checks the dashboard's bus list and map together: list rows and bus markers follow the same
 * order after marker 0, the school marker, and both are redrawn on each poll. The map helper takes
 * the map from the MapView callback, buses flattens each row into name, header colour, border
 * drawable and marker icon, and poll moves the main looper's clock forward five seconds and then
 * waits. Between polls the tests edit the local previous_coordinates and OneTimeLogin tables to
 * steer colours, marker moves and the fence circle, and they count MediaPlayer creations to detect
 * the breakdown alert.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /** The map the dashboard's MapView hands out. */
    static GoogleMap map(View root) {
        // A one-element array lets the anonymous callback hand the map out; after idle() it holds
        // the map, or null if the callback did not run.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    /** Each list row as "bus header-colour border marker-icon"; rows and bus markers are drawn in the same order. */
    static String buses(View root, GoogleMap map) {
        Resources res = root.getResources();
        LinearLayout holder = (LinearLayout) root.findViewById(R.id.llBusListHolder);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < holder.getChildCount(); i++) {
            View row = holder.getChildAt(i);
            // The header background is cast to ColorDrawable, so a header with another drawable
            // type would fail here.
            int colour = ((ColorDrawable) row.findViewById(R.id.lblRouteDetailsHeaderInItemBusList).getBackground()).getColor();
            String name = "?";
            // Compares the colour with four colour resources; no match leaves "?", and since the
            // loop has no break, a later resource with the same value would replace an earlier
            // one.
            for (int c : new int[]{R.color.red, R.color.green, R.color.grey, R.color.yellow}) {
                if (res.getColor(c) == colour) {
                    name = res.getResourceEntryName(c);
                }
            }
            b.append(((TextView) row.findViewById(R.id.lblBusNameInItemBusList)).getText()).append(' ').append(name).append(' ')
                    .append(res.getResourceEntryName(shadowOf(row.findViewById(R.id.llBusDetailsHolder).getBackground()).getCreatedFromResId()))
                    .append(' ').append(res.getResourceEntryName(map.getMarkers().get(i + 1).getIcon().getResourceId())).append(", ");
        }
        return b.toString();
    }

    /** Lets the next 5-second poll run and waits until its result is drawn. */
    static void poll() throws Exception {
        // Moving the main looper's clock forward five seconds runs the delayed poll; settle then
        // lets its result be drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
    }

    @Test
    public void busesColouredByStateSearchAndDriverPopup() throws Exception {
        MainActivity main = signIn();
        final View root = shownFragment(main).getView();
        final GoogleMap map = map(root);
        final LinearLayout holder = (LinearLayout) root.findViewById(R.id.llBusListHolder);
        final String all = "Falcon green green_border green_bus, Eagle red red_border red_bus, "
                + "Hawk red red_border breakdown, Owl grey grey_border gray_bus, ";
        // Waits on both the row count and the first row's text, so the list is read only once the
        // first bus shows green.
        waitUntil(() -> holder.getChildCount() == 4 && buses(root, map).startsWith("Falcon green"));
        assertEquals(all, buses(root, map));

        // as on a fresh start: one poll seeds every bus's previous position
        db().delete("previous_coordinates", null, null);
        poll();
        assertEquals(all, buses(root, map));
        assertEquals("school_marker", main.getResources().getResourceEntryName(map.getMarkers().get(0).getIcon().getResourceId()));
        TextView header = (TextView) holder.getChildAt(0).findViewById(R.id.lblRouteDetailsHeaderInItemBusList);
        assertEquals("Omar Hassan (RYD 1001)", header.getText().toString());
        assertEquals("2 P:1 A:1", ((TextView) holder.getChildAt(0).findViewById(R.id.lblAttendanceInItemBusList)).getText().toString());

        // a bus with no stored position is seen for the first time: yellow on the next poll
        db().delete("previous_coordinates", "bus_id=?", new String[]{"1"});
        poll();
        // The actual string is passed as the assertion message, so a failure shows the whole list.
        assertTrue(buses(root, map), buses(root, map).startsWith("Falcon yellow yellow_border yellow_bus, Eagle red"));

        // Marker 2 is the second row's bus, Eagle, by the i + 1 pairing; clicking it opens the
        // driver popup.
        map.clickMarker(map.getMarkers().get(2));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Driver name : Khalid Saeed", ((TextView) popup.findViewById(R.id.lblDriverNameInPopupInfo)).getText().toString());
        assertEquals("Vehicle name : Eagle", ((TextView) popup.findViewById(R.id.lblBusNameInPopupInfo)).getText().toString());
        assertEquals("Trip type : Pickup", ((TextView) popup.findViewById(R.id.lblTripTypeInPopupInfo)).getText().toString());
        assertEquals("Current speed : 85", ((TextView) popup.findViewById(R.id.lblCurrentSpeedInPopupInfo)).getText().toString());
        // The status line stays hidden for this bus, which is not the one in breakdown.
        assertEquals(View.GONE, popup.findViewById(R.id.lblStatusInPopupInfo).getVisibility());

        // Hawk's breakdown sounds the alert on each poll, but not while the popup is open
        final int[] sounds = new int[1];
        // Each MediaPlayer created counts as one alert sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
        poll();
        assertEquals(0, sounds[0]);
        popup.findViewById(R.id.btnCloseInPopupInfo).performClick();
        poll();
        assertEquals(1, sounds[0]);

        // the search text stays the filter on later polls
        ((EditText) root.findViewById(R.id.edtSearchInDashboard)).setText("Eag");
        // The filter applies as soon as the text changes, without waiting for a poll.
        assertEquals("Eagle red red_border red_bus, ", buses(root, map));
        poll();
        assertEquals("Eagle red red_border red_bus, ", buses(root, map));
        // Two markers remain: the school marker and the only bus that matches.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void movingBusesEndOnTheirOwnPositionsAndFractionalFenceIsDrawn() throws Exception {
        MainActivity main = signIn();
        final View root = shownFragment(main).getView();
        final GoogleMap map = map(root);
        final LinearLayout holder = (LinearLayout) root.findViewById(R.id.llBusListHolder);
        waitUntil(() -> holder.getChildCount() == 4 && buses(root, map).startsWith("Falcon green"));

        // Falcon and Eagle were both about a kilometre away at the last poll: each marker moves to its own bus's position
        ContentValues before = new ContentValues();
        before.put("lat", "24.7200");
        db().update("previous_coordinates", before, "bus_id IN ('1','2')", null);
        poll();
        // Three more seconds let the marker movement finish before the positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Marker 1 ends at the first bus's own coordinates and marker 2 at the second's, so the
        // two moves do not share one target.
        assertEquals("lat/lng: (24.73,46.66)", map.getMarkers().get(1).getPosition().toString());
        assertEquals("lat/lng: (24.695,46.7)", map.getMarkers().get(2).getPosition().toString());

        // a school fence of one and a half kilometres is drawn as a 1500 m circle
        ContentValues fence = new ContentValues();
        // The fence is stored as text in kilometres; 1.5 × 1000 gives the 1500 m radius checked
        // below.
        fence.put("school_fence", "1.5");
        db().update("OneTimeLogin", fence, null, null);
        poll();
        assertEquals(1500, map.getCircles().get(0).getRadius(), 0);
        // Redrawing the fence leaves all four rows in place.
        assertEquals(4, holder.getChildCount());
    }
}
