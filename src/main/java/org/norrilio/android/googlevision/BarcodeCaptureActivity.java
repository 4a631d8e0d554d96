/*
 * Opens the camera while the screen is in front, hands each preview frame's luminance to a ZXing
 * reader, and returns the first decoded text as the activity result. The camera is opened in
 * onResume and released in onPause. The surface holder is set and cleared by the surface
 * callbacks. These two can arrive in either order, and whichever comes second calls startPreview,
 * so startPreview always finds both. The frame size is read once per resume and is used to wrap
 * every frame that follows.
 */
package org.norrilio.android.googlevision;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Shows the camera preview and decodes its frames until one holds a barcode. Started by
 * BarcodeHelper.startBarcodeCapture with the boolean extras "AutoFocus" and "UseFlash"; answers
 * RESULT_OK with "InputType" "camera" and the Parcelable "Barcode", or RESULT_CANCELED when the
 * camera cannot be opened or the user goes back.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * One reader serves every frame. The finally block in onPreviewFrame resets it after each
	 * attempt, whether or not a code was found.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceHolder holder;
	private Camera camera;
	private int frameWidth, frameHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sensor's rows run along the long side, so one-dimensional codes read across it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws a RuntimeException when the camera is busy or access is refused, and
		// returns null when there is no back-facing camera. Both cases end in RESULT_CANCELED.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Each option takes effect only when its extra asks for it and the camera lists the mode.
		// Otherwise the camera keeps its own default.
		if (getIntent().getBooleanExtra("AutoFocus", false) && focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (getIntent().getBooleanExtra("UseFlash", false) && flashModes != null
				&& flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		// The size is read back after setParameters because frames arrive at this size, and
		// onPreviewFrame depends on it to cut out the luminance plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		frameWidth = size.width;
		frameHeight = size.height;
		// The callback is registered before the preview starts, so the first frame is not missed.
		camera.setPreviewCallback(this);
		// When the activity resumes with its surface still alive, surfaceCreated does not run
		// again, so the preview has to start here.
		if (holder != null)
			startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stop and release, so no frame reaches onPreviewFrame
			// after the camera is gone.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the holder makes the next onResume wait for surfaceCreated instead of drawing
		// on a dead surface.
		holder = null;
		if (camera != null)
			camera.stopPreview();
	}

	/** Preview frames come as NV21: their first width * height bytes are the luminance. */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		// isFinishing drops frames that arrive after a result has already been set. A buffer
		// shorter than width * height would let the luminance source read past its end.
		if (isFinishing() || data == null || data.length < frameWidth * frameHeight)
			return;
		Result result;
		try {
			// The whole frame is scanned, with no crop, and the final false means the image is not
			// mirrored.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false))));
		} catch (ReaderException e) {
			// A ReaderException only means this frame held no readable code, so the loop waits for
			// the next frame.
			return;
		} finally {
			reader.reset();
		}
		Intent answer = new Intent();
		answer.putExtra("InputType", "camera");
		// Only the decoded text is passed on. The symbology found by ZXing is not.
		answer.putExtra("Barcode", new Barcode(result.getText()));
		setResult(RESULT_OK, answer);
		finish();
	}
}
