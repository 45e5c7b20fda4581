/*
 * Edits the user's name and email, stored in the private "profile" preferences. The fields are
 * filled from storage once the activity exists, and trimmed values are written back on every
 * pause. After the view is destroyed, a "profileExited" local broadcast lets listeners check
 * profileFilledOut again. Since onPause comes before onDestroyView, the broadcast always follows
 * the save.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talnora.android.followme.esopmw16.R;

/**
 * The user's name and email, kept when the screen is left. Closing the screen sends the local
 * broadcast "profileExited".
 */
public class MyProfileFragment extends TimedFragment {
    public static final String TAG = "MyProfileFragment";

    public MyProfileFragment() {
        // Names this screen's back-stack entry when it pushes another screen.
        fragmentTag = TAG;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /**
     * Both stored values must be non-empty after the trim done on save; a name without an email is
     * not filled out.
     */
    public static boolean profileFilledOut(Context ctx) {
        return !prefs(ctx).getString("name", "").isEmpty()
                && !prefs(ctx).getString("email", "").isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState,
                R.layout.my_profile_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "My Profile"));
        field(R.id.profile_name).setText(prefs(activity).getString("name", ""));
        field(R.id.profile_email).setText(prefs(activity).getString("email", ""));
    }

    @Override
    public void onPause() {
        // Saved on every pause, so edits survive however the screen is left, including a switch to
        // another app.
        prefs(activity).edit()
                .putString("name", field(R.id.profile_name).getText().toString().trim())
                .putString("email", field(R.id.profile_email).getText().toString().trim())
                .apply();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("profileExited"));
    }

    /**
     * Works only between onCreateView and onDestroyView, since findViewById searches the inflated
     * root.
     */
    private EditText field(int id) {
        return (EditText) findViewById(id);
    }
}
