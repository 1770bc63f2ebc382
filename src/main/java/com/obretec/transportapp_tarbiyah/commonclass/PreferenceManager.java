/*
 * Reads and writes the "transport_admin" preferences. The four login ids are saved and removed
 * together, and the branch and division ids are read back, for example into the contract list URL.
 * apply writes to disk in the background, but the new values can be read at once.
 */
package com.obretec.transportapp_tarbiyah.commonclass;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    SharedPreferences sp;

    public PreferenceManager(Context context) {
        sp = context.getSharedPreferences("transport_admin", Context.MODE_PRIVATE);
    }

    public void saveBasicDetails(String branch_id, String division_id, String school_id, String type_id) {
        sp.edit()
                .putString("branch_id", branch_id)
                .putString("division_id", division_id)
                .putString("school_id", school_id)
                .putString("type_id", type_id)
                .apply();
    }

    public String getBranch_id() {
        // Returns "" when no value is saved.
        return sp.getString("branch_id", "");
    }

    public String getDivision_id() {
        return sp.getString("division_id", "");
    }

    /**
     * Kept apart from the basic details, so removeBasicDetails leaves ac_id in place.
     */
    public void saveAcademicDetails(String ac_id) {
        sp.edit().putString("ac_id", ac_id).apply();
    }

    public void removeBasicDetails() {
        sp.edit()
                .remove("branch_id")
                .remove("division_id")
                .remove("school_id")
                .remove("type_id")
                .apply();
    }
}
