/*
 * Robolectric tests that lay out a real RecyclerView holding five 40 px rows, then ask one item
 * decoration directly for a child's offsets: once with a three-column grid and once with group
 * titles in a list. A third test checks that a progress bar's animation advances only while the
 * bar is attached to a window. laidOut builds and lays out the list, and offsets reads a single
 * child's Rect from it.
 */
package com.solredex.phone.view.widgets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.view.adapters.XBaseTitleHoverAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DecorationsTest {

    /** Rows "A1 A2 B1 B2 B3": a group starts where the initial changes. */
    static class Groups extends XBaseTitleHoverAdapter {
        final String[] rows = {"A1", "A2", "B1", "B2", "B3"};

        @Override
        public RxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = new View(parent.getContext());
            // Each row is as wide as the list and 40 px high, so all five rows fit in the 1000 px
            // list and child i is adapter position i.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return new RxViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RxViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return rows.length;
        }

        @Override
        public String getGroupName(int position) {
            return position < rows.length ? rows[position].substring(0, 1) : "";
        }

        @Override
        public boolean isItemHeader(int position) {
            // && binds tighter than ||, so this is true for position 0 or for an in-range row
            // whose initial differs from the row before. Position 2 (B1 after A2) is a header, 3
            // (B2 after B1) is not, and 5 or more never is.
            return position == 0 || position < rows.length
                    && rows[position].charAt(0) != rows[position - 1].charAt(0);
        }
    }

    private static RecyclerView laidOut(RecyclerView.LayoutManager lm, RecyclerView.ItemDecoration d) {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setLayoutManager(lm);
        rv.addItemDecoration(d);
        rv.setAdapter(new Groups());
        rv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 300, 1000);
        return rv;
    }

    /**
     * getItemOffsets is called directly with a fresh State, so the Rect holds only this
     * decoration's offsets for the child.
     */
    private static Rect offsets(RecyclerView rv, RecyclerView.ItemDecoration d, int i) {
        Rect r = new Rect();
        d.getItemOffsets(r, rv.getChildAt(i), rv, new RecyclerView.State());
        return r;
    }

    @Test
    public void gridSpacingIsEqualAtEdgesAndBetweenColumns() {
        // The asserts need 9 px at both outer edges and 9 px between columns. That makes 4 × 9 =
        // 36 px of left and right offsets over three columns, 12 px per column.
        GridSpacingItemDecoration d = new GridSpacingItemDecoration(3, 9, true);
        RecyclerView rv = laidOut(new GridLayoutManager(RuntimeEnvironment.getApplication(), 3), d);
        // Position 3 starts the second row, which gets no top and 9 px bottom, so only the first
        // row has space above it.
        Rect c0 = offsets(rv, d, 0), c1 = offsets(rv, d, 1), c2 = offsets(rv, d, 2), row2 = offsets(rv, d, 3);
        assertEquals(9, c0.left);
        assertEquals(9, c0.right + c1.left);
        assertEquals(9, c1.right + c2.left);
        assertEquals(9, c2.right);
        assertEquals(9, c0.top);
        assertEquals(0, row2.top);
        assertEquals(9, row2.bottom);
    }

    @Test
    public void groupTitlesOpenAboveTheFirstRowOfEachGroup() {
        XItemDecoration d = new XItemDecoration(RuntimeEnvironment.getApplication());
        RecyclerView rv = laidOut(new LinearLayoutManager(RuntimeEnvironment.getApplication()), d);
        // Positions 0 and 2 (A1, B1) start groups and must get the same non-zero top; 1 (A2) and 4
        // (B3) get none.
        int title = offsets(rv, d, 0).top;
        assertEquals(true, title > 0);
        assertEquals(0, offsets(rv, d, 1).top);
        assertEquals(title, offsets(rv, d, 2).top);
        assertEquals(0, offsets(rv, d, 4).top);
    }

    @Test
    public void sendingSpinnerTurnsOnlyWhileOnTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // frames come only as the clock moves on, so an animator runs no faster than on a device
        ShadowChoreographer.setPaused(true);
        SendingProgressBar bar = new SendingProgressBar(activity);
        activity.setContentView(bar);
        // Calling startAnim twice, then detaching the bar, must still leave progress at 0 over 500
        // ms of the paused clock.
        bar.startAnim();
        bar.startAnim();
        activity.setContentView(new View(activity));
        for (int i = 0; i < 10; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, bar.getProgress());
        // put back, it turns again
        activity.setContentView(bar);
        // startAnim is not called again, so this progress must come from reattaching alone.
        for (int i = 0; i < 10; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(true, bar.getProgress() > 0);
    }
}
