/*
 * Runs a camera barcode scanner screen: it opens a camera controller chosen by API level, polls
 * for a frame on a Handler every SCAN_SLEEP_INTERVAL ms, runs each frame through the Firebase ML
 * Kit barcode detector and hands the first barcode with a display value to a BarcodeParser. The
 * scanning flag is the shared switch: startNextScan sets it and posts one poll, and stopScan
 * clears it and drops pending polls. A miss or a failed detection posts the next poll; a hit posts
 * none, so scanning resumes only when continueScanning is called. onResume starts the camera and
 * then the loop, and onPause stops the loop before the camera. Launch arguments choose one of four
 * parser modes and whether a filled-out profile is required, and the fragment serves as the
 * parser's callback for messages, URIs, fragments and status resets.
 */
package com.talnora.android.followme.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.BarcodeParser;
import com.talnora.android.followme.Callback;
import com.talnora.android.followme.CameraApi;
import com.talnora.android.followme.CameraController;
import com.talnora.android.followme.CameraControllerLegacy;
import com.talnora.android.followme.ControlCallback;
import com.talnora.android.followme.LeadCaptureManager;
import com.talnora.android.followme.MyProfileFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.QRHistoryFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.esopmw16.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.List;

public class ScannerFragment extends TimedFragment implements ScannerCallback,
		ControlCallback {

	private TextView history;
	/**
	 * Gate for the poll loop; the poll task, the image callback and continueScanning all read it,
	 * so work arriving after stopScan ends there.
	 */
	private boolean scanning = false;

    /**
     * Only one of the two controllers is created, chosen by the API-level check in
     * onActivityCreated; onResume and onPause repeat that check, so they always reach the one that
     * exists.
     */
    private CameraController mCameraController;
    private CameraControllerLegacy mCameraControllerLegacy;
    private View statusView;
    private SurfaceView mSurfaceView;
    private FirebaseVisionBarcodeDetectorOptions mScannerOptions;
    /**
     * Created in onActivityCreated, so it posts to that thread's looper; it runs both the poll
     * task and the tone release.
     */
    private Handler mScanHandler;
    private Runnable mScanTask;
	private BarcodeParser parser;
	
	/**
	 * Set on each decoded barcode and cleared by resetStatusView.
	 */
	private FirebaseVisionBarcode lastResult;
	private boolean requiredCheckFailed = false;
	private boolean productScan = false;
	private boolean openShow = false;
    private boolean leadsCapture = false;
    private boolean allowSmartSourceScan = false;
    
    private LeadCaptureManager leadCaptureManager;

    private TextView doneButton;
	public static final String TAG = "ScannerFragment";
	public static final int SCAN_SLEEP_INTERVAL = 500;

	/**
	 * Handles the local "profileExited" broadcast: if the profile-required feature flag is on
	 * (default off) and the profile is still not filled out, it pops this screen instead of
	 * returning to scanning.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("profileExited")) {
				if (SyncEngine.isFeatureEnabled(activity,
						"productBarcodeScannerRequireProfile", false)) {
					if (!MyProfileFragment.profileFilledOut(context)) {
						popLastFragment();
						requiredCheckFailed = true;
						return;
					}
				}
			}
		}
	};

	/**
	 * Sets the inherited tag and marks this fragment as not belonging to the left pane.
	 */
	public ScannerFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.scanner_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered here and unregistered in onDestroy, which keeps the receiver tied to this
		// fragment's lifetime.
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver, new IntentFilter("profileExited"));

        mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
        statusView = findViewById(R.id.status_view);
        // Built once with all formats and reused for every detector lookup in mImageCallback.
        mScannerOptions = new FirebaseVisionBarcodeDetectorOptions.Builder()
                .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_ALL_FORMATS)
                .build();

		if (Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP)) {
			mCameraController = new CameraController(activity);
			mCameraController.initCamera(mSurfaceView);
		} else {
			mCameraControllerLegacy = new CameraControllerLegacy();
			mCameraControllerLegacy.initCamera(mSurfaceView);
		}

        mScanHandler = new Handler();
        // One poll: it asks the controller for a single frame, delivered to mImageCallback, unless
        // stopScan ran while the poll was waiting.
        mScanTask = new Runnable() {
			@Override
			public void run() {
				if(!scanning) {
					return;
				}
				if (Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP)) {
					mCameraController.getImage(mImageCallback);}
			}
		};

		parser = new BarcodeParser(activity, this, this);

		// Without arguments every flag stays false and the parser ends in mode 0.
		Bundle b = getArguments();
		if (b != null) {
			openShow = b.getBoolean("openShow", false);
			allowSmartSourceScan = b.getBoolean("allowSmartSourceScan", false);
			parser.allowSmartSourceScan(allowSmartSourceScan);
			leadsCapture = b.getBoolean("leadsCapture", false);
			productScan = b.getBoolean("productScan", false);
		}
		// Checked on open; displayProfileRequired shows a non-cancelable dialog that leads to the
		// profile or out of the scanner.
		if (productScan) {
			if (SyncEngine.isFeatureEnabled(
					activity,
					"productBarcodeScannerRequireProfile", false)) {
				if (!MyProfileFragment.profileFilledOut(activity)) {
					displayProfileRequired();
				}
			}
		}

		if (!openShow) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Scanner"));
		}

		if (leadsCapture) {
			// Created only in lead mode; the Enter Code button uses it, and that button is only
			// added when leadsCapture is true.
			leadCaptureManager = new LeadCaptureManager(activity, this, true);
			leadCaptureManager.setDecoderCallback(this);
			parser.setLeadCaptureManager(leadCaptureManager);
			helpManager.trigger("ch_tmpl_capture_leads");
		}
		// Parser modes: 0 default, 1 product, 2 open show, 3 lead capture
		if (productScan) {
			// Branch order sets priority: with productScan and leadsCapture both true, mode 1 and
			// "Product Scanner" win, although the lead manager above is still created.
			parser.setMode(1);
			setTimedAction("Product Scanner");
		} else if (leadsCapture) {
			parser.setMode(3);
			setTimedAction("Lead Scanner");
		} else if (openShow) {
			parser.setMode(2);
			setTimedAction("Open Show Code Scanner");
		} else {
			parser.setMode(0);
			setTimedAction("Barcode Scanner");
		}
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches a destroyed fragment.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Added again on each resume because onPause removes it.
		setDoneButton();
        if (Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP)) {
            mCameraController.start();
        } else {
            mCameraControllerLegacy.start();
        }
		// Runs after the camera starts, so the first frame is requested SCAN_SLEEP_INTERVAL (500
		// ms) later.
		startNextScan();
	}

	@Override
	public void onPause() {
        // The loop stops before the camera so no new poll asks a stopped camera for a frame.
        stopScan();
        removeDoneButton();
        if (Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP)) {
            mCameraController.stop();
        } else {
            mCameraControllerLegacy.stop();
        }
		super.onPause();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// History appears only in default and open-show modes and stays hidden until QR history
		// exists; updateHistory can show it later.
		if (!leadsCapture && !productScan) {
			history = new TextView(activity);
			history.setText(SyncEngine.localizeString(activity, "History"));
			history.setTextColor(Color.WHITE);
			history.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDoneButton();
					addFragment(new QRHistoryFragment());
				}
			});
			menuItems.add(history);

			if (!QRHistoryFragment.hasQRHistory(activity)) {
				history.setVisibility(View.GONE);
			}
		}
		// Manual code entry is offered only in lead mode on an exhibitor device.
		if (leadsCapture && SyncEngine.isExhibitorDevice(activity)) {
			TextView codeEntry = new TextView(activity);
			codeEntry.setText(SyncEngine.localizeString(activity, "Enter Code"));
			codeEntry.setTextColor(Color.WHITE);
			codeEntry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leadCaptureManager.displayCodeEntryDialog();
				}
			});
			menuItems.add(codeEntry);
			if (menuItems.isEmpty()) {
				actionBar.hide();
			}

		}
	}

    /**
     * Handles each requested frame. Every path that receives a non-null image closes it (on KitKat
     * and later): directly when stopped, or in the success or failure listener once detection
     * finishes.
     */
    private CameraApi.ImageCallback mImageCallback = new CameraApi.ImageCallback() {
        @Override
        public void onImageAvailable(CameraApi camera, final Image image) {
            // A frame can arrive after stopScan. Close it without restarting the loop.
            if (!scanning) {
                if (image != null && Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
                    image.close();
                }
                return;
            }
            // An empty frame just waits for the next poll.
            if (image == null) {
                ScannerFragment.this.continueScanning();
                return;
            }

            FirebaseVisionImage fireBaseImage = FirebaseVisionImage.fromMediaImage(image,
                    camera.getRotationCompensation(activity));
            // Fetched on every frame with the shared options rather than kept in a field.
            FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance()
                    .getVisionBarcodeDetector(mScannerOptions);

            // Detection is asynchronous; the listeners run later on the main thread, so the image
            // stays open until one of them closes it.
            detector.detectInImage(fireBaseImage).addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                @Override
                public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                    if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
                        image.close();
                    }
                    ScannerFragment.this.parseBarcode(barcodes);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
                        image.close();
                    }
                    // A detection error is treated like a miss: the next poll is posted if
                    // scanning is still on.
                    ScannerFragment.this.continueScanning();
                }
            });
        }
    };

    @Override
    public void continueScanning() {
        if (scanning) {
            startNextScan();
        }
    }

	@Override
	public void updateHistory(int visibility) {
		// history stays null in lead and product modes, where populateActionBarMenuItems never
		// creates it.
		if (history != null) {
			history.setVisibility(visibility);
		}
	}

	@Override
	public void resetStatusView() {

		// Skips the reset if the fragment is detached, for example when a callback arrives after
		// leaving the screen.
		if (activity != null && isAdded()) {

			statusView.setVisibility(View.VISIBLE);
			statusView.setBackgroundColor(getResources()
					.getColor(R.color.status_view));

			TextView statusTextView = (TextView) findViewById(R.id.status_text_view);
			statusTextView.setGravity(Gravity.CENTER);
			statusTextView.setTextSize(14);
			if (openShow) {
				statusTextView.setText(SyncEngine
						.localizeString(activity, "scanShowCodeHelp",
								"Hold device steady and make sure code is clearly visible."));
			} else {
				statusTextView.setText(SyncEngine.localizeString(activity,
						getString(R.string.msg_default_status)));
			}
			lastResult = null;
		}
	}

	@Override
	public Activity parentActivity() {
		return activity;
	}
	
	@Override
	public void openFragment(Fragment toAdd) {
		addFragment(toAdd);
	}

	@Override
	public void displayMessage(String message) {
		displayToast(activity, message);
	}

	@Override
	public void launchUri(final Uri uri, final Callback callback,
			boolean shouldFetch) {
		// With shouldFetch, ShellUtils fetches the URI first and then launches it.
		if (shouldFetch) {
			ShellUtils.launchUri(activity, this, uri, callback);
		} else {
			PanesURILauncher.launchUri(activity, uri, this, callback);
		}
	}

	@Override
	public void runOnUiThread(Runnable r) {
		activity.runOnUiThread(r);
	}

	@Override
	public void launchActivity(Intent i, boolean removeThis) {
		activity.startActivity(i);
		// With removeThis, the scanner is popped right after the new activity starts.
		if (removeThis) {
			popLastFragment();
		}
	}

    /**
     * Each call posts one poll, so two calls in a row schedule two frame requests 500 ms out.
     */
    protected void startNextScan() {
        scanning = true;
        mScanHandler.postDelayed(mScanTask, SCAN_SLEEP_INTERVAL);

    }

    /**
     * Drops a poll that has not run yet; a frame already requested still arrives and is closed by
     * the callback's scanning check.
     */
    protected void stopScan() {
        scanning = false;
        mScanHandler.removeCallbacks(mScanTask);
    }

    /**
     * Takes the first barcode with a non-null display value: for [A with null, B with "123"], B is
     * used. An empty list, or one with only null values, counts as a miss and continues scanning.
     */
    protected void parseBarcode(List<FirebaseVisionBarcode> barcodes) {

        FirebaseVisionBarcode result = null;

        for (FirebaseVisionBarcode barcode: barcodes) {
            if (barcode.getDisplayValue() != null) {
                result = barcode;
                break;
            }
        }
        if (result != null) {
			lastResult = result;

            // The status view is hidden while the result is handled; resetStatusView shows it
            // again.
            statusView.setVisibility(View.GONE);
            // Full volume. The tone plays for 150 ms.
            final ToneGenerator toneGenerator = new ToneGenerator(
                    AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            // Released once the tone has played.
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, 150);
            Log.d(TAG, "Barcode Decoded: " + result.getDisplayValue());

            // No poll is posted here, so the next scan waits for a continueScanning call.
            parser.parse(result);
        } else {
            continueScanning();
        }
    }

	/**
	 * Non-cancelable, so the user must choose between opening the profile and leaving the scanner;
	 * Close pops this fragment.
	 */
	private void displayProfileRequired() {
		new AlertDialog.Builder(activity)
				.setTitle(
						SyncEngine.localizeString(activity,
								"mustFillOutProfileTitle", "Profile Empty"))
				.setMessage(
						SyncEngine
								.localizeString(
										activity,
										"mustFillOutProfileProductBarcodeScanner",
										"You must fill out your profile before you can use the %%Product Barcode Scanner%% feature within this application."))
				.setPositiveButton(
						SyncEngine.localizeString(activity, "My Profile"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								MyProfileFragment f = new MyProfileFragment();
								// The profile screen opens on top of this one, and its
								// "profileExited" broadcast brings the receiver's check back.
								addFragment(ScannerFragment.this, f);
							}
						})
				.setNegativeButton(
						SyncEngine.localizeString(activity, "Close"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								popLastFragment();
							}
						}).setCancelable(false).create().show();
	}

	private void setDoneButton() {
		// The button is created only once and reused on later resumes.
		if (doneButton == null) {
			doneButton = new TextView(activity);
			doneButton.setText(SyncEngine.localizeString(activity, "Done"));
			doneButton.setTextColor(Color.WHITE);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed(false);
				}
			});
		}
		// A View can have only one parent, so it is detached from any earlier bar before it is
		// added again.
		if (doneButton.getParent() != null) {
			((ViewGroup)doneButton.getParent()).removeView(doneButton);
		}
		defaultBar.addViewToRight(doneButton);
		// The bar icon stays off while Done is shown; removeDoneButton turns it back on except on
		// panes tablets.
		defaultBar.setIconEnabled(false);
	}
	
	/**
	 * Called on pause and before History opens its fragment, so the Done button does not stay on
	 * another screen's bar.
	 */
	private void removeDoneButton() {
		if (doneButton != null) {
			if (!Theming.isPanesTablet(activity)) {
				defaultBar.setIconEnabled(true);
			}
			defaultBar.removeViewFromRight(doneButton);
		}
	}
}
