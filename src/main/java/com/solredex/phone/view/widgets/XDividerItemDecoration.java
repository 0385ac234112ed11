/*
 * A plain DividerItemDecoration under another name; without setDrawable it draws the theme's
 * listDivider.
 */
package com.solredex.phone.view.widgets;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * 列表分割线（orientation: 0 水平, 1 垂直），线条由 setDrawable 指定
 */
public class XDividerItemDecoration extends DividerItemDecoration {
    public XDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
