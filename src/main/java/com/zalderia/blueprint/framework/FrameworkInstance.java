/*
 * Starts the framework: initialize runs initCore, registerDrivers and initImageLoader, in that
 * order, on a new instance. registerDrivers fills the shared DriverHolder with its bulk set and
 * then with each listed driver. initImageLoader sets up the image loader with two nested types.
 * BpImageDownloader resolves non-standard image URIs (JSON descriptors, file expressions, bare
 * resource ids) to local files and downloads them on the calling thread when they are missing.
 * BpDiskCache maps expression keys to those same per-resource image files.
 */
package com.zalderia.blueprint.framework;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.capture.driver.base.DriverHolder;
import com.zalderia.blueprint.capture.driver.impl.ExecuteTaskDriver;
import com.zalderia.blueprint.capture.driver.impl.UploadBehaviorDataDriver;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.framework.core.ExpressionFactory;
import com.zalderia.blueprint.framework.driver.AutoDataDriver;
import com.zalderia.blueprint.framework.driver.DatabaseDriver;
import com.zalderia.blueprint.framework.driver.DbDriver;
import com.zalderia.blueprint.framework.driver.DownloadFileDriver;
import com.zalderia.blueprint.framework.driver.GetExpressionValueDriver;
import com.zalderia.blueprint.framework.driver.OpenWindowDriver;
import com.zalderia.blueprint.framework.driver.QueryStatisticsDataDriver;
import com.zalderia.blueprint.framework.driver.RemoteDataDriver;
import com.zalderia.blueprint.framework.driver.SetExpressionValueDriver;
import com.zalderia.blueprint.framework.driver.SqlQueryDriver;
import com.zalderia.blueprint.framework.driver.StatusBarColorDriver;
import com.zalderia.blueprint.framework.driver.SyncDataDriver;
import com.zalderia.blueprint.framework.expression.FExpression;
import com.zalderia.blueprint.remoteresource.download.ResourceDownloadTask;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.core.BpImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FrameworkInstance {

	public static void initialize() {
		FrameworkInstance instance = new FrameworkInstance();
		instance.initCore();
		instance.registerDrivers();
		instance.initImageLoader();

	}

	public final void initImageLoader() {
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				ContextUtil.getContext());
		// Replaces the default downloader, so URIs with schemes the library does not handle reach
		// BpImageDownloader.getStreamFromOtherSource.
		builder.imageDownloader(new BpImageDownloader(ContextUtil.getContext()));

		builder.diskCache(new BpDiskCache(LantuFileLocationConfig.newInstance()
								.getFileDir()));
		BpImageLoader.init(builder.build());
	}

	public final void registerDrivers() {
		// Bulk registration runs first, and the explicit registrations below are added after
		// whatever registerAll put in the holder.
		DriverHolder.getInstance().registerAll();

		DriverHolder.getInstance().register(new OpenWindowDriver());
		DriverHolder.getInstance().register(new GetExpressionValueDriver());

		DriverHolder.getInstance().register(new SetExpressionValueDriver());
		DriverHolder.getInstance().register(new RemoteDataDriver());

		DriverHolder.getInstance().register(new UploadBehaviorDataDriver());
		DriverHolder.getInstance().register(new ExecuteTaskDriver());
		DriverHolder.getInstance().register(new DownloadFileDriver());
		DriverHolder.getInstance().register(new DatabaseDriver());

		DriverHolder.getInstance().register(new SyncDataDriver());

		DriverHolder.getInstance().register(new StatusBarColorDriver());
		DriverHolder.getInstance().register(new DbDriver());
		DriverHolder.getInstance().register(new SqlQueryDriver());
		DriverHolder.getInstance().register(new AutoDataDriver());
		DriverHolder.getInstance().register(new QueryStatisticsDataDriver());
	}

	public final void initCore() {

	}

	public static class BpImageDownloader extends BaseImageDownloader {

		public BpImageDownloader(Context context) {
			super(context);
		}

		/**
		 * Three URI shapes are tried in turn: a JSON object carrying resourceId, then an
		 * expression that parses to an FExpression, then a plain string. Strings containing a
		 * slash go back to the base class; other strings are read as a resource id.
		 */
		@Override
		public InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			// A URI such as {"resourceId":"r1","serverId":"s1","userId":"u1"} takes the first
			// branch and reads the image file kept for r1.
			Map imageInfo = JsonUtil.jsonToMap(imageUri);
			if (!CollectionUtil.isEmpty(imageInfo)
					&& !TextUtils.isEmpty((CharSequence) imageInfo.get("resourceId"))) {
				String resourceId = (String) imageInfo.get("resourceId");
				File imageFile = LantuFileLocationConfig.newInstance()
						.getImageFile(resourceId);

				if (imageFile.exists()) {
					// The local file is read again through getStream as a file URI, so the base
					// class opens the actual stream.
					return getStream(Uri.fromFile(imageFile).toString(), extra);
				} else {
					String serverId = (String) imageInfo.get("serverId");
					String userId = (String) imageInfo.get("userId");
					ResourceDownloadTask downloadTask = new ResourceDownloadTask(
							userId, serverId, resourceId, imageFile
									.getAbsolutePath());
					// run() performs the download synchronously on the calling thread, with the
					// server and user taken from the JSON. The file is checked again afterward
					// because a failed download leaves it missing.
					downloadTask.run();

					if (imageFile.exists() && imageFile.isFile()) {
						return getStream(Uri.fromFile(imageFile).toString(), extra);
					} else {
						throw new IOException("文件下载失败 : " + imageFile.getAbsolutePath());
					}
				}
			} else {
				IExpression exp = ExpressionFactory.getInstance().createExpression(imageUri);

				if (exp != null && exp instanceof FExpression) {
					FExpression fexp = (FExpression) exp;
                    //File object with the real location of the file
                    File file = fexp.getFile();
                    String resourceId = fexp.getResourceId();
					if (!file.exists()) {
						// Expression images carry no server id, so the download uses the current
						// user and an empty server id.
						String userId = AccountManager.getInstance().getCurrentUserId();
						ResourceDownloadTask downloadTask = new ResourceDownloadTask(
								userId, "", resourceId, file.getAbsolutePath());
						downloadTask.run();
					}

					if (file.exists() && file.isFile()) {
						return getStream(Uri.fromFile(file).toString(), extra);
					} else {
						throw new IOException("文件下载失败 : " + file.getAbsolutePath());
					}

				} else if (imageUri.contains("/")) {
                    // URIs containing a slash are not treated as resource ids and are left to the
                    // base downloader.
                    return super.getStreamFromOtherSource(imageUri, extra);
				} else {
					// A bare string such as "img42" is taken as a resource id. The image is read
					// from the file for that id, after downloading it there for the current user
					// if it is absent.
					File imageFile = LantuFileLocationConfig.newInstance()
							.getImageFile(imageUri);

					if (imageFile.exists()) {
						return getStream(Uri.fromFile(imageFile).toString(), extra);
					} else {
						String userId = AccountManager.getInstance().getCurrentUserId();
						ResourceDownloadTask downloadTask = new ResourceDownloadTask(
								userId, "", imageUri, imageFile
										.getAbsolutePath());
						downloadTask.run();

						if (imageFile.exists() && imageFile.isFile()) {
							return getStream(Uri.fromFile(imageFile).toString(), extra);
						} else {
							throw new IOException("文件下载失败 : "
									+ imageFile.getAbsolutePath());
						}
					}
				}
			}
		}

	}

	public static class BpDiskCache extends BaseDiskCache {

		public BpDiskCache(File cacheDir) {
			super(cacheDir);
		}

		/**
		 * Expression keys map to the image file for their resource id and variant, so the cache
		 * looks where the downloader stores resources instead of at a name derived from the key.
		 * Any other key uses the base cache's lookup.
		 */
		@Override
		public File get(String key) {
			IExpression exp = ExpressionFactory.getInstance().createExpression(key);

			if (exp != null && exp instanceof FExpression) {
				return LantuFileLocationConfig
						.newInstance()
						.getImageFile(((FExpression) exp).getResourceId(),
								((FExpression) exp).getVariant());
			} else {
				return super.get(key);
			}
		}
	}
}
