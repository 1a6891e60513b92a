package com.sylano.mozweather;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the app's preferences and turns the weather service's English day names into Portuguese.
 */
public class Utils {

    final static String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    final static String[] DAYS_PT = {"Segunda", "Terça", "Quarta", "Quinta", "Sexta", "Sábado", "Domingo"};

    Context context;

    public Utils(Context context) {
        this.context = context;
    }

    public String readPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public void savePreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    // A day that is not one of the service's abbreviations is returned as it is.
    public static String dateOfWeekInPT(String day) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equals(day)) {
                return DAYS_PT[i];
            }
        }
        return day;
    }
}
