/*
 * Shows the user settings from R.xml.settings_user, stored in the "config" shared preferences, and
 * keeps the connection-change warning checkbox in step with AppSettingsService.
 * onPreferenceAttached stores the checkbox, writes its changes to the service, and sets the
 * version summary from versionName plus the timestamp of classes.dex in the installed APK.
 * onViewCreated then sets the checkbox from the service, so it relies on onPreferenceAttached
 * having set connectionChangedStatus first. onPreferenceChange sets a list preference's summary to
 * the label of the chosen entry.
 */
package tv.dalbenia.android.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.fragment.PreferenceListFragment;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.LongTitleCheckboxPreference;

public class UserSettingsFragment extends PreferenceListFragment implements Preference.OnPreferenceChangeListener {

    private Preference applicationVersion;
    private Preference connectionChangedStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name is set before the XML is inflated, so the inflated preferences read and
        // write the "config" file.
        getPreferenceManager().setSharedPreferencesName("config");
        addPreferencesFromResource(R.xml.settings_user);
        getPreferenceManager().findPreference("");
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // settings are not attached yet
        if (isAdded() == false || getActivity() == null) {
            return;
        }

        AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
        // The cast expects the XML to declare this key as a LongTitleCheckboxPreference.
        LongTitleCheckboxPreference prefencheck = (LongTitleCheckboxPreference) connectionChangedStatus;
        prefencheck.setChecked(s.getConnectionChangedWarning());

    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        // bind connection status warnings
        connectionChangedStatus = root.findPreference("cfg_connectionChangedStatus");
        connectionChangedStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox reports its new state as a Boolean; returning true lets the
                // preference store the value too.
                SL.get(getActivity(), AppSettingsService.class).setConnectionChangedWarning((Boolean) newValue);
                return true;
            }
        });

        // bind application version
        applicationVersion = root.findPreference("cfg_applicationVersion");


        ZipFile zf = null;
        PackageInfo pInfo;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String sourceApkFilePath = pInfo.applicationInfo.sourceDir;
            // The APK is a zip archive, and the modification time of its classes.dex entry is
            // shown after the version name, joined by "-".
            zf = new ZipFile(sourceApkFilePath);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            applicationVersion.setSummary(pInfo.versionName + "-" + DateTimeUtil.convertTimetoDate(getActivity(), time,true));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The archive is closed on every path, and a failure to close is ignored.
                if(zf!=null) {
                    zf.close();
                }
            } catch (IOException e) {

            }
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference instanceof ListPreference){
            ListPreference p = (ListPreference)preference;
            int index =p.findIndexOfValue(newValue.toString());
            // Index 0 and a value that is not found (-1) both fall to the else branch and show the
            // first entry; for example, an unknown value gives -1 and the summary entries[0].
            if(index > 0 && index < p.getEntries().length){
                p.setSummary(p.getEntries()[index]);
            }else{
                p.setSummary(p.getEntries()[0]);
            }
        }
        return true;
    }
}
