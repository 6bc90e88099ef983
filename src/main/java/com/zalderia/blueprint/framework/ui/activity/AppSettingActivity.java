/*
 * Shows one app's record for one user and lets the user start a server sync. loadAppInfo reads the
 * record through ThreadUtil and hands it to showAppInfo, which rebuilds contentLayout. An RxBus
 * subscription taken in onCreate and released in onDestroy calls loadAppInfo again whenever a
 * change event for the same user reports changed app info or settings.
 */
package com.zalderia.blueprint.framework.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.database.AppConfigModel;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.framework.debug.DebugActivity;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.UIUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Settings page of one app of a user (extras userId, appIdWithDomainServer): the app's name, id,
 * version and server settings, and a button that syncs the app's info from its server.
 */
public class AppSettingActivity extends Activity {

    /**
     * Both ids come from the intent extras. userId may be null: change events then match only a
     * null user id, because TextUtils.equals treats two nulls as equal, and sync does nothing.
     */
    public String userId;
    public String appIdWithDomainServer;
    public LinearLayout contentLayout;
    public Subscription changeSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("userId");
        appIdWithDomainServer = getIntent().getStringExtra("appIdWithDomainServer");
        // With no app id there is nothing to show, so the activity finishes before building views
        // or subscribing. onDestroy copes because changeSubscription stays null.
        if (TextUtils.isEmpty(appIdWithDomainServer)) {
            finish();
            return;
        }
        setTitle(R.string.bp_app_setting_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, for example 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(contentLayout, DebugActivity.match());

        Button syncButton = new Button(this);
        syncButton.setText(R.string.bp_app_setting_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAppInfo();
            }
        });
        layout.addView(syncButton, DebugActivity.match());

        setContentView(layout);
        loadAppInfo();
        // The record is shown again when a sync changes the user's app info or settings.
        changeSubscription = RxBus.getInstance().toObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Events for other users, or with both change counts at zero, are ignored;
                        // a positive count in either one triggers a reload.
                        if (o instanceof AppDataChangeAction
                                && TextUtils.equals(((AppDataChangeAction) o).getUserUniId(), userId)
                                && (((AppDataChangeAction) o).getAppInfoChanged() > 0
                                || ((AppDataChangeAction) o).getAppSettingChanged() > 0)) {
                            loadAppInfo();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps the bus from reloading into a destroyed activity. The null check
        // covers the early finish in onCreate.
        if (changeSubscription != null) {
            changeSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    public void loadAppInfo() {
        // The Producer reads the record and the Consumer receives its result, which may be null
        // when the user has no such app.
        ThreadUtil.execute(new Producer<AppInfo>() {
            @Override
            public AppInfo produce() {
                return AppUtil.getAppInfo(userId, appIdWithDomainServer);
            }
        }, new Consumer<AppInfo>() {
            @Override
            public void accept(AppInfo appInfo) {
                // The read can complete after the user has left the page, so the result is dropped
                // once the activity is finishing.
                if (!isFinishing()) {
                    showAppInfo(appInfo);
                }
            }
        });
    }

    public void showAppInfo(AppInfo appInfo) {
        // Each call rebuilds the lines from scratch, so repeated reloads from change events never
        // duplicate them.
        contentLayout.removeAllViews();
        // With no record, only the id and a not-installed line are shown.
        if (appInfo == null) {
            addLine(getString(R.string.bp_app_setting_app_id, appIdWithDomainServer));
            addLine(getString(R.string.bp_app_setting_not_installed));
            return;
        }
        addLine(AppUtil.getAppName(appInfo));
        addLine(getString(R.string.bp_app_setting_app_id, appIdWithDomainServer));
        addLine(getString(R.string.bp_app_setting_version, appInfo.getVersion()));
        if (appInfo.getAppSettings() != null) {
            for (AppConfigModel setting : appInfo.getAppSettings()) {
                // A setting with no display name is listed by its key; for example, key "theme"
                // with value "dark" shows "theme: dark".
                String name = TextUtils.isEmpty(setting.getName()) ? setting.getKey() : setting.getName();
                addLine(name + ": " + setting.getValue());
            }
        }
    }

    public void addLine(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        contentLayout.addView(textView, DebugActivity.wrap());
    }

    public void syncAppInfo() {
        // Without the SDK instance or a user id, the button does nothing and shows no toast.
        if (BpInstance.getInstance() == null || TextUtils.isEmpty(userId)) {
            return;
        }
        // Only the server id, parsed from the formatted app id, is passed to syncApp. This call
        // returns nothing, so any refreshed record reaches the page through the change-event
        // subscription.
        BpInstance.getInstance().syncApp(userId, AppID.fromFormatString(appIdWithDomainServer).getServerID());
        UIUtil.showToastRes(R.string.bp_app_setting_syncing);
    }
}
