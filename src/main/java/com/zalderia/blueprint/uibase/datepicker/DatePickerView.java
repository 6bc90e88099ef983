/*
 * Builds a time picker from five non-cyclic wheels for year, month, day, hour and minute, each
 * backed by a contiguous integer adapter whose value is min plus the wheel index. setRange swaps
 * reversed bounds, clamps the chosen time into them, stores the bounds in minTime and maxTime and
 * positions every wheel. Any wheel change then runs adjustWheels, which narrows the month, day,
 * hour and minute ranges so the selection cannot leave those bounds. getTime reads the wheels back
 * into epoch milliseconds, and getBpInterval widens that time into a year, month or day span
 * chosen by type, whose bits also decide which wheels are visible. Call setRange before reading
 * values, because every adapter starts with min and max both 0.
 */
package com.zalderia.blueprint.uibase.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zalderia.blueprint.framework.R;

import java.util.Calendar;

/**
 * 时间选择器, 用来选择时间范围, 可以选择从年到分钟的任一范围.
 * <p/>
 * 根据type, 显示时间范围.
 */
public class DatePickerView extends FrameLayout {

    /**
     * wv1: 年
     * wv2: 月
     * wv3: 日
     * wv4: 时
     * wv5: 分
     */
    public WheelView wv1, wv2, wv3, wv4, wv5;

    /**
     * adjustWheels compares these adapters' public min and max fields directly to decide whether a
     * wheel needs its adapter set again.
     */
    public MyAdapter adapter1 = new MyAdapter(),
            adapter2 = new MyAdapter(),
            adapter3 = new MyAdapter(),
            adapter4 = new MyAdapter(),
            adapter5 = new MyAdapter();

