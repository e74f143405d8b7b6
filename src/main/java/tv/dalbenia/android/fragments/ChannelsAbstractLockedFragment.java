/*
 * Channel list fragments that, on each resume while the parental lock is locked, show a password
 * dialog and leave the screen when the user cancels it. Password checks and the pin hash refresh
 * are passed to the hosting activity, which is cast to ProjectBaseActivity.
 */
package tv.dalbenia.android.fragments;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.fragment.DragSortListFragment;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;

@SuppressWarnings("rawtypes")
public abstract class ChannelsAbstractLockedFragment extends DragSortListFragment implements PasswordDialog.PasswordDialogCallback {

	private PasswordDialog mPasswordDialog;

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.d("ChannelsAbstractLockedFragment.onResume()");
		if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
			DebugLog.d("ChannelsAbstractLockedFragment.onResume() - LOCKED");
			mPasswordDialog = PasswordDialog.show(getFragmentManager(), this, 0, null);
			// When the dialog returned by show is already added, a back press is posted 10 ms
			// later.
			if (mPasswordDialog.isAdded()) {
				SL.get(getActivity(), GlobalHandlerService.class).getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The activity is checked again because the fragment may be detached
						// before the delayed run.
						if (mPasswordDialog != null && getActivity() != null) {
							getActivity().onBackPressed();
						}
					}
				}, 10);
			}
			// Any failure of the pin hash refresh, including a host that is not a
			// ProjectBaseActivity, is swallowed so resume still completes.
			try {
				((ProjectBaseActivity) getActivity()).getService().updateParentalPinHash();
			}
			catch (Throwable t) {
				// ignored
			}
		}
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		// Cancelling the password leaves the screen; a failure here is only logged.
		try {
			getActivity().onBackPressed();
		}
		catch (Throwable t) {
			DebugLog.wtf("ChannelsAbstractLockedFragment.onPasswordCancel()", t);
		}
	}

	@Override
	public boolean onPasswordAuthorize(String passwordForVerification, int requestCode) {
		return ((ProjectBaseActivity) getActivity()).onPasswordAuthorize(passwordForVerification, requestCode);
	}
}
