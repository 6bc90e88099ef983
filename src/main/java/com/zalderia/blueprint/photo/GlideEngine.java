/*
 * Lets the picture selector load images through Glide. Plain previews go straight into the view.
 * The variant with a long-image view loads a bitmap, and showBitmap routes it to either the normal
 * view or the long-image view, showing and hiding loading through the callback. Folder covers and
 * grid thumbnails are resized, centre-cropped and scaled by getSizeMultiplier, which reads the
 * selector's shared config. getInstance hands out one lazily built instance.
 */
package com.zalderia.blueprint.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * 图片选择器 (PictureSelector) 的图片加载引擎, 由 Glide 加载。
 * 列表缩略图的尺寸取选择器配置的 glideOverride / sizeMultiplier。
 */
public class GlideEngine implements ImageEngine {

    /**
     * Set on the first getInstance call, which is synchronized so two threads never build two
     * engines.
     */
    public static GlideEngine instance;

    public static synchronized GlideEngine getInstance() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }

    private GlideEngine() {
    }

    /**
     * 预览大图
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * 预览大图, 长图交给 longImageView 显示, 加载过程通过 callback 显示/隐藏进度
     */
    @Override
    public void loadImage(Context context, String url, final ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // asBitmap is needed so the result is a Bitmap whose width and height decide which view
        // shows it.
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                super.onLoadStarted(placeholder);
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // After super applies the error drawable, only the loading indicator is hidden;
                // neither view's visibility changes.
                super.onLoadFailed(errorDrawable);
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            @Override
            protected void setResource(Bitmap resource) {
                if (callback != null) {
                    callback.onHideLoading();
                }
                showBitmap(resource, imageView, longImageView);
            }
        });
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView) {
        // Same path without a callback, so no loading indicator is shown or hidden.
        loadImage(context, url, imageView, longImageView, null);
    }

    /**
     * 相册目录封面
     */
    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // A fixed 180x180 request, centre-cropped and then shrunk by the size multiplier, e.g. 0.5
        // gives about 90x90.
        Glide.with(context).asBitmap().load(url)
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(getSizeMultiplier())
                .into(imageView);
    }

    @Override
    public void loadAsGifImage(Context context, String url, ImageView imageView) {
        Glide.with(context).asGif().load(url).into(imageView);
    }

    /**
     * 列表中的缩略图
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        // Override sizes that are not positive fall back to 200, e.g. overrideWidth 0 and
        // overrideHeight 300 load at 200x300.
        int width = config.overrideWidth > 0 ? config.overrideWidth : 200;
        int height = config.overrideHeight > 0 ? config.overrideHeight : 200;
        Glide.with(context).load(url)
                .override(width, height)
                .centerCrop()
                .sizeMultiplier(getSizeMultiplier())
                .into(imageView);
    }

    public final float getSizeMultiplier() {
        float multiplier = PictureSelectionConfig.getInstance().sizeMultiplier;
        // Only values in (0, 1] pass; 0, negatives or anything above 1, e.g. 1.5, become 1, which
        // keeps the full size.
        return multiplier > 0 && multiplier <= 1 ? multiplier : 1f;
    }

    public final void showBitmap(Bitmap resource, ImageView imageView, SubsamplingScaleImageView longImageView) {
        // A null bitmap leaves both views as they were.
        if (resource == null) {
            return;
        }
        // Without a long-image view every picture counts as normal, so longImageView is touched
        // only when it exists.
        boolean longImage = longImageView != null && MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
        if (longImageView != null) {
            longImageView.setVisibility(longImage ? View.VISIBLE : View.GONE);
        }
        imageView.setVisibility(longImage ? View.GONE : View.VISIBLE);
        // For a long image the normal view is already hidden, and the bitmap goes only to the
        // long-image view with quick scale on. Otherwise only imageView receives it.
        if (longImage) {
            longImageView.setQuickScaleEnabled(true);
            longImageView.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
        } else {
            imageView.setImageBitmap(resource);
        }
    }
}
