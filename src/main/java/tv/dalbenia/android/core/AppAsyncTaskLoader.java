package tv.dalbenia.android.core;

import android.content.Context;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.WrappedAsyncTaskLoader;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.services.UpdateService;

public abstract class AppAsyncTaskLoader<D> extends WrappedAsyncTaskLoader<D> {

	private static final Object sProgressLock = new Object();
	private static int sActiveLoads;

	public AppAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public D loadInBackground() {
		GlobalHandlerService gh = SL.get(getContext(), GlobalHandlerService.class);
		// The start message is delayed so that fast loads never show progress. The finally block
		// of the last running load drops a start that is still pending and sends stop, even when the load throws.
		try {
			synchronized (sProgressLock) {
				sActiveLoads++;
				gh.sendEmptyMessageDelayed(R.id.handler_progress_start, UpdateService.PROGRESS_START_NOTIFY_DELAY);
			}
			return loadInBackgroundImpl();
		} finally {
			synchronized (sProgressLock) {
				if (--sActiveLoads == 0) {
					gh.removeMessages(R.id.handler_progress_start);
					gh.sendEmptyMessage(R.id.handler_progress_stop);
				}
			}
		}
	}

	public abstract D loadInBackgroundImpl();
}
