/*
 * Draws a vertical list picker whose middle row is currentItem, and turns finger drags into item
 * changes. Touch moves go to scrollBy, which adds to scrollOffset and calls moveBy each time the
 * offset passes half a row. moveBy and setCurrentItem both go through changeItem, the only path
 * that notifies listeners. onDraw reads currentItem, scrollOffset and itemHeight to place up to
 * seven rows, and onMeasure sizes the view from the adapter's longest item. itemHeight is fixed
 * once in init from the text size and padding.
 */
package com.zalderia.blueprint.uibase.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下拖动选择一项的滚轮。显示 VISIBLE_ITEMS 行，中间一行是当前项。
 * 拖动松手后停在最近的一项；当前项改变时通知 OnWheelChangedListener（setCurrentItem 也会通知）。
 * 循环（cyclic）时可以从最后一项滚到第一项。
 */
public class WheelView extends View {

	/**
	 * Rows shown at once: onMeasure makes the view this many rows tall, and the middle one (offset
	 * 0) is the current item.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private static final int TEXT_SIZE_SP = 18;

	private static final int ITEM_PADDING_DP = 8;

	private static final int CURRENT_COLOR = Color.parseColor("#212121");

	private static final int OTHER_COLOR = Color.parseColor("#9E9E9E");

	private static final int LINE_COLOR = Color.parseColor("#BDBDBD");

	/**
	 * addChangedListener keeps null and duplicates out; notifyChanged iterates a copy.
	 */
	private final List<OnWheelChangedListener> changedListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint linePaint = new Paint();

	private WheelAdapter adapter;

	/**
	 * setAdapter keeps this below the item count, or at 0 when there are no items.
	 */
	private int currentItem;

	private boolean cyclic;

	/**
	 * 拖动中的偏移（像素，向下为正）。
	 */
	private float scrollOffset;

	/**
	 * Y of the previous touch event, so each ACTION_MOVE applies only the distance since the last
	 * one.
	 */
	private float lastTouchY;

