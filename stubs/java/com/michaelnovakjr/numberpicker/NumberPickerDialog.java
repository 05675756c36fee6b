/*
 * Stand-in for the number picker dialog of the com.michaelnovakjr.numberpicker library, which is
 * not served by any Maven registry. A dialog around android.widget.NumberPicker: the positive
 * button hands the chosen number to the OnNumberSetListener, the negative button only closes.
 */
package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnNumberSetListener {
		void onNumberSet(int selectedNumber);
	}

	private final NumberPicker picker;
	private OnNumberSetListener listener;

	/** theme: the callers pass -1, the default dialog theme. */
	public NumberPickerDialog(Context context, int theme, int initialValue, String title,
			String positiveButtonText, String negativeButtonText) {
		super(context);
		picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(Math.max(99, initialValue));
		picker.setValue(initialValue);
		setTitle(title);
		setView(picker);
		setButton(BUTTON_POSITIVE, positiveButtonText, this);
		setButton(BUTTON_NEGATIVE, negativeButtonText, (DialogInterface.OnClickListener) null);
	}

	public void setOnNumberSetListener(OnNumberSetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			picker.clearFocus(); // a typed number is taken when the field loses focus
			listener.onNumberSet(picker.getValue());
		}
	}
}
