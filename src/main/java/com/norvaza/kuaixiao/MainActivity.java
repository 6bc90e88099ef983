/*
 * Hosts a Cordova web app. Before loading, the presenter copies the newest packaged app from the
 * assets folder "app" if it is newer than any local copy. loadUrl then points the IonicWebView
 * plugin at the page's directory. onCreate wires up the long connection, the update check, push
 * and login/logout tracking. The lifecycle methods keep the foreground flag and the event
 * subscription in step.
 */
package com.norvaza.kuaixiao;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Pair;

import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.norvaza.kuaixiao.updateapk.UpdateAppUtil;
import com.zalderia.blueprint.appmanager.AppDownloadAction;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppPresenter;
import com.zalderia.blueprint.framework.ui.activity.ICordovaAppPage;
import com.zalderia.blueprint.net.message.core.LoginAction;
import com.zalderia.blueprint.net.message.core.LogoutAction;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MessageException;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.UIUtil;
import com.nextbetter.android.umengpush.UPushInstance;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends CordovaAppActivity {
	
	public static class Presenter extends CordovaAppPresenter {


		public Presenter(ICordovaAppPage host) {
			super(host);
		}


		@Override
		public void onBeforeLoad() {
			super.onBeforeLoad();
			try {
				AssetManager am = ContextUtil.getContext().getAssets();
				String[] assets = am.list("app");
				Pair<Integer,String> pkgAssetVersionInfo = findLatestVersion(assets);
				Pair<Integer,String> pkgLocalVersionInfo = findLatestVersion(listAppVersions());
				// Only a strictly newer packaged version is copied. For example, asset version 3
				// against local 2 copies it and sets appVersion to 3, while equal versions keep
				// the local copy.
				if (pkgAssetVersionInfo.first > pkgLocalVersionInfo.first) {
					copyAppAsset(pkgAssetVersionInfo.second);
					//更新app版本号
					appVersion = pkgAssetVersionInfo.first;

				}

			} catch (IOException e) {
				// Any listing or copy I/O failure becomes a MessageException carrying a
				// user-facing text.
				throw new MessageException("应用包解压失败！");
			}
		}

		@Override
		public void onFlagsReady() {
			super.onFlagsReady();
			isFirstOpen = false;
		}

		public final void copyAppAsset(String versionName)
				throws IOException {

			InputStream pkgInputStream = ContextUtil.getContext().getAssets().open("app/" + versionName);
			// The copy is stored in the presenter's app directory under the same name as the
			// asset.
			File targetFile = new File(getAppDir(), versionName);
			FileUtil.copyFile(pkgInputStream, new BufferedOutputStream(new FileOutputStream(targetFile)), true);
		}
	}

	public UpdateAppUtil updateAppUtil = new UpdateAppUtil(this);

	public Subscription accountSubscription;

	@Override
	public CordovaAppPresenter createPresenter() {
		return new Presenter(MainActivity.this);
	}

	@Override
	public void loadUrl(String url) {
		try {
			url = FileUtil.uriToPath(url);
			// Keeps only the directory, so ".../x/index.html" becomes ".../x". A path with no
			// separator makes substring throw, which leads to the toast and finish() below.
			url = url.substring(0,url.lastIndexOf(File.separator));
			JSONArray args = new JSONArray();
			args.put(url);
			// super.loadUrl is not called here. The directory is only handed to the plugin's
			// "setServerBasePath" action.
			appView.getPluginManager().getPlugin("IonicWebView").execute("setServerBasePath",args,null);
		} catch (Exception e) {
			LogUtil.error("BLUEPRINT", "loadUrl " + url, e);
			UIUtil.showToast("页面加载失败!");
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the install-permission request is forwarded to UpdateAppUtil; other results go only
		// to super.
		if (requestCode == UpdateAppUtil.REQUEST_INSTALL_PERMISSION) {
			updateAppUtil.onActivityResult(resultCode);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extra is added before super.onCreate, so it is already in the intent while the base
		// activity runs onCreate.
		getIntent().putExtra("appIdWithDomainServer", FlavorAppConfig.appIdWithDomain);
		super.onCreate(savedInstanceState);
		//长链接设置默认服务
		GDChannelMaintainer.shared().setDefaultServer(KXServerNetMaintainer.getInstance());
		KXServerNetMaintainer.getInstance().queryAppDownloadAction().subscribe(new Action1<AppDownloadAction>() {
			@Override
			public void call(AppDownloadAction action) {
				updateAppUtil.update(action);
            }
        });
		UPushInstance.getInstance().onAppStart(this);
		// Events are handled on a computation thread. A login stores the user id and then loads
		// that user's app resources, and a logout clears the id.
		accountSubscription = RxBus.getInstance().toObservable().observeOn(Schedulers.computation()).subscribe(new Action1<Object>() {
			@Override
			public void call(Object o) {
				if (o instanceof LoginAction) {
					setUserUniId(((LoginAction)o).getUserUniId());
					AppUtil.initAppRes(getUserUniId(), getAppResManager(), FlavorAppConfig.appIdWithDomain);
				} else if (o instanceof LogoutAction) {
					setUserUniId(null);
				}
			}
		});

		KXServerNetMaintainer.getInstance().reconnectInBackground();

	}

	@Override
	public void onDestroy() {
		// The subscription made in onCreate is dropped here, so events after destruction no longer
		// reach this activity.
		accountSubscription.unsubscribe();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The app counts as foreground from onStart until onStop resets the flag.
		ContextUtil.setAppForeground(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		ContextUtil.setAppForeground(false);
	}
}
