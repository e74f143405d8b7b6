/*
 * Lets the user pick a new numeric PIN by typing it twice, and passes it to a target fragment only
 * when both entries agree. show() adds the dialog under a tag built from the request code.
 * onCreateDialog reads the PIN length from AppSettingsService, caps both fields to that length and
 * attaches one TextWatcher that updates the status icons and error text after every edit. The OK
 * button's listener is replaced once the dialog is shown, so a failed check leaves the dialog
 * open; success is decided by passwordMatch alone, after which the target is told and the dialog
 * is dismissed. Cancel, like any other cancellation, reaches onCancel and reports
 * onPasswordChangeCancel.
 */
package tv.dalbenia.android.fragments.pin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Dialog fragment to choose a password of length N [N=4] and ask twice to catch
 * errors.
 */
public class ChangePasswordDialog extends DialogFragment {

    /**
     * Callback invoked when password was successfully choosen
     */
    public interface ChangePasswodDialogCallback {

        /**
         * Receives the first field's text once both fields hold the same digits-only entry of
         * exactly the configured PIN length.
         */
        void onPasswordChanged(String password, int requestCode);

        /**
         * Called from onCancel, so it fires for the Cancel button and for any other way the dialog
         * is cancelled, but not after a successful change, which dismisses instead.
         */
        void onPasswordChangeCancel(int requestCode);

    }

    /**
     * The views are bound in onCreateDialog and stay null until it runs; the text watcher and the
     * OK handler read them.
     */
    private EditText password1;

    private EditText password2;

    private ImageView passwordImage1;

    private ImageView passwordImage2;

    private TextView passwordErrorMessage;

    /**
     * Starts at 4, but onCreateDialog overwrites it with the parental PIN length from
     * AppSettingsService before the hint, filters and checks use it.
     */
    private int mPasswordLength = 4;

    /**
     * Show the password change dialog fragment
     *
     * @param fragmentManager
     * @param targetFragment
     */
    public static void show(FragmentManager fragmentManager, Fragment targetFragment) {
        // Request code 0 is the one that isDialogOpen and getOpenedDialog look for.
        show(fragmentManager, targetFragment, 0);
    }

    /**
     * Show the password change dialog fragment
     *
     * @param fragmentManager
     * @param targetFrafment
     * @param requestCode
     */
    public static void show(FragmentManager fragmentManager, Fragment targetFrafment, int requestCode) {
        DebugLog.v("ChangePasswordDialog.show()");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // An existing fragment under the same tag is reused rather than creating a second
        // instance. If it is still added, it is left showing.
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag("passwordChangeDialog-"
                + requestCode);
        if (fragment == null) {
            fragment = new ChangePasswordDialog();
        }
        // The target is set before the isAdded check, so calling show again while the dialog is
        // open still points the open dialog at the new fragment and request code.
        fragment.setTargetFragment(targetFrafment, requestCode);
        if (fragment.isAdded()) {
            return;
        }
        // The tag embeds the request code, so dialogs with different codes can be open at once,
        // and each can be found again only by its own code.
        fragment.show(ft, "passwordChangeDialog-" + requestCode);
    }

    /**
     * True only when the code-0 dialog exists and is still added; a fragment found by tag but no
     * longer added counts as closed.
     */
    public static boolean isDialogOpen(FragmentManager fragmentManager) {
        ChangePasswordDialog f = getOpenedDialog(fragmentManager);
        return f != null && f.isAdded();
    }

