/*
 * Shows a swipeable list of image URLs loaded with Glide and lets the user delete pages when
 * allowed. The list and position come from the intent, or from the saved state after recreation.
 * Each deletion rebuilds all pages through showImages. finishWithResult returns the remaining URLs
 * with RESULT_OK, whether reached by the back button, the back key or deleting the last image.
 */
package com.zalderia.blueprint.capture.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.capture.DefaultImageCapture;
import com.zalderia.blueprint.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览 (previewImage): 左右滑动查看, 允许时可删除当前图片。
 * 入参: "res" 图片地址列表, "currentPos" 初始位置, "canDelete" 是否可删除。
 * 返回 (RESULT_OK): "res" 剩下的图片地址。
 */
public class PhotoPreviewActivity extends Activity {

    public static final String EXTRA_RES = "res";
    public static final String EXTRA_CURRENT_POS = "currentPos";
    public static final String EXTRA_CAN_DELETE = "canDelete";

    public ArrayList<String> images;
    public int currentPos;
    public boolean canDelete;

    public ViewPager pager;
    public TextView indexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_photo_preview);

        Intent intent = getIntent();
        images = intent.getStringArrayListExtra(EXTRA_RES);
        // A missing extra gives an empty list, so later calls never see null.
        if (images == null) {
            images = new ArrayList<>();
        }
        currentPos = intent.getIntExtra(EXTRA_CURRENT_POS, 0);
        canDelete = intent.getBooleanExtra(EXTRA_CAN_DELETE, false);
        // Saved state overrides the intent, so deletions made before recreation are kept.
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(EXTRA_RES);
            if (saved != null) {
                images = saved;
            }
            currentPos = savedInstanceState.getInt(EXTRA_CURRENT_POS, currentPos);
        }

        pager = (ViewPager) findViewById(R.id.bp_preview_pager);
        indexView = (TextView) findViewById(R.id.bp_preview_index);
        View deleteView = findViewById(R.id.bp_preview_delete);
        deleteView.setVisibility(canDelete ? View.VISIBLE : View.GONE);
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

        showImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edited list and position are saved for recreation.
        outState.putStringArrayList(EXTRA_RES, images);
        outState.putInt(EXTRA_CURRENT_POS, currentPos);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * 每张图一个 ImageView, 放进新的 adapter (删除后整体重建)。
     */
    public final void showImages() {
        List<View> views = new ArrayList<>();
        for (String url : images) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each URL is given directly to Glide; nothing is downloaded or cached here.
            Glide.with(this).load(url).into(imageView);
            views.add(imageView);
        }
        DefaultImageCapture.MyViewPagerAdapter adapter = Capture.imageCapture.new MyViewPagerAdapter();
        adapter.views = views;
        pager.setAdapter(adapter);
        // Example: after deleting index 2 of 3 images, 2 remain and currentPos becomes 1.
        if (currentPos >= images.size()) {
            currentPos = images.size() - 1;
        }
        if (currentPos < 0) {
            currentPos = 0;
        }
        pager.setCurrentItem(currentPos, false);
        updateIndex();
    }

    public final void updateIndex() {
        // Shown 1-based, so index 0 of 3 reads "1/3".
        indexView.setText(images.isEmpty() ? "0/0" : (currentPos + 1) + "/" + images.size());
    }

    /**
     * 删除当前图片; 删完最后一张时直接返回。
     */
    public final void deleteCurrent() {
        if (images.isEmpty()) {
            return;
        }
        // Removes at the position set by onPageSelected or the clamp in showImages.
        images.remove(currentPos);
        if (images.isEmpty()) {
            finishWithResult();
            return;
        }
        showImages();
    }

    public final void finishWithResult() {
        Intent data = new Intent();
        // Even with no deletions the caller gets RESULT_OK and the unchanged list.
        data.putStringArrayListExtra(EXTRA_RES, images);
        setResult(RESULT_OK, data);
        finish();
    }
}
