/*
 * Asks for the parental PIN and passes it to a callback that decides whether it is right. The
 * callback is looked up at call time: the target fragment, else the hosting activity, else one set
 * through setCallBack. Verification runs when OK is tapped, or, unless the arguments turn
 * autoValidation off, automatically half a second after the field fills up. The automatic check is
 * a Handler message that OK or cancellation removes. A correct PIN dismisses the dialog with no
 * further callback; a wrong one keeps it open, and the fail icon appears only when OK was used.
 */
package tv.dalbenia.android.fragments.pin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Dialog to verify the password entry.
 */
public class PasswordDialog extends DialogFragment {

    /**
     * Callback invoked when password was verified
     */
    public interface PasswordDialogCallback {

        /**
         * Called when the dialog is cancelled
         *
         * @param reqCode
         */
        void onPasswordCancel(int reqCode);

        /**
         * Called to verify the entered password
         *
         * @param password
         * @param reqCode
         * @return true if the password is accepted
         */
        boolean onPasswordAuthorize(String password, int reqCode);

    }

    /**
     * This is the last resort for verification: it is used only when neither the target fragment
     * nor the activity implements PasswordDialogCallback. onCancel notifies it regardless.
     */
    private PasswordDialogCallback mCallback;

    /**
     * Default only. onCreateDialog replaces it with the parental PIN length from the settings, as
     * ChangePasswordDialog does.
     */
    private int mPasswordLength = 4;

    /**
     * True from onAttach until the next onResume, which lets onResume tell the first resume after
     * attaching apart from later ones.
     */
    private boolean mCreated;

    private EditText password;

    private ImageView passwordImage;

    /**
     * Recreated in each onCreateDialog. A pending message with what equal to 1 means an automatic
     * check is scheduled.
     */
    private DynamicVerificationHandler mDynamicVerificationHandler;

    /**
     * Kept only in this field, not in the arguments.
     */
    public void setCallBack(PasswordDialogCallback callback) {
        mCallback = callback;
    }

    /**
     * Uses no target, request code 0 and empty arguments, so verification must come from the
     * activity or from setCallBack.
     */
    public static PasswordDialog show(FragmentManager fragmentManager) {
        return show(fragmentManager, null, 0, null);
    }

    /**
     * Show the password dialog fragment
     *
     * @param fragmentManager
     *            Fragment manager
     * @param targetFrafment
     *            Fragment target, this fragment receives callbsck
     */
    public static PasswordDialog show(FragmentManager fragmentManager, Fragment targetFrafment) {
        return show(fragmentManager, targetFrafment, 0, null);
    }

    /**
     * Show the password dialog fragment
     *
     * @param fragmentManager
     *            Fragment manager
     * @param requestCode
     *            allows to differentiate between multiple dialogs running at
     *            the same time
     */
    public static PasswordDialog show(FragmentManager fragmentManager, int requestCode) {
        return show(fragmentManager, null, requestCode, null);
    }

