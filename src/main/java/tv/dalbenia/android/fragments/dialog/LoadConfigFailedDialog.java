/*
 * Tells the user that loading the configuration failed and offers retry or cancel. The choice goes
 * through LoadConfigFailedDialogCallback to the target fragment and the host activity, each when
 * it implements the interface. Retry goes through onRetry, and the AlertDialog's default button
 * handling then closes the dialog; Cancel, the back key and an outside touch go through onCancel.
 * showMessage adds a new dialog on every call under the tag "LoadConfigFailedDialog" plus the
 * request code, without looking for one already shown.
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

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class LoadConfigFailedDialog extends DialogFragment {
	public interface LoadConfigFailedDialogCallback {
		public void onLoadConfigDialogRetry(int targetRequestCode);
		public void onLoadConfigDialogCancel(int targetRequestCode);
	}
	
    /**
     * DialogFragment.show with a manager commits its own transaction. If creation or show throws,
     * the error is logged and null is returned.
     */
    public static Fragment showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode) {
        LoadConfigFailedDialog dialog = null;
        try {
            dialog = new LoadConfigFailedDialog();
            dialog.setTargetFragment(targetFragment, requestCode);
            dialog.show(fragmentManager, "LoadConfigFailedDialog" + requestCode);
            DebugLog.v("LoadConfigFailedDialog.showMessage() - show dialog was called");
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
		builder.setTitle(getString(R.string.warning));

		
		builder.setMessage(R.string.load_config_failed);
		builder.setPositiveButton(R.string.load_config_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button then dismisses the dialog instead of cancelling it, so onCancel does
				// not run and only the retry callback fires.
				onRetry(dialog);
			}
		});
		builder.setNegativeButton(R.string.load_config_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog d = builder.create();
		d.setCancelable(true);
		setCancelable(true); 
		return d;
	}
	
    public void onRetry(DialogInterface dialog) {
        // Calls the base onCancel directly, not this class's override, so retry never sends the
        // cancel callbacks.
        super.onCancel(dialog);
        if (getTargetFragment() != null && getTargetFragment() instanceof LoadConfigFailedDialogCallback) {
            ((LoadConfigFailedDialogCallback)getTargetFragment()).onLoadConfigDialogRetry(getTargetRequestCode());
        } 
        if (getActivity() != null && getActivity() instanceof LoadConfigFailedDialogCallback) {
            ((LoadConfigFailedDialogCallback)getActivity()).onLoadConfigDialogRetry(getTargetRequestCode());
        }
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on the Cancel button, the back key and an outside touch; it notifies the target
		// fragment first, then the activity.
		super.onCancel(dialog);
        if (getTargetFragment() != null && getTargetFragment() instanceof LoadConfigFailedDialogCallback) {
            ((LoadConfigFailedDialogCallback)getTargetFragment()).onLoadConfigDialogCancel(getTargetRequestCode());
        } 
        if (getActivity() != null && getActivity() instanceof LoadConfigFailedDialogCallback) {
            ((LoadConfigFailedDialogCallback)getActivity()).onLoadConfigDialogCancel(getTargetRequestCode());
        }
	}

}
