/*
 * Provides the process-wide entry point of the framework. init wires the utilities, the host, the
 * database helpers and the network handlers once, and the instance it creates then offers account
 * management and sync triggers. Account calls delegate to AccountManager; removing a single
 * account also clears that user from the channel maintainer and the controller holder. Each sync
 * method only builds an Intent holding a userId, an action and sometimes a serverId, then starts
 * BluePrintService through ContextUtil, so the work itself runs in that service. getInstance
 * returns null until init has run.
 */
package com.zalderia.blueprint;

import android.content.Context;
import android.content.Intent;

import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.buz.ControllerHolder;
import com.zalderia.blueprint.db.ClearCacheUtil;
import com.zalderia.blueprint.db.ConfigDBOpenHelper;
import com.zalderia.blueprint.host.BpHost;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.net.message.core.business.GdpDispatcher;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.net.message.core.channelv2.buz.ISessionClose;
import com.zalderia.blueprint.netnotify.DefaultServerRequestOperation;
import com.zalderia.blueprint.netnotify.NotifyBatchSynchOperation;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.ISqliteDataBaseOpenHelperFactory;
import com.zalderia.blueprint.storage.wrapper.ISqliteDatabaseOpenHelper;
import com.zalderia.blueprint.syncmanager.AppDbOpenHelper;
import com.zalderia.blueprint.syncmanager.AppManager;
import com.zalderia.blueprint.ui.service.BluePrintService;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.UtilInstance;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@WithoutProguard
public class BpInstance {

	public static final String APP_NAME = "blueprint";
	public static final String TAG = APP_NAME;
	public static final String BROADCAST_ACTION = ".blueprintAction";
	public static final String KEY_UNREAD_COUNT = "count";// 未读条数key
	/**
	 * Same string value as ACCOUNT_KEY_ID below.
	 */
	public static final String KEY_USER_UNI_ID = "userId";// 用户唯一id
	public static final String KEY_LAST_GRANT_DETAL_DESC = "description";// 最新的操作工作内容信息
	public static final String KEY_LAST_GRANT_DETAL_TIME = "time";// 工作时间戳

	public static final String ACCOUNT_KEY_USER_NAME = "userName";
	public static final String ACCOUNT_KEY_DOMAIN = "domain";
	public static final String ACCOUNT_KEY_URL = "url";
	public static final String ACCOUNT_KEY_ID = "userId";
	/**
	 * Starts as true. disableSyncAppList turns it off and isSyncAppList reports its current value.
	 */
	public boolean syncAppList = true; // 是否启动消息刷新

	/**
	 * Delegates to Hoster, which receives the host through Hoster.setHost inside init.
	 */
	public static Context context() {
		return Hoster.getContext();
	}

	/**
	 * Assigned once by init and null before that, so any caller of getInstance must run after
	 * init.
	 */
	public static BpInstance lantuInstance = null;
	public static BpInstance getInstance(){
		return lantuInstance;
	}
	
	/**
	 * Registered with the channel maintainer at the end of init, after lantuInstance has been
	 * assigned, so getInstance is non-null by then. A passively closed session leads to a
	 * down-sync for that user.
	 */
	public static ISessionClose sessionClose = new ISessionClose(){

		@Override
		public void onSessionClosedPassively(String userId) {
			LogUtil.warn("BLUEPRINT_NET", userId + " session is closed");
			BpInstance.getInstance().syncData(userId);
		}
		
	};
	
	/**
	 * Because the method is synchronized and checks for an existing instance, concurrent first
	 * calls initialize only once. Later calls return at once and ignore the host they are given.
	 */
	public static synchronized void init(final BpHost host){
		//不支持多次初始化
		if(lantuInstance != null){
			return;
		}
		// Takes the context from host directly, because Hoster.setHost is only called a few steps
		// later in this method.
		UtilInstance.init(host.getContext(), Constant.CONFIG_SP_NAME, LantuFileLocationConfig.newInstance().getLogDir());
		LogUtil.info("BLUEPRINT_JS", "init bp");
		lantuInstance = new BpInstance();
		Hoster.setHost(host);
		// Every config database gets the shared ConfigDBOpenHelper whatever name is asked for,
		// while each app database request gets a new AppDbOpenHelper built from the database name
		// alone.
		DBController.getInstance().setOpenHelperFactory(new ISqliteDataBaseOpenHelperFactory(){

			@Override
			public ISqliteDatabaseOpenHelper createConfigHelper(String dbname) {
				return ConfigDBOpenHelper.getInstance();
			}

			@Override
			public ISqliteDatabaseOpenHelper createAppHelper(String dbname, String userId) {
				return new AppDbOpenHelper(dbname);
			}
			
		});
        // 下行消息处理器
        GdpDispatcher.registerOperation(5201, new NotifyBatchSynchOperation());
        // 默认通知会话请求处理器
        GdpDispatcher.setServerRequestOperation(new DefaultServerRequestOperation());
        GDChannelMaintainer.shared().setSessionClose(sessionClose);
        Hoster.registerUserSerializer();
	}

	/**
     * 显示业务是否启动消息刷新
     */
    public boolean isSyncAppList() {
        return syncAppList;
    }

    public void disableSyncAppList() {
        syncAppList = false;
    }
	
