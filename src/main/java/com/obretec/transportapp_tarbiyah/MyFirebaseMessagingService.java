/*
 * Runs for each incoming data message and copies its id, alert_on and alert_msg into a new gcmMsg
 * row. The DatabaseAdapter is opened for that one insert and closed straight after it.
 */
package com.obretec.transportapp_tarbiyah;

import android.content.ContentValues;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;

import java.util.Map;

// Stores each pushed alert in gcmMsg as unread (status 1); the Notifications screen lists them.
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        ContentValues cv = new ContentValues();
        // A key the message does not carry is stored as a null value.
        cv.put("id", data.get("id"));
        cv.put("alert_on", data.get("alert_on"));
        cv.put("alert_msg", data.get("alert_msg"));
        cv.put("status", "1");
        DatabaseAdapter dbh = new DatabaseAdapter(this);
        dbh.getWritableDatabase().insert("gcmMsg", null, cv);
        dbh.close();
    }
}
