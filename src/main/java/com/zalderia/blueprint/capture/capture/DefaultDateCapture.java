package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalderia.blueprint.uibase.datepicker.DatePickerView;
import com.zalderia.blueprint.util.inter.Callback;

/**
 * 日期选择对话框
 */
public class DefaultDateCapture {

    /**
     * 年|月|日
     */
    public static final int TYPE_DATE = 1 | 2 | 4;

    /**
     * Shows the wheels of DatePickerView in a dialog. OK hands the chosen time (ms) to
     * callback.onSuccess; both OK and cancel end with callback.onComplete.
     *
     * @param type          the wheels shown (DatePickerView.setType flags: 1 year, 2 month, 4 day,
     *                      8 hour, 16 minute); 0 or less shows year, month and day
     * @param dateBeginTime earliest time that can be chosen
     * @param dateEndTime   latest time that can be chosen
     * @param defDateTime   time shown first
     */
    public void showDatePicker(final Activity activity, final int type, final long dateBeginTime, final long dateEndTime,
                               final long defDateTime, final Callback<Long> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DatePickerView pickerView = new DatePickerView(activity);
                pickerView.setType(type > 0 ? type : TYPE_DATE);
                pickerView.setRange(defDateTime, dateBeginTime, dateEndTime);

                new AlertDialog.Builder(activity)
                        .setView(pickerView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onSuccess(pickerView.getTime());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                callback.onComplete();
                            }
                        })
                        .show();
            }
        });
    }
}
