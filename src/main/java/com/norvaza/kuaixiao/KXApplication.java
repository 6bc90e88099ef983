/*
 * Sets up each process of the app when it starts. A crash-logging handler is installed first, so
 * failures during the rest of startup are also written to disk. Processes whose name contains
 * ":channel" skip most setup. Every other process loads server settings, starts the SDK with its
 * storage folders, registers drivers, captures, the heartbeat and message operations, and loads
 * the database libraries. Push setup runs in every process.
 */
package com.norvaza.kuaixiao;

import android.app.Application;
import android.content.Context;

import blueprint.capture.map.LocationDriver;

import com.norvaza.kuaixiao.driver.DefaultQRCodeCapture;
import com.norvaza.kuaixiao.driver.DefaultSendWXCapture;
import com.norvaza.kuaixiao.driver.KXWXOauthCodeDriver;
import com.norvaza.kuaixiao.driver.LogInDriver;
import com.norvaza.kuaixiao.driver.LogoutDriver;
import com.norvaza.kuaixiao.driver.SendMessageDriver;
import com.norvaza.kuaixiao.net.HeartbeatOperation;
import com.norvaza.kuaixiao.notify.NotifyMessageOperation;
import com.norvaza.kuaixiao.push.KXUPushClickHandler;
import com.norvaza.kuaixiao.push.KXUPushMessageHandler;
import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.net.message.core.business.GdpDispatcher;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.netnotify.DefaultServerRequestOperation;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.nextbetter.android.umengpush.UPushInstance;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class KXApplication extends Application {

    /**
     * 从/proc读取当前进程名，失败时返回null
     */
    public static String getProcessName() {
        try {
            // cmdline holds the process name padded with NUL characters; trim() strips them,
            // because it removes every leading and trailing character at or below a space. For
            // example, "pkg:channel\0" becomes "pkg:channel".
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // If the file is empty, readLine returns null and trim throws; the catch below then
            // makes the method return null.
            String processName = reader.readLine().trim();
            reader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //默认异常处理
    	Thread.setDefaultUncaughtExceptionHandler(new LogUncaughtException());
        String processName = getProcessName();
        // A null name counts as a main process, so full setup still runs when /proc cannot be
        // read.
        if (processName == null || !processName.contains(":channel")){
        	// 初始化Universal Image Loader
    		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
    		ImageLoader.getInstance().init(config);

        	//加载服务器配置
    		KXConstant.loadServerConfig(KXApplication.this);

        	// 初始化SDK
        	BpSDKInstance.init(new KXHost(KXApplication.this), getExternalFilesDir(null) + File.separator + "lantuyidong" + File.separator +"external", getExternalFilesDir(null) + File.separator + "lantuyidong" + File.separator +"internal");
        	//注册发送消息driver
        	BpSDKInstance.getInstance().registerDriver(new SendMessageDriver());
        	//注册登陆
        	BpSDKInstance.getInstance().registerDriver(new LogInDriver());
    		//注册微信授权driver
    		BpSDKInstance.getInstance().registerDriver(new KXWXOauthCodeDriver());
    		//注册登出
    		BpSDKInstance.getInstance().registerDriver(new LogoutDriver());
    		//注册扫一扫
    		BpSDKInstance.getInstance().registerCapture(new DefaultQRCodeCapture());
    		//注册微信分享
    		BpSDKInstance.getInstance().registerCapture(new DefaultSendWXCapture());
    		//注册获取位置
    		BpSDKInstance.getInstance().registerCapture(new LocationDriver());
    		//注册长链接心跳
    		GDChannelMaintainer.shared().setHeartBeatOperation(new HeartbeatOperation());
    		//APP进入前台
    		BpSDKInstance.getInstance().onAppBackToFore();
    		//不处理应用列表同步
            BpInstance.getInstance().disableSyncAppList();
            // Loads SQLCipher's native libraries; this must happen before any encrypted database
            // is opened.
            SQLiteDatabase.loadLibs(KXApplication.this);
            //应用开发文件目录配置
            LantuFileLocationConfig.newInstance().setAppFileStorageDistinguishByUser(false);
            //注册通知消息
            GdpDispatcher.registerOperation(5202, new NotifyMessageOperation());

            GdpDispatcher.setServerRequestOperation(new DefaultServerRequestOperation());
        }
        // This is outside the process check, so push setup also runs in ":channel" processes.
        UPushInstance.getInstance().init(this, new KXUPushMessageHandler(), new KXUPushClickHandler(), "YOUR_UMENG_APP_KEY", "YOUR_UMENG_MESSAGE_SECRET");
    }

    /**
     * Prints each uncaught exception's stack trace to logcat and to a timestamped .log file in the
     * dump directory, then hands it to the default handler set before this one, which ends the
     * process.
     */
    public class LogUncaughtException implements Thread.UncaughtExceptionHandler {
        /**
         * Crash files are named with second precision, using only digits and fixed separators
         * under Locale.US.
         */
        public SimpleDateFormat dateFormat;
        /**
         * Holds whatever handler was the default before this one; it is null if none was set.
         */
        public Thread.UncaughtExceptionHandler defaultHandler;

        /**
         * The constructor is private but still reachable from onCreate, because this is an inner
         * class of KXApplication.
         */
        private LogUncaughtException(){
        	dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
        	defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }


        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
        	PrintWriter out = null;
        	try {
                ex.printStackTrace();

            	// The file goes into the SDK's dump directory and is named after the current time
            	// plus ".log".
            	File f = new File(LantuFileLocationConfig.newInstance().getDumpDir(),dateFormat.format(new Date()) + ".log");
            	// If the file cannot be created, PrintWriter throws FileNotFoundException, an
            	// IOException. The catch logs it, and the crash is still passed on below.
            	out = new PrintWriter(f);
                ex.printStackTrace(out);
			}catch (IOException e1) {
				e1.printStackTrace();
			}finally{
				IoUtils.closeQuietly(out);
			}
        	// When no earlier handler was recorded, the method simply returns after logging.
        	if (defaultHandler != null) {
        		defaultHandler.uncaughtException(thread, ex);
        	}
        }


    }
}
