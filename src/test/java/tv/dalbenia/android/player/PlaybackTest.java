package tv.dalbenia.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.view.MovieGridEntityView;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    BackendServer backend;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
        main = Host.signInToMain();
    }

    @Test
    public void explore() throws Exception {
        Activity detail = fromWelcome("New this month", "Nine Lanterns (2021)");
        String url = "http://127.0.0.1:" + Host.BACKEND_PORT + "/streams/vod-1002.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5400000, 300));
        detail.findViewById(R.id.btn_play).performClick();
        choose("Play");
        Host.idleUntil("the player", () -> shadowOf(detail).peekNextStartedActivity() != null);
        PlayerActivity player = (PlayerActivity) Host.launchNext(detail);
        SurfaceView sv = player.findViewById(R.id.surface_video);
        ShadowSurfaceViewHelper.create(sv);
        Host.idle(3000);
        System.out.println("STATE " + player.isFinishing());
        Host.idle(31000);
        System.out.println("visited " + backend.state.visited);
    }

    static class ShadowSurfaceViewHelper {
        static void create(SurfaceView v) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new java.util.ArrayList<>(h.getCallbacks())) {
                c.surfaceCreated(h);
            }
        }
    }

    PhoneDetailActivity fromWelcome(String grid, String item) throws Exception {
        Predicate<View> p = v -> v instanceof MovieGridEntityView && item.contentEquals(((TextView) v.findViewById(R.id.title)).getText());
        Host.idleUntil("the welcome grid", () -> find(main.findViewById(R.id.content_wrapper), p) != null);
        find(main.findViewById(R.id.content_wrapper), p).performClick();
        PhoneDetailActivity detail = (PhoneDetailActivity) Host.launchNext(main);
        Host.idleUntil("the detail", () -> detail.findViewById(R.id.detail_content_area) != null
                && detail.findViewById(R.id.detail_content_area).getVisibility() == View.VISIBLE);
        Host.idle(500);
        return detail;
    }

    static void choose(String title) {
        Host.idle(100);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(menu, v -> v instanceof TextView && title.contentEquals(((TextView) v).getText())).performClick();
    }

    static View find(View v, Predicate<View> p) {
        if (v == null || v.getVisibility() == View.GONE) {
            return null;
        }
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