    /**
     * Only the tag for request code 0 is checked, so a dialog shown with any other code is not
     * found here.
     */
    public static ChangePasswordDialog getOpenedDialog(FragmentManager fragmentManager) {
        return (ChangePasswordDialog) fragmentManager.findFragmentByTag("passwordChangeDialog-" + 0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A dialog with no target, or whose target does not implement the callback, is cancelled
        // without notifying anyone.
        if (getTargetFragment() != null && getTargetFragment() instanceof ChangePasswodDialogCallback) {
            ((ChangePasswodDialogCallback) getTargetFragment()).onPasswordChangeCancel(getTargetRequestCode());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = UIUtils.getDialogThemeContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getString(R.string.passwordChangeTitle));

        View view = LayoutInflater.from(context).inflate(R.layout.password_change_dialog, null, false);
        password1 = (EditText) view.findViewById(R.id.password1);
        password2 = (EditText) view.findViewById(R.id.password2);

        passwordImage1 = (ImageView) view.findViewById(R.id.passwordImage1);
        passwordImage2 = (ImageView) view.findViewById(R.id.passwordImage2);

        passwordErrorMessage = (TextView) view.findViewById(R.id.passwordErrorMsg);

        // One watcher serves both fields, so an edit in either one re-evaluates the icons and the
        // error for the pair.
        TextWatcher textWatcher = getTextWatcher();
        password1.addTextChangedListener(textWatcher);
        password2.addTextChangedListener(textWatcher);

        // Both icons start hidden; the watcher shows them once the first field has text.
        passwordImage1.setVisibility(View.INVISIBLE);
        passwordImage2.setVisibility(View.INVISIBLE);

        AppSettingsService appSettingsService = SL.get(getActivity(), AppSettingsService.class);

        // This is read before the hint and length filter below, which both depend on it; the
        // watcher and passwordMatch use whatever value it holds when they run.
        mPasswordLength = appSettingsService.getParentalPinLength();

        // The length selects the plural form and is also passed to String.format, so the hint text
        // can include the number.
        String hint = String.format(
                getResources().getQuantityString(R.plurals.passwordHint, mPasswordLength, mPasswordLength),
                mPasswordLength);
        password1.setHint(hint);
        password2.setHint(hint);

        // Restrict the password length.
        InputFilter[] FilterArray = new InputFilter[1];
        // The same filter array is shared by both fields, so typing in either field stops at
        // mPasswordLength characters.
        FilterArray[0] = new InputFilter.LengthFilter(mPasswordLength);
        password1.setFilters(FilterArray);
        password2.setFilters(FilterArray);

        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // replaced in onShow so that invalid input keeps the dialog open
            }
        });

        // cancel() rather than dismiss() is used so that onCancel runs and the target hears
        // onPasswordChangeCancel.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog d = builder.create();

        // The positive button exists only after the dialog is shown, which is why its listener is
        // installed from onShow.
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);

                // A View.OnClickListener set on the button replaces the dialog's own click
                // handling, so the dialog no longer closes by itself on OK.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String p1 = password1.getText().toString();
                        String p2 = password2.getText().toString();

                        // A failing check does nothing here; the watcher has already shown why the
                        // input is not accepted.
                        if (passwordMatch(p1, p2)){
                            if (getTargetFragment() != null && getTargetFragment() instanceof ChangePasswodDialogCallback) {
                                ((ChangePasswodDialogCallback) getTargetFragment()).onPasswordChanged(p1, getTargetRequestCode());
                            }
                            // dismiss() does not trigger onCancel, so a successful change is never
                            // also reported as a cancellation.
                            d.dismiss(); // dismiss the dialog
                        }
                    }
                });
            }
        });

        return d;
    }

    /**
     * Checks if passwords match
     *
     * @param p1 Password 1
     * @param p2 Password 2
     * @return  true if both passwords match
     */
    private boolean passwordMatch(String p1, String p2){
        // The two length checks together require exactly mPasswordLength characters. With length
        // 4, "1234" in both fields passes; "123" in both or "12a4" in both fails; "1234" against
        // "1235" fails on equals.
        return p1.length() >= mPasswordLength && p1.length() <= mPasswordLength && p1.equals(p2)
                && TextUtils.isDigitsOnly(p1);
    }

    /**
     * Handles text validation
     * @return  TextWatcher
     */
    private TextWatcher getTextWatcher() {

        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits can arrive while the fragment is not added, where getString would throw,
                // so they are ignored.
                if (!isAdded()) {
                    return;
                }
                // Everything depends on the first field. When it is empty, only its icon and the
                // error are hidden, and the second icon keeps its last state.
                if (password1.length() > 0) {
                    passwordImage1.setVisibility(View.VISIBLE);
                    boolean password1TooShort = password1.length() < mPasswordLength;
                    boolean password1TooLong = password1.length() > mPasswordLength;
                    boolean nonDigits = !TextUtils.isDigitsOnly(password1.getText().toString());
                    boolean password1Fail = password1TooShort || password1TooLong || nonDigits;
                    if (password1Fail) {
                        passwordImage1.setImageResource(R.drawable.ic_fail);
                    }
                    else {
                        passwordImage1.setImageResource(R.drawable.ic_ok);
                    }

                    // The second icon appears only once the second field is at least as long as
                    // the first. For example, a first field of "1234" and a second of "12" keeps
                    // it hidden while the mismatch error still shows.
                    if (password2.length() >= password1.length() && password2.length() > 0) {
                        passwordImage2.setVisibility(View.VISIBLE);
                    }
                    else {
                        passwordImage2.setVisibility(View.INVISIBLE);
                    }

                    boolean passwordsDoNotMatch = false;
                    // An empty second field is not treated as a mismatch, so the first field can
                    // be checked on its own.
                    if (password2.length() > 0) {
                        passwordsDoNotMatch = !password1.getText().toString().equals(password2.getText().toString());
                    }

                    if (password1Fail || passwordsDoNotMatch) {
                        String errorText;
                        // The error follows a fixed priority: mismatch, then non-digits, then too
                        // long, then too short. With length 4, a first field of "12" and an empty
                        // second field shows the too-short text.
                        if (passwordsDoNotMatch) {
                            errorText = getString(R.string.passwordsNotMatching);
                        }
                        else if (nonDigits) {
                            errorText = getString(R.string.passwordNotNumber);
                        }
                        else if (password1TooLong) {
                            errorText = getString(R.string.passwordTooLong);
                        }
                        else {
                            errorText = getString(R.string.passwordTooShort);
                        }
                        passwordErrorMessage.setText(errorText);
                        passwordErrorMessage.setVisibility(View.VISIBLE);
                        // The second icon turns to fail for any error, including one that concerns
                        // only the first field.
                        passwordImage2.setImageResource(R.drawable.ic_fail);
                    }
                    else {
                        passwordErrorMessage.setVisibility(View.INVISIBLE);
                        passwordImage2.setImageResource(R.drawable.ic_ok);
                    }
                }
                else {
                    passwordImage1.setVisibility(View.INVISIBLE);
                    passwordErrorMessage.setVisibility(View.INVISIBLE);
                }
            }
        };
        return textWatcher;
    }
}
