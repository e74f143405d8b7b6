/*
 * Keeps, for each message what code, a list of weakly held Handler.Callback listeners, and owns
 * one Handler on the main looper. The send methods post to that handler. When a message arrives,
 * dispatch snapshots the live listeners for its what under the lock, drops entries whose referent
 * is gone, then calls each one in the order it was added. All listener bookkeeping synchronizes on
 * the sparse array.
 */
package eu.inmite.android.fw.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import eu.inmite.android.fw.helper.BetterWeakReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * App-wide message bus. Messages may be sent from any thread; each one is handed, on the main
 * thread, to every listener registered for its what. Listeners are held weakly, so one that is
 * never removed does not keep its owner alive.
 */
public class GlobalHandlerService {

    /**
     * Its own monitor is the lock: add, remove and dispatch all hold it before touching the array
     * or any of its lists.
     */
    private final SparseArray<List<BetterWeakReference<Handler.Callback>>> mListeners = new SparseArray<List<BetterWeakReference<Handler.Callback>>>();
    private final Handler mHandler;

    public GlobalHandlerService(Context context) {
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                dispatch(msg);
                // Returning true marks the message as handled, so the Handler's own handleMessage
                // is not called.
                return true;
            }
        });
    }

    public void addListener(int what, Handler.Callback listener) {
        synchronized (mListeners) {
            List<BetterWeakReference<Handler.Callback>> list = mListeners.get(what);
            if (list == null) {
                list = new ArrayList<BetterWeakReference<Handler.Callback>>();
                mListeners.put(what, list);
            }
            BetterWeakReference<Handler.Callback> ref = new BetterWeakReference<Handler.Callback>(listener);
            // A duplicate is skipped only when BetterWeakReference's equals treats the new
            // reference and an existing one as equal.
            if (!list.contains(ref)) {
                list.add(ref);
            }
        }
    }

    public void removeListener(int what, Handler.Callback listener) {
        synchronized (mListeners) {
            List<BetterWeakReference<Handler.Callback>> list = mListeners.get(what);
            if (list != null) {
                // Removal builds a fresh reference, so it depends on the same equals as
                // addListener; an unknown what or listener leaves the lists unchanged.
                list.remove(new BetterWeakReference<Handler.Callback>(listener));
            }
        }
    }

    private void dispatch(Message msg) {
        // Listeners are called outside the lock, from a copy: they may add or remove listeners.
        List<Handler.Callback> targets = new ArrayList<Handler.Callback>();
        synchronized (mListeners) {
            List<BetterWeakReference<Handler.Callback>> list = mListeners.get(msg.what);
            if (list == null) {
                return;
            }
            for (Iterator<BetterWeakReference<Handler.Callback>> it = list.iterator(); it.hasNext(); ) {
                Handler.Callback listener = it.next().get();
                if (listener == null) {
                    // Cleared references are pruned here, so a collected listener's entry
                    // disappears on the next message for its what rather than when it is
                    // collected.
                    it.remove();
                } else {
                    targets.add(listener);
                }
            }
        }
        for (Handler.Callback listener : targets) {
            listener.handleMessage(msg);
        }
    }

    public boolean sendMessage(Message msg) {
        return mHandler.sendMessage(msg);
    }

    public boolean sendMessageDelayed(Message msg, long delayMillis) {
        return mHandler.sendMessageDelayed(msg, delayMillis);
    }

    public boolean sendEmptyMessage(int what) {
        return mHandler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    public Handler getHandler() {
        return mHandler;
    }
}
