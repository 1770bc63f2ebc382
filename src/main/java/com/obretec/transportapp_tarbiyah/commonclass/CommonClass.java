/*
 * Holds helpers tied to one Context: a connectivity check, OK-only alert dialogs built from string
 * resources, yyyy-MM-dd date formatting and comparison, and a form-encoded POST to the backend.
 * The alerts build dialogs on the stored context, and the shown callers pass an Activity.
 * sendPostData blocks on the network, so it has to be called off the main thread.
 */
package com.obretec.transportapp_tarbiyah.commonclass;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obretec.transportapp_tarbiyah.R;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonClass {
    Context context;

    public CommonClass(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service this counts as offline.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public void showAlertForInternet() {
        showAlertWithTitle(context.getString(R.string.alert), context.getString(R.string.common_no_internet));
    }

    public void showSlowInternetAlert() {
        showAlertWithTitle(context.getString(R.string.alert), context.getString(R.string.common_slow_internet));
    }

    public void showAlertWithTitle(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener makes OK simply close the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    // The locale argument is not used: the text goes into URLs, so it always has ASCII digits
    public String formatDateToString(Date date, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    // Both dates yyyy-MM-dd: 2 when picked is after today, 1 when before, 0 when equal or unreadable
    public int compareDates(String today, String picked) {
        // SimpleDateFormat is lenient by default, so a field out of range, such as month 13, rolls
        // into the next year instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date first = sdf.parse(today);
            Date second = sdf.parse(picked);
            // Both texts parse to midnight of their day, so any later day gives 2 and the same day
            // falls through to 0.
            if (second.after(first)) {
                return 2;
            } else if (second.before(first)) {
                return 1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // POSTs the form-encoded body to Config.ip + path; returns the response body, null on failure
    public String sendPostData(String path, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Config.ip + path).openConnection();
            // The connection is abandoned after 15 s to connect or 30 s waiting for data, and the
            // method then returns null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            // The body is written unchanged as UTF-8, so callers must url-encode the values
            // themselves.
            os.write(body.getBytes("UTF-8"));
            os.close();
            // For an error status, getInputStream throws, so that case also returns null.
            return Jsonfunctions.readBody(conn);
        } catch (Exception e) {
            Log.e("sendPostData", path + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
