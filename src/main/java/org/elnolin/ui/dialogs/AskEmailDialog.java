/*
 * Shows an alert with an e-mail field inflated from a layout, and returns the typed text through a
 * callback that create stores in the fragment.
 */
package org.elnolin.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.elnolin.R;

/**
 * Asks for an e-mail address when no interpreter is online; OK hands it to the listener.
 */
public class AskEmailDialog extends DialogFragment {
	private OnEmailEntered mOnEmailEntered;

	public interface OnEmailEntered {
		void onEmailEntered(String email);
	}

	/**
	 * The callback lives only in this field and only this factory sets it, so instances must come
	 * from create rather than the constructor.
	 */
	public static AskEmailDialog create(OnEmailEntered onEmailEntered) {
		AskEmailDialog dialog = new AskEmailDialog();
		dialog.mOnEmailEntered = onEmailEntered;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.ask_email)
				.setView(R.layout.dialog_ask_email)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field belongs to the dialog's inflated view, so it is looked up
						// through getDialog() at click time; the text goes on untrimmed and may be
						// empty.
						EditText email = getDialog().findViewById(R.id.et_email);
						mOnEmailEntered.onEmailEntered(email.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
