package h6tmp;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.fragments.*;

@RunWith(RobolectricTestRunner.class)
public class H6ScreensTest {
    @Test
    public void screens() throws Exception {
        Class<?>[] cs = {WelcomeFragment.class, SearchFragment.class, TVFragment.class, ChannelsTvFragment.class, MyFragment.class,
                MyMoviesFragment.class, MyRecentFragment.class, MyRecordingsFragment.class, MyEventsFragment.class,
                MyBookmarksFragment.class, DevicesFragment.class, ChannelsGroupsFragment.class, ChannelsAllFragment.class,
                ProgramTvFragment.class, DetailFragment.class, ChannelsGroupEditFragment.class};
        tv.dalbenia.android.services.UpdateService us = Robolectric.buildService(tv.dalbenia.android.services.UpdateService.class).create().get();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), tv.dalbenia.android.services.UpdateService.class), us.onBind(null));
        for (Class<?> c : cs) {
            try {
                Intent i = new Intent(RuntimeEnvironment.getApplication(), PhoneDetailActivity.class);
                i.putExtra("class", c);
                i.putExtra("channelKey", "ct1");
                i.putExtra("groupName", "x");
                PhoneDetailActivity a = Robolectric.buildActivity(PhoneDetailActivity.class, i).setup().get();
                ShadowLooper.idleMainLooper();
                Fragment f = a.getSupportFragmentManager().findFragmentByTag("eu.inmite.ROOT");
                View v = f == null ? null : f.getView();
                System.out.println("SCREEN " + c.getSimpleName() + " view=" + (v == null ? null : v.getClass().getSimpleName()));
            } catch (Throwable t) {
                System.out.println("SCREENFAIL " + c.getSimpleName() + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
