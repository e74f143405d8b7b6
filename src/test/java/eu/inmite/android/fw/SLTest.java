/*
 * Checks the service locator against the real application under Robolectric. For each listed
 * service, SL.get returns an instance of that class. Asking through a plain ContextWrapper yields
 * the very same object, so each service exists once per application rather than once per context.
 */
package eu.inmite.android.fw;

import android.app.Application;
import android.content.ContextWrapper;

import eu.inmite.android.fw.services.GlobalHandlerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.ServerApiService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SLTest {

    @Test
    public void servesEachServiceOnceThroughTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms Robolectric built the app's own Application subclass, which the lookups below
        // run against.
        assertTrue(app instanceof tv.dalbenia.android.core.Application);
        // a context that is not the application, as activities and views pass
        ContextWrapper other = new ContextWrapper(app.getBaseContext());
        Class<?>[] services = {AppSettingsService.class, ConfigService.class, ServerApiService.class, DbService.class,
                ImageLoaderService.class, ChannelInfoService.class, GlobalHandlerService.class};
        for (Class<?> service : services) {
            Object first = SL.get(app, service);
            assertTrue(service.getName(), service.isInstance(first));
            // assertSame rather than equals: a second instance created for the wrapper context
            // would fail here, even if it were equal.
            assertSame(service.getName(), first, SL.get(other, service));
        }
    }
}
