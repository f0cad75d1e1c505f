/*
 * Drives the QR scanner through Robolectric's shadow camera; every test starts from a first launch
 * with both permissions granted, which opens the scanner activity. The main test feeds a blank
 * NV21 frame, then one holding a generated QR code, until the scanner finishes. It then passes the
 * scanner's result intent back to MainActivity and follows the naming dialog through to a stored,
 * selected user. The other tests cover the back button and the idle timeout.
 */
package com.daldatec.zhaotoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.daldatec.zhaotoken.use.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

public class ScannerTest extends AppTestBase {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final String SCANNED_KEY = "SCANNED-KEY-42";

    private MainActivity main;

    @Before
    public void openScannerFromFirstLaunch() {
        // Registers media info (a 200 ms duration and no preparation delay) for any data source,
        // which ShadowMediaPlayer needs before a player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        grantPermissions();
        main = launch();
    }

    @Test
    public void scannedQrCodeAddsSelectsAndShowsTheUser() throws Exception {
        MipcaActivityCapture scanner = startedActivity(main, MipcaActivityCapture.class);
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder();
        // The fake holder does not call its callbacks by itself, so surfaceCreated is called by
        // hand to get the camera opened.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the private camera field to reach its shadow, which can push preview frames into
        // the pending one-shot callback.
        Field cameraField = CameraManager.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(CameraManager.get());

        byte[] blank = frame(null);
        // A blank frame fails to decode, which exercises the DECODE_FAILED path that asks for the
        // next frame.
        shadowOf(camera).invokePreviewCallback(blank);
        byte[] withCode = frame(new QRCodeWriter().encode(SCANNED_KEY, BarcodeFormat.QR_CODE, 300, 300));
        // The coded frame is pushed every round because each callback is one-shot and is set again
        // only after the decode thread has reported back.
        waitUntil(() -> {
            shadowOf(camera).invokePreviewCallback(withCode);
            return scanner.isFinishing();
        });

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(SCANNED_KEY, result.getStringExtra("result"));

        // Delivers the scanner's result to MainActivity as if the scanner had returned from
        // startActivityForResult.
        shadowOf(main).receiveResult(new Intent(main, MipcaActivityCapture.class), Activity.RESULT_OK, result);
        idle();
        // No log message may contain the scanned key.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("key in the log", item.msg.contains(SCANNED_KEY));
        }
        AlertDialog nameDialog = latestDialog();
        EditText name = (EditText) shadowOf(nameDialog).getView();
        // A two-letter name is refused with the length message; the same dialog is then reused for
        // a valid name.
        name.setText("bo");
        click(nameDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.info_user_name_length_error), ShadowToast.getTextOfLatestToast());
        name.setText("bob");
        click(nameDialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("bob", TokenManager.getInstance().getSelectedUser());
        assertTrue(main.tokenTimer.started);
        assertEquals(TokenManager.getInstance().generateCode(true), shownCode(main));
        restart();
        // After a restart the key is still present, so it was persisted.
        assertTrue(TokenManager.getInstance().hasTokenValue(SCANNED_KEY));

        // Delivering the same result a second time is refused with the existing-user message.
        shadowOf(main).receiveResult(new Intent(main, MipcaActivityCapture.class), Activity.RESULT_OK, result);
        idle();
        assertEquals(main.getString(R.string.info_user_name_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backButtonClosesTheScannerWithNoResult() {
        MipcaActivityCapture scanner = startedActivity(main, MipcaActivityCapture.class);
        click(scanner.findViewById(R.id.button_back));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void scannerClosesItselfAfterLongIdleTime() {
        MipcaActivityCapture scanner = startedActivity(main, MipcaActivityCapture.class);
        // Four idle minutes leave the scanner open; two more pass InactivityTimer's five-minute
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(scanner.isFinishing());
    }

    /** An NV21 preview frame: white, with the code's modules in black at its centre. */
    private static byte[] frame(BitMatrix code) {
        // NV21 holds a full-size Y plane followed by an interleaved VU plane at quarter size:
        // 640*480*3/2 = 460800 bytes here.
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is neutral chroma, so the picture has no colour; the Y plane is then set to 255,
        // which is white.
        Arrays.fill(data, (byte) 128);
        Arrays.fill(data, 0, WIDTH * HEIGHT, (byte) 255);
        if (code != null) {
            // Centres the code; the 300×300 matrix gives left (640-300)/2 = 170 and top
            // (480-300)/2 = 90.
            int left = (WIDTH - code.getWidth()) / 2;
            int top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only luminance is written, and each set module becomes black.
                        data[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
        }
        return data;
    }
}
