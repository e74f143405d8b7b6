package tv.dalbenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void explore() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            System.out.println("registered " + w.broadcastReceiver + " " + w.intentFilter.countActions());
        }
        System.out.println("enabled " + app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityChangeReceiver.class)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println("active " + cm.getActiveNetworkInfo().getType() + " " + cm.getActiveNetworkInfo().getState() + " " + cm.getActiveNetworkInfo().isConnected());
    }
}
