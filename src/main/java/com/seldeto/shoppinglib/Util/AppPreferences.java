/*
 * Reads and writes integers in the private preferences file "shoppinglib".
 */
package com.seldeto.shoppinglib.Util;

import android.content.Context;
import android.content.SharedPreferences;

/** The shopping library's own preferences (the cart count). */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("shoppinglib", Context.MODE_PRIVATE);
    }

    public void set(String key, int value) {
        // apply writes to disk in the background, but getInt sees the new value at once.
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        // A key that was never set reads as 0.
        return preferences.getInt(key, 0);
    }
}
