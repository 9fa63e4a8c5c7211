/*
 * Reports the display's orientation and physical resolution. Orientation comes from comparing the
 * current rotation with the default display's width and height, which also shows the device's
 * natural orientation; the result is collapsed into three Orientation values. Resolution takes the
 * panel size, either from device-specific sources on older releases or from the first supported
 * display mode, and orders the two numbers by that orientation.
 */
package pritator.player.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import media.topaz.core.data.Orientation;

public class DisplayStats {
    private static final String TAG = "DisplayStats";

    public static Orientation getDisplayOrientation(Context context) {
        int orientation = getScreenOrientation(context);
        // Both landscape constants and any unexpected value map to horizontal, so only the two
        // portrait cases give vertical orientations.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return Orientation.reverseVertical;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return Orientation.vertical;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            default:
                return Orientation.horizontal;
        }
    }

    /**
     * Returns an ActivityInfo constant describing how the screen is currently turned, not what the
     * activity requested.
     */
    private static int getScreenOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // These are the usable-area metrics in the current rotation; only whether width or height
        // is larger matters here.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Example: a phone at ROTATION_90 reporting 2340x1080 has width > height after a quarter
        // turn, so its natural orientation is portrait and the first switch returns landscape.
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    // Reached only for rotation values outside the four Surface constants.
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " + "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Example: a TV at ROTATION_0 reporting 1920x1080 fails both tests and yields
            // landscape here; a square 1000x1000 screen always lands here because neither side is
            // strictly larger.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " + "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Example: a first mode of 3840x2160 with horizontal orientation gives "3840x2160", while a
     * vertical orientation gives "2160x3840". Any case other than horizontal with width >= height
     * swaps the numbers.
     */
    public static String getDisplayPhysicalResolution(Context context) {
        Point displaySize = getDisplaySize(context);
        boolean isDisplayHorizontal = getDisplayOrientation(context) == Orientation.horizontal;
        boolean isWidthGreaterHeight = displaySize.x >= displaySize.y;

        if (isDisplayHorizontal && isWidthGreaterHeight) {
            return displaySize.x + "x" + displaySize.y;
        } else {
            return displaySize.y + "x" + displaySize.x;
        }
    }

    private static Point getDisplaySize(Context context) {
        // Only below API 25 are the two device-specific sources tried; newer releases always use
        // the display mode.
        if (Build.VERSION.SDK_INT < 25) {
            // Sony BRAVIA TVs with a 4K panel
            if ("Sony".equals(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("BRAVIA") &&
                    context.getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
                return new Point(3840, 2160);
            }
            // NVIDIA SHIELD exposes the output size in the sys.display-size system property
            if ("NVIDIA".equals(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.contains("SHIELD")) {
                String sysDisplaySize = null;
                try {
                    // SystemProperties is reached by reflection; any failure is logged and leaves
                    // the value null, which skips parsing.
                    Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                    sysDisplaySize = (String) systemProperties
                            .getMethod("get", String.class)
                            .invoke(systemProperties, "sys.display-size");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read sys.display-size", e);
                }
                // Only "WIDTHxHEIGHT" with two positive integers is accepted, e.g. "3840x2160"
                // gives Point(3840, 2160). Values like "3840x2160x60", "abc" or "0x0" are logged
                // and fall through to the display mode.
                if (!TextUtils.isEmpty(sysDisplaySize)) {
                    try {
                        String[] sysDisplaySizeParts = sysDisplaySize.trim().split("x");
                        if (sysDisplaySizeParts.length == 2) {
                            int width = Integer.parseInt(sysDisplaySizeParts[0]);
                            int height = Integer.parseInt(sysDisplaySizeParts[1]);
                            if (width > 0 && height > 0) {
                                return new Point(width, height);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Do nothing.
                    }
                    Log.e(TAG, "Invalid sys.display-size: " + sysDisplaySize);
                }
            }
        }

        // This is the fallback for every other device and release.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        getDisplaySizeV23(display, displaySize);
        return displaySize;
    }

    // Takes the physical size of the first supported display mode
    private static void getDisplaySizeV23(Display display, Point outSize) {
        // getSupportedModes needs API 23 and reports native panel sizes, whatever the rotation.
        // With no modes, outSize stays at its initial 0x0.
        Display.Mode[] supportedModes = display.getSupportedModes();
        if (supportedModes.length > 0) {
            Display.Mode mode = supportedModes[0];
            outSize.x = mode.getPhysicalWidth();
            outSize.y = mode.getPhysicalHeight();
        }
    }
}
