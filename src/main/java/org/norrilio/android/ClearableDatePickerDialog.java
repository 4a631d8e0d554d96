/*
 * A date picker dialog that can also report a cleared date. The positive button passes the picked
 * year, month and day to the listener, the neutral button passes zeros with a null view, and the
 * negative button only closes. Each change in the picker re-initialises it and rewrites the title
 * from a shared Calendar. Saved instance state carries the picked date across recreation.
 */
package org.norrilio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import java.util.Calendar;

public class ClearableDatePickerDialog extends AlertDialog implements OnClickListener, OnDateChangedListener {
	private final DatePicker datePicker;
	private final OnDateSetListener listener;
	private final Calendar calendar;

	public interface OnDateSetListener {
		/**
		 *
		 * @param view The view associated with this listener.
		 * @param year The year that was set, or 0 if input was cleared.
		 * @param monthOfYear The month that was set (0-11) for compatibility
		 *  with {@link java.util.Calendar}, or 0 if input was cleared.
		 * @param dayOfMonth The day of the month that was set, or 0 if input was
		 *  cleared.
		 */
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	public ClearableDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme);

		this.listener = listener;
		calendar = Calendar.getInstance();

		// Uses the dialog's own context, which carries the theme given to super, for both the
		// button strings and the inflation.
		context = getContext();

		// The neutral button acts as "clear".
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.date_picker_clear_positive_button), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.date_picker_clear_negative_button), this);
		setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(R.string.date_picker_clear_neutral_button), this);
		// An icon id of 0 means no icon is shown.
		setIcon(0);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.date_picker_clear_dialog, null);
		setView(view);
		datePicker = (DatePicker)view.findViewById(R.id.datePicker);

		// initialize state
		if (datePicker != null) datePicker.init(year, monthOfYear, dayOfMonth, this);
		// Sets the title for the starting date. Later titles come from onDateChanged.
		updateDate(year, monthOfYear, dayOfMonth);
	}

	/**
	 * A theme of 0 lets AlertDialog fall back to the context's default dialog theme.
	 */
	public ClearableDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		this(context, 0, listener, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Only year, month and day are overwritten, with month 0 meaning January as in Calendar. The
	 * time of day stays as getInstance captured it, and the format shows weekday, abbreviated
	 * month, day and year without a time.
	 */
	private void updateDate(int year, int month, int day) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		setTitle(DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener, every button simply dismisses the dialog.
		if (this.listener == null) return;

		if (which == AlertDialog.BUTTON_POSITIVE) {
			// Clearing focus first takes in a value still being typed into the picker's fields
			// before year, month and day are read.
			datePicker.clearFocus();
			listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		} else if (which == AlertDialog.BUTTON_NEUTRAL) {
			datePicker.clearFocus();
			// Month 0 also means January for a real date, so a receiver must test for year 0 or a
			// null view to tell a clear apart from a picked date.
			listener.onDateSet(null, 0, 0, 0);
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		datePicker.init(year, month, day, this);
		updateDate(year, month, day);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The keys match onSaveInstanceState. A missing key reads as 0.
		int year = savedInstanceState.getInt("year");
		int month = savedInstanceState.getInt("month");
		int day = savedInstanceState.getInt("day");
		datePicker.init(year, month, day, this);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());
		return state;
	}

	@Override
	protected void onStop() {
		// Clears focus on stop too, as the buttons do, so a value being typed is not left pending.
		if (listener != null) datePicker.clearFocus();

		super.onStop();
	}
}
