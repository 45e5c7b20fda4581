/*
 * Keeps the scan history in the private "qr_history" preferences, one key per code, whose value is
 * its last scan time, and lists it newest first. BarcodeParser calls addToHistory on each accepted
 * scan, and hasQRHistory tells whether anything is kept. getHistory orders the keys by their
 * stored times for the list built when the screen's activity is created.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.esopmw16.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The scanned codes, newest first. Each code is kept once, under the time it was last scanned.
 */
public class QRHistoryFragment extends TimedFragment {
    public static final String TAG = "QRHistoryFragment";

    public QRHistoryFragment() {
        fragmentTag = TAG;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("qr_history", Context.MODE_PRIVATE);
    }

    public static boolean hasQRHistory(Context ctx) {
        return !prefs(ctx).getAll().isEmpty();
    }

    public static void addToHistory(Context ctx, String code) {
        // Putting an existing key overwrites its time, so a rescanned code moves to the top
        // instead of appearing twice.
        prefs(ctx).edit().putLong(code, System.currentTimeMillis()).apply();
    }

    static List<String> getHistory(Context ctx) {
        final Map<String, ?> all = prefs(ctx).getAll();
        List<String> codes = new ArrayList<String>(all.keySet());
        // Comparing b's time with a's sorts in descending order. Codes stored at times 100, 300
        // and 200 come out as 300, 200, 100.
        Collections.sort(codes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // The cast holds because addToHistory stores every value as a long.
                return ((Long) all.get(b)).compareTo((Long) all.get(a));
            }
        });
        return codes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState,
                R.layout.qr_history_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "History"));
        ((ListView) findViewById(R.id.history_list)).setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, getHistory(activity)));
    }
}
