package tv.dalbenia.android.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

/**
 * Dialog fragment which displays a simple message. Optionally a
 * MessageFragmentDialogCallback can be set which is notified when the dialog is
 * cancelled.
 */
public class MessageFragmentDialog extends DialogFragment {


    /**
     * Callback invoked when the dialog is cancelled
     */
    public interface MessageFragmentDialogCallback {

        void onMessageDialogCancel(int requestCode);

    }


    /**
     * Show the message dialog fragment
     *
     * @param fragmentManager
     * @param message
     *            The message to display
     * @return the shown dialog, or null if showing failed
     */
    public static Fragment showMessage(FragmentManager fragmentManager, String message) {
        // Uses request code 0 and no target fragment, so the dialog is tagged "message0" and only
        // an activity implementing the callback hears the cancel.
        return showMessage(fragmentManager, message, null, 0);
    }

    /**
     * Show the message dialog fragment
     *
     * @param fragmentManager
     * @param message
     *            The message to display
     * @param targetFragment
     *            Fragment target, this fragment receives callbsck (when should
     *            send CANCELED ONLY)
     * @param requestCode
     *            allows to differentiate between multiple dialogs running at
     *            the same time
     */
    public static Fragment showMessage(FragmentManager fragmentManager, String message, Fragment targetFragment,
            int requestCode) {
        MessageFragmentDialog dialog;
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Only one message dialog exists per request code. A fragment under the same tag is
            // removed in the same transaction that adds the new one. A fragment of another class
            // under that tag throws ClassCastException, which the catch below turns into a null
            // result.
            MessageFragmentDialog fragment = (MessageFragmentDialog) fragmentManager
                    .findFragmentByTag("message" + requestCode);

            if (fragment != null) {
                DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
                ft.remove(fragment);
            }

            dialog = new MessageFragmentDialog();
            Bundle b = new Bundle();
            b.putString("message", message);
            dialog.setArguments(b);
            dialog.setTargetFragment(targetFragment, requestCode);
            // show() commits the transaction, so the removal and the add take effect together.
            dialog.show(ft, "message" + requestCode);
            DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");
        }
        catch (Exception ex) {
            // Any failure is logged rather than rethrown, and the caller gets null instead of a
            // dialog.
            DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
            dialog = null;
        }

        return dialog;
    }

    /**
     * Default empty constructor needed for Android
     */
    public MessageFragmentDialog() {

    }

    /**
     * Builds the alert from the "message" argument that showMessage always sets.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = UIUtils.getDialogThemeContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.message_dialog_title));
        builder.setMessage(getArguments().getString("message"));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel rather than dismiss, so that onCancel runs and the callbacks fire for the
                // OK button as well as for back.
                dialog.cancel();
            }
        });

        AlertDialog d = builder.create();
        d.setCancelable(true);

        // DialogFragment copies its own cancelable flag onto the dialog after creation, so both
        // flags must be true for back to cancel.
        setCancelable(true);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStaet) {
        // The dialog already exists here because DialogFragment creates it before it asks for the
        // content view.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        return super.onCreateView(inflater, container, savedInstanceStaet);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Both the target fragment and the activity are notified if both implement the callback.
        // Without a target the request code reported is 0.
        if (getTargetFragment() != null && getTargetFragment() instanceof MessageFragmentDialogCallback) {
            ((MessageFragmentDialogCallback) getTargetFragment()).onMessageDialogCancel(getTargetRequestCode());
        }
        if (getActivity() != null && getActivity() instanceof MessageFragmentDialogCallback) {
            ((MessageFragmentDialogCallback) getActivity()).onMessageDialogCancel(getTargetRequestCode());
        }
    }
}
