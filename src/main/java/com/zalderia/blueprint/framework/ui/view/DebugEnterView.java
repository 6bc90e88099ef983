package com.zalderia.blueprint.framework.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.DebugUtil;

/**
 * 调试入口：可调试的构建中，页面有当前用户时显示，点击打开该用户的调试页面。
 */
public class DebugEnterView extends View implements View.OnClickListener {

    public String userUniId;

    public DebugEnterView(Context context) {
        this(context, null);
    }

    public DebugEnterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bp_debug_enter);
        setOnClickListener(this);
        updateVisibility();
    }

    /**
     * The user may change while the page is open (login / logout), so this may be called off the
     * UI thread; the visibility change is posted to the view.
     */
    public void setUserUniId(String userUniId) {
        this.userUniId = userUniId;
        post(new Runnable() {
            @Override
            public void run() {
                updateVisibility();
            }
        });
    }

    public final void updateVisibility() {
        boolean show = DebugUtil.isDebug() && !TextUtils.isEmpty(userUniId);
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (BpSDKInstance.getInstance() != null) {
            BpSDKInstance.getInstance().openDebugActivity(getContext(), userUniId);
        }
    }
}
