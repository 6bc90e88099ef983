/*
 * Reads a data URI, user id and app id from its intent, and shows a title bar whose right-hand
 * text button calls print. It implements IPageContext with the app id parsed lazily from the
 * intent string. Most other members return fixed null, 0 or false values, or do nothing.
 */
package com.zalderia.blueprint.framework.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.uibase.TitleBarView;
import com.zalderia.blueprint.util.AppID;

public class WebPrintActivity extends Activity implements IPageContext {

    public TitleBarView titleBar;
    /**
     * Parsed from appIdWithDomainServer on first use and then cached. It is only meaningful once
     * onCreate has read the intent.
     */
    public volatile AppID appIdObj;

    public String appIdWithDomainServer;
    public String userUniId;
    public Uri dataUri;

    @TargetApi(19)
    @Override
    public String getAppId() {
        return getAppIdObj().getAppId();
    }

    @Override
    public AppID getAppIdObj() {
        if (appIdObj == null) {
            appIdObj = AppID.fromFormatString(appIdWithDomainServer);
        }
        return appIdObj;
    }

    @Override
    public String getDomain() {
        return getAppIdObj().getDomain();
    }

    @Override
    public Bundle getIntentData() {
        return null;
    }

    @Override
    public ApplicationResManager getAppResManager() {
        return null;
    }

    @Override
    public String getUserUniId() {
        return userUniId;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    public String getExtraData() {
        return null;
    }

    @Override
    public void showIndeterminateProgress() {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public boolean isPageActive() {
        return false;
    }

    @Override
    public void toast(String message) {

    }

    @Override
    public Context context() {
        // The activity itself serves as the context.
        return this;
    }

    public String getPageRandomKey() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_web_print_activity);

        titleBar = (TitleBarView) findViewById(R.id.bp_titlebarview);
        titleBar.setTitle(R.string.bp_web_print_title);
        titleBar.setRightMode(TitleBarView.RIGHT_MODE_TEXT);
        titleBar.setRightText(R.string.bp_web_print_btn);

        // Each tap on the right-hand text runs print.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });

        Intent intent = getIntent();

        dataUri = intent.getData();
        String dataContext = intent.getStringExtra("dataContext");
        userUniId = intent.getStringExtra("userId");
        appIdWithDomainServer = intent.getStringExtra("appIdWithDomainServer");

        // The user and app ids are read before this check, so they are set even when the activity
        // finishes because there is no data URI.
        if (dataUri == null) {
            finish();
        }
    }

    public void print() {

    }

    @Override
    public void setUserUniId(String userUniId) {
        // Replaces the value read from the intent. The cached app id object is not affected.
        this.userUniId = userUniId;
    }

}
