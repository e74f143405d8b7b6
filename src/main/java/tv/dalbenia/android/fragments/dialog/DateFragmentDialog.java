/*
 * Lets the user pick one bound of a date range. Request code 0 picks the "from" date, any other
 * code the "to" date, and the result goes as a millisecond string to a target fragment that
 * implements ChangeFacetDateDialogCallback. show stores the current bounds and the oldest
 * recording time in static fields that onCreateDialog reads later. So show must run before the
 * dialog is created, and a later show overwrites the values for every instance. onCreateDialog
 * derives the picker's allowed range from those fields and from day counts in resources; the
 * buttons report the picked date, "*" for no bound, or the current time.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import java.util.Calendar;

import tv.dalbenia.android.R;
import tv.dalbenia.android.util.VersionUtil;

public class DateFragmentDialog extends DialogFragment {
	private DatePicker datePicker;
	/**
	 * Bounds are millisecond strings; null, empty or "*" means no bound. The fields are static and
	 * shared by all instances.
	 */
	private static String mDateFrom;
	private static String mDateTo;
	/**
	 * Time of the oldest recording, or 0 for none; an earlier value can push back the first
	 * selectable date.
	 */
	private static long mOldestPvr = 0;
	/**
	 * Used only on the pre-Honeycomb clamping path; newer platforms set the range on the picker
	 * itself.
	 */
	private long minDate = Long.MIN_VALUE;
	private long maxDate = Long.MAX_VALUE;
	/**
	 * The date the picker opens on, taken from an existing bound; when it is null, setMinMaxDate
	 * falls back to today and stores that here.
	 */
	private Calendar cl = null;
	
	public interface ChangeFacetDateDialogCallback {
		void onDateDialogChanged(String millis, int requestCode);
	}

	/**
	 * Opens the "from" picker with no bounds and no oldest recording.
	 */
	public static void show(FragmentManager fragmentManager,  Fragment targetFragment) {
		show(fragmentManager, targetFragment, 0, "", "", 0);
	}

	public static void show(FragmentManager fragmentManager, Fragment targetFrafment, int requestCode, String dateFrom, String dateTo, long oldestPvr) {
		DebugLog.v("DateFragmentDialog.show()");
		mDateFrom = dateFrom;
		mDateTo = dateTo;
		mOldestPvr = oldestPvr;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// An existing fragment under the same tag is reused, and its target is reset before
		// showing. If it is still added, it is left showing.
		DialogFragment fragment = (DialogFragment)fragmentManager.findFragmentByTag("dateFragmentDialog-"+requestCode);
		if (fragment == null) {
			fragment = new DateFragmentDialog();		
		} 
		fragment.setTargetFragment(targetFrafment, requestCode);
		if (fragment.isAdded()) {
			return;
		}
		fragment.show(ft, "dateFragmentDialog-"+requestCode);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context ctx = UIUtils.getDialogThemeContext(getActivity());
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.custom_date_picker, null, false);
		datePicker = (DatePicker) view.findViewById(R.id.datepicker_view);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// "From" picker: the earliest date is the expiration minimum; the latest is the current
		// "to" bound if set, else the expiration maximum. The picker opens on the current "from"
		// bound when one is set.
		if(getTargetRequestCode() == 0) {
			builder.setTitle(getString(R.string.date_picker_title) + " - " + getString(R.string.from));
			setMinDate(getExpirationDateInMillis(false));
			if(mDateTo != null && !mDateTo.isEmpty() && !mDateTo.equals("*")) {
				setMaxDate(Long.valueOf(mDateTo));
			} else {
				setMaxDate(getExpirationDateInMillis(true));
			}
			if(mDateFrom != null && !mDateFrom.isEmpty() && !mDateFrom.equals("*")) {
				cl = Calendar.getInstance();
				cl.setTimeInMillis(Long.valueOf(mDateFrom));
				datePicker.updateDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
			} 
		} else {
			// The "to" picker mirrors this: its minimum is the current "from" bound when set, so
			// "to" cannot be picked before "from".
			builder.setTitle(getString(R.string.date_picker_title) + " - " + getString(R.string.to));
			if(mDateFrom != null && !mDateFrom.isEmpty() && !mDateFrom.equals("*")) {
				setMinDate(Long.valueOf(mDateFrom));
			} else {
				setMinDate(getExpirationDateInMillis(false));	
			}
			setMaxDate(getExpirationDateInMillis(true));
			if(mDateTo != null && !mDateTo.isEmpty() && !mDateTo.equals("*")) {
				cl = Calendar.getInstance();
				cl.setTimeInMillis(Long.valueOf(mDateTo));
				datePicker.updateDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
			} 
		}
		builder.setView(view);

		// The empty listeners make sure the buttons exist; onShow replaces their click handling.
		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(R.string.date_picker_all_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}					
		});
		// Now is offered only when the current time fits the other bound (see isNowBtnAvailable).
		// It keeps the dialog's default click handling, so the dialog closes after it reports.
		if(isNowBtnAvailable()) {
			builder.setNeutralButton(R.string.date_picker_now_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getTargetFragment() != null && getTargetFragment() instanceof ChangeFacetDateDialogCallback) {
						((ChangeFacetDateDialogCallback)getTargetFragment()).onDateDialogChanged(String.valueOf(System.currentTimeMillis()), getTargetRequestCode());
					}					
				}
			});			
		}

		final AlertDialog d = builder.create();
		// Once the dialog is shown, View listeners on the buttons replace the AlertDialog handling
		// that closes the dialog on any press, so these buttons close it only through
		// successFinish. If the target does not implement the callback, Set leaves the dialog
		// open.
		d.setOnShowListener(new DialogInterface.OnShowListener() {	
			@Override
			public void onShow(DialogInterface dialog) {

				Button bPos = d.getButton(AlertDialog.BUTTON_POSITIVE);             
				bPos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getTargetFragment() != null && getTargetFragment() instanceof ChangeFacetDateDialogCallback) {
							((ChangeFacetDateDialogCallback)getTargetFragment()).onDateDialogChanged(getDateInMilis(), getTargetRequestCode());
							successFinish();
						}
					}
				});
				// All reports "*", meaning no bound on this side.
				Button bNeg = d.getButton(AlertDialog.BUTTON_NEGATIVE);             
				bNeg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ChangeFacetDateDialogCallback)getTargetFragment()).onDateDialogChanged("*", getTargetRequestCode());
						successFinish();
					}
				});
			}
		});

		return d;	
	}
	
    /**
     * Reports the picker's date again whenever the fragment is destroyed, with the fixed request
     * code 3 instead of the target request code. The date itself still follows the target request
     * code's rule in getDateInMilis.
     */
    @Override
    public void onDestroy() {
        if (getTargetFragment() instanceof ChangeFacetDateDialogCallback) {
            ((ChangeFacetDateDialogCallback)getTargetFragment()).onDateDialogChanged(getDateInMilis(), 3);
        }
        super.onDestroy();
    }

	/**
	 * Dismisses only while the fragment is added, and logs any failure during dismiss instead of
	 * throwing it.
	 */
	private void successFinish() {
		if (isAdded()) {
			try {
				dismiss();
			} catch (Exception e) {
	            DebugLog.e("Error dismissing password dialog", e);
			}
		}
	}

	private String getDateInMilis() {
		Calendar mCalendar = Calendar.getInstance();
		// Code 1 gives the end of the day and code 0 the start. For example, 5 March with code 1
		// gives 5 March 23:59:59 local time. Other codes keep the current time of day.
		// Milliseconds are cleared.
		mCalendar.set(Calendar.MILLISECOND, 0);
		if(getTargetRequestCode() == 1) {
			mCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 23, 59, 59);
		} else if(getTargetRequestCode() == 0) {
			mCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);	
		} else {
			mCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
		return  String.valueOf(mCalendar.getTimeInMillis());
	}
	
	/**
	 * The latest date is now plus the resource day count; the earliest is now minus that count
	 * plus one day. The int is widened to long before multiplying, because 30 days is
	 * 2,592,000,000 ms, beyond the int maximum. A maximum of 7 days gives now + 604,800,000 ms.
	 */
	private long getExpirationDateInMillis(boolean isFutureExpiration) {
		Calendar mCalendar = Calendar.getInstance();
		long currentTime = System.currentTimeMillis();
		if(isFutureExpiration) {
			long expiration = ((long)getResources().getInteger(R.integer.date_picker_expiration_max_date) * 24 * 60 * 60 * 1000);
			mCalendar.setTimeInMillis(currentTime+expiration);
		} else {
			long expiration = ((long)(getResources().getInteger(R.integer.date_picker_expiration_min_date))+1) * 24 * 60 * 60 * 1000;
			mCalendar.setTimeInMillis(currentTime-expiration);
			// An oldest recording earlier than the computed minimum extends the range back to it;
			// a later one is ignored.
			if(mOldestPvr != 0 && mOldestPvr < mCalendar.getTimeInMillis()) {
				return mOldestPvr;
			}
		}
		return mCalendar.getTimeInMillis();
	}
	
	/**
	 * The "from" picker shows Now only when there is no "to" bound or that bound is not in the
	 * past. The "to" picker shows it only when there is no "from" bound or that bound is not in
	 * the future. Any other code always shows it.
	 */
	private boolean isNowBtnAvailable() {
		if(getTargetRequestCode() == 0) {
			return mDateTo == null || mDateTo.isEmpty() || mDateTo.equals("*") ? true : (Long.valueOf(mDateTo)) >=  System.currentTimeMillis() ? true : false;
		} else if(getTargetRequestCode() == 1) {
			return mDateFrom == null || mDateFrom.isEmpty() || mDateFrom.equals("*") ? true : (Long.valueOf(mDateFrom)) <=  System.currentTimeMillis() ? true : false;
		} else {
			return true;
		}
	}
	
	/**
	 * From Honeycomb on, the picker enforces the bound itself. Earlier versions store the bound
	 * and re-run setMinMaxDate, so each call re-initialises the picker.
	 */
	private void setMinDate(Long minDate) {
		if(VersionUtil.hasHoneycomb()) {
			datePicker.setMinDate(minDate);
		} else {
			this.minDate = minDate;
			setMinMaxDate();
		}
	}
	
	private void setMaxDate(Long maxDate)   {
		if(VersionUtil.hasHoneycomb()) {
			datePicker.setMaxDate(maxDate);	
		} else {
			this.maxDate = maxDate;
			setMinMaxDate();
		}
	}
	
	/**
	 * Re-initialises the picker on cl, or on today when cl is null. Its listener snaps any date
	 * after the maximum back to the maximum's day and any date before the minimum to the minimum's
	 * day.
	 */
	private void setMinMaxDate() {
		
		final Calendar calendarMax = Calendar.getInstance();
		calendarMax.setTimeInMillis(maxDate);
		final int maxYear = calendarMax.get(Calendar.YEAR);
		final int maxMonth = calendarMax.get(Calendar.MONTH);
		final int maxDay = calendarMax.get(Calendar.DAY_OF_MONTH);
		
		final Calendar calendarMin = Calendar.getInstance();
		calendarMin.setTimeInMillis(minDate);
		final int minYear = calendarMin.get(Calendar.YEAR);
		final int minMonth = calendarMin.get(Calendar.MONTH);
		final int minDay = calendarMin.get(Calendar.DAY_OF_MONTH);

		if(cl == null) {
			cl = Calendar.getInstance();
			cl.setTimeInMillis(System.currentTimeMillis());
		}
		datePicker.init(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH), 
			new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					Calendar newDate = Calendar.getInstance();
					newDate.set(year, month, day);
					if (newDate.after(calendarMax))
						view.init(maxYear, maxMonth, maxDay, this);
					else if (calendarMin.after(newDate))
						view.init(minYear, minMonth, minDay, this);
					// else -  newDate is in the allowed range - do nothing
				}
			});
	}
}
