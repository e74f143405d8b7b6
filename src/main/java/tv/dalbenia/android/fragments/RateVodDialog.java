/*
 * Dialog fragment that shows a rating bar for a VOD entity. It sends the chosen star count to the
 * activity's service and logs a Flurry event. show reuses an instance found under the "rateDialog"
 * tag and only displays it when it is not already added. The entity id travels in the arguments
 * and as the target request code. The negative button cancels; a successful rating dismisses the
 * dialog through successFinish.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.RatingBar;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;

public class RateVodDialog extends DialogFragment {

    private boolean mCreated;
    private RatingBar vRatingBars;
    private Activity mSavedActivityContext;

    /**
     * Shows the dialog, reusing an already existing instance found by its tag.
     */
    public static RateVodDialog show(FragmentManager fragmentManager, Fragment targetFrafment, int entityId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Looks up an existing dialog under the fixed tag so repeated calls do not stack several
        // copies.
        RateVodDialog fragment = (RateVodDialog) fragmentManager.findFragmentByTag("rateDialog");

        if (fragment == null) {
            fragment = new RateVodDialog();
        }
        // An instance already on screen is returned untouched: its arguments and target stay as
        // they were, and the new entityId is not applied.
        if (!fragment.isAdded()) {
            Bundle args = new Bundle();
            args.putInt("entityId", entityId);
            fragment.setArguments(args);
            // The entity id is also passed as the request code of the target fragment.
            fragment.setTargetFragment(targetFrafment, entityId);
            fragment.show(ft, "rateDialog");
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCreated = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // falls back to the activity saved in onCreateDialog
        Activity activity = getActivity();
        if (activity == null) {
            activity = mSavedActivityContext;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the activity that built the dialog; onDismiss falls back to it when getActivity
        // returns null.
        mSavedActivityContext = getActivity();
        // The builder and inflater use a dialog-themed context derived from the activity.
        Context context = UIUtils.getDialogThemeContext(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.rate_dialog_title));
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.fragment_rate, null, false);
        vRatingBars = (RatingBar) v.findViewById(R.id.rating_bars);
        builder.setView(v);

        builder.setPositiveButton(R.string.rate_dialog_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The rating is truncated to an int, so 3.5 stars is sent as 3. The same value is
                // logged as the "type" parameter of the "detail-rated" event.
                int entityId = getArguments().getInt("entityId");
                ((ProjectBaseActivity)getActivity()).getService().rateVodEntity(entityId, (int)vRatingBars.getRating());
                Map<String,String> flurryParams = new HashMap<String, String>();
                flurryParams.put("type", Integer.toString((int)vRatingBars.getRating()));
                FlurryHelper.logEvent("detail-rated", flurryParams);
                successFinish();
            }
        });
        builder.setNegativeButton(R.string.rate_dialog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        setCancelable(true);
        // Requests that the soft keyboard be shown when the dialog window opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alertDialog;
    }

    private void successFinish() {
        // Does nothing if the fragment is no longer added. A failing dismiss is logged instead of
        // thrown.
        if (!isAdded()) {
            return;
        }
        try {
            dismiss();
        } catch (Exception ex) {
            DebugLog.e("Error dismissing dialog", ex);
        }
    }
}
