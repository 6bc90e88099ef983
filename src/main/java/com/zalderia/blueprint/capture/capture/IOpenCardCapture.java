/*
 * Hook supplied by the host that opens a card passed as a string.
 */
package com.zalderia.blueprint.capture.capture;

import android.content.Context;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 打开名片(由宿主提供)
 */
@WithoutProguard
public interface IOpenCardCapture {

    void openCard(Context context, String card);
}
