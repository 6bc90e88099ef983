package com.zalderia.blueprint.capture.driver.base;

import android.content.Intent;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.PermissionUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONObject;

/**
 * 原生Api基类
 */
@WithoutProguard
public abstract class AbsDriver implements IDriver {

    @Override
    public abstract String getSign();

    /**
     * Name passed on as the request id of Capture calls.
     */
    public String getVisualName() {
        return getSign();
    }

    /**
     * Answers nothing: a subclass that calls super first still answers exactly once itself.
     */
    @Override
    public void exec(IPageContext pageContext, JSONObject args, DriverCallback callback) {

    }

    /**
     * No result is claimed unless a subclass started an activity for one.
     */
    @Override
    public boolean onActivityResult(IPageContext pageContext, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * True when the page belongs to a logged-in user and to a valid app.
     */
    public boolean hasUserIdAndAppId(IPageContext pageContext) {
        if (pageContext == null) {
            return false;
        }
        return !TextUtils.isEmpty(pageContext.getUserUniId()) && !AppID.isInValid(pageContext.getAppIdObj());
    }

    /**
     * Registers a listener for permission results (codes 12000–12100) on the page, when the page or
     * its activity keeps such listeners.
     */
    public void setPermissionCallback(IPageContext pageContext, PermissionUtil.PermissionCallback callback) {
        PermissionUtil.PermissionCallbackHolder holder = getPermissionCallbackHolder(pageContext);
        if (holder != null) {
            holder.addPermissionCallback(callback);
        }
    }

    public void removePermissionCallback(IPageContext pageContext, PermissionUtil.PermissionCallback callback) {
        PermissionUtil.PermissionCallbackHolder holder = getPermissionCallbackHolder(pageContext);
        if (holder != null) {
            holder.removePermissionCallback(callback);
        }
    }

    private static PermissionUtil.PermissionCallbackHolder getPermissionCallbackHolder(IPageContext pageContext) {
        if (pageContext == null) {
            return null;
        }
        if (pageContext instanceof PermissionUtil.PermissionCallbackHolder) {
            return (PermissionUtil.PermissionCallbackHolder) pageContext;
        }
        if (pageContext.context() instanceof PermissionUtil.PermissionCallbackHolder) {
            return (PermissionUtil.PermissionCallbackHolder) pageContext.context();
        }
        return null;
    }
}
