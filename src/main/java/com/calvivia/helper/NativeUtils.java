/*
 * Connects a Qt-based native layer to Android features through static methods: dialogs, window and
 * status bar setup, sharing and opening files, camera and gallery photos, contacts, phone data,
 * PDF rendering, NFC reading, connectivity monitoring and DNS-SD service discovery. Many methods
 * take a long reference from native code, and asynchronous outcomes return through the declared
 * native callbacks carrying that same reference. UI work is posted to the Qt activity's UI thread.
 * Activity and permission results arrive through listeners registered on the CalviviaHelper
 * instance, and those listeners remove themselves after handling their result. Permission requests
 * go through checkAndRequestPermission, which batches them in the shared m_requestPermissions set,
 * so loaders first return empty results and the native side retries after a granted callback.
 * Static fields hold the status bar style, the cached encrypted preferences, and the single active
 * network and discovery listeners.
 */
package com.calvivia.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.calvivia.helper.pref.WasistoEncryptedSharedPreferences;
import com.calvivia.plugins.IPluginActivity;
import com.calvivia.support.AlertDialogBuilderAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.qtproject.qt.android.QtActivityDelegate;
import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.bindings.QtActivity;
import org.qtproject.qt.android.bindings.QtApplication;

public class NativeUtils {
    /**
     * One gallery image as returned to the native side: photo holds the DATA column path, photoUri
     * the content URI built from the row id, id that row id as text, and photoThumbnail the
     * thumbnail path when the thumbnail table has a row for that id, otherwise null.
     */
    public static class Photo {
        public String photo;
        public String photoThumbnail;
        public String id;
        public String photoUri;
    }

    /**
     * One postal address row of a contact, filled from the StructuredPostal columns; any field may
     * be null when the provider has no value for it.
     */
    public static class Address {
        public String street;
        public String city;
        public String region;
        public String country;
        public String zip;
    }

    /**
     * Contact data handed to the native side. Fields start as empty strings and empty arrays, so
     * parts that getContacts skips stay empty rather than null; name is overwritten with the
     * display name, and getContacts leaves imageData null.
     */
    public static class Contact {
        public String name = "";
        public String phoneNumber = "";
        public String company = "";
        /**
         * phoneNumbers and phoneNumberTypes are filled in parallel, index by index, only when
         * contact details are requested; phoneNumber then stays empty.
         */
        public String[] phoneNumbers = {};
        public String[] emailAddresses = {};
        public String[] phoneNumberTypes = {};
        public byte[] imageData = null;
        public Address[] addresses = {};
    }

    // soft input modes as passed from the native side
    private static final int SOFT_INPUT_MODE_UNSPECIFIED    = 0x00;
    private static final int SOFT_INPUT_MODE_ADJUST_RESIZE  = 0x01;
    private static final int SOFT_INPUT_MODE_ADJUST_PAN     = 0x02;
    private static final int SOFT_INPUT_MODE_ADJUST_NOTHING = 0x03;

    // screen orientations as passed from the native side
    private static final int SCREEN_ORIENTATION_PORTRAIT    = 0x02;
    private static final int SCREEN_ORIENTATION_LANDSCAPE   = 0x03;
    private static final int SCREEN_ORIENTATION_DEFAULT     = 0x00;
    private static final int SCREEN_ORIENTATION_SENSOR      = 0x01;
    /**
     * -1 maps explicitly to unspecified, while 0 and unknown values go to the activity's default
     * orientation in toNativeOrientation.
     */
    private static final int SCREEN_ORIENTATION_UNSPECIFIED = -1;

    // IPluginActivity request codes
    private static final int REQUEST_IMAGE           = 234;
    /**
     * Every permission request uses this one code, so each permission listener sees all permission
     * results and checks its own permission state instead of matching a specific request.
     */
    private static final int REQUEST_PERMISSION      = 235;
    private static final int REQUEST_IMPORT_CONTACT  = 236;

    /**
     * Implemented on the native side. Each takes back the reference that the native caller passed
     * to the Java method that started the operation, so results reach the matching native object;
     * they are called from whichever thread delivers the event.
     */
    private static native void messageBoxCallback(long reference, boolean okButtonClicked);
    private static native void alertDialogCallback(long reference, boolean okButtonClicked);
    private static native void alertSheetCallback(long reference, int index);
    private static native void edgeInsetsChanged(long reference);
    private static native void cameraImageCallback(long reference, boolean accepted, String path);
    private static native void photosPermissionGranted(long reference);
    private static native void storeContactsFinished(long reference);
    private static native void contactsPermissionGranted(long reference);
    private static native void phoneNumberPermissionGranted(long reference);
    private static native void activityResultReceived(long reference, int requestCode, int resultCode, Intent data);
    private static native void nfcNdefPayloadDetectedCallback(long reference, String payload, String deviceSerialNumber);
    private static native void nfcNdefActiveCallback(long reference, boolean active);
    private static native void nfcNdefErrorCallback(long reference, String errorMessage);
    private static native void networkServiceDiscovered(long reference, Object discovered);
    private static native void networkServiceRemoved(long reference, Object discovered);
    private static native void networkServiceDiscoveryFailed(long reference, Object error);
    private static native void networkServiceDiscoveryActiveChanged(long reference, boolean active);
    private static native void textInputCallback(long reference, boolean accepted, String text);
    private static native void datePickerCallback(long reference, boolean accept, int year, int month, int dayOfMonth);
    private static native void connectionTypeChanged(long reference, String newType);

    /**
     * Permissions waiting for the next batched request, filled by requestPermissions and emptied
     * when the posted request runs; being a set, a permission queued twice is requested once.
     */
    private static final Set<String> m_requestPermissions = new HashSet<>();