	/**
	 * Height of one row in pixels, set once in init; scrolling thresholds and row positions are
	 * multiples or halves of it.
	 */
	private int itemHeight;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Every constructor calls this. itemHeight is the font's ascent-to-descent height rounded up,
	 * plus padding above and below: 21.1 px of text and 8 dp at density 2 give 22 + 16 * 2 = 54
	 * px.
	 */
	private void init() {
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_PADDING_DP,
				getResources().getDisplayMetrics());
		itemHeight = (int) Math.ceil(fm.descent - fm.ascent) + padding * 2;
	}

	public void addChangedListener(OnWheelChangedListener listener) {
		if (listener != null && !changedListeners.contains(listener)) {
			changedListeners.add(listener);
		}
	}

	/**
	 * 设置数据；当前项超出新的范围时移到最近的有效项（不通知）。
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		// Only the upper bound is checked: with 3 items a currentItem of 7 becomes 2, and an empty
		// adapter gives 0.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		// A half-finished drag offset would be drawn against the new data, so it is cleared.
		scrollOffset = 0;
		refresh();
	}

	/**
	 * 数据变化后重新测量和绘制。
	 */
	public void refresh() {
		// requestLayout is needed because onMeasure's width depends on the adapter's maximum
		// length.
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项；index 超出范围时忽略（循环时按项数取模）。
	 */
	public void setCurrentItem(int index) {
		// Only an accepted index clears the drag offset; a rejected one leaves the view untouched.
		if (changeItem(index)) {
			scrollOffset = 0;
			invalidate();
		}
	}

	/**
	 * 改变当前项并通知；index 无效时返回 false。
	 */
	private boolean changeItem(int index) {
		int count = getItemsCount();
		// An empty list has no valid index, and the modulo below would divide by zero.
		if (count == 0) {
			return false;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return false;
			}
			// Java's % keeps the sign of the dividend, so the extra + count maps negatives into
			// range: -1 with 12 items gives ((-1 % 12) + 12) % 12 = 11, and 13 gives 1.
			index = ((index % count) + count) % count;
		}
		// The method returns true even when the index is already current, but listeners hear only
		// real changes.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChanged(old, index);
		}
		return true;
	}

	private int getItemsCount() {
		// A negative count from the adapter is treated as 0.
		return adapter == null ? 0 : Math.max(0, adapter.getItemsCount());
	}

	private void notifyChanged(int oldValue, int newValue) {
		// Iterating a copy lets a listener register another listener inside onChanged without a
		// ConcurrentModificationException.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changedListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width allows maxLength + 2 widths of the digit "0", and at least 4. A 20 px digit
		// with maxLength 4 asks for 120 px plus horizontal padding, and resolveSize lets a tighter
		// parent constraint win.
		int maxLength = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		int desiredWidth = (int) (textPaint.measureText("0") * (maxLength + 2))
				+ getPaddingLeft() + getPaddingRight();
		int desiredHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float top = centerY - itemHeight / 2f;
		// The two lines frame the middle row and are drawn even when there are no items.
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
		if (count == 0) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Moves the baseline so the text's visual center sits on y; ascent is negative, so ascent
		// -16 and descent 4 give +6.
		float baselineOffset = -(fm.ascent + fm.descent) / 2f;
		// half is 3, one more than the two rows visible on each side, so a row sliding in during a
		// drag is already drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				// In cyclic mode rows past either end wrap, so with 12 items the row above item 0
				// shows item 11.
				index = ((index % count) + count) % count;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			// scrollOffset shifts every row together; a positive value pushes rows down.
			float y = centerY + i * itemHeight + scrollOffset;
			boolean current = Math.abs(y - centerY) < itemHeight / 2f;
			textPaint.setColor(current ? CURRENT_COLOR : OTHER_COLOR);
			canvas.drawText(text, centerX, y + baselineOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false for a disabled or empty wheel lets the touch go to other views.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = event.getY();
				if (getParent() != null) {
					// Stops a scrolling parent from taking over the vertical drag that started
					// here.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				scrollBy(event.getY() - lastTouchY);
				lastTouchY = event.getY();
				return true;
			// scrollBy keeps scrollOffset within half a row, so steps is nearly always 0 and the
			// offset just snaps back. It is 1 only at exactly +itemHeight/2, because
			// Math.round(0.5) is 1 and Math.round(-0.5) is 0.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// 停在最近的一项
				int steps = Math.round(scrollOffset / itemHeight);
				scrollOffset = 0;
				moveBy(-steps);
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/**
	 * 拖动 dy 像素；每超过一行就把当前项移动一项，到头（不循环时）就停住。
	 */
	private void scrollBy(float dy) {
		// Dragging down (positive dy) shows earlier items, so each row crossed moves the current
		// item by -1. With itemHeight 54, an offset of 20 plus dy 40 gives 60, which passes 27,
		// moves back one item and leaves 6. The loops repeat for fast drags that cross several
		// rows in one event.
		scrollOffset += dy;
		while (scrollOffset > itemHeight / 2f) {
			if (!moveBy(-1)) {
				// At a non-cyclic end the offset is capped at half a row, so the wheel stops while
				// the finger keeps going.
				scrollOffset = Math.min(scrollOffset, itemHeight / 2f);
				break;
			}
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2f) {
			if (!moveBy(1)) {
				scrollOffset = Math.max(scrollOffset, -itemHeight / 2f);
				break;
			}
			scrollOffset += itemHeight;
		}
		invalidate();
	}

	/**
	 * 当前项移动 delta 项；不循环且已到头时返回 false。
	 */
	private boolean moveBy(int delta) {
		// Zero succeeds without touching currentItem, as an ACTION_UP with nothing to snap needs.
		if (delta == 0) {
			return true;
		}
		int count = getItemsCount();
		int target = currentItem + delta;
		// In cyclic mode any target passes this check and changeItem wraps it.
		if (!cyclic && (target < 0 || target >= count)) {
			return false;
		}
		return changeItem(target);
	}
}
