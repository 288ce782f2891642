/*
 * Static helpers, each forwarding to a single platform call. Both registration methods register
 * the Bluetooth receiver with RECEIVER_NOT_EXPORTED, so other apps cannot send broadcasts to it.
 */
package app.printing;

import ui.TargetView;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.view.View;

import com.taltavik.park_access_tickets.MainActivity;

import java.util.Locale;

public abstract class CompatHelper {

    public static void registerBroadcastReceiver(MainActivity activity, BluetoothEventReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns the named sRGB color space.
     */
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static Locale.LanguageRange createLanguageRange(String tag) {
        return new Locale.LanguageRange(tag);
    }

    /**
     * Empty; calling it has no effect.
     */
    public static void doNothing() {}

    public static void enableAutofillImportance(TargetView tv) {
        // Marks the view as important for autofill.
        tv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void registerNotExportedReceiver(MainActivity activity, BluetoothEventReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
