/*
 * Parental lock settings kept in the "config" shared preferences and gated by a PIN prompt.
 * onResume shows the prompt whenever a PIN hash exists and no verified PIN is held. A successful
 * check stores the PIN in mCurrentPin, which later serves as the old PIN when the PIN is changed.
 * Audience changes are sent to the server service and narrow the choices offered for playback
 * audience. Toggling the lock writes the setting and broadcasts message_pin_locked, which the
 * callback registered in onViewCreated uses to resync the toggle.
 */
package tv.dalbenia.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.fragment.PreferenceListFragment;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.fragments.pin.ChangePasswordDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Parental lock settings, protected by the parental PIN
 */
public class ParentalLockFragment extends PreferenceListFragment implements
        Preference.OnPreferenceChangeListener, ChangePasswordDialog.ChangePasswodDialogCallback,
        PasswordDialog.PasswordDialogCallback {

    /**
     * Filled in onPreferenceAttached from the inflated screen.
     */
    private Preference parentalChangePin;

    // CheckBoxPreference or SwitchPreference
    private Preference parentalLockStatus;

    // ListPreference
    private ListPreference parentalListingAudience;
    // List Preference whose entries depend on the value selected in parentalListingAudience
    private ListPreference parentalPlaybackAudience;
    private ListPreference parentalAutoLock;

    private Preference parentalHideAdultContent;

    /**
     * The PIN last verified or set on this screen; null means the user has not been verified. It
     * is saved with the instance state.
     */
    private String mCurrentPin;

    /**
     * Kept in a field so the instance registered with the global handler stays reachable.
     */
    private Handler.Callback mParentalLockChangeCallback;

    /**
     * Drops the verified PIN on every resume after the first one
     */
    private boolean lockAfterResume = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keys such as cfg_parentalListingAudience are read from and written to the "config"
        // preferences.
        getPreferenceManager().setSharedPreferencesName("config");
        addPreferencesFromResource(R.xml.settings);

        getPreferenceManager().findPreference("");
        // A restored PIN survives the first onResume, because lockAfterResume is false on a new
        // instance, so recreation does not prompt again.
        if (savedInstanceState != null) {
            mCurrentPin = savedInstanceState.getString("currentPin");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mParentalLockChangeCallback = new Handler.Callback() {
            @SuppressLint("NewApi")
            @Override
            public boolean handleMessage(Message msg) {
                if (!isAdded() || getActivity() == null) {
                    return false;
                }
                AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
                // The lock row may be either a checkbox or a switch; both take their checked state
                // from the stored lock status.
                if (parentalLockStatus instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) parentalLockStatus).setChecked(s
                            .isParentalLockLocked());
                } else {
                    ((SwitchPreference) parentalLockStatus).setChecked(s
                            .isParentalLockLocked());
                }

                return false;
            }
        };
        SL.get(getActivity(), GlobalHandlerService.class).addListener(
                R.id.message_pin_locked, mParentalLockChangeCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume keeps any PIN. Each later resume forgets it and closes an open
        // change-PIN dialog, so returning to the screen asks for the PIN again.
        if (lockAfterResume) {
            mCurrentPin = null;
            if (ChangePasswordDialog.isDialogOpen(getFragmentManager())) {
                ChangePasswordDialog.getOpenedDialog(getFragmentManager()).dismiss();
            }
        }

        String parentalPinHash = SL.get(getActivity(), AppSettingsService.class)
                .getParentalPinHash();

        // When no PIN hash is stored, no prompt is shown.
        if (mCurrentPin == null && parentalPinHash != null) {
            PasswordDialog.show(getFragmentManager(), this);
        }
        lockAfterResume = true;
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        parentalLockStatus = getPreferenceManager().findPreference(
                "cfg_parentalLockLocked");
        parentalHideAdultContent = getPreferenceManager().findPreference("cfg_parentalHideAdultContent");
        parentalAutoLock = (ListPreference) root
                .findPreference("cfg_parentalAutoLock");

        parentalChangePin = root
                .findPreference("parentalChangePin");
        parentalListingAudience = (ListPreference) root
                .findPreference("cfg_parentalListingAudience");
        parentalPlaybackAudience = (ListPreference) root
                .findPreference("cfg_parentalPlaybackAudience");

        parentalListingAudience.setOnPreferenceChangeListener(this);
        parentalListingAudience.setSummary(parentalListingAudience.getEntry());
        parentalPlaybackAudience.setOnPreferenceChangeListener(this);
        parentalPlaybackAudience.setSummary(parentalPlaybackAudience.getEntry());
        parentalAutoLock.setOnPreferenceChangeListener(this);
        // An unset auto-lock value defaults to the first entry before that entry is used as the
        // summary.
        if (parentalAutoLock.getValue() == null) {
            parentalAutoLock.setValueIndex(0);
        }
        parentalAutoLock.setSummary(parentalAutoLock.getEntry());


        // Passing false narrows the playback choices but keeps the stored playback value.
        setParentalPlaybackValues(parentalListingAudience.getValue(), false);

        parentalLockStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is cast to Boolean, matching a two-state preference. Returning
                // true lets the preference store the change.
                SL.get(getActivity(), AppSettingsService.class).setParentLockStatus((Boolean) newValue);
                SL.get(getActivity(), GlobalHandlerService.class).sendEmptyMessage(
                        R.id.message_pin_locked);
                return true;
            }
        });
        parentalChangePin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ChangePasswordDialog.show(getFragmentManager(), ParentalLockFragment.this);
                return true;
            }
        });
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
            // A listing change sends the new listing value with the stored playback value, and a
            // playback change sends the stored listing value with the new playback value.
            if (preference.getKey().equals("cfg_parentalListingAudience")) {
                setParentalPlaybackValues(newValue.toString(), true);
                ((ProjectBaseActivity) getActivity()).getService()
                        .changeParentalAudience(newValue.toString(),
                                s.getParentalPlaybackAudience());
            }
            if (preference.getKey().equals("cfg_parentalPlaybackAudience")) {
                ((ProjectBaseActivity) getActivity()).getService()
                        .changeParentalAudience(s.getParentalListingAudience(),
                                newValue.toString());
            }
            ListPreference p = (ListPreference) preference;
            // Index 0, a value not found (-1), or an index past the end all fall back to the first
            // entry as the summary.
            int index = p.findIndexOfValue(newValue.toString());
            if (index > 0 && index < p.getEntries().length) {
                p.setSummary(p.getEntries()[index]);
            } else {
                p.setSummary(p.getEntries()[0]);
            }
            if (preference.getKey().equals("cfg_parentalListingAudience")) {
                setParentalPlaybackValues(newValue.toString(), true);
            }
        }
        return true;
    }

    /**
     * Set parentalPlaybackAudience ListPreference to show correct titles and values
     *
     * @param value             - selected value from parentalListingAudience
     * @param setDefaultValue   - if true, also selects the default value matching the listing audience
     */
    private void setParentalPlaybackValues(String value, boolean setDefaultValue) {
        // Each test asks whether the constant contains value as a substring. For example,
        // "OVER_12" fails the first test and matches the second, so entry set 2 is applied with
        // default index 1. The default index steps from 0 to 3 with the listing level.
        if ("NOT_RATED".contains(value)) {
            parentalPlaybackAudience.setEntries(R.array.parentalDialogPlaybackRestrictions);
            parentalPlaybackAudience.setEntryValues(R.array.parentalPlaybackAudienceValues1);
            if (setDefaultValue) {
                parentalPlaybackAudience.setValueIndex(0);
            }
        } else if ("OVER_12".contains(value)) { // Only items for over 12 and above
            parentalPlaybackAudience.setEntries(R.array.parentalDialogPlaybackRestrictions2);
            parentalPlaybackAudience.setEntryValues(R.array.parentalPlaybackAudienceValues2);
            if (setDefaultValue) {
                parentalPlaybackAudience.setValueIndex(1);
            }
        } else if ("OVER_15".contains(value)) { // Only items for over 15 and above
            parentalPlaybackAudience.setEntries(R.array.parentalDialogPlaybackRestrictions3);
            parentalPlaybackAudience.setEntryValues(R.array.parentalPlaybackAudienceValues3);
            if (setDefaultValue) {
                parentalPlaybackAudience.setValueIndex(2);
            }
        } else if ("OVER_18".contains(value)) { // Only items for over 18 and above
            parentalPlaybackAudience.setEntries(R.array.parentalDialogPlaybackRestrictions4);
            parentalPlaybackAudience.setEntryValues(R.array.parentalPlaybackAudienceValues4);
            if (setDefaultValue) {
                parentalPlaybackAudience.setValueIndex(3);
            }
        }

        // The summary is refreshed even when no branch matched and the entries were left
        // unchanged.
        parentalPlaybackAudience.setSummary(parentalPlaybackAudience.getEntry());
    }


    @Override
    public void onPasswordChangeCancel(int requestCode) {
        // do nothing
    }

    /**
     * The PIN verified earlier is sent as the old PIN, and the new one then becomes the held PIN.
     */
    @Override
    public void onPasswordChanged(String newPIN, int requestCode) {
        ((ProjectBaseActivity) getActivity()).getService().changeParentalPin(
                newPIN, mCurrentPin);
        mCurrentPin = newPIN;
    }

    @Override
    public void onPasswordCancel(int requestCode) {
        // Cancelling the PIN prompt leaves the screen. Any throwable is logged instead of
        // propagating.
        try {
            ((ProjectBaseActivity) getActivity()).goToBackFragment();
        } catch (Throwable e) {
            DebugLog.wtf("ParentalLockFragment.onPasswordCancel()", e);
        }
    }

    @Override
    public boolean onPasswordAuthorize(String passwordForVerification, int requestCode) {
        // The PIN is stored only when verification succeeds; the result tells the dialog whether
        // to accept it.
        boolean vr = SL.get(getActivity(), AppSettingsService.class).verifyParentalPin(
                passwordForVerification);
        if (vr) {
            mCurrentPin = passwordForVerification;
        }
        return vr;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate, so the user is not asked again after recreation.
        outState.putString("currentPin", mCurrentPin);
        super.onSaveInstanceState(outState);
    }
}
