/*
 * Each method forwards to a single platform call, filling in a fixed flag or value where one is
 * needed. BluetoothEventReceiver calls getBluetoothDevice only when the SDK is TIRAMISU or later
 * and uses an older untyped read otherwise.
 */
package app.printing;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Thin wrappers around platform APIs that need a newer SDK level. */
public abstract class ApiCompat {

  /**
   * Requests application info with its metadata included.
   */
  public static PackageManager.ApplicationInfoFlags appInfoFlags() {
    return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
  }

  public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
    return PackageManager.ResolveInfoFlags.of(0);
  }

  public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
    return new ImageReader.Builder(width, height);
  }

  /**
   * Uses the typed getParcelableExtra overload, which returns null when the extra is absent.
   */
  public static BluetoothDevice getBluetoothDevice(Intent intent) {
    return intent.getParcelableExtra(
        BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
  }

  /**
   * Empty; calling it has no effect.
   */
  public static void nothing() {
  }

  /**
   * Blocks the calling thread until the fence signals, with no timeout.
   */
  public static void awaitFence(SyncFence fence) {
    fence.awaitForever();
  }

  public static void limitMaxImages(ImageReader.Builder builder) {
    // Caps the reader at six images held at once.
    builder.setMaxImages(6);
  }

  public static void showSurface(SurfaceControl.Builder builder) {
    // Makes the surface being built visible.
    builder.setHidden(false);
  }

  public static void disableHandwriting(View view) {
    view.setAutoHandwritingEnabled(false);
  }

  public static void registerBackCallback(
      OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    // Registers at default priority.
    dispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }

  /**
   * The return type is Object, so callers must cast the result to ComponentName.
   */
  public static Object getChosenComponent(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
  }

  public static void setPrivateImageFormat(ImageReader.Builder builder) {
    builder.setImageFormat(ImageFormat.PRIVATE);
  }

  public static void setUsageFlags(ImageReader.Builder builder) {
    builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }
}