    /**
     * A bit mask read by setType: 1 year, 2 month, 4 day, 8 hour, 16 minute. getBpInterval handles
     * only the whole values 1, 3 and 7 and returns null for 0.
     */
    public int type;
    /**
     * Re-entry guard: any listener call that arrives while adjustWheels is already running returns
     * without doing anything.
     */
    public boolean updating = false;
    /**
     * One listener is shared by all five wheels, and any change re-clamps against the stored
     * bounds, whichever wheel moved and whatever its old and new values.
     */
    public OnWheelChangedListener listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wv, int oldValue, int newValue) {
            adjustWheels(minTime, maxTime);
        }
    };

    /**
     * Bounds in epoch milliseconds, stored by setRange. Both stay 0 until then.
     */
    public long minTime, maxTime;

    public DatePickerView(Context context) {
        super(context);
        initViews();
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        // The layout is inflated without a parent and then added as a child at the end, after each
        // wheel has been wired.
        View wheelView = inflate(getContext(), R.layout.bp_wheel_view, null);

        wv1 = (WheelView) wheelView.findViewById(R.id.bp_wheel_view_wv1);
        setupWheel(wv1, adapter1, false);

        wv2 = (WheelView) wheelView.findViewById(R.id.bp_wheel_view_wv2);
        setupWheel(wv2, adapter2, false);

        wv3 = (WheelView) wheelView.findViewById(R.id.bp_wheel_view_wv3);
        setupWheel(wv3, adapter3, false);

        wv4 = (WheelView) wheelView.findViewById(R.id.bp_wheel_view_wv4);
        setupWheel(wv4, adapter4, false);

        wv5 = (WheelView) wheelView.findViewById(R.id.bp_wheel_view_wv5);
        setupWheel(wv5, adapter5, false);
        addView(wheelView);
    }

    /**
     * Attaches the shared listener, sets the adapter and refreshes, so the wheel shows the
     * adapter's current range.
     */
    public final void setupWheel(WheelView wv, WheelAdapter adapter, boolean cyclic) {
        wv.addChangedListener(listener);
        wv.setAdapter(adapter);
        wv.refresh();
        wv.setCyclic(cyclic);
    }

    /**
     * 设置时间选值范围
     *
     * @param time 当前选定的时间
     * @param min  最小值
     * @param max  最大值
     */
    public void setRange(long time, long min, long max) {
        // Swaps reversed bounds first, so the clamps below always test against min <= max. For
        // example, a time earlier than min becomes min.
        if (min > max) {
            long t = max;
            max = min;
            min = t;
        }
        if (time < min) {
            time = min;
        }
        if (time > max) {
            time = max;
        }
        minTime = min;
        maxTime = max;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // The day count comes from the clamped time's own month, e.g. 29 for February in a leap
        // year.
        int dayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTimeInMillis(max);
        Calendar minCal = Calendar.getInstance();
        minCal.setTimeInMillis(min);
        // The year wheel covers every year from min to max. adjustWheels never narrows it again.
        adapter1.setRange(minCal.get(Calendar.YEAR), maxCal.get(Calendar.YEAR));
        wv1.setCurrentItem(adapter1.toIndex(c.get(Calendar.YEAR)));

        // Month, hour and minute get their full ranges here. Narrowing them to the bounds is left
        // to adjustWheels.
        adapter2.setRange(1, 12);
        // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 value the wheel shows.
        // getTime subtracts it again.
        wv2.setCurrentItem(adapter2.toIndex(c.get(Calendar.MONTH) + 1));

        adapter3.setRange(1, dayOfMonth);
        wv3.setCurrentItem(adapter3.toIndex(c.get(Calendar.DAY_OF_MONTH)));

        adapter4.setRange(0, 23);
        wv4.setCurrentItem(adapter4.toIndex(c.get(Calendar.HOUR_OF_DAY)));

        adapter5.setRange(0, 59);
        wv5.setCurrentItem(adapter5.toIndex(c.get(Calendar.MINUTE)));
    }

    /**
     * @return BpInterval
     */

    public BpInterval getBpInterval() {

        Calendar calendar;
        BpInterval bpInterval;
        long startTime = 0;
        long endTime = 0;
        long middleTime;
        if (type == 0) {
            return null;
        }

        calendar = Calendar.getInstance();
        // The interval is built from the time currently shown on the wheels.
        calendar.setTimeInMillis(this.getTime());

        bpInterval = new BpInterval();
        switch (type) {
            // 年
            case 1:
                int year = calendar.get(Calendar.YEAR);
                // clear wipes every field, including the time of day. The start is therefore
                // midnight on 1 January and the end is midnight on 1 January of the next year,
                // unlike the day and month cases, which end at 23:59:59.
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                startTime = calendar.getTimeInMillis();
                bpInterval.setStartTime(startTime);

                calendar.clear();
                calendar.set(Calendar.YEAR, year + 1);
                endTime = calendar.getTimeInMillis();
                bpInterval.setEndTime(endTime);
                break;
            // 日
            case 7:
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                startTime = calendar.getTimeInMillis();
                bpInterval.setStartTime(startTime);

                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                endTime = calendar.getTimeInMillis();
                bpInterval.setEndTime(endTime);
                break;

            // 月
            case 3:
                // Both limits are read from the selected month before any set call. April gives 1
                // and 30, so the span runs from 1 April 00:00:00 to 30 April 23:59:59.
                int minDayOfMonth = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);


                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), minDayOfMonth, 0, 0, 0);
                startTime = calendar.getTimeInMillis();
                bpInterval.setStartTime(startTime);

                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), maxDayOfMonth, 23, 59, 59);
                endTime = calendar.getTimeInMillis();
                bpInterval.setEndTime(endTime);
                break;

        }

        // The midpoint of start and end. For a type other than 1, 3 or 7, both stay 0, so start,
        // middle and end are all 0.
        middleTime = (endTime + startTime) / 2;
        bpInterval.setMiddleTime(middleTime);
        return bpInterval;
    }

    public long getTime() {
        // toValue returns -1 for an index outside the adapter's range, and that -1 is passed on to
        // calendar.set.
        int year = adapter1.toValue(wv1.getCurrentItem());
        int month = adapter2.toValue(wv2.getCurrentItem());
        int day = adapter3.toValue(wv3.getCurrentItem());
        int hour = adapter4.toValue(wv4.getCurrentItem());
        int minute = adapter5.toValue(wv5.getCurrentItem());

        // Seconds and milliseconds are not set, so they keep the values from the moment
        // getInstance ran.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * 根据最小/最大时间限制各滚轮的可选范围, 并修正当前选中项.
     */
    public final void adjustWheels(long minTime, long maxTime) {
        if (updating) {
            return;
        }
        updating = true;

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTimeInMillis(maxTime);
        Calendar minCal = Calendar.getInstance();
        minCal.setTimeInMillis(minTime);
        int minYear = minCal.get(Calendar.YEAR);
        int minMonth = minCal.get(Calendar.MONTH) + 1;
        int minDay = minCal.get(Calendar.DATE);
        int minHour = minCal.get(Calendar.HOUR_OF_DAY);
        int minMinute = minCal.get(Calendar.MINUTE);
        int maxYear = maxCal.get(Calendar.YEAR);
        int maxMonth = maxCal.get(Calendar.MONTH) + 1;
        int maxDay = maxCal.get(Calendar.DATE);
        int maxHour = maxCal.get(Calendar.HOUR_OF_DAY);
        int maxMinute = maxCal.get(Calendar.MINUTE);

        int year = adapter1.toValue(wv1.getCurrentItem());
        int month = adapter2.toValue(wv2.getCurrentItem());
        int day = adapter3.toValue(wv3.getCurrentItem());
        int hour = adapter4.toValue(wv4.getCurrentItem());
        int minute = adapter5.toValue(wv5.getCurrentItem());

        // Each field's limit comes from a bound only when every larger field already equals that
        // bound. Otherwise the field gets its full range. With min 2020-03-15 and selected year
        // 2020, months run 3 to 12. With month 3 as well, days run 15 to 31.
        maxMonth = year == maxYear ? maxMonth : 12;
        minMonth = year == minYear ? minMonth : 1;
        if (month < minMonth) {
            month = minMonth;
        } else if (month > maxMonth) {
            month = maxMonth;
        }

        // Away from the maximum year and month, maxDay becomes the real length of the selected
        // month, e.g. 28 for February 2021.
        if (year != maxYear || month != maxMonth) {
            Calendar c = Calendar.getInstance();
            // 先设为1号, 避免当前日期超出目标月份天数时月份被顺延
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month - 1);
            maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        // The checks use the month after clamping, so a clamped month still pulls in the minimum
        // day.
        minDay = year == minYear && month == minMonth ? minDay : 1;
        if (day < minDay) {
            day = minDay;
        } else if (day > maxDay) {
            day = maxDay;
        }

        // The hour bounds apply only on the exact boundary day. Every other day allows 0 to 23.
        maxHour = year == maxYear && month == maxMonth && day == maxDay ? maxHour : 23;
        minHour = year == minYear && month == minMonth && day == minDay ? minHour : 0;
        if (hour < minHour) {
            hour = minHour;
        } else if (hour > maxHour) {
            hour = maxHour;
        }

        maxMinute = year == maxYear && month == maxMonth && day == maxDay && hour == maxHour ? maxMinute : 59;
        minMinute = year == minYear && month == minMonth && day == minDay && hour == minHour ? minMinute : 0;
        if (minute < minMinute) {
            minute = minMinute;
        } else if (minute > maxMinute) {
            minute = maxMinute;
        }

        // The adapter is set again only when its range changed. The index is always recomputed
        // from the clamped value, because an index means min plus index, and that shifts whenever
        // min moves.
        if (minMonth != adapter2.min || maxMonth != adapter2.max) {
            adapter2.setRange(minMonth, maxMonth);
            wv2.setAdapter(adapter2);
        }
        wv2.setCurrentItem(adapter2.toIndex(month));

        if (minDay != adapter3.min || maxDay != adapter3.max) {
            adapter3.setRange(minDay, maxDay);
            wv3.setAdapter(adapter3);
        }
        wv3.setCurrentItem(adapter3.toIndex(day));

        if (minHour != adapter4.min || maxHour != adapter4.max) {
            adapter4.setRange(minHour, maxHour);
            wv4.setAdapter(adapter4);
        }
        wv4.setCurrentItem(adapter4.toIndex(hour));

        if (minMinute != adapter5.min || maxMinute != adapter5.max) {
            adapter5.setRange(minMinute, maxMinute);
            wv5.setAdapter(adapter5);
        }
        wv5.setCurrentItem(adapter5.toIndex(minute));

        // Cleared only when the method ends normally, so an exception above would leave the
        // listener off for later changes.
        updating = false;
    }

    /**
     * 设置type, 根据type不同, 显示的范围不同.
     *
     * @param sType
     */
    public void setType(int sType) {
        // For example, type 7 shows year, month and day and hides hour and minute. Hidden wheels
        // still feed getTime.
        type = sType;
        wv1.setVisibility(hasFlag(sType, 1) ? VISIBLE : GONE);
        wv2.setVisibility(hasFlag(sType, 2) ? VISIBLE : GONE);
        wv3.setVisibility(hasFlag(sType, 4) ? VISIBLE : GONE);
        wv4.setVisibility(hasFlag(sType, 8) ? VISIBLE : GONE);
        wv5.setVisibility(hasFlag(sType, 16) ? VISIBLE : GONE);
    }

    /**
     * True only when every bit of flag is set in flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        // For example, hasFlag(7, 4) is true and hasFlag(7, 8) is false.
        return (flags & flag) == flag;
    }

    /**
     * Index 0 maps to min and the last index maps to max. The private constructor means only
     * DatePickerView can create one.
     */
    public static class MyAdapter implements WheelAdapter {

        public int min, max;

        private MyAdapter() {
        }

        @Override
        public int getItemsCount() {
            // The range is inclusive, so 1 to 12 gives 12 items.
            return max - min + 1;
        }

        @Override
        public int getMaximumLength() {
            // The width is the digit count of max, e.g. 59 gives 2.
            return String.valueOf(max).length();
        }

        public int toValue(int index) {
            if (index < 0 || index >= getItemsCount()) {
                return -1;
            }

            return min + index;
        }

        /**
         * Returns -1 for a value outside min to max. Otherwise it returns the offset from min,
         * e.g. value 15 in a range starting at 15 gives index 0.
         */
        public int toIndex(int value) {
            int i = value - min;
            if (value < min || value > max) {
                return -1;
            } else {
                return i;
            }
        }

        public void setRange(int newMin, int newMax) {
            // Reversed arguments are swapped, so min <= max always holds after this call.
            if (newMin > newMax) {
                int t = newMax;
                newMax = newMin;
                newMin = t;
            }
            min = newMin;
            max = newMax;
        }

        @Override
        public String getItem(int index) {
            // Returns null instead of throwing, e.g. for index 60 when the range is 0 to 59.
            if (index < 0 || index >= getItemsCount()) {
                return null;
            }

            return String.valueOf(min + index);
        }

    }


    /**
     * Start, middle and end of the span in epoch milliseconds, filled in by getBpInterval.
     */
    public static class BpInterval {
        public long startTime;
        public long middleTime;
        public long endTime;


        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setMiddleTime(long middleTime) {
            this.middleTime = middleTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }


        @Override
        public String toString() {
            // Prints the three raw millisecond values under the label BpDuration.
            return "BpDuration{" + "startTime=" + startTime + ", middleTime=" + middleTime + ", endTime=" + endTime + '}';
        }
    }
}
