/*
 * Exercises GlobalHandlerService, taken from SL, as a message bus keyed by message id. A message
 * sent from a background thread must reach every listener of its id on the main looper, and none
 * registered under another id. Once removed, a listener gets nothing further.
 */
package eu.inmite.android.fw.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import eu.inmite.android.fw.SL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlobalHandlerServiceTest {

    /**
     * MSG_B only serves to prove that a listener of another id is left out.
     */
    private static final int MSG_A = 1;
    private static final int MSG_B = 2;

    /** Records the messages it gets, and whether they came on the main thread. */
    private static class Listener implements Handler.Callback {
        final List<Integer> received = new ArrayList<Integer>();

        @Override
        public boolean handleMessage(Message msg) {
            // Stores the id when delivered on the main looper and its negative otherwise, so an
            // off-main delivery of MSG_A shows up as -1.
            received.add(Looper.myLooper() == Looper.getMainLooper() ? msg.what : -msg.what);
            return true;
        }
    }

    @Test
    public void handsEachMessageToEveryListenerOfItsId() throws InterruptedException {
        final GlobalHandlerService bus = SL.get(RuntimeEnvironment.getApplication(), GlobalHandlerService.class);
        Listener a1 = new Listener();
        Listener a2 = new Listener();
        Listener b = new Listener();
        bus.addListener(MSG_A, a1);
        bus.addListener(MSG_A, a2);
        bus.addListener(MSG_B, b);

        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                bus.sendEmptyMessage(MSG_A);
            }
        });
        sender.start();
        // join ensures the send has happened before the main looper is drained; idle then runs the
        // queued messages under Robolectric's paused main looper.
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();

        // A single positive entry per listener: delivered once each, and on the main thread.
        assertEquals(List.of(MSG_A), a1.received);
        assertEquals(List.of(MSG_A), a2.received);
        assertEquals(List.of(), b.received);

        bus.removeListener(MSG_A, a1);
        bus.removeListener(MSG_A, a2);
        bus.sendEmptyMessage(MSG_A);
        shadowOf(Looper.getMainLooper()).idle();

        // Sizes stay at 1, so the second send reached neither removed listener.
        assertEquals(1, a1.received.size());
        assertEquals(1, a2.received.size());
    }
}
