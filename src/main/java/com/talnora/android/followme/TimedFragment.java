/*
 * Base for the app's screens. On attach it finds or installs a DefaultBar as the action bar's
 * custom view, so all screens of an activity share one bar. On every resume it writes this
 * screen's title and rebuilds the bar's right side from populateActionBarMenuItems. On pause it
 * logs the time since that resume when a timed action is set. Subclasses inflate through the
 * four-argument onCreateView, which keeps the root that findViewById searches; addFragment and
 * popLastFragment move through the back stack.
 */
package com.talnora.android.followme;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.esopmw16.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every screen: the shared bar in the action bar (title, back icon, items on the
 * right), screens pushed on the back stack, the time spent in the screen's action, and help texts.
 */
public class TimedFragment extends Fragment {
    public static final String TAG = "TimedFragment";

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    protected FragmentActivity activity;
    protected String fragmentTag;
    protected boolean leftPaneFragment;
    protected HelpManager helpManager;
    protected ActionBar actionBar;
    protected DefaultBar defaultBar;

    private View rootView;
    /**
     * Kept so a resume restores this screen's title after another screen has changed the shared
     * bar.
     */
    private String title;
    private String timedAction;
    /**
     * elapsedRealtime at the last resume, the start of the span logged on pause.
     */
    private long resumedAt;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
        actionBar = activity.getActionBar();
        // One bar serves every screen of the activity; each screen sets its title and items on
        // resume.
        if (actionBar.getCustomView() instanceof DefaultBar) {
            defaultBar = (DefaultBar) actionBar.getCustomView();
        } else {
            // Reached only by the first screen of an activity. Setting the custom flag alone
            // clears the other display options, so the standard title and home icon give way to
            // the bar.
            defaultBar = new DefaultBar(activity);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(defaultBar, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A new HelpManager per attach loses nothing, since what was shown is kept in preferences,
        // not in the object.
        helpManager = new HelpManager(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState, int layoutId) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken first, so the timed span covers the whole visible period.
        resumedAt = SystemClock.elapsedRealtime();
        defaultBar.setTitle(title);
        // Cleared on every resume, so the previous top screen's items do not stay beside this
        // one's.
        defaultBar.right.removeAllViews();
        List<View> menuItems = new ArrayList<View>();
        populateActionBarMenuItems(menuItems);
        for (View item : menuItems) {
            defaultBar.addViewToRight(item);
        }
    }

    @Override
    public void onPause() {
        // Logged only for screens that called setTimedAction. For example, a resume at 10,000 ms
        // and a pause at 12,500 ms logs "name: 2500 ms".
        if (timedAction != null) {
            Log.i(TAG, timedAction + ": " + (SystemClock.elapsedRealtime() - resumedAt) + " ms");
        }
        super.onPause();
    }

    /** The hook for the screen's items on the right of the bar, called on every resume. */
    protected void populateActionBarMenuItems(List<View> menuItems) {
    }

    public void setActionBarTitle(String title) {
        this.title = title;
        // Written to the bar at once as well as kept, because onResume applies the title only when
        // the screen comes back.
        defaultBar.setTitle(title);
    }

    /** The time the user spends in this action, from resume to pause, is logged under its name. */
    public void setTimedAction(String name) {
        timedAction = name;
    }

    public void addFragment(Fragment f) {
        addFragment(this, f);
    }

    /** f takes from's place on screen; from comes back when f is popped. */
    public void addFragment(Fragment from, Fragment f) {
        // The back-stack entry records both the removal and the add, so popping it removes f and
        // re-adds from.
        activity.getSupportFragmentManager().beginTransaction().remove(from)
                .add(android.R.id.content, f).addToBackStack(fragmentTag).commit();
    }

    /** Back one screen, finishing the activity when no screen is left to go back to. */
    public void popLastFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        // An empty back stack means this is the first screen, so going back leaves the activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * fromBackKey is not read here; every back becomes one pop.
     */
    public void onBackPressed(boolean fromBackKey) {
        popLastFragment();
    }

    protected void displayToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** The bar: a back icon, the title and the screen's items on the right. */
    public static class DefaultBar extends LinearLayout {
        private final ImageView icon;
        private final TextView title;
        private final LinearLayout right;

        /**
         * The icon sends the activity's back press. The title takes all spare width (weight 1 on a
         * zero width), pushing the right container to the edge.
         */
        public DefaultBar(final Activity activity) {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            icon = new ImageView(activity);
            icon.setImageResource(R.drawable.bar_icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
            title = new TextView(activity);
            title.setTextColor(Color.WHITE);
            title.setTextSize(18);
            right = new LinearLayout(activity);
            addView(icon);
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(right);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public void setIconEnabled(boolean enabled) {
            icon.setEnabled(enabled);
            // Dimmed to 30% opacity so a disabled icon looks inactive.
            icon.setAlpha(enabled ? 1f : 0.3f);
        }

        public void addViewToRight(View view) {
            // The padding is in raw pixels, 24 on each side, not scaled by density.
            view.setPadding(24, 0, 24, 0);
            right.addView(view);
        }

        public void removeViewFromRight(View view) {
            right.removeView(view);
        }
    }

    /** Shows, once per key, the help text that SyncEngine holds for that key. */
    public static class HelpManager {
        private final Activity activity;

        public HelpManager(Activity activity) {
            this.activity = activity;
        }

        /**
         * Each key shows at most once per install. The flag is set before the dialog appears, so a
         * second trigger, even while the first dialog is open, does nothing. A key with no stored
         * text gets the empty default, so nothing shows and nothing is marked, and a text synced
         * later still appears.
         */
        public void trigger(String key) {
            SharedPreferences shown = activity.getSharedPreferences("help", Context.MODE_PRIVATE);
            String text = SyncEngine.localizeString(activity, key, "");
            if (text.isEmpty() || shown.getBoolean(key, false)) {
                return;
            }
            shown.edit().putBoolean(key, true).apply();
            new AlertDialog.Builder(activity).setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
