package h6tmp;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class H6LayoutInflateTest {
    @Test
    public void inflateAll() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), tv.dalbenia.android.R.style.AppTheme);
        LayoutInflater inf = LayoutInflater.from(ctx);
        List<String> fails = new ArrayList<>();
        int n = 0;
        for (Field f : tv.dalbenia.android.R.layout.class.getFields()) {
            if (f.getName().startsWith("abs__") || f.getName().startsWith("sherlock_")) continue;
            n++;
            try {
                FrameLayout parent = new FrameLayout(ctx);
                View v = inf.inflate(f.getInt(null), parent, false);
                parent.addView(v);
                parent.measure(View.MeasureSpec.makeMeasureSpec(320 * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480 * 2, View.MeasureSpec.EXACTLY));
                parent.layout(0, 0, 640, 960);
                System.out.println("OK " + f.getName() + " -> " + v.getClass().getName());
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                fails.add(f.getName() + ": " + t + " / " + c);
                t.printStackTrace(System.out);
            }
        }
        System.out.println("LAYOUTS " + n + " FAILS " + fails.size());
        for (String s : fails) System.out.println("FAIL " + s);
        assertTrue(fails.toString(), fails.isEmpty());
    }
}
