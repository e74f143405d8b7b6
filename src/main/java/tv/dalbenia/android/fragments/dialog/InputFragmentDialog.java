/*
 * Shows a dialog with an optional message and a text field, and reports the entered text, or null
 * on cancel, to a callback. showMessage replaces any dialog under the tag "message" plus the
 * request code with a new one. The new dialog's arguments carry the optional keys "title",
 * "message", "hint" and "defaultInput", which onCreateDialog reads. OK goes through onInputEnter
 * and cancelling through onCancel. Each notifies both the target fragment and the host activity
 * when they implement InputFragmentDialogCallback, so both may receive the same result.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class InputFragmentDialog extends DialogFragment {
	private TextView vMessage;
	private EditText vInput;

	public interface InputFragmentDialogCallback {
		public void onInputDialogClose(int targetRequestCode, String input);
	}

	/**
	 * The old dialog is removed in the same transaction that adds the new one, which leaves one
	 * dialog per request code. A null bundle becomes an empty one so onCreateDialog can read
	 * arguments. If anything throws, the error is logged and null is returned.
	 */
	public static Fragment showMessage(FragmentManager fragmentManager, Bundle bundle, Fragment targetFragment, int requestCode) {
		InputFragmentDialog dialog = null;
		try {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			InputFragmentDialog fragment = (InputFragmentDialog)fragmentManager.findFragmentByTag("message" + requestCode); 
			if (fragment != null) {
				DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
				ft.remove(fragment);
			}
			dialog = new InputFragmentDialog();
			if (bundle == null) {
				bundle = new Bundle();
			}
			dialog.setArguments(bundle);
			if (targetFragment != null) {
				dialog.setTargetFragment(targetFragment, requestCode);
			}
			dialog.show(ft, "message" + requestCode);
			DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");
		} catch (Exception ex) {
			DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
			dialog = null;
		}
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context ctx = UIUtils.getDialogThemeContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// With no title argument the warning string is used; with no message argument the message
		// view is hidden below.
		if (getArguments().containsKey("title")) {
			builder.setTitle(getArguments().getString("title"));
		} else {
			builder.setTitle(getString(R.string.warning));
		}

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.input_dialog, null, false);
		builder.setView(view);

		vMessage = ((TextView)view.findViewById(R.id.message_dialog_message));
		if (getArguments().containsKey("message")) {
			vMessage.setText(getArguments().getString("message"));					
		} else {
			vMessage.setVisibility(View.GONE);
		}
		vInput = ((EditText)view.findViewById(R.id.message_dialog_input));

		// Posted so the keyboard request runs after the current setup, once the view is attached;
		// any error there is swallowed.
		view.post(new Runnable() {
		    @Override
		    public void run() {
		        try {
		            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.showSoftInput(vInput, InputMethodManager.SHOW_IMPLICIT);
		        } catch (Throwable t) {
		            // showing the keyboard is best effort only
		        }
		    }
		}); 
				
		if (getArguments().containsKey("hint")) {
			vInput.setHint(getArguments().getCharSequence("hint"));
		}
		if (getArguments().containsKey("defaultInput")) {
			vInput.setText(getArguments().getCharSequence("defaultInput"));
			// Pre-selects the default so that typing replaces it.
			vInput.selectAll();
		}

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports before dismissing. A dismiss does not run onCancel, so OK produces a
				// single report carrying the text.
				onInputEnter(dialog);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel runs onCancel, which reports null; so do the back key and an outside
				// touch.
				dialog.cancel();
			}
		});

		AlertDialog d = builder.create();
		d.setCancelable(true);
		setCancelable(true); 
		return d;		
	}


	/**
	 * Reads the field when OK is pressed and sends the same string first to the target fragment,
	 * then to the activity.
	 */
	public void onInputEnter(DialogInterface dialog) {
		if (getTargetFragment() != null && getTargetFragment() instanceof InputFragmentDialogCallback) {
			((InputFragmentDialogCallback)getTargetFragment()).onInputDialogClose(getTargetRequestCode(), vInput.getText().toString());
		} 
		if (getActivity() != null && getActivity() instanceof InputFragmentDialogCallback) {
			((InputFragmentDialogCallback)getActivity()).onInputDialogClose(getTargetRequestCode(), vInput.getText().toString());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getTargetFragment() != null && getTargetFragment() instanceof InputFragmentDialogCallback) {
			((InputFragmentDialogCallback)getTargetFragment()).onInputDialogClose(getTargetRequestCode(), null);
		} 
		if (getActivity() != null && getActivity() instanceof InputFragmentDialogCallback) {
			((InputFragmentDialogCallback)getActivity()).onInputDialogClose(getTargetRequestCode(), null);
		}
	}

}
