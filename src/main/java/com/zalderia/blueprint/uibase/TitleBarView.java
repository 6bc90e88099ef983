/*
 * Builds a title bar in code from two TextViews inside a FrameLayout: a centred single-line title,
 * and a right-side text button that stays hidden until setRightMode shows it. Colours come from
 * resources, and sizes are converted from dp and sp at construction.
 */
package com.zalderia.blueprint.uibase;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalderia.blueprint.framework.R;

/**
 * 页面标题栏：居中的标题，右侧可选一个文字按钮。
 */
public class TitleBarView extends FrameLayout {

    /**
     * 右侧不显示按钮
     */
    public static final int RIGHT_MODE_NONE = 0;
    /**
     * 右侧显示文字按钮
     */
    public static final int RIGHT_MODE_TEXT = 1;

    public TextView titleView;
    public TextView rightView;
    /**
     * Kept in step with rightView's visibility by setRightMode; assigning the field directly does
     * not change what is shown.
     */
    public int rightMode = RIGHT_MODE_NONE;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.bp_titlebar_background));
        setMinimumHeight(dp(48));
        int textColor = getResources().getColor(R.color.bp_titlebar_text);

        titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        // The title has a fixed 48dp height matching the bar's minimum height and is centred both
        // ways, so a long title stays on one line.
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48), Gravity.CENTER));

        rightView = new TextView(context);
        rightView.setTextColor(textColor);
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rightView.setGravity(Gravity.CENTER);
        // The 16dp side padding widens the touch area beyond the text itself.
        rightView.setPadding(dp(16), 0, dp(16), 0);
        rightView.setVisibility(View.GONE);
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * {@link #RIGHT_MODE_NONE} 隐藏右侧按钮，{@link #RIGHT_MODE_TEXT} 显示文字按钮。
     */
    public void setRightMode(int mode) {
        rightMode = mode;
        // Any mode other than RIGHT_MODE_TEXT hides the button.
        rightView.setVisibility(mode == RIGHT_MODE_TEXT ? View.VISIBLE : View.GONE);
    }

    public void setRightText(int resId) {
        rightView.setText(resId);
    }

    public void setRightClickListener(View.OnClickListener listener) {
        rightView.setOnClickListener(listener);
    }

    /**
     * Converts dp to pixels and truncates; for example, 48dp at density 2.0 gives 96.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