    /**
     * 添加自定义的账号
     */
    public boolean addAccount(final BpAccount userAccount){
    	// A null or invalid account returns false without reaching AccountManager; otherwise
    	// AccountManager's result is passed through.
    	if(userAccount == null || !userAccount.validAccount()){
    		return false;
    	}
    	return AccountManager.getInstance().addAccount(userAccount);
    }
	
    public void setFocusUserId(String userId){
    	AccountManager.getInstance().setFocusUserId(userId);
    }

    public boolean hasAccount(String userId){
    	return AccountManager.getInstance().hasAccount(userId);
    }
    
    /**
     * Removes the user from three places: the account list, the network channel maintainer and the
     * controller holder.
     */
    public void removeAccount(final String userId){
    	AccountManager.getInstance().removeAccount(userId);
    	GDChannelMaintainer.shared().removeAccount(userId);
    	ControllerHolder.removeController(userId);
    }
    
	/**
     * 删除全部缓存
     */
	public void clearUserData(final String userId){
		new ClearCacheUtil().clearCache(userId);
	}
	
    public void removeAllAccount(){
        AccountManager.getInstance().removeAllAccount();
        GDChannelMaintainer.shared().removeAllAccount();
    }

    /**
     * Starts the service with ACTION_SYNC_DOWN. The overload below sends the same intent with an
     * added serverId extra.
     */
    public void syncData(final String userId) {
        Intent in = new Intent(context(), BluePrintService.class);
        in.putExtra("userId", userId);
        in.setAction("ACTION_SYNC_DOWN");
        ContextUtil.startService(in);
    }
    
	public void syncData(final String userId, final String serverId) {
        Intent in = new Intent(context(), BluePrintService.class);
        in.putExtra("userId", userId);
        in.setAction("ACTION_SYNC_DOWN");
        in.putExtra("serverId", serverId);
        ContextUtil.startService(in);
    }
    
    /**
     * Same shape as syncData, but with the ACTION_SYNC_APP_INFO action.
     */
    public void syncApp(final String userId) {
        Intent in = new Intent(context(), BluePrintService.class);
        in.putExtra("userId", userId);
        in.setAction("ACTION_SYNC_APP_INFO");
        ContextUtil.startService(in);
    }
    
    public void syncApp(final String userId, final String serverId) {
        Intent in = new Intent(context(), BluePrintService.class);
        in.putExtra("userId", userId);
        in.setAction("ACTION_SYNC_APP_INFO");
        in.putExtra("serverId", serverId);
        ContextUtil.startService(in);
    }

    /**
     * Starts the service with ACTION_SYNC_ALL. syncAllAccount calls this once per account.
     */
    public void startSync(final String userId) {
        Intent intent = new Intent(context(), BluePrintService.class);
        intent.putExtra("userId", userId);
        intent.setAction("ACTION_SYNC_ALL");
        ContextUtil.startService(intent);
    }
    
	public void startSync(final String userId, final String serverId) {
		Intent intent = new Intent(context(), BluePrintService.class);
		intent.putExtra("userId", userId);
		intent.setAction("ACTION_SYNC_ALL");
		intent.putExtra("serverId", serverId);
		ContextUtil.startService(intent);
	}

     /**
     * 同步用户AppInfo DownInfo UpInfo
     */
    public void updateUserApp(final String userId) {
        // Builds the same intent as startSync(userId), since context() also returns
        // Hoster.getContext(). The different order of setAction and putExtra does not change the
        // Intent.
        Intent intent = new Intent(Hoster.getContext(), BluePrintService.class);
        intent.setAction("ACTION_SYNC_ALL");
        intent.putExtra("userId", userId);
        ContextUtil.startService(intent);
    }

    /**同步指定APP所在服务器的信息
     * @param userId 用户ID
     * @param appId appid
     */
    public void updateUserApp(final String userId, final String appId) {
        // The server ID is parsed from appId in AppID's format, so the resulting intent matches
        // the one from startSync(userId, serverId).
        AppID bpAppId = AppID.fromFormatString(appId);
        String serverId = bpAppId.getServerID();
        Intent intent = new Intent(Hoster.getContext(), BluePrintService.class);
        intent.setAction("ACTION_SYNC_ALL");
        intent.putExtra("userId", userId);
        intent.putExtra("serverId", serverId);
        ContextUtil.startService(intent);
    }
    
	/**
	 * 获取快应用列表
	 */
	public List<BpApp> getAppList(final String userId){
		// Each app's update time and last message text come from its newest stored message.
		// Through optLong and optString, a missing _updateTime gives 0 and a missing _message
		// gives an empty string. Apps with no stored message keep the values AppUtil gave them.
		List<BpApp> appList = AppUtil.getAppList(userId);
		for(BpApp app : appList){
			final String appId = app.getAppId();
			JSONObject msg = AppManager.getInstance().getLatestMessage(userId, appId);
			if(msg != null){
				app.setUpdateTime(msg.optLong("_updateTime"));
				app.setLastMessageDesc(msg.optString("_message"));
			}
		}
		// Sorts the list returned by AppUtil in place by BpApp's own ordering, after the fields
		// above have been filled.
		Collections.sort(appList);
		return appList;
	}
	
	/**
	 * 同步全部账号的消息信息（各应用）
	 */
	public void syncAllAccount(){
		// Starts one ACTION_SYNC_ALL service call per stored user ID; with no accounts, nothing is
		// started.
		for(String userId : AccountManager.getInstance().getUserIds()){
			startSync(userId);
		}
	}
    
}
