package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.inmite.android.fw.SL;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void signingInWithTheDemoAccountOpensMainActivity() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        assertNull(Host.signIn(login, "demo", "demo"));
        Host.idleUntil("MainActivity", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(SL.get(RuntimeEnvironment.getApplication(), AppSettingsService.class).getRefreshToken());
    }
}
