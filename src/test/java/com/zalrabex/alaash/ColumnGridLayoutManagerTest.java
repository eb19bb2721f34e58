/*
 * Robolectric tests of the span count ColumnGridLayoutManager settles on after a RecyclerView of
 * fixed width is laid out under different screen qualifiers. The helper builds an activity, gives
 * the manager a span count of 2 and attaches and lays out the view the given number of times; each
 * test then checks the final count.
 */
package com.zalrabex.alaash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Attaches and lays out a RecyclerView 1800px wide in an activity the given number of times and
     * returns its span count.
     */
    private static int spanCountAfterLayout(int attachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        for (int i = 0; i < attachments; i++) {
            // Calling setContentView again detaches and reattaches the same view, which the second
            // tablet case relies on.
            activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1800, 400));
            // Runs the queued main-thread work so that layout actually takes place before the span
            // count is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-land-mdpi")
    public void tabletPicksTheSpanCountClosestToScreenWidthPerSpan() {
        // Screen 1200px / 2 spans = 600px preferred; 1800px / 3 = 600px.
        assertEquals(3, spanCountAfterLayout(1));
        // Attached again, it starts from 2 once more and keeps 3.
        assertEquals(3, spanCountAfterLayout(2));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-port-mdpi")
    public void phoneKeepsTheSpanCount() {
        // With this small portrait configuration the count stays at the 2 the constructor was
        // given.
        assertEquals(2, spanCountAfterLayout(1));
    }
}
