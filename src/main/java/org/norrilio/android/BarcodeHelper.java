/*
 * Routes barcode input to an activity either through a camera capture screen started for a result
 * or through a text-entry dialog, and scanBarcode picks between them from the stored camera
 * setting. Both paths end in BarcodeListener.onBarcodeEntered on that activity, and only if the
 * activity implements the interface. The capture path also needs the activity to pass its
 * onActivityResult arguments to onBarcodeResult.
 */
package org.norrilio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.vision.barcode.Barcode;

import org.norrilio.android.googlevision.BarcodeCaptureActivity;

public class BarcodeHelper {
	public interface BarcodeListener {
		void onBarcodeEntered(String barcode, boolean manual);
	}
	
	/**
	 * Returns false only when the request code is not 16, the code startBarcodeCapture uses, so a
	 * caller can try its other result handlers next. A missing intent or a missing "InputType"
	 * extra still counts as handled but delivers nothing, and resultCode is never read.
	 */
	public static boolean onBarcodeResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != 16) return false;
		if (data == null) return true;
		String inputTypeStr = data.getStringExtra("InputType");
		if (inputTypeStr == null) return true;
		
		String barcode;
		// Manual entries carry the barcode as a plain string extra. Scanned ones carry a
		// Barcode whose displayValue holds the text.
		boolean manual = inputTypeStr.equals("manual");
		if (manual) barcode = data.getStringExtra("Barcode");
		else barcode = ((Barcode)data.getParcelableExtra("Barcode")).displayValue;
		// A null or empty barcode is dropped rather than passed to the listener.
		if (barcode != null && !barcode.isEmpty() && activity instanceof BarcodeListener) {
			((BarcodeListener)activity).onBarcodeEntered(barcode, manual);
		}
		return true;
	}
	
	public static void showManualEntryDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.manual_barcode_scanner_title);
		builder.setMessage(R.string.manual_barcode_scanner_message);
		final EditText input = new EditText(activity);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		builder.setView(input);
		
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimming means input of only spaces counts as empty and is not delivered. Cancel
				// has no listener, so it just closes the dialog.
				String barcode = input.getText().toString().trim();
				if (!barcode.isEmpty() && activity instanceof BarcodeListener)
					((BarcodeListener)activity).onBarcodeEntered(barcode, true);
			}
		});
		builder.show();
	}
	
	public static void startBarcodeCapture(Activity activity) {
		Intent barcodeScanner = new Intent(activity, BarcodeCaptureActivity.class);
		barcodeScanner.putExtra("AutoFocus", true);
		barcodeScanner.putExtra("UseFlash", false);
		activity.startActivityForResult(barcodeScanner, 16);
	}
	
	/**
	 * A null settings argument falls back to AppSettings.getInstance. Camera state 2 opens the
	 * scanner, and every other value opens the manual dialog.
	 */
	public static void scanBarcode(Activity activity, AppSettings settings) {
		if (settings == null) settings = AppSettings.getInstance(activity);
		if (settings.getCameraState() == 2) {
			startBarcodeCapture(activity);
		} else {
			showManualEntryDialog(activity);
		}
	}
}
