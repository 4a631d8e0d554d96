// Stand-in for the Google Vision barcode value (com.google.android.gms.vision.barcode.Barcode) that
// BarcodeCaptureActivity returns as the "Barcode" Parcelable extra; displayValue is the barcode text.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	/** The barcode text. */
	public String displayValue;

	/**
	 * Only displayValue is held and parcelled; the Vision Barcode also carries rawValue, format
	 * and more.
	 */
	public Barcode(String text) {
		this.displayValue = text;
	}

	protected Barcode(Parcel in) {
		this.displayValue = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayValue);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(in);
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
