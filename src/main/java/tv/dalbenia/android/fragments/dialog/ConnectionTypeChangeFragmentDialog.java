/*
 * Shows a warning dialog with a checkbox bound to the connection-change warning flag, which
 * AppSettingsService holds and SL looks up. showMessage adds the dialog under the tag "checkbox"
 * plus the request code and reuses any dialog already held there; isShown checks the same tag, so
 * both must build it the same way. The checkbox listener is wired in onCreateDialog and writes the
 * flag to the settings service on every change, so OK only closes the dialog.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

public class ConnectionTypeChangeFragmentDialog extends DialogFragment {
    /**
     * Assigned only in onCreateDialog, so it is null until the dialog has been built.
     */
    public CheckBox checkbox;


    /**
     * The request code both names the tag and goes to the target fragment. If lookup, creation or
     * show throws, the error is logged and null is returned; otherwise the caller gets the
     * existing or the new fragment.
     */
    public static Fragment showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode) {
        ConnectionTypeChangeFragmentDialog dialog = null;
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            dialog = (ConnectionTypeChangeFragmentDialog)fragmentManager.findFragmentByTag("checkbox" + requestCode);
            if (dialog == null) {
                dialog = new ConnectionTypeChangeFragmentDialog();
                dialog.setTargetFragment(targetFragment, requestCode);
                dialog.show(ft, "checkbox" + requestCode);
                DebugLog.v("ConnectionTypeChangeFragmentDialog.showMessage() - show dialog was called");
            }
        } catch (Exception ex) {
            DebugLog.wtf("CConnectionTypeChangeFragmentDialog.showMessage() - failed", ex);
            dialog = null;
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        final Context ctx = UIUtils.getDialogThemeContext(getActivity());
        final AppSettingsService appSettings = SL.get(ctx, AppSettingsService.class);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(getString(R.string.warning));

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_connection_type_change, null);
        this.checkbox = (CheckBox)v.findViewById(R.id.connectio_type_change_checkbox);
        checkbox.setButtonDrawable(R.drawable.checkbox);
        // The box starts at the stored flag, and the listener below depends on that.
        checkbox.setChecked(appSettings.getConnectionChangedWarning());

        builder.setView(v);
        
        
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverts the stored flag instead of writing isChecked. Because the box starts at
                // the stored value, each toggle keeps the two equal as long as nothing else writes
                // the flag while the dialog is open.
                if (appSettings.getConnectionChangedWarning()) {
                    appSettings.setConnectionChangedWarning(false);
                } else {
                    appSettings.setConnectionChangedWarning(true);
                }
            }
        });

        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
    
    /**
     * True when the manager holds a fragment under the same tag showMessage uses for this request
     * code.
     */
    public static boolean isShown(FragmentManager fragmentManager, int requestCode) {
        return fragmentManager.findFragmentByTag("checkbox" + requestCode) != null; 
    }
    
}
