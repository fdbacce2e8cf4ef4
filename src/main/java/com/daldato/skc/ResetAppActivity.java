/*
 * Clears every entry in one private shared-preferences file when created, logs whether the write
 * succeeded, then closes without showing anything.
 */
package com.daldato.skc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class ResetAppActivity extends AppCompatActivity {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String PREFERENCES = "com.daldato.SKC.v2.playerprefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();

        // commit() writes synchronously and returns false if saving failed; that result is only
        // logged.
        boolean cleared = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .clear().commit();
        Log.d(ResetAppActivity.class.getSimpleName(), "Cleared shared preferences: " + cleared);

        // Finishing inside onCreate keeps the activity from ever being shown.
        finish();
    }

}
