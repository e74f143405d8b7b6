package h4tmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.inmite.android.fw.SL;
import tv.dalbenia.android.LoginActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.RemoteControlActivity;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.RemoteChannelsFragment;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

@RunWith(RobolectricTestRunner.class)
public class H4RemoteTest {

    @Test
    public void noBoxNoConfig() throws Exception {
        Host.startBackend();
        Host.bindUpdateService();
        ActivityController<RemoteControlActivity> c = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        RemoteControlActivity a = c.get();
        Host.idle(500);
        String status = ((TextView) a.findViewById(R.id.rc_status)).getText().toString();
        System.out.println("H4 status(no box)=" + status);
        assertEquals(a.getString(R.string.rc_no_stb), status);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("RC_RIGHT_FRAGMENT"));
        c.pause().stop().destroy();
    }

    @Test
    public void signedInNoBroker() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host.startBackend();
        Host.bindUpdateService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(Host.signIn(login, "demo", "demo"));
        Host.idleUntil("MainActivity", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        System.out.println("H4 next=" + next);
        // load config via a ProjectBaseActivity: the remote itself
        ActivityController<RemoteControlActivity> c0 = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        Host.idleUntil("stb list", () -> SL.get(RuntimeEnvironment.getApplication(), ServerApiService.class).getAllSubscriptionStbAccounts() != null
                && !SL.get(RuntimeEnvironment.getApplication(), ServerApiService.class).getAllSubscriptionStbAccounts().isEmpty());
        c0.pause().stop().destroy();

        MovieEntity e = new MovieEntity();
        e.entityId = 5; e.type = MovieEntity.TYPE_VOD; e.contentProviderCode = "cp";
        RemoteControlActivity.call(c0.get(), e, null, 120);
        Intent i = shadowOf(c0.get()).getNextStartedActivity();
        ActivityController<RemoteControlActivity> c = Robolectric.buildActivity(RemoteControlActivity.class, i).setup();
        RemoteControlActivity a = c.get();
        TextView status = (TextView) a.findViewById(R.id.rc_status);
        System.out.println("H4 status(start)=" + status.getText());
        Host.idleUntil("connection error", () -> status.getText().toString().startsWith("Cannot connect"));
        System.out.println("H4 status=" + status.getText());
        System.out.println("H4 lastused=" + SL.get(a, AppSettingsService.class).getLastusedStbMessagingId());
        assertEquals("stb-7f3a21", SL.get(a, AppSettingsService.class).getLastusedStbMessagingId());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("RC_RIGHT_FRAGMENT") instanceof RemoteChannelsFragment);
        assertNull(a.getActiveChannelKey());
        a.findViewById(R.id.rc_play).performClick();
        a.findViewById(R.id.rc_audio).performClick();
        Host.idle(1500);
        System.out.println("H4 right=" + a.getSupportFragmentManager().findFragmentByTag("RC_RIGHT_FRAGMENT"));
        c.pause().stop().destroy();
        Host.idle(200);
    }
}
