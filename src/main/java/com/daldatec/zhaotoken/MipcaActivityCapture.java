/*
 * Runs a barcode scan and hands the decoded text back to the activity that started it. The camera
 * is opened in initCamera, either right away in onResume when the preview surface already exists
 * or later from surfaceCreated, and only then is a CaptureActivityHandler created with the null
 * format and charset chosen in onResume. A decoded Result comes back through handleDecode, which
 * beeps and vibrates, sets the result and finishes. onPause tears down the handler and camera
 * driver, and onDestroy releases the timer and beep player, so each resume must repeat the open
 * sequence.
 */
package com.daldatec.zhaotoken;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

	/**
	 * Null until initCamera succeeds, and reset to null in onPause, so getHandler returns null
	 * whenever the camera is closed.
	 */
	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinder;
	/**
	 * Tracks whether the preview surface currently exists, because surfaceCreated is not called
	 * again on resume if the surface survived the pause.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * True only when the ringer mode is normal; recomputed on every resume.
	 */
	private boolean playBeep;
	private boolean vibrate;

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding keeps the prepared player reusable, so the next scan can call start
			// without preparing again.
			mediaPlayer.seekTo(0);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// CameraManager must be initialised here before any CameraManager.get() call in initCamera
		// or onPause.
		CameraManager.init(getApplication());

		viewfinder = findViewById(R.id.viewfinder_view);

		Button mButtonBack = findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MipcaActivityCapture.this.finish();
			}
		});

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface outlived the pause, the camera is opened directly; otherwise this
		// activity waits for surfaceCreated.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Null formats and charset are passed to the CaptureActivityHandler constructor, leaving
		// the choice of formats to it.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Creates the player only once per activity instance, because initBeepSound skips when
		// mediaPlayer is already set.
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (captureHandler != null) {
			// The handler is stopped before the driver is closed, so decoding does not run against
			// a closed camera.
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Handles a decoded scan result.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = result.getText();
		// An empty text shows a toast and sets no result, so the caller receives the default
		// RESULT_CANCELED; both branches finish the activity.
		if (resultString.equals("")) {
			Toast.makeText(MipcaActivityCapture.this, "Scan failed!", Toast.LENGTH_SHORT).show();
		} else {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			// The caller reads the scanned text from the extra named "result".
			bundle.putString("result", resultString);
			resultIntent.putExtras(bundle);
			this.setResult(RESULT_OK, resultIntent);
		}
		MipcaActivityCapture.this.finish();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Any IOException or RuntimeException from opening the driver returns early, leaving
		// captureHandler null and no decoding running.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// The null check stops a second handler being created if initCamera runs again while one
		// already exists.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(MipcaActivityCapture.this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarding on hasSurface keeps a repeated surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinder;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinder.drawViewfinder();
	}

	private void initBeepSound() {
		// No player is built when beeping is off; if the raw resource cannot be loaded,
		// mediaPlayer is set back to null and playBeepAndVibrate stays silent.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				// Both channels are set to 10% of the stream volume before prepare, so the player
				// is ready to start at once.
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds on every decode, since vibrate is always set true in
			// onResume.
			vibrator.vibrate(200);
		}
	}

}
