/*
 * Shows a login form inflated from a layout and hands both typed fields to a callback that create
 * stores in the fragment.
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
 * Asks for login and password; OK hands both to the listener.
 */
public class AuthDialog extends DialogFragment {
	private OnDoLogin mOnDoLogin;

	public interface OnDoLogin {
		void doLogin(String userName, String password);
	}

	/**
	 * Instances need this factory: a fragment built any other way has no callback for the OK
	 * button.
	 */
	public static AuthDialog create(OnDoLogin onDoLogin) {
		AuthDialog dialog = new AuthDialog();
		dialog.mOnDoLogin = onDoLogin;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.login)
				.setView(R.layout.dialog_auth)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are read from the dialog's inflated layout only when OK is
						// pressed, and are passed on as typed, unchecked and possibly empty.
						EditText userName = getDialog().findViewById(R.id.et_user_name);
						EditText password = getDialog().findViewById(R.id.et_password);
						mOnDoLogin.doLogin(userName.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
