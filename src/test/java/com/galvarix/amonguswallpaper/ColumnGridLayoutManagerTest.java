/*
 * Checks the column count ColumnGridLayoutManager uses. On a large landscape screen, a base count
 * of 3 becomes 4; on the default screen it stays 3. Detaching and reattaching the RecyclerView
 * leaves the count unchanged.
 */
package com.galvarix.amonguswallpaper;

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
     * Idling the main looper after setContentView runs layout, so the width and the span count are
     * settled before the assertions.
     */
    private RecyclerView show(Activity activity, ColumnGridLayoutManager manager) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    /**
     * At mdpi, 1600dp is 1600 pixels, which is the width the test asserts.
     */
    @Test
    @Config(qualifiers = "w1600dp-h1200dp-xlarge-land-mdpi")
    public void largeLandscapeScreenGetsMoreColumnsAndKeepsThemOnReattach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView recyclerView = show(activity, manager);
        assertEquals(1600, recyclerView.getWidth());
        assertEquals(4, manager.getSpanCount());

        // The view is detached and reattached twice. The count stays 4 each time instead of being
        // worked out again from 4.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
            activity.setContentView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, manager.getSpanCount());
        }
    }

    @Test
    public void normalScreenKeepsTheBaseCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        show(activity, manager);
        assertEquals(3, manager.getSpanCount());
    }
}