    /**
     * Show the password dialog fragment
     *
     * @param fragmentManager
     *            Fragment manager
     * @param targetFrafment
     *            Fragment target, this fragment receives callbsck
     * @param requestCode
     *            allows to differentiate between multiple dialogs running at
     *            the same time
     * @param bundle
     *            dialog arguments, may be null
     */
    public static PasswordDialog show(FragmentManager fragmentManager, Fragment targetFrafment, int requestCode,
            Bundle bundle) {
        DebugLog.v("PasswordDialog.show()");
        // An existing dialog under this tag is returned as it is; the new target and bundle are
        // not applied to it.
        PasswordDialog fragment = (PasswordDialog) fragmentManager.findFragmentByTag("passwordDialog-" + requestCode);
        if (fragment != null) {
            return fragment;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        PasswordDialog newFragment = new PasswordDialog();

        // The dialog always gets a non-null Bundle, because onCreateDialog and the watcher call
        // getArguments() without a null check; the keys read are "title" and "autoValidation".
        newFragment.setArguments((bundle == null ? new Bundle() : bundle));

        newFragment.setTargetFragment(targetFrafment, requestCode);
        newFragment.show(ft, "passwordDialog-" + requestCode);
        return newFragment;
    }

    public static boolean isDialogOpen(FragmentManager fragmentManager) {
        // Only request code 0 is checked, so a dialog shown with another code is not reported as
        // open.
        PasswordDialog f = getOpenedDialog(fragmentManager, 0);
        return f != null && f.isAdded();
    }

    public static PasswordDialog getOpenedDialog(FragmentManager fragmentManager, int requestCode) {
        return (PasswordDialog) fragmentManager.findFragmentByTag("passwordDialog-" + requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the input is kept on the first resume after attaching
        if (!mCreated && password != null) {
            // clear form...
            password.setText("");
        }
        // Cleared here, so only a resume without a fresh attach empties the field.
        mCreated = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // drop any pending automatic verification
        if (mDynamicVerificationHandler != null) {
            mDynamicVerificationHandler.removeMessages(1);
        }
        // Unlike verifyPassword, which asks only the first callback it finds, cancellation is
        // reported to each of the three that is present. An object registered in two roles
        // therefore hears it twice.
        if (getTargetFragment() != null && getTargetFragment() instanceof PasswordDialogCallback) {
            ((PasswordDialogCallback) getTargetFragment()).onPasswordCancel(getTargetRequestCode());
        }
        if (getActivity() != null && getActivity() instanceof PasswordDialogCallback) {
            ((PasswordDialogCallback) getActivity()).onPasswordCancel(getTargetRequestCode());
        }
        if (mCallback != null) {
            mCallback.onPasswordCancel(getTargetRequestCode());
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only delegates; dismissal sends no callback.
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppSettingsService appSettingsService = SL.get(getActivity(), AppSettingsService.class);

        // The handler is created on the thread running onCreateDialog, so its delayed checks run
        // on that thread's looper.
        mDynamicVerificationHandler = new DynamicVerificationHandler(appSettingsService);
        mPasswordLength = appSettingsService.getParentalPinLength();
        Context context = UIUtils.getDialogThemeContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A missing "title" argument falls back to the generic parental PIN title.
        String dialogTitle = getArguments().getString("title");

        if (dialogTitle == null) {
            dialogTitle = getString(R.string.enter_parental_pin);
        }
        builder.setTitle(dialogTitle);

        View view = LayoutInflater.from(context).inflate(R.layout.password_dialog, null, false);
        password = (EditText) view.findViewById(R.id.password1);

        String hint = String
                .format(getResources().getQuantityString(R.plurals.passwordHint, mPasswordLength, mPasswordLength),
                        mPasswordLength);
        password.setHint(hint);

        passwordImage = (ImageView) view.findViewById(R.id.passwordImage1);

        TextWatcher tw = createTextWatcher();
        password.addTextChangedListener(tw);

        // GONE rather than INVISIBLE, so the icon takes no space until a wrong OK attempt shows
        // it.
        passwordImage.setVisibility(View.GONE);

        // Restrict the password length.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(mPasswordLength);
        // Typed input stops at mPasswordLength characters, so the watcher's length test passes
        // once the field is full.
        password.setFilters(FilterArray);

        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // replaced in onShow so that a wrong password keeps the dialog open
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() goes through onCancel, which clears the pending check and notifies the
                // callbacks.
                dialog.cancel();
            }
        });

        final AlertDialog d = builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // The positive button exists only once the dialog is shown, which is why it is
                // fetched inside onShow.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // stop any pending automatic verification
                        mDynamicVerificationHandler.removeMessages(1);
                        String passwordText = password.getText().toString();

                        // verifyPassword throws IllegalStateException when no callback can be
                        // found, and that exception propagates out of this click handler.
                        if (verifyPassword(passwordText)) {
                            successFinish();
                        }
                        else {
                            // Only the OK path shows the fail icon, and the next edit hides it
                            // again through the watcher.
                            passwordImage.setVisibility(View.VISIBLE);
                            passwordImage.setImageResource(R.drawable.ic_fail);
                        }
                    }
                });
            }
        });

        // && binds tighter than ||, so the search key is consumed on every event and the menu key
        // only on a long press; every other key, including back, keeps its default handling.
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume the search key and a long-pressed menu key.
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        || keyCode == KeyEvent.KEYCODE_MENU
                        && event.isLongPress();
            }
        });

        d.setCancelable(true);
        setCancelable(true);

        // Asks for the soft keyboard when the dialog window appears, so the PIN can be typed
        // straight away.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return d;
    }

    private boolean verifyPassword(String passwordText) {
        boolean ok;

        // Exactly one callback is asked, chosen in this order: target fragment, hosting activity,
        // then the one set through setCallBack; its boolean answer is the result.
        if (getTargetFragment() != null && getTargetFragment() instanceof PasswordDialogCallback) {
            DebugLog.v("PasswordDialog.verifyPassword() - use target fragment callback");
            ok = ((PasswordDialogCallback) getTargetFragment()).onPasswordAuthorize(passwordText, getTargetRequestCode());
        }
        else if (getActivity() != null && getActivity() instanceof PasswordDialogCallback) {
            DebugLog.v("PasswordDialog.verifyPassword() - use parent activity callback");
            ok = ((PasswordDialogCallback) getActivity()).onPasswordAuthorize(passwordText, getTargetRequestCode());
        }
        else if (mCallback != null) {
            DebugLog.v("PasswordDialog.verifyPassword() - use simple callback");
            ok = mCallback.onPasswordAuthorize(passwordText, getTargetRequestCode());
        }
        else {
            // With no callback, nothing can judge the PIN, so the method throws instead of
            // returning.
            throw new IllegalStateException("No callback method defined, no validation can be done!");
        }
        return ok;
    }

    private void successFinish() {
        // Both the OK button and the handler reach this method, and the handler may fire after the
        // fragment is gone. isAdded guards the dismiss, and any exception from dismiss is logged
        // and swallowed.
        if (isAdded()) {
            try {
                // dismiss() does not call onCancel, so success produces no cancel callback.
                dismiss();
            }
            catch (Exception e) {
                DebugLog.e("Error dismissing password dialog", e);
            }
        }
    }

    private TextWatcher createTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides any fail icon left from an earlier OK attempt as soon as the user edits.
                passwordImage.setVisibility(View.GONE);
                // autoValidation defaults to true. Once the field is full (the filter caps it at
                // the PIN length), the password is checked 500 ms later unless OK removes the
                // pending check first.
                if (s.length() >= mPasswordLength && getArguments().getBoolean("autoValidation", true)) {
                    // Each edit that leaves the field full queues another message. The handler's
                    // finished flag stops repeated successes, and OK or onCancel removes every
                    // pending one.
                    mDynamicVerificationHandler.sendEmptyMessageDelayed(1, 500);
                }
            }
        };
        return textWatcher;
    }

    /**
     * An inner class, so it reads the dialog's password field and calls verifyPassword and
     * successFinish directly.
     */
    private class DynamicVerificationHandler extends Handler {

        /**
         * Set after the first successful automatic check and never reset, so messages still queued
         * afterwards do nothing; each onCreateDialog brings a new handler.
         */
        boolean finished = false;

        public DynamicVerificationHandler(AppSettingsService appSettingsService) {
        }

        @Override
        public void handleMessage(Message msg) {
            if (!finished) {
                verifyPasswordAndFinishIfPossible();
            }
        }

        private void verifyPasswordAndFinishIfPossible() {
            String passwordText = password.getText().toString();

            // A wrong PIN here leaves no visible mark, unlike the OK path; the user can keep
            // editing or press OK.
            if (verifyPassword(passwordText)) {
                finished = true;
                successFinish();
            }
        }
    }

}
