/*
 * Runs the app headless as one test. System properties seed the sync preferences, pick the camera
 * picture for StandInCamera, set launch extras and list steps to replay. After launch it gives any
 * new preview view a surface and idles the main looper so the scan loop runs. After the start and
 * after each step it prints every window's visible texts, then new toasts, started activities and
 * app-tagged log lines. Counters remember what was already printed, so each print shows only what
 * is new.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnora.android.followme.esopmw16.R;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.standin.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts the app under Robolectric, as the README says: -Dmode (launch extras, comma separated),
 * -Dscene (a picture file, or qr:TEXT for a QR code of TEXT), -Dsync (synced values key=value,
 * comma separated), -Dseconds (of scan loop), -Dsteps (click:TEXT, type:[HINT=]TEXT, back,
 * wait:SECONDS; separated by ;). After the start and each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Only log lines under these tags are printed; other libraries' logs are skipped.
     */
    private static final List<String> APP_TAGS = Arrays.asList(CameraController.TAG,
            CameraControllerLegacy.TAG, ScannerFragment.TAG, TimedFragment.TAG, ShellUtils.TAG);
    private LauncherActivity activity;
    /**
     * Indices into the growing toast and log lists, so each print reports only entries added since
     * the last one.
     */
    private int toastsShown;
    private int logsShown;
    private View preview;

    /**
     * Renders the text as a 300x300 image; a set matrix cell becomes black (0) and a clear one
     * white (0xFFFFFF).
     */
    public static BufferedImage qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor sync = app.getSharedPreferences(SyncEngine.PREFS, 0).edit();
        for (String pair : System.getProperty("sync", "").split(",")) {
            // The limit of 2 keeps any later '=' in the value, so "string.x=a=b" stores "a=b". A
            // pair without '=', such as the empty default, is skipped.
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            // Exactly "true" or "false" becomes a boolean, since SyncEngine reads features with
            // getBoolean. Anything else, numbers included, is stored as a string.
            if (kv[1].equals("true") || kv[1].equals("false")) {
                sync.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                sync.putString(kv[0], kv[1]);
            }
        }
        // commit writes synchronously, so every value is in place before the activity starts.
        sync.commit();
        String scene = System.getProperty("scene", "");
        // An empty scene passes null; "qr:HELLO" renders a QR code of HELLO; anything else is read
        // as an image file path.
        StandInCamera.install(scene.isEmpty() ? null
                : scene.startsWith("qr:") ? qr(scene.substring(3)) : ImageIO.read(new File(scene)));
        // Granted up front, so LauncherActivity finds the permission held and does not request it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, LauncherActivity.class);
        for (String extra : System.getProperty("mode", "").split(",")) {
            if (!extra.isEmpty()) {
                // Each mode name becomes a boolean extra set to true, which LauncherActivity hands
                // to ScannerFragment as its arguments.
                intent.putExtra(extra, true);
            }
        }
        // setup drives the activity through create, start and resume, so the scanner fragment is
        // added and running before the first idle.
        activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        showSurface();
        // Defaults to 3 seconds of scan loop before the first print.
        idle(Integer.getInteger("seconds", 3) * 1000);
        print("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            // Without a colon, indexOf gives -1 and arg is the whole step, as for "back".
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("click:")) {
                View view = find(arg, false);
                if (view == null) {
                    System.out.println("(nothing shows \"" + arg + "\")");
                } else {
                    view.performClick();
                }
            } else if (step.startsWith("type:")) {
                String[] hintText = arg.split("=", 2);
                // Without '=', the hint is null and the topmost shown field is used. The last
                // split part is typed, so "Name=a=b" types "a=b" into the field hinted "Name".
                EditText field = (EditText) find(hintText.length > 1 ? hintText[0] : null, true);
                field.setText(hintText[hintText.length - 1]);
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.startsWith("wait:")) {
                idle(Integer.parseInt(arg) * 1000);
            }
            // Settles the step, surfaces any new preview (for example after returning to the
            // scanner), then runs 100 ms more before printing.
            idle(0);
            showSurface();
            idle(100);
            print(step);
        }
    }

    /** A new preview view gets its surface, as the window system would give it. */
    private void showSurface() {
        View view = activity.findViewById(R.id.preview_view);
        if (view != null && view != preview) {
            preview = view;
            StandInCamera.showSurface((SurfaceView) view, 1080, 1920);
        }
    }

    /** Steps of 100 ms, each after 10 ms of real time, so that an open show's fetch reports back. */
    private void idle(int millis) throws InterruptedException {
        // do-while runs at least once, so idle(0) still sleeps and runs due tasks. idle(250)
        // advances the clock by 100, 100 and then 50 ms.
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(millis, 100)));
            millis -= 100;
        } while (millis > 0);
    }

    /** The topmost shown view with that text (or, for a field, that hint; null: any field). */
    private View find(String text, boolean field) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the last added, so a dialog's button wins over the screen
        // beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text, field);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String text, boolean field) {
        // A hidden view hides its whole subtree, so the search stops there.
        if (!view.isShown()) {
            return null;
        }
        // field true matches only EditTexts, by hint; false matches only other TextViews, buttons
        // included, by text. So a click never lands on an input, and a type never on a label.
        if (view instanceof TextView && (view instanceof EditText) == field) {
            CharSequence shown = field ? ((TextView) view).getHint() : ((TextView) view).getText();
            // && binds tighter than ||, so a null text matches at once; otherwise a shown value
            // must exist and be equal.
            if (text == null || shown != null && text.equals(shown.toString())) {
                return view;
            }
        }
        // Depth-first in child order, so the first match in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, field);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void print(String after) {
        // isFinishing shows when a back on the first screen has closed the app.
        System.out.println("== after " + after + (activity.isFinishing() ? " (the app has closed)" : ""));
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            StringBuilder texts = new StringBuilder();
            collect(window, texts);
            System.out.println("window:" + texts);
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read from Robolectric's shadow by field name through reflection.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text");
            System.out.println("toast: " + text);
        }
        // Draining getNextStartedActivity prints each started intent once, with its action and
        // data, such as the ACTION_VIEW intent for a launched link.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i.getAction() + " " + i.getData());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem log = logs.get(logsShown);
            if (APP_TAGS.contains(log.tag)) {
                System.out.println("log " + log.tag + ": " + log.msg);
            }
        }
    }

    private void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field prints its hint as "[hint?]", so prompts stand apart from typed or
            // static text.
            boolean hint = tv instanceof EditText && tv.getText().length() == 0;
            CharSequence text = hint ? tv.getHint() : tv.getText();
            if (text != null && text.length() > 0) {
                texts.append(hint ? " [" + text + "?]" : " [" + text + "]");
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
