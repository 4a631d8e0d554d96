// Stand-in for the mangled barcode value class (the Google Vision Barcode) that BarcodeCaptureActivity
// returns as the "Barcode" Parcelable extra; field d is the barcode text.
package c.a.a.a.j.f;

import android.os.Parcel;
import android.os.Parcelable;

public class a implements Parcelable {
	/** The barcode text. */
	public String d;

	public a(String text) {
		this.d = text;
	}

	protected a(Parcel in) {
		this.d = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(d);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<a> CREATOR = new Parcelable.Creator<a>() {
		@Override
		public a createFromParcel(Parcel in) {
			return new a(in);
		}

		@Override
		public a[] newArray(int size) {
			return new a[size];
		}
	};
}
