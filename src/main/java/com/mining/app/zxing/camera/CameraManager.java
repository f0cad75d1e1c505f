/*
 * Holds one process-wide camera: init creates the shared instance once, get returns it, and the
 * camera itself is opened lazily by openDriver and released by closeDriver. The expected order is
 * init, openDriver with a surface, startPreview, then any number of requestPreviewFrame calls, and
 * finally stopPreview or closeDriver. Every camera method does nothing while no camera is open, so
 * calls made before openDriver or after closeDriver are ignored rather than failing.
 */
package com.mining.app.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The QR scanner's camera manager: it opens the device's camera, shows its preview and hands
 * preview frames on.
 */
public final class CameraManager {

	private static CameraManager instance;

	private Camera camera;

	/** Makes the one instance. */
	public static void init(Context context) {
		if (instance == null) {
			instance = new CameraManager();
		}
	}

	/** The one instance. */
	public static CameraManager get() {
		// Null until init has run.
		return instance;
	}

	/** Opens the camera and shows its preview on the holder. */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null on a device with no back-facing camera; this becomes an
			// IOException so callers handle one failure type.
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
		}
	}

	/** Stops the preview and releases the camera. */
	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void stopPreview() {
		if (camera != null) {
			// Clears any pending one-shot request, so no frame reaches a handler after the preview
			// stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/** Sends the next preview frame to the handler as message `what`: obj the NV21 bytes, arg1 and arg2 its size. */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera == null) {
			return;
		}
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera cam) {
				Camera.Size size = cam.getParameters().getPreviewSize();
				// Each request delivers exactly one frame; the receiver must call
				// requestPreviewFrame again to get another.
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		});
	}
}
