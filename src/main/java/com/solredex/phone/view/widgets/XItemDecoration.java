/*
 * Draws grouped-list titles in three steps. getItemOffsets opens a title-high gap above each
 * group's first row, onDraw paints the group name into that gap beneath the items, and onDrawOver
 * paints the current group's title over the top of the list.
 */
package com.solredex.phone.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.view.adapters.XBaseTitleHoverAdapter;

/**
 * 分组标题：每组第一行上方画组名，列表顶部悬停当前组的标题，下一组标题到达时把它顶上去。
 * 列表的 adapter 须为 XBaseTitleHoverAdapter。
 */
public class XItemDecoration extends RecyclerView.ItemDecoration {
    private final int mTitleHeight;
    private final int mTextPadding;
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();

    public XItemDecoration(Context context) {
        // Sizes are given in dp and sp and converted to pixels, so 28 dp becomes 56 px at density
        // 2.
        mTitleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
                context.getResources().getDisplayMetrics());
        mTextPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        mBackgroundPaint.setColor(Color.parseColor("#EEEEEE"));
        mTextPaint.setColor(Color.parseColor("#666666"));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        XBaseTitleHoverAdapter adapter = (XBaseTitleHoverAdapter) parent.getAdapter();
        // A view being removed reports a negative position and gets no gap.
        if (position >= 0 && adapter != null && adapter.isItemHeader(position)) {
            outRect.top = mTitleHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        XBaseTitleHoverAdapter adapter = (XBaseTitleHoverAdapter) parent.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && adapter.isItemHeader(position)) {
                // The gap sits directly above the header row, so the title's top is the row's top
                // minus the title height.
                drawTitle(c, parent, adapter.getGroupName(position), child.getTop() - mTitleHeight);
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        XBaseTitleHoverAdapter adapter = (XBaseTitleHoverAdapter) parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        // The first visible child stands for the group now at the top, whose name the floating
        // title shows.
        int position = parent.getChildAdapterPosition(first);
        if (position < 0) {
            return;
        }
        int top = parent.getPaddingTop();
        // 下一行是新组的第一行时，悬停标题随当前组最后一行一起上移
        if (adapter.isItemHeader(position + 1) && first.getBottom() < top + mTitleHeight) {
            // Aligns the title's bottom with the bottom of the group's last row. With padding 0, a
            // title height of 28 and that row ending at 20, the title is drawn from -8.
            top = first.getBottom() - mTitleHeight;
        }
        drawTitle(c, parent, adapter.getGroupName(position), top);
    }

    private void drawTitle(Canvas c, RecyclerView parent, String title, int top) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        c.drawRect(left, top, right, top + mTitleHeight, mBackgroundPaint);
        mTextPaint.getTextBounds(title, 0, title.length(), mTextBounds);
        // Puts the baseline half the text height below the bar's centre, which centres the glyphs
        // vertically; a bar of 28 and text of 10 give a baseline at top + 19.
        c.drawText(title, left + mTextPadding, top + (mTitleHeight + mTextBounds.height()) / 2f, mTextPaint);
    }
}
