/*
 * Shows a swipeable set of images described by a JSON PreviewImageDriver2.Params. Each NativeFile
 * is shown by URL through Glide, or by resource id from a local file or from a download through
 * FileDownUploader using userId and serverId. images and views are parallel lists indexed by
 * currentPos. deleteCurrent removes from both, records the deleted id and rebuilds the pager
 * through showPages. finishWithResult returns the deleteIds as JSON with RESULT_OK, also on back
 * press.
 */
package com.zalderia.blueprint.capture.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zalderia.blueprint.base.NativeFile;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.capture.DefaultImageCapture;
import com.zalderia.blueprint.capture.driver.impl.PreviewImageDriver2;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.remoteresource.download.FileDownUploader;
import com.zalderia.blueprint.remoteresource.download.StateListener;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览 (previewImage2): 图片由地址或服务器资源 id 给出, 本地没有的资源按 id 下载后显示。
 * 入参: "args" PreviewImageDriver2.Params 的 JSON (images, current, enableDeletion), "serverId", "userId"。
 * 返回 (RESULT_OK): "result" PreviewImageDriver2.Result 的 JSON, deleteIds 为删除的图片 (资源 id, 没有 id 的用地址)。
 */
public class PhotoPreview2Activity extends Activity {

    public static final String EXTRA_ARGS = "args";
    public static final String EXTRA_SERVER_ID = "serverId";
    public static final String EXTRA_USER_ID = "userId";
    public static final String RESULT_RESULT = "result";

    /**
     * Entries in images match views by index; every add and remove touches both at the same
     * position.
     */
    public final List<NativeFile> images = new ArrayList<>();
    /**
     * Identifiers of deleted images in the order they were removed; this is the only data
     * returned.
     */
    public final ArrayList<String> deleteIds = new ArrayList<>();
    public int currentPos;
    public boolean enableDeletion;
    public String serverId;
    public String userId;

    public ViewPager pager;
    public TextView indexView;
    public List<View> views = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_photo_preview);

        Intent intent = getIntent();
        PreviewImageDriver2.Params params = JsonUtil.fromJson(intent.getStringExtra(EXTRA_ARGS), PreviewImageDriver2.Params.class);
        // Null or unparsable args leave the list empty and the index shows "0/0".
        if (params != null) {
            if (params.images != null) {
                for (NativeFile file : params.images) {
                    // Null entries are skipped so each image gets exactly one view.
                    if (file != null) {
                        images.add(file);
                    }
                }
            }
            // current is not range-checked here; showPages clamps it.
            currentPos = params.current;
            enableDeletion = params.enableDeletion;
        }
        serverId = intent.getStringExtra(EXTRA_SERVER_ID);
        userId = intent.getStringExtra(EXTRA_USER_ID);

        pager = (ViewPager) findViewById(R.id.bp_preview_pager);
        indexView = (TextView) findViewById(R.id.bp_preview_index);
        View deleteView = findViewById(R.id.bp_preview_delete);
        deleteView.setVisibility(enableDeletion ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrent();
            }
        });
        findViewById(R.id.bp_preview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPos = position;
                updateIndex();
            }
        });

        views = new ArrayList<>();
        // Loading starts as each view is created, so downloads begin before the pager is shown.
        for (NativeFile file : images) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            views.add(imageView);
            loadImage(file, imageView);
        }
        showPages();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * 有地址的直接显示; 只有资源 id 的先找本地文件, 没有时下载到图片目录再显示。
     */
    public final void loadImage(NativeFile file, final ImageView imageView) {
        // A URL wins over a resource id; FileUtil.httpUrl2FileUrl rewrites it before Glide loads
        // it.
        if (!TextUtils.isEmpty(file.url)) {
            Glide.with(this).load(FileUtil.httpUrl2FileUrl(file.url)).into(imageView);
            return;
        }
        final String resourceId = file.resourceId;
        if (TextUtils.isEmpty(resourceId)) {
            return;
        }
        // The local lookup for the resource id may return the full file or a thumbnail.
        File local = LantuFileLocationConfig.newInstance().getExistResourceConsiderThumbnail(resourceId);
        if (local != null) {
            Glide.with(this).load(local).into(imageView);
            return;
        }
        // Without both ids no download is possible and the page stays blank.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(serverId)) {
            return;
        }
        final File target = LantuFileLocationConfig.newInstance().getImageFile(resourceId);
        // The download target is the image path for the resource id, which showDownloaded then
        // loads.
        FileDownUploader.getInstance().download(userId, serverId, resourceId, target.getPath(), null, new StateListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onFinish(String id, ResourceInfo resourceInfo) {
                // onFinish and onSuccess both try to show the file; showDownloaded checks that it
                // exists.
                showDownloaded(target, imageView);
            }

            @Override
            public void onSuccess(String id) {
                showDownloaded(target, imageView);
            }

            @Override
            public void onError(String id, Exception e) {
            }

            @Override
            public void onCancel(String id) {
            }
        });
    }

    public final void showDownloaded(final File file, final ImageView imageView) {
        // Glide's into must run on the main thread, so the load is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the screen is closing or no file was written.
                if (!isFinishing() && file.isFile()) {
                    Glide.with(PhotoPreview2Activity.this).load(file).into(imageView);
                }
            }
        });
    }

    public final void showPages() {
        // MyViewPagerAdapter is an inner class of DefaultImageCapture, so it is created through
        // the Capture.imageCapture instance.
        DefaultImageCapture.MyViewPagerAdapter adapter = Capture.imageCapture.new MyViewPagerAdapter();
        // The adapter gets a copy, so removing from views in deleteCurrent does not change the
        // live adapter before a new one is set.
        adapter.views = new ArrayList<>(views);
        pager.setAdapter(adapter);
        // Example: deleting page 3 of 3 (index 2) leaves 2 pages, so currentPos is clamped to 1.
        if (currentPos >= views.size()) {
            currentPos = views.size() - 1;
        }
        if (currentPos < 0) {
            currentPos = 0;
        }
        pager.setCurrentItem(currentPos, false);
        updateIndex();
    }

    public final void updateIndex() {
        // Shown 1-based: index 0 of 4 reads "1/4".
        indexView.setText(images.isEmpty() ? "0/0" : (currentPos + 1) + "/" + images.size());
    }

    public final void deleteCurrent() {
        if (images.isEmpty()) {
            return;
        }
        NativeFile file = images.remove(currentPos);
        views.remove(currentPos);
        // The resource id is preferred; images without one are reported by their URL.
        deleteIds.add(!TextUtils.isEmpty(file.resourceId) ? file.resourceId : file.url);
        if (images.isEmpty()) {
            // With no images left the screen closes and returns the result at once.
            finishWithResult();
            return;
        }
        showPages();
    }

    public final void finishWithResult() {
        PreviewImageDriver2.Result result = new PreviewImageDriver2.Result();
        result.deleteIds = deleteIds;
        Intent data = new Intent();
        data.putExtra(RESULT_RESULT, JsonUtil.toJson(result));
        setResult(RESULT_OK, data);
        finish();
    }
}
