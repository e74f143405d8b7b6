package h6tmp;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.view.MovieDetail;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class H6DetailTest {
    @Test
    public void detail() throws Exception {
        android.app.Activity a = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        ContextThemeWrapper ctx = new ContextThemeWrapper(a, R.style.AppTheme);
        View root = LayoutInflater.from(ctx).inflate(R.layout.detail_fragment, null);
        MovieDetail md = (MovieDetail) root.findViewById(R.id.movie_detail);
        assertTrue(md.findViewById(R.id.btn_prev) instanceof ImageButton);
        assertTrue(root.findViewById(R.id.detail_empty_text) instanceof TextView);
        MovieEntity e = new MovieEntity();
        e.entityId = 5; e.type = MovieEntity.TYPE_VOD; e.title = "T"; e.year = 2010; e.shortDescription = "s"; e.longDescription = "l";
        e.coverImage = "x.png"; e.duration = 100.0; e.expirationTime = System.currentTimeMillis() + 3600000L * 5; e.expirationPeriod = 48 * 3600;
        md.setData(e);
        md.setPhoneMode();
        System.out.println("play=" + ((TextView) md.findViewById(R.id.btn_play)).getText() + " rent vis=" + md.findViewById(R.id.movie_rentail).getVisibility()
            + " rentlabel=" + ((TextView) md.findViewById(R.id.movie_rent_time_label)).getText());
        md.hideControls();
        md.switchToVerticalLayout();
        assertNull(md.findViewById(R.id.panel_control));
        assertNull(md.findViewById(R.id.scroll_detail));
        e.type = MovieEntity.TYPE_EPG; e.epgId = 3; e.startTimestamp = System.currentTimeMillis() + 60000; e.endTimestamp = e.startTimestamp + 60000;
        md.setData(e);
        System.out.println("tv_info vis=" + md.findViewById(R.id.tv_info).getVisibility());
    }
}
