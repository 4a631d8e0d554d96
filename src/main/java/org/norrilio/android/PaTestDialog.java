/*
 * Shows a small dialog that records a pass/fail checkbox and a free-text reason, built the same
 * way by two constructors, one bound to a FlaggedAsset and one to an Asset. On Done it reports the
 * checkbox state and text to each listener that has been set: ActionListener also receives the
 * flagged target and the mode, and ResultListener receives the asset item. Cancel notifies only
 * the ActionListener. Both buttons close the dialog, but toggling the checkbox keeps it open.
 */
package org.norrilio.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class PaTestDialog extends Dialog implements android.view.View.OnClickListener{
	private CheckBox resultCheckBox;
	private EditText reasonEdit;
	private FlaggedAsset target;
	
	private ActionListener actionListener;
	private ResultListener resultListener;
	private Asset item;
	/**
	 * Stays 0 unless showForMode(1) stores it; a dialog opened with plain show() passes mode 0 to
	 * the ActionListener callbacks.
	 */
	private int mode = 0;
	
	public PaTestDialog(Context context, FlaggedAsset fa) {
		super(context);
		target = fa;
		actionListener = null;
		
		item = null;
		resultListener = null;
		
		resultCheckBox = null;
		reasonEdit = null;
		
		setContentView(R.layout.patest_dialog);
		setTitle("PA Test Result");
		setCancelable(true);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		
		resultCheckBox = (CheckBox) findViewById (R.id.patest_result);
		reasonEdit = (EditText) findViewById(R.id.patest_reason);
		Button done = (Button) findViewById(R.id.done_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);
		
		resultCheckBox.setOnClickListener(this);
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	/**
	 * This constructor leaves target null, so an ActionListener attached here receives null as the
	 * FlaggedAsset in onDone.
	 */
	public PaTestDialog(Context context, Asset item) {
		super(context);
		
		this.item = item;
		target = null;
		actionListener = null;
		resultListener = null;
		
		resultCheckBox = null;
		reasonEdit = null;
		
		setContentView(R.layout.patest_dialog);
		setTitle("PA Test Result");
		setCancelable(true);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		
		resultCheckBox = (CheckBox) findViewById (R.id.patest_result);
		reasonEdit = (EditText) findViewById(R.id.patest_reason);
		Button done = (Button) findViewById(R.id.done_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);
		
		resultCheckBox.setOnClickListener(this);
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	public void setResultListener(ResultListener result) {
		resultListener = result;
	}
	
	public void setListener(ActionListener listener) {
		actionListener = listener;
	}
	
	public void showForMode(int mode) {
		// Only mode 1 shows the dialog.
		if (mode == 1) {
			this.mode = mode;
			show();
		}
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.done_button:
			if(actionListener != null) {
				actionListener.onDone(target, resultCheckBox.isChecked(), reasonEdit.getText().toString(), mode);
			}
			if(resultListener != null) {
				resultListener.onResult(item,resultCheckBox.isChecked(), reasonEdit.getText().toString());
			}
			break;
		case R.id.cancel_button:
			// The action sheet sets only a result listener.
			if(actionListener != null)
				actionListener.onCancel(mode);
			break;
		case R.id.patest_result:
			// Checking the box hides the reason field and unchecking shows it again; the text is
			// cleared both ways, so a reason typed before a check-and-uncheck is lost.
			reasonEdit.setVisibility(resultCheckBox.isChecked() ? View.GONE :View.VISIBLE);
			reasonEdit.setText("");
			// Returning instead of breaking skips dismiss, so the dialog stays open while the
			// checkbox is toggled.
			return;
		default:
			return;
		}
		dismiss();
	}
	
	public interface ActionListener {
		void onDone(FlaggedAsset target, boolean checked, String text, int mode);
		void onCancel(int mode);
	}
	
	public interface ResultListener{
		void onResult(Asset item, boolean checked, String text);
	}
}
