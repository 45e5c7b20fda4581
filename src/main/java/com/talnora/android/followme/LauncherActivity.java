/*
 * Asks for the camera permission if it is missing. On a fresh start only, it adds a
 * ScannerFragment that fills the content view and takes the launch intent's extras as its
 * arguments.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.talnora.android.followme.scanner.ScannerFragment;

/**
 * Shows the scanner; the launch intent's extras choose its mode.
 */
public class LauncherActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is asynchronous, and the scanner is added without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
        }
        // After a recreation the fragment manager restores the existing scanner, so adding another
        // here would stack a second one.
        if (savedInstanceState == null) {
            ScannerFragment scanner = new ScannerFragment();
            scanner.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, scanner).commit();
        }
    }
}