    /**
     * The flag is inverted: enable true clears keep-screen-on so the display may sleep, and false
     * sets it. It runs on the UI thread because view state may only be changed there, and the null
     * checks skip the call while the window or decor view does not exist.
     */
    public static void setDisplaySleepEnabled(boolean enable) {
        final Activity activity = Utils.getQtActivity();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                    activity.getWindow().getDecorView().setKeepScreenOn(!enable);
                }
            }
        });
    }

    /**
     * Posts to the UI thread, builds the platform soft input mode from the native value and
     * applies it to the window and, by reflection, to the Qt activity delegate's m_softInputMode
     * field, so both hold the same mode. Example: 2 gives SOFT_INPUT_ADJUST_PAN |
     * SOFT_INPUT_STATE_UNCHANGED.
     */
    public static void setSoftInputMode(int softInputMode) {
        final Activity activity = Utils.getQtActivity();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = activity.getWindow();
                if(window != null) {
                    // Values 1 to 3 map to the matching adjust mode. 0 and any unknown value leave
                    // SOFT_INPUT_ADJUST_UNSPECIFIED, still combined with STATE_UNCHANGED below.
                    int nativeMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
                    switch(softInputMode) {
                        case SOFT_INPUT_MODE_ADJUST_RESIZE: {
                            nativeMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                            break;
                        }
                        case SOFT_INPUT_MODE_ADJUST_PAN: {
                            nativeMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                            break;
                        }
                        case SOFT_INPUT_MODE_ADJUST_NOTHING: {
                            nativeMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                            break;
                        }
                    }
                    // keep the current soft input state
                    nativeMode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
                    window.setSoftInputMode(nativeMode);
                    // additionally, set the soft input mode directly in the QtActivityDelegate
                    try {
                        // If the field cannot be found or set, only a warning is logged; the
                        // window has already received the new mode.
                        java.lang.reflect.Field softInputModeField = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
                        softInputModeField.setAccessible(true);
                        softInputModeField.set(QtApplication.m_delegateObject, nativeMode);
                    } catch(Exception e) {
                        Log.w("NativeUtils", "Could not change soft input mode in delegate object.", e);
                    }
                }
            }
        });
    }

    /**
     * Acts only when the current activity is a QtActivity, and only on Lollipop and later. Colors
     * the status bar black with an alpha taken from opacity. Example: 0.5 gives (int)127.5 = 127;
     * 1.2 gives 306, clamped to 255; -0.1 gives -25, clamped to 0.
     */
    public static void setStatusBarOpacity(final float opacity) {
        if(QtNative.activity() instanceof QtActivity == false)
            return;

        QtNative.activity().runOnUiThread(new Runnable() {
            public void run() {
                Window window = QtNative.activity().getWindow();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int realOpacity = (int) (255 * opacity);
                    if (realOpacity < 0)
                        realOpacity = 0;
                    else if (realOpacity > 255)
                        realOpacity = 255;

                    // Drawing system bar backgrounds must be enabled for setStatusBarColor to take
                    // effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.argb(realOpacity, 0, 0, 0));
                }
            }
        });
    }

    /**
     * Shows a dialog on the UI thread and reports through messageBoxCallback with the given
     * reference: true for OK, false for Cancel or for a cancel by back key or outside touch.
     * buttonsStyle 2 adds Cancel; any other value shows only OK. An empty title or description
     * leaves that part out.
     */
    public static void displayMessageBox(final long reference, final String title, final String description, final int buttonsStyle) {
        Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();

                if(title.length() > 0)
                    builder.setTitle(title);
                if(description.length() > 0)
                    builder.setMessage(description);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageBoxCallback(reference, true);
                    }
                });
                if(buttonsStyle == 2) { // Ok and Cancel buttons
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            messageBoxCallback(reference, false);
                        }
                    });
                }

                // on cancel, for example by using the "back" button on native devices
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        messageBoxCallback(reference, false);
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Works like displayMessageBox but with caller-chosen button titles. An empty OK title falls
     * back to "OK", and an empty cancel title means no negative button, so false then comes only
     * from cancelling the dialog.
     */
    public static void displayAlertDialog(final long reference, final String title, final String description, final String okButtonTitle, final String cancelButtonTitle) {
        Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();

                if(title.length() > 0)
                    builder.setTitle(title);
                if(description.length() > 0)
                    builder.setMessage(description);

                builder.setPositiveButton(okButtonTitle.length() > 0 ? okButtonTitle : "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialogCallback(reference, true);
                    }
                });
                if(cancelButtonTitle.length() > 0) {
                    builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogCallback(reference, false);
                        }
                    });
                }

                // on cancel, for example by using the "back" button on native devices
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        alertDialogCallback(reference, false);
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shows an EditText inside the dialog, prefilled with text and with placeholder as hint when
     * they are non-empty. Both buttons always exist and default to OK and Cancel. OK passes the
     * field's content, which may be empty; Cancel and a cancel of the dialog pass accepted false
     * with null text.
     */
    public static void displayTextInput(final long reference, final String title, final String description, final String placeholder, final String text, final String okButtonTitle, final String cancelButtonTitle) {
        Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();

                if(title.length() > 0)
                    builder.setTitle(title);
                if(description.length() > 0)
                    builder.setMessage(description);

                final EditText input = new EditText(Utils.getThemedContext());
                if (placeholder.length() > 0) {
                    input.setHint(placeholder);
                }
                if (text.length() > 0) {
                    input.setText(text);
                }
                builder.setView(input);

                String okText = okButtonTitle.length() > 0 ? okButtonTitle : "OK";
                String cancelText = cancelButtonTitle.length() > 0 ? cancelButtonTitle : "Cancel";

                builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so edits made in the dialog are
                        // returned, not the initial text.
                        String inputText = input.getText().toString();
                        textInputCallback(reference, true, inputText);
                    }
                });

                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        textInputCallback(reference, false, null);
                    }
                });

                // on cancel, for example by using the "back" button on native devices
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        textInputCallback(reference, false, null);
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    /**
     * Lists items as a selectable dialog. Tapping one reports its zero-based index, and a cancel
     * reports -1. With cancelable false, the back key and outside touches do not cancel, so -1 is
     * not sent. An empty items array shows only the title.
     */
    public static void displayAlertSheet(final long reference, final String title, final String[] items, final boolean cancelable) {
        Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();

                if(title.length() > 0)
                    builder.setTitle(title);

                builder.setCancelable(cancelable);

                // on cancel, for example by using the "back" button on native devices
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        alertSheetCallback(reference, -1);
                    }
                });

                if (items.length > 0) {
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertSheetCallback(reference, which);
                        }
                    });
                }

                Dialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Opens a date picker at initialDate, or at today when it is null, limited by the optional
     * minDate and maxDate. Months are zero-based in Calendar and in the callback: choosing 15
     * March reports (year, 2, 15). Cancel reports accept false with zero for every date field.
     */
    public static void displayDatePicker(final long reference, final Date initialDate, final Date minDate, final Date maxDate) {
        Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Use the current date as the default date in the picker
                final Calendar c = Calendar.getInstance();
                if(initialDate != null)
                    c.setTime(initialDate);
                else
                    c.setTime(new Date());
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(Utils.getThemedContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Callback for pressing OK button with the selected date
                        datePickerCallback(reference, true, year, month, day);
                    }

                }, year, month, day);
                // Bounds are set as epoch milliseconds; a null bound leaves the picker's own limit
                // in place.
                if(minDate != null)
                    datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
                if(maxDate != null)
                    datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());

                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        datePickerCallback(reference, false, 0, 0, 0);
                    }
                });
                datePickerDialog.show();
            }
        });
    }

    /**
     * Vibrates once for 300 milliseconds on the calling thread, using the activity's vibrator
     * service.
     */
    public static void vibrate() {
        Activity activity = Utils.getQtActivity();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        vibrator.vibrate(300);
    }

    /**
     * Last style passed to setStatusBarStyle, shared with updateWindowFlags and getEdgeInsets: 0
     * is fullscreen, 1 and 2 draw the status bar over the content, and 3 and any other value use
     * the normal layout, with 3 also forcing zero edge insets. It is 0 until first set.
     */
    private static int m_statusBarStyle;

    public static void setStatusBarStyle(long reference, int style) {
        // The style is stored before updating because updateWindowFlags reads the field later, on
        // the UI thread.
        m_statusBarStyle = style;
        updateWindowFlags(reference);
    }

    public static void screenOrientationChanged(long reference) {
        // recalculate window flags and margins for the new orientation
        updateWindowFlags(reference);
    }

    /**
     * Posts to the UI thread, sets the window flags for the current style, passes display metrics
     * with that style's margins to Qt, applies the layout params and finally schedules
     * edgeInsetsChanged. Returns without effect when the activity is not a QtActivity.
     */
    private static void updateWindowFlags(final long reference) {
        if(QtNative.activity() instanceof QtActivity == false)
            return;

        QtNative.activity().runOnUiThread(new Runnable() {
            public void run() {
                Window window = QtNative.activity().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // extend content into display cutout areas on devices with notches
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }

                // Style 0 is fullscreen with translucent status and navigation bars; Qt gets no
                // margins, so the content spans the whole area.
                if(m_statusBarStyle == 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                    updateQtDisplayMetrics(0, 0, 0, 0);
                } else if(m_statusBarStyle >= 1 && m_statusBarStyle <= 2) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                    updateQtDisplayMetrics(0, 0, 0, 0);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                    Rect edgeInsets = getEdgeInsets();
                    updateQtDisplayMetrics(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
                }

                // Writes the params back, which applies the cutout mode set above.
                window.setAttributes(params);

                // report the new safe area after a short delay, when the new layout is ready
                Handler handler = new Handler();
                // The Handler is created on the UI thread, so the delayed call runs there 500 ms
                // later, after the new layout; the native side is told only that the insets
                // changed, not their values.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        edgeInsetsChanged(reference);
                    }
                }, 500);
            }
        });
    }

    /**
     * Passes the real display size, density values and refresh rate to QtNative together with the
     * usable area, which is the content view size minus the margins. Example: a 1080x2200 content
     * view with margins 0, 63, 0, 126 gives 1080x2011 at offset (0, 63). Uses the window manager's
     * default display before Android 11 and the activity's display from then on.
     */
    private static void updateQtDisplayMetrics(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        DisplayMetrics dm = new DisplayMetrics();
        Display d;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            d = QtNative.activity().getWindowManager().getDefaultDisplay();
        } else {
            d = QtNative.activity().getDisplay();
        }
        d.getRealMetrics(dm);

        // The content view's size is read as currently laid out; before the first layout its width
        // and height are 0.
        final View androidContent = QtNative.activity().findViewById(android.R.id.content);
        int screenWidth = androidContent.getWidth() - marginLeft - marginRight;
        int screenHeight = androidContent.getHeight() - marginTop - marginBottom;
        QtNative.setApplicationDisplayMetrics(dm.widthPixels, dm.heightPixels, marginLeft, marginTop, screenWidth, screenHeight, dm.xdpi, dm.ydpi, dm.scaledDensity, dm.density, d.getRefreshRate());
    }

    /**
     * Maps the native orientation codes to ActivityInfo values: 2 to sensor portrait, 3 to sensor
     * landscape, 1 to sensor and -1 to unspecified. Portrait and landscape use the sensor
     * variants, so both directions of each are allowed.
     */
    private static int toNativeOrientation(int qtOrientation) {
        int nativeOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch (qtOrientation) {
            case SCREEN_ORIENTATION_PORTRAIT:
                nativeOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                nativeOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case SCREEN_ORIENTATION_SENSOR:
                nativeOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            case SCREEN_ORIENTATION_UNSPECIFIED:
                nativeOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case SCREEN_ORIENTATION_DEFAULT:
            default: {
                // on default, set orientation as preferred by activity
                Activity activity = Utils.getQtActivity();
                // Default and unknown values use the activity's preferred orientation. A non-Calvivia
                // activity falls back to unspecified.
                if (activity instanceof CalviviaActivity) {
                    return ((CalviviaActivity)activity).getDefaultOrientation();
                }
                break;
            }
        }

        return nativeOrientation;
    }

    public static void setPreferredScreenOrientation(int orientation) {
        // Converts through toNativeOrientation and sets the result on the Qt activity directly
        // from the calling thread.
        Utils.getQtActivity().setRequestedOrientation(toNativeOrientation(orientation));
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; returns 0 when the resource is
     * missing or before Honeycomb. This is the system's configured height, not the current window
     * inset.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int resourceId = QtNative.activity().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = QtNative.activity().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Takes left, top and right from the system window insets but bottom from the stable insets.
     * Example: with window insets 0, 63, 0 and a stable bottom inset of 126, the result is Rect(0,
     * 63, 0, 126).
     */
    public static Rect getEdgeInsets() {
        // no margins for status bar style 3
        if(m_statusBarStyle == 3) {
            return new Rect(0, 0, 0, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getRootWindowInsets is null while the view is not attached to a window, which leads
            // to the zero fallback below.
            WindowInsets screenInsets = Utils.getQtActivity().getWindow().getDecorView().getRootView().getRootWindowInsets();
            if(screenInsets != null) {
                return new Rect(screenInsets.getSystemWindowInsetLeft(),
                        screenInsets.getSystemWindowInsetTop(),
                        screenInsets.getSystemWindowInsetRight(),
                        screenInsets.getStableInsetBottom());
            }
        }

        // on Android < API 23, or without window insets, no edge insets are provided
        return new Rect();
    }

    /**
     * Sends text and url joined by one space as a plain-text ACTION_SEND intent, started directly
     * without a chooser; "Hello" and "x" become "Hello x". Does nothing when there is no activity.
     */
    public static void share(String text, String url) {
        if(QtNative.activity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
        intent.setType("text/plain");
        QtNative.activity().startActivity(intent);
    }

    /**
     * Shares one file: getUriForFile turns the path into a FileProvider URI, or a file URI for
     * older targets, which is sent as EXTRA_STREAM with the given MIME type.
     */
    public static void shareFile(String message, String fileUrl, String fileMimeType) {
        if(QtNative.activity() == null) {
            return;
        }
        File file = new File(fileUrl);
        Uri uri = getUriForFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(fileMimeType);
        QtNative.activity().startActivity(intent);
    }

    public static String deviceModel() {
        return Build.MODEL;
    }

    public static String deviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns every image on external storage, oldest first by DATE_TAKEN. Returns an empty array
     * when READ_EXTERNAL_STORAGE is not declared, when it is not granted yet, or when the query
     * fails. When it is not granted, the permission is requested on Android 6 and later, and after
     * a grant the listener calls photosPermissionGranted so the native side can call again for the
     * real list.
     */
    public static Photo[] fetchGalleryPhotos(final long reference) {
        // support loading gallery photos
        if(!Utils.hasPermissionInManifest(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.w("NativeUtils", "NativeUtils.galleryPhotos requires <uses-permission android:name=\"android.permission.READ_EXTERNAL_STORAGE\"/> in AndroidManifest.xml.");
            return new Photo[0];
        }
        if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new IPluginActivityAdapter() {

            @Override
            public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Checks the permission itself instead of grantResults, because batched requests
                // share REQUEST_PERMISSION and one result may cover other permissions. The
                // listener removes itself after the first permission result either way, so a
                // denial is not asked again from here.
                if(requestCode == REQUEST_PERMISSION) {
                    if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // only if permission was granted, call C++ callback to continue loading photos
                        photosPermissionGranted(reference);
                    } else {
                        Log.w("NativeUtils", "NativeUtils.galleryPhotos: User denied read permission, cannot access photos.");
                    }
                    removeSelf();
                }
            }
        })) {
            // wait with further evaluation of photos until user has granted or denied permission
            return new Photo[0];
        }

        Uri uri;
        // From Android 10 the external volume is named explicitly; earlier versions use the fixed
        // external content URI. The content URIs below are built on the same base.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentResolver contentResolver = Utils.getQtActivity().getContentResolver();
        String[] projection = { MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN };

        Cursor imageCursor = contentResolver.query(
                uri,       // Uri
                projection, // Projection
                null,       // Selections null for all images
                null,       // Selections args
                // Ordering ASC places the oldest item in the first position in the cursor
                MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC" ); // Ordering

        if (imageCursor == null) {
            return new Photo[0];
        }

        // Create a mapping from photo id to photo
        Map<String, Photo> photos = new LinkedHashMap<>();

        // The LinkedHashMap keeps the cursor's date order for the returned array while allowing
        // lookup by id in the thumbnail pass below.
        if (imageCursor.moveToFirst()) {
            final int idColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            final int photoColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

            do {
                long id = imageCursor.getLong(idColumn);
                // Example: row id 42 gives a photoUri ending in /42 on the images base URI, and
                // "42" as id and map key.
                Uri contentUri = ContentUris.withAppendedId(uri, id);

                final Photo photo = new Photo();
                photo.id = String.valueOf(id);
                photo.photo = imageCursor.getString(photoColumn);
                photo.photoUri = contentUri.toString();

                // cache content URI in QtNative's URI map
                try {
                    // Registers the content URI by reflection in QtNative's private m_cachedUris
                    // map, keyed by its string form; if that fails, the photo is still returned
                    // and only a warning is logged.
                    java.lang.reflect.Field cachedUrisField = QtNative.class.getDeclaredField("m_cachedUris");
                    cachedUrisField.setAccessible(true);
                    Map<String, Uri> cachedUris = (Map<String, Uri>)cachedUrisField.get(null);
                    cachedUris.put(contentUri.toString(), contentUri);
                } catch(Exception e) {
                    Log.w("NativeUtils", "Could not add content URI to QtNative cache", e);
                }

                // Store the key first, so that we know for which photo we need to set the thumbnail image
                photos.put(photo.id, photo);

            } while (imageCursor.moveToNext());
        }
        // Closed before the second query; by then every image row has been copied into the map.
        imageCursor.close();

        // To retrieve the thumbnails
        String[] thumbColumns = {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID};
        // Thumbnails come from a separate table and are joined in memory by IMAGE_ID. If several
        // thumbnail rows share an image id, the last one read wins, and images without a row keep
        // a null photoThumbnail.
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbColumns, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            final int imageIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
            final int thumbColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);

            do {
                final String thumbId = cursor.getString(imageIdColumn);
                if (photos.containsKey(thumbId)) {
                    // Now get the thumbnail path from the cursor and set it into the photo object
                    Photo p = photos.get(thumbId);
                    p.photoThumbnail = cursor.getString(thumbColumn);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // We need to convert the map to an array to pass the data to Qt
        return photos.values().toArray(new Photo[photos.size()]);
    }

    /**
     * Writes the vCard text to contacts.vcf in the cache directory, exposes it through the
     * FileProvider and opens it with ACTION_VIEW as text/vcard. Returns true once the activity is
     * started; false when there is no activity, the write fails, or the provider is missing or
     * does not cover the cache directory. storeContactsFinished is sent whatever result code the
     * started activity returns.
     */
    public static boolean storeContacts(final long reference, String vcard) {
        if(QtNative.activity() == null) {
            return false;
        }

        File contactsFile;
        try {
            // write vCard data to file
            contactsFile = new File(Utils.getQtActivity().getCacheDir(), "contacts.vcf");
            // Overwrites cache/contacts.vcf on each call, written as UTF-8.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(contactsFile), StandardCharsets.UTF_8))) {
                writer.write(vcard);
            }
        } catch(Exception e) {
            return false;
        }

        // share the file through the file provider
        String packageName = Utils.getQtActivity().getApplicationInfo().packageName;

        Uri contentUri;
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside its
            // configured paths; any other failure is logged as a missing provider entry.
            contentUri = FileProvider.getUriForFile(Utils.getQtActivity(), packageName + ".fileprovider", contactsFile);
        } catch (IllegalArgumentException e) {
            Log.w("NativeUtils", "NativeUtils.storeContacts() requires to add <cache-path name=\"cache\" path=\".\"/> tag in android/res/xml/file_paths.xml since Android 7.0. See https://docs.example/nativeutils/#storeContacts-method for more details.");
            return false;
        } catch (Exception e) {
            Log.w("NativeUtils", "NativeUtils.storeContacts() requires to add a <provider> tag in AndroidManifest since Android 7.0. See https://docs.example/nativeutils/#storeContacts-method for more details.");
            return false;
        }

        // The read grant lets the receiving app open the content URI without a storage permission
        // of its own.
        Intent vCardIntent = new Intent(Intent.ACTION_VIEW)
                                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .setDataAndType(contentUri, "text/vcard");

        // Registered before the activity starts, so the result cannot arrive without a listener;
        // it removes itself after handling REQUEST_IMPORT_CONTACT once.
        CalviviaHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
            @Override
            public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
                if(requestCode == REQUEST_IMPORT_CONTACT) {
                    storeContactsFinished(reference); // just report back to Qt that the operation was executed, since the user completed it on their own
                    removeSelf();
                }
            }
        });

        Utils.getQtActivity().startActivityForResult(vCardIntent, REQUEST_IMPORT_CONTACT);
        return true;
    }

    /**
     * Returns all contacts sorted by display name, one Contact per row. Like fetchGalleryPhotos,
     * it returns an empty array while READ_CONTACTS is undeclared or not granted yet, and reports
     * a later grant through contactsPermissionGranted. Each contact that has a phone number costs
     * four extra queries: phones, emails, organization and postal addresses.
     */
    public static Contact[] getContacts(final long reference, boolean includeContactDetails) {
        // add support for loading contacts
        if(!Utils.hasPermissionInManifest(Manifest.permission.READ_CONTACTS)) {
            Log.w("NativeUtils", "NativeUtils.contacts requires <uses-permission android:name=\"android.permission.READ_CONTACTS\"/> in AndroidManifest.xml.");
            return new Contact[0];
        }
        if(!checkAndRequestPermission(new String[] {Manifest.permission.READ_CONTACTS}, new IPluginActivityAdapter() {
            @Override
            public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if(requestCode == REQUEST_PERMISSION) {
                    if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // only if permission was granted, call C++ callback to continue loading contacts
                        contactsPermissionGranted(reference);
                    } else {
                        Log.w("NativeUtils", "NativeUtils.contacts: User denied contacts permission, cannot read contacts.");
                    }
                    removeSelf();
                }
            }
        })) {
            // wait with further evaluation of contacts until user has granted or denied permission
            return new Contact[0];
        }

        ContentResolver contentResolver = Utils.getQtActivity().getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, ContactsContract.Contacts.DISPLAY_NAME );

        if(cursor == null) {
            return new Contact[0];
        }

        // The array is sized from the row count and filled in cursor order.
        Contact[] contacts = new Contact[cursor.getCount()];
        int contactCounter = 0;
        while (cursor.moveToNext()) {
            Contact contact = new Contact();

            final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            final int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            final int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            contact.name = name;

            // Contacts without a phone number skip all detail queries, so their phone, email,
            // company and address fields keep the empty defaults from Contact.
            if (hasPhoneNumber > 0) {
                final Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {String.valueOf(contactId)}, null);
                // If the cursor returned is valid, get the phone number

                if (phoneCursor != null) {
                    // With details, both arrays get one slot per phone row. Without details, only
                    // the first number is copied into phoneNumber and the loop stops.
                    if(includeContactDetails) {
                        contact.phoneNumbers = new String[phoneCursor.getCount()];
                        contact.phoneNumberTypes = new String[phoneCursor.getCount()];
                    }

                    int counter = 0;
                    while (phoneCursor.moveToNext()) {
                        // a contact can have multiple numbers
                        String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        if(!includeContactDetails) {
                            contact.phoneNumber = number;
                            break;
                        } else {
                            int numberType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String label = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                            contact.phoneNumbers[counter] = number;
                            // getTypeLabel turns the type code into localized text, or returns the
                            // custom label when the type is the custom one; TYPE_MOBILE, for
                            // example, gives the platform's text for mobile.
                            contact.phoneNumberTypes[counter] = ContactsContract.CommonDataKinds.Phone.getTypeLabel(Utils.getQtActivity().getResources(), numberType, label).toString();
                            counter++;
                        }
                    }
                    phoneCursor.close();
                }

                // Query and loop for every email of the contact
                final Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {String.valueOf(contactId)}, null);

                if (emailCursor != null) {
                    // Emails are collected only with details; otherwise the loop breaks on the
                    // first row and emailAddresses stays empty.
                    if(includeContactDetails) contact.emailAddresses = new String[emailCursor.getCount()];

                    int counter = 0;
                    while (emailCursor.moveToNext()) {
                        if(!includeContactDetails)
                            break;
                        contact.emailAddresses[counter] = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        counter++;
                    }
                    emailCursor.close();
                }

                // Organization and postal rows live in the generic Data table and are told apart
                // by MIMETYPE; only the first organization row's company is used.
                String WHERE =
                        ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?";
                String[] WHERE_PARAMS = new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

                final Cursor organizationCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        null,
                        WHERE,
                        WHERE_PARAMS, null);

                if (organizationCursor != null) {
                    if (organizationCursor.moveToFirst()) {
                        contact.company = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    }
                    organizationCursor.close();
                }

                String WHERE_POSTAL =
                        ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?";
                String[] WHERE_PARAMS_POSTAL = new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

                final Cursor postalCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        null,
                        WHERE_POSTAL,
                        WHERE_PARAMS_POSTAL, null);

                if (postalCursor != null) {
                    // Addresses are read whether or not details were requested, one Address per
                    // postal row.
                    contact.addresses = new Address[postalCursor.getCount()];
                    int postalAddressCounter = 0;

                    while(postalCursor.moveToNext()) {
                        Address address = new Address();

                        address.country = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        address.region = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        address.city = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        address.street = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        address.zip = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

                        contact.addresses[postalAddressCounter] = address;
                        postalAddressCounter++;
                    }

                    postalCursor.close();
                }

            }

            // store loaded contact in contacts array
            contacts[contactCounter] = contact;
            contactCounter++;
        }

        cursor.close();

        return contacts;
    }

    public static String getPhoneNumber(final long reference) {
        if(!Utils.hasPermissionInManifest(Manifest.permission.READ_PHONE_STATE)) {
            // cannot read phone number because READ_PHONE_STATE permission is missing
            Log.w("NativeUtils", "NativeUtils.phoneNumber requires <uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/> in AndroidManifest.xml.");
            return "";
        }
        if(checkAndRequestPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, new IPluginActivityAdapter() {
            @Override
            public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if(requestCode == REQUEST_PERMISSION) {
                    if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // only if permission was granted, call C++ callback to continue loading phone number
                        phoneNumberPermissionGranted(reference);
                    }
                    removeSelf();
                }
            }
        })) {
            TelephonyManager tMgr = (TelephonyManager) Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                return tMgr.getLine1Number();
            }
            Log.w("NativeUtils", "NativeUtils.phoneNumber: TelephonyManager not available, cannot read phone number.");
        } else {
            Log.w("NativeUtils", "NativeUtils.phoneNumber: User denied phone state permission, cannot read phone number.");
        }

        return "";
    }

    /**
     * Returns the SIM country code as the telephony service reports it, a lowercase two-letter ISO
     * code.
     */
    public static String getPhoneCountryIso() {
        // get countryISO of user's SIM card
        TelephonyManager tm = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    /**
     * Starts another installed app by package name. Returns false when there is no activity or the
     * package has no launch intent, for example when it is not installed; true once startActivity
     * was called.
     */
    public static boolean openApp(String packageName) {
        if(QtNative.activity() == null)
            return false;
        Intent launchIntent = QtNative.activity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
            return false;

        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        QtNative.activity().startActivity(launchIntent);
        return true;
    }

    /**
     * Queries the image's ORIENTATION column and returns the first row's value in degrees, or -1
     * when the cursor is null or empty. A value of 0 means no rotation, which resolvePhotoUri
     * treats like -1.
     */
    public static int getImageOrientation(Uri imageUri){
        int rotate = -1; //-1 means not rotate
        Cursor cur = Utils.getQtActivity().getContentResolver().query(imageUri,
                new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    rotate = cur.getInt(0);
                }
            } finally {
                cur.close();
            }
        }
        return rotate;
    }

    // resolve a content:// URI into a local file at the given path, by copying the image data
    // (rotating the image if the content provides an orientation);
    // returns the file path, or an empty string on error
    public static String resolvePhotoUri(Object uri, String filePath) {
        // The argument must be an android.net.Uri; a URI without an authority returns "" without
        // touching any file.
        final String authority = ((Uri) uri).getAuthority();

        if (authority != null) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = Utils.getQtActivity().getContentResolver().openInputStream((Uri) uri);
                outputStream = new FileOutputStream(filePath);

                // also rotate image, so that the stored file has the image in the correct orientation
                int rotationDegrees = getImageOrientation((Uri) uri);
                // Only a positive orientation triggers decoding: the bitmap is rotated by that
                // many degrees and written as JPEG at quality 80, so 90 turns a 4000x3000 image
                // into 3000x4000. Otherwise the bytes are copied unchanged and the file keeps the
                // source format.
                if(rotationDegrees > 0) {
                    // apply rotation
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationDegrees);
                    Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    image.recycle();
                    rotatedImage.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                } else {
                    // just store image file
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }

                return filePath;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Creates an empty, uniquely named file in the app's internal files directory, named JPEG_
     * plus a local yyyyMMdd_HHmmss stamp, an underscore, a random part added by createTempFile,
     * and .jpg.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Utils.getQtActivity().getFilesDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Starts the camera app to write a photo into a new file and reports the outcome through
     * cameraImageCallback. If the manifest declares CAMERA and it is not granted, the method only
     * starts the permission request and returns; after a grant the listener calls
     * startCameraPicture again, which creates a fresh file and listener. A null file URI reports
     * failure at once; an IOException while creating the file is only printed, with no callback.
     */
    public static void startCameraPicture(final long reference) {
        // fire up camera app, store picture into a new image file
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            final File destinationFile = createImageFile();
            Uri destinationUri = getUriForFile(destinationFile);

            if(destinationUri == null) {
                // report failure, no activity result will follow
                cameraImageCallback(reference, false, "");
                return;
            }

            // One listener serves both outcomes: the camera result for REQUEST_IMAGE and the
            // permission result.
            CalviviaHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {

                @Override
                public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == REQUEST_IMAGE) {
                        if (resultCode == Activity.RESULT_OK) {
                            // On success the file is reported as a file URI string, not as the
                            // content URI handed to the camera.
                            cameraImageCallback(reference, true, Uri.fromFile(destinationFile).toString());
                        } else {
                            cameraImageCallback(reference, false, "");
                        }
                        removeSelf();
                    }
                }

                @Override
                public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // The listener removes itself before checking anything, so any permission
                    // result ends it; a granted retry registers a new one.
                    removeSelf();
                    if (requestCode == REQUEST_PERMISSION) {
                        if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            // The retry is posted rather than called inline, so it runs on this
                            // looper after the current listener callback returns.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    startCameraPicture(reference);
                                }
                            });
                        } else { // permission denied
                            Log.w("NativeUtils","CAMERA permission denied - can't use NativeUtils.displayCameraPicker()");
                        }
                    }
                }
            });

            // checkAndRequestPermission stores the non granted permissions on the m_requestPermissions set
            // and calls requestPermissions() after a short delay;
            // the real result is returned in onPluginRequestPermissionsResult later
            if (Utils.hasPermissionInManifest(Manifest.permission.CAMERA) && !checkAndRequestPermission(new String[] {Manifest.permission.CAMERA}, null)) {
                return;
            }

            // EXTRA_OUTPUT makes the camera write the full image to destinationUri; the result
            // intent's data is not read.
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri); // OUTPUT redirects the result into the uri
            Utils.getQtActivity().startActivityForResult(takePicture, REQUEST_IMAGE);
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
    }

    /**
     * Builds a content URI through the FileProvider registered as the package name plus
     * ".fileprovider". If that fails and the app targets an SDK below Android 7.0, a file URI is
     * used instead; for newer targets it logs and returns null. If the package info cannot be
     * read, it logs and returns null as well.
     */
    private static Uri getUriForFile(File file) {
        // use this function to provide Uris when storing pictures for example
        String packageName = Utils.getQtActivity().getApplicationInfo().packageName;

        Uri fallbackUri = null;
        try {
            fallbackUri = FileProvider.getUriForFile(Utils.getQtActivity(), packageName + ".fileprovider", file);
        } catch (Exception e) {
            try {
                ApplicationInfo info = Utils.getQtActivity().getPackageManager().getApplicationInfo(packageName, 0);
                if(info.targetSdkVersion < Build.VERSION_CODES.N) {
                    // case: Android < 7.0: we can use file-uris
                    fallbackUri = Uri.fromFile(file);
                } else {
                    Log.w("NativeUtils", "NativeUtils requires to add a <provider> tag in AndroidManifest since Android 7.0.");
                    return null;
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.e("NativeUtils", "getUriForFile() NameNotFoundException", e);
            }
        }
        return fallbackUri;
    }

    /**
     * Returns true only if every permission is already granted, stopping at the first missing one.
     * Otherwise, on Android 6 and later, it registers the optional callback and queues all given
     * permissions, granted ones included, for one batched request; below Android 6 it returns
     * false without requesting anything or registering the callback.
     */
    private static boolean checkAndRequestPermission(String[] permissions, IPluginActivity requestPermissionCallback) {
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            boolean granted = (ContextCompat.checkSelfPermission(Utils.getQtActivity(), permission) ==
                    PackageManager.PERMISSION_GRANTED);

            if (!granted) {
                permissionsGranted = false;
                break;
            }
        }

        if(permissionsGranted == false) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(requestPermissionCallback != null)
                    CalviviaHelper.getInstance().addPluginActivityListener(requestPermissionCallback);
                requestPermissions(permissions);
            }
        }

        return permissionsGranted;
    }

    private static void requestPermissions(String[] permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Example: the gallery and contacts loaders call within 100 ms; both permissions enter
            // the set, the first posted runnable requests them together and clears the set, and
            // the second runnable finds the set empty and does nothing.
            m_requestPermissions.addAll(Arrays.asList(permissions));

            // batch request permissions calls, so we can also grant multiple permissions at once
            // if called in parallel
            Handler handler = new Handler(Looper.getMainLooper());
            // wait for the defined ms -> all subsequent permissions will be added to m_requestPermissions
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // request all permissions at once
                    if (!m_requestPermissions.isEmpty()) {
                        // Runs on the main looper; the set is cleared right after the request, so
                        // permissions queued later start a new batch.
                        Utils.getQtActivity().requestPermissions(m_requestPermissions.toArray(new String[m_requestPermissions.size()]), REQUEST_PERMISSION);
                        m_requestPermissions.clear();
                    }
                }
            }, 100);
        }
    }


    /**
     * Opens the file in whichever app handles ACTION_VIEW for its URI, granting read access to
     * that URI. No MIME type is set, so the receiving app is chosen from the URI alone. Returns
     * false and logs when starting the activity throws, for example when no app can handle it.
     */
    public static boolean openFile(String fileUrl) {
        // support opening a file with the default app for this file type
        File file = new File(fileUrl);
        Uri contentUri = getUriForFile(file);

        try {
            Log.d("NativeUtils", "Opening file with URI: " + contentUri);
            Utils.getQtActivity().startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(contentUri)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch(Exception e) {
            Log.w("NativeUtils", "Cannot open file: " + fileUrl, e);
            return false;
        }
    }

    // Encrypted preferences / keychain store

    // cache for encrypted shared preferences instance
    private static SharedPreferences m_prefEnc = null;
    /**
     * Built on first use from the application context and reused afterwards; synchronized so
     * concurrent first calls create only one instance.
     */
    private static synchronized SharedPreferences getPrefEnc() {
        if(m_prefEnc == null) {
            m_prefEnc = WasistoEncryptedSharedPreferences.getContextDefaultEncryptedSharedPreferences(Utils.getQtActivity().getApplicationContext());
        }

        return m_prefEnc;
    }

    /**
     * apply updates the in-memory values at once and writes to storage later, so a following
     * getKeychainValue already sees the new value.
     */
    private static void setKeychainValue(String key, String value) {
        SharedPreferences.Editor editor = getPrefEnc().edit();
        editor.putString(key, value);
        editor.apply(); // store changeset asynchronously
    }

    /**
     * A missing key reads as "", so an empty stored value and a missing key cannot be told apart.
     */
    private static String getKeychainValue(String key) {
        return getPrefEnc().getString(key, "");
    }

    private static void clearKeychainValue(String key) {
        SharedPreferences.Editor editor = getPrefEnc().edit();
        // Removal is applied the same asynchronous way as setting a value.
        editor.remove(key);
        editor.apply(); // store changeset asynchronously
    }

    // url resolve functions

    public static String getFileNameForUri(final String uriString) {
        // Takes the provider's display name for the URI, falls back to temp_file when there is
        // none, and appends an extension from the content's MIME type when the name has no dot.
        // Example: a display name report with type application/pdf gives report.pdf, while
        // archive.tar.gz is kept as it is.
        Uri uri = Uri.parse(uriString);
        Context context = CalviviaApplication.getContext();
        String fileNamePlusExt = getFileNameFromCursor(uri, context);

        if(fileNamePlusExt == null || fileNamePlusExt.isEmpty()) {
            fileNamePlusExt = "temp_file";
        }

        // add extension if missing
        if(!fileNamePlusExt.contains(".")) {
            fileNamePlusExt += getFileExtension(uri, context);
        }

        return fileNamePlusExt;
    }

    /**
     * Returns the extension with a leading dot, or "" when MimeTypeMap knows no extension for the
     * type.
     */
    private static String getFileExtension(Uri uri, Context context) {
        // derive the extension from the mime type of the content
        String type = context.getContentResolver().getType(uri);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if(extension == null) {
            return "";
        }
        return "." + extension;
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or null when the query gives no cursor, no rows
     * or no such column; the cursor is closed in every case.
     */
    private static String getFileNameFromCursor(Uri uri, Context context) {
        Cursor fileCursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        try {
            if (fileCursor != null && fileCursor.moveToFirst()) {
                int cIndex = fileCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (cIndex != -1) {
                    return fileCursor.getString(cIndex);
                }
            }
        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
        }
        return null;
    }

    // generic file dialog activities
    public static void startActivityForResult(Intent intent, final int requestCode, final long nativeReceiver) {
        // Registers a listener for exactly this request code before starting the activity; it
        // forwards the result code and data to activityResultReceived with nativeReceiver and
        // removes itself. Two pending calls with the same request code would both react to the
        // first result with that code.
        CalviviaHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
            @Override
            public void onPluginActivityResult(int nativeRequestCode, int nativeResultCode, Intent nativeData) {
                if(nativeRequestCode == requestCode) {
                    activityResultReceived(nativeReceiver, requestCode, nativeResultCode, nativeData);
                    removeSelf();
                }
            }
        });
        Utils.getQtActivity().startActivityForResult(intent, requestCode);
    }

    // NFC

    private static boolean isNfcAvailable() {
        // check for NFC support
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(Utils.getQtActivity());
        // Returns false with a warning when the device has no NFC adapter or NFC is switched off,
        // and true only when the adapter exists and is enabled.
        if(adapter == null) {
            Log.w("NativeUtils", "Error: This device does not support NFC");
            return false;
        }
        if(adapter.isEnabled() == false) {
            Log.w("NativeUtils", "Error: NFC is disabled on this device");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Renders one zero-based page of a local PDF file into a new ARGB bitmap, returning null when
     * the file cannot be opened or the index is out of range. Size: two positive targets give that
     * exact size, one positive target with the other 0 scales the other side by the page's aspect
     * ratio, and anything else uses the page's own size. Example: a 612x792 page with width 300
     * and height 0 gives 300 by round(792*300/612) = 388.
     */
    public static Bitmap getPdfBitmap(String pdfFileName, int pageIndex, int destinationW, int destinationH) {
        ContentResolver resolver = Utils.getQtActivity().getContentResolver();
        Uri pdfUri = Uri.fromFile(new File(pdfFileName));

        // Open the file for read access
        PdfRenderer pdfRenderer;
        try {
            // The file URI is opened read-only through the content resolver; PdfRenderer takes
            // over the descriptor and closes it when the renderer is closed.
            ParcelFileDescriptor parcelPdf = resolver.openFileDescriptor(pdfUri, "r");
            pdfRenderer = new PdfRenderer(parcelPdf);
        } catch (Exception e) {
            Log.w("NativeUtils", "Error: PDF file not opened: " + pdfUri);
            return null;
        }

        // Check page index
        if (pageIndex < 0 || pageIndex >= pdfRenderer.getPageCount()) {
            Log.w("NativeUtils", "Error: PDF page number out of bounds");
            pdfRenderer.close();
            return null;
        }

        // Open page specified by page_index
        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);

        float scaleW = page.getWidth();
        float scaleH = page.getHeight();
        if (destinationW>0 && destinationH>0) {
            scaleW=destinationW;
            scaleH=destinationH;
        } else if (destinationW>0 && destinationH==0) {
            scaleW=destinationW;
            scaleH*=scaleW/page.getWidth();
        } else if (destinationW==0 && destinationH>0) {
            scaleH=destinationH;
            scaleW*=scaleH/page.getHeight();
        }

        // Create a bitmap with the target size
        Bitmap bitmap = Bitmap.createBitmap(Math.round(scaleW), Math.round(scaleH) , Bitmap.Config.ARGB_8888);
        // Render PDF page to bitmap
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // Close page object
        page.close();
        // Close PdfRenderer object
        pdfRenderer.close();

        return bitmap;
    }

    // NFC transmission
    private static void startNfcNdefSession(final long nativeObjectNfcNdefPayloadDetectedCallback, String message) {
        // Enables NFC reader mode for tag types A, B, F and V on the UI thread and reports each
        // NDEF tag through nfcNdefPayloadDetectedCallback, with the tag id as hex text. A missing
        // or disabled adapter is reported through nfcNdefErrorCallback, and no session starts
        // then.
        final Activity activity = Utils.getQtActivity();
        com.calvivia.plugins.Utils.log("NativeUtils", "Request new NFC session");
        activity.runOnUiThread(new Runnable() {
            public void run() {

                // check for NFC support
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
                if(adapter == null) {
                    Log.w("NativeUtils", "Error: This device does not support NFC");
                    nfcNdefErrorCallback(nativeObjectNfcNdefPayloadDetectedCallback, "NFC not supported on this device");
                    return;
                }
                if(adapter.isEnabled() == false) {
                    Log.w("NativeUtils", "Error: NFC is disabled on this device");
                    nfcNdefErrorCallback(nativeObjectNfcNdefPayloadDetectedCallback, "NFC disabled on this device");
                    return;
                }

                NfcAdapter.ReaderCallback readerCallback = new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag sourceTag) {
                        com.calvivia.plugins.Utils.log("NativeUtils", "Detected new NFC tag");
                        final List<String> techList = Arrays.asList(sourceTag.getTechList());
                        // Tags without the Ndef technology only produce a log line and no
                        // callback.
                        if (techList.contains(Ndef.class.getName())) {
                            Ndef ndef = Ndef.get(sourceTag);

                            String deviceSerial = Utils.bytesToHexString(sourceTag.getId());

                            String ndefContent = "";
                            // The cached message is the one read when the tag was discovered; a
                            // missing or empty message still sends the callback, with an empty
                            // payload. Payload bytes are decoded with the platform default
                            // charset, which on Android is UTF-8.
                            if (ndef != null && ndef.getCachedNdefMessage() != null && ndef.getCachedNdefMessage().getRecords() != null && ndef.getCachedNdefMessage().getRecords().length > 0) {
                                // only the payload of the first record is returned
                                ndefContent = new String(ndef.getCachedNdefMessage().getRecords()[0].getPayload());
                            } else {
                                Log.w("NativeUtils", "Warning: Empty NDEF payload");
                            }

                            nfcNdefPayloadDetectedCallback(nativeObjectNfcNdefPayloadDetectedCallback, ndefContent, deviceSerial);
                        } else {
                            // other tag technologies are not supported here
                            Log.w("NativeUtils", "Error: Can't find NDEF message in payload");
                        }
                    }
                };

                com.calvivia.plugins.Utils.log("NativeUtils", "Begin new NFC session");
                Bundle options = new Bundle();
                //set sleep to wait 250 ms for next tag
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                // Reader mode stays enabled for any number of tags until stopNfcNdefSession
                // disables it; the platform sounds are turned off by the last flag.
                adapter.enableReaderMode(activity, readerCallback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, options);

                // mark NFC session as active in C++ code
                nfcNdefActiveCallback(nativeObjectNfcNdefPayloadDetectedCallback, true);
            }
        });
    }

    /**
     * Disables reader mode on the UI thread and reports the session inactive. It runs the same
     * adapter checks as the start, so if NFC was switched off in between it reports an error
     * instead of the inactive state.
     */
    private static void stopNfcNdefSession(final long nativeObjectNfcNdefPayloadDetectedCallback) {
        final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // check for NFC support
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
                if(adapter == null) {
                    Log.w("NativeUtils", "Error: This device does not support NFC");
                    nfcNdefErrorCallback(nativeObjectNfcNdefPayloadDetectedCallback, "NFC not supported on this device");
                    return;
                }
                if(adapter.isEnabled() == false) {
                    Log.w("NativeUtils", "Error: NFC is disabled on this device");
                    nfcNdefErrorCallback(nativeObjectNfcNdefPayloadDetectedCallback, "NFC disabled on this device");
                    return;
                }

                // cancel open NFC session
                com.calvivia.plugins.Utils.log("NativeUtils", "Cancel open NFC session");
                adapter.disableReaderMode(activity);
                nfcNdefActiveCallback(nativeObjectNfcNdefPayloadDetectedCallback, false);
            }
        });
    }

    // Network state and service discovery

    // Listens to connectivity changes with type WIFI or CELLULAR
    private static ConnectivityManager.NetworkCallback s_networkCallback;

    /**
     * Registers one callback for networks with internet capability over Wi-Fi or cellular, then
     * reports the current type once. A second call while monitoring is active is ignored, so later
     * changes go only to the first nativeNetworkReceiver. Each callback recomputes the type from
     * the active network, not from the network it was handed.
     */
    public static void enableNetworkStateMonitoring(final long nativeNetworkReceiver) {
        if(s_networkCallback != null) {
            Log.w("NativeUtils", "Network state already monitored.");
            return;
        }

        com.calvivia.plugins.Utils.log("NativeUtils", "Enable network state monitoring.");
        s_networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Network available: " + network);
                updateConnectionType(nativeNetworkReceiver);
                super.onAvailable(network);
            }

            @Override
            public void onLost(final Network network) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Network lost: " + network);
                updateConnectionType(nativeNetworkReceiver);
                super.onLost(network);
            }

            @Override
            public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Network capabilities changed: " + network + " - " + networkCapabilities);
                updateConnectionType(nativeNetworkReceiver);
                super.onCapabilitiesChanged(network, networkCapabilities);
            }
        };

        // Several transport types in one request match a network that has any of them.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        ConnectivityManager connectivityManager = (ConnectivityManager)Utils.getQtActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(request, s_networkCallback);

        // report initial connectivity type
        updateConnectionType(nativeNetworkReceiver);
    }

    /**
     * Unregisters and clears the callback so enableNetworkStateMonitoring can register again;
     * without active monitoring it only logs.
     */
    public static void disableNetworkStateMonitoring() {
        if(s_networkCallback == null) {
            Log.w("NativeUtils", "Network state not currently monitored.");
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)Utils.getQtActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(s_networkCallback);
        s_networkCallback = null;
    }

    /**
     * The active discovery listener, or null when there is none; isNetworkServiceDiscoveryActive
     * reads it, and a failed start, stopNetworkServiceDiscovery and onDiscoveryStopped clear it.
     */
    private static NsdManager.DiscoveryListener s_nsdListener;

    /**
     * Starts DNS-SD discovery for serviceType and reports found and lost services as maps through
     * the native callbacks. Only one discovery runs at a time; a second start while the listener
     * is set only logs. The active state reaches the native side through onDiscoveryStarted and
     * onDiscoveryStopped, not when this method returns.
     */
    public static void startNetworkServiceDiscovery(final long nativeNetworkReceiver, String serviceType) {
        if(s_nsdListener != null) {
            Log.w("NativeUtils", "Network service discovery already active. Use stopServiceDiscovery() before starting another search.");
            return; // ignore for now
        }

         NsdManager nsd = (NsdManager) Utils.getQtActivity().getApplicationContext().getSystemService(Context.NSD_SERVICE);
        if(nsd == null) {
            Log.w("NativeUtils", "Network service discovery not available.");
            return;
        }

        // instantiate a new DiscoveryListener
        s_nsdListener = new NsdManager.DiscoveryListener() {
            // Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String serviceType) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Service discovery started.");
                networkServiceDiscoveryActiveChanged(nativeNetworkReceiver, true);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Start service discovery failed: " + serviceType + ", " + errorCode);
                // The error is sent as a single-entry map from "errorCode" to the code; clearing
                // the listener lets a new start be tried.
                networkServiceDiscoveryFailed(nativeNetworkReceiver, Collections.singletonMap("errorCode", errorCode));
                s_nsdListener = null; // reset listener as discovery didn't start at all
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.w("NativeUtils", "Stop service discovery failed: " + serviceType + ", " + errorCode);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // The map is built from the unresolved info and shared with the resolve listener,
                // which adds to it, so each found service is sent once, either resolved or marked
                // unresolved.
                HashMap<String, Object> serviceData = new HashMap<>();
                serviceData.put("name", service.getServiceName());
                serviceData.put("type", service.getServiceType());
                serviceData.put("port", service.getPort());

                // Every found service is resolved first; the found event reaches the native side
                // only after the resolve attempt ends.
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                        com.calvivia.plugins.Utils.log("NativeUtils", "Network service resolve failed: " + service + "/" + errorCode);
                        // report found service without resolved details
                        serviceData.put("resolved", false);
                        networkServiceDiscovered(nativeNetworkReceiver, serviceData);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo service) {
                        // Update service data with fully resolved details
                        com.calvivia.plugins.Utils.log("NativeUtils", "Network service resolved: " + service);
                        // Attributes are TXT record values decoded as UTF-8 and keyed by name; the
                        // bytes of "1" under key v become v = "1".
                        serviceData.put("hostName", service.getHost().getHostName());

                        HashMap<String, String> attributes = new HashMap<>();
                        for (Map.Entry<String, byte[]> entry : service.getAttributes().entrySet()) {
                            attributes.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
                        }
                        serviceData.put("attributes", attributes);
                        serviceData.put("resolved", true);

                        networkServiceDiscovered(nativeNetworkReceiver, serviceData);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Network service lost: " + service);

                // Lost services are reported with name, type and port only, since they are not
                // resolved again.
                HashMap<String, Object> serviceData = new HashMap<>();
                serviceData.put("name", service.getServiceName());
                serviceData.put("type", service.getServiceType());
                serviceData.put("port", service.getPort());
                networkServiceRemoved(nativeNetworkReceiver, serviceData);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                com.calvivia.plugins.Utils.log("NativeUtils", "Service discovery stopped.");
                // This also runs after stopNetworkServiceDiscovery already cleared the listener.
                // The inactive notification is only sent from here. A late stop of an earlier
                // discovery leaves a newer one alone.
                if (s_nsdListener != null && s_nsdListener != this) {
                    return;
                }
                s_nsdListener = null; // set it to null on success, in that case it can be called again
                networkServiceDiscoveryActiveChanged(nativeNetworkReceiver, false);
            }
        };

        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, s_nsdListener);
    }

    /**
     * Stops the active discovery and clears the listener at once, so
     * isNetworkServiceDiscoveryActive is false before the platform confirms. The inactive callback
     * follows from onDiscoveryStopped, whose check passes with the field now null. Example: stop
     * A, start B, then A's stop confirmation arrives; the field holds B, so A's callback returns
     * and leaves B running.
     */
    public static void stopNetworkServiceDiscovery() {
        if(isNetworkServiceDiscoveryActive() == false) {
            Log.w("NativeUtils", "Network service discovery not active. Use startServiceDiscovery() to start searching.");
            return;
        }

        NsdManager nsd = (NsdManager)Utils.getQtActivity().getApplicationContext().getSystemService(Context.NSD_SERVICE);
        if(nsd == null) {
            Log.w("NativeUtils", "Network service discovery not available.");
            return;
        }

        nsd.stopServiceDiscovery(s_nsdListener);
        s_nsdListener = null; // set it to null immediately, it cannot be called again meanwhile
    }

    /**
     * True from a start until a failed start, a stop or a stop confirmation clears the listener,
     * even before onDiscoveryStarted has run.
     */
    public static boolean isNetworkServiceDiscoveryActive() {
        return s_nsdListener != null;
    }

    /**
     * Computes the type once and pushes it to the native side even when it is unchanged, so
     * repeated callbacks may send the same value.
     */
    private static void updateConnectionType(final long nativeNetworkReceiver) {
        String type = getConnectionType();
        com.calvivia.plugins.Utils.log("NativeUtils", "Network type changed to: " + type);
        connectionTypeChanged(nativeNetworkReceiver, type);
    }

    /**
     * Describes the active network: "wifi", a cellular generation from getCellularConnectionType,
     * "unknown" for other transports such as ethernet, or "none" when no active network is
     * connected.
     */
    public static String getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager)Utils.getQtActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnected()) {
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return getCellularConnectionType(netInfo.getSubtype());
                default:
                    return "unknown";
            }
        }
        return "none";
    }

    /**
     * Groups the telephony subtype into 2g, 3g, 4g or 5g; any subtype not listed, such as
     * NETWORK_TYPE_UNKNOWN, is logged and reported as "cellular". Example: NETWORK_TYPE_HSPAP
     * gives "3g" and NETWORK_TYPE_LTE gives "4g".
     */
    private static String getCellularConnectionType(int networkSubtype) {
        switch (networkSubtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                com.calvivia.plugins.Utils.log("NativeUtils", "Unknown cell network type: " + networkSubtype);
                return "cellular";
        }
    }
}
