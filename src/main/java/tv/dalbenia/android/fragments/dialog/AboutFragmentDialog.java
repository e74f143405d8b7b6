/*
 * Shows one "about" dialog titled with the app name, plus a line of version details, and reuses
 * any dialog already added under the tag "aboutDialog" instead of stacking a second one. show()
 * commits through DialogFragment.show, and the framework then calls onCreateDialog, which builds
 * the AlertDialog from a themed context.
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
import android.widget.TextView;

import eu.inmite.android.fw.App;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class AboutFragmentDialog extends DialogFragment {

	/**
	 * Returns the fragment already held under the tag, so repeated calls keep one dialog; show is
	 * called only on a newly created fragment, and that call commits the transaction.
	 */
	public static Fragment show(FragmentManager fragmentManager) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		AboutFragmentDialog fragment = (AboutFragmentDialog)fragmentManager.findFragmentByTag("aboutDialog"); 
		if (fragment == null) {
			fragment = new AboutFragmentDialog();
			fragment.show(ft, "aboutDialog");
		}
		return fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context ctx = UIUtils.getDialogThemeContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(getString(R.string.app_name));

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.about, null, false);

		TextView v = (TextView)view.findViewById(R.id.about_version);
		String s = App.isDebugBuild() ? "debug" : "release";
		
		// The text is version name, version code and build kind: name 1.2 and code 12 in a release
		// build give "1.2 (12, release)".
		v.setText(App.getAppVersionName() + " (" + App.getAppVersionCode() + ", " + s + ")");

		builder.setView(view);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK cancels rather than dismisses, so it takes the same onCancel path as the back
				// key or an outside touch.
				dialog.cancel();
			}
		});
		AlertDialog d = builder.create();
		d.setCancelable(true);
		setCancelable(true); 
		return d;
	}

}
