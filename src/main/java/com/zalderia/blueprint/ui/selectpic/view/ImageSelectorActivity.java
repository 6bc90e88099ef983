/*
 * Shows the device's images, newest first, in a grid and returns the ones the user picks in the
 * PictureSelector result format. onCreate reads the limits from the intent and wires the grid and
 * buttons. Once the read permission is settled, loadImages fills images off the main thread. Taps
 * go through onImageClick, which either finishes at once in single mode or toggles membership in
 * selected; the adapter and the done button are then redrawn from that list. images and selected
 * are modified only on the main thread.
 */
package com.zalderia.blueprint.ui.selectpic.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.zalderia.blueprint.capture.activity.PhotoPreviewActivity;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.CloseUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 从系统相册选择图片 (Capture.selectImage)。
 * 入参: "MaxSelectNum" 最多几张, "SelectMode" 1 多选 / 2 单选, "EnablePreview" 长按预览。
 * 返回 (RESULT_OK): 与图片选择器 (PictureSelector) 相同的结果格式, 用 PictureSelector.obtainMultipleResult 读出所选图片。
 */
public class ImageSelectorActivity extends Activity {

    public static final String EXTRA_MAX_SELECT_NUM = "MaxSelectNum";
    public static final String EXTRA_SELECT_MODE = "SelectMode";
    public static final String EXTRA_ENABLE_PREVIEW = "EnablePreview";

    /**
     * Any value other than MODE_SINGLE behaves as multiple selection, because the code only ever
     * compares against MODE_SINGLE.
     */
    public static final int MODE_MULTIPLE = 1;
    public static final int MODE_SINGLE = 2;

    public static final int REQUEST_PERMISSION = 1;

    public int maxSelectNum;
    public int selectMode;
    public boolean enablePreview;

    public final List<LocalMedia> images = new ArrayList<>();
    /**
     * Holds entries taken from images in tap order, which becomes the order of the returned
     * result.
     */
    public final List<LocalMedia> selected = new ArrayList<>();

    public ImageAdapter adapter;
    public Button doneButton;
    public View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_image_selector);

        Intent intent = getIntent();
        // Defaults to 9; zero or negative values become 1, so the limit check in onImageClick can
        // always admit at least one image.
        maxSelectNum = intent.getIntExtra(EXTRA_MAX_SELECT_NUM, 9);
        if (maxSelectNum <= 0) {
            maxSelectNum = 1;
        }
        selectMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTIPLE);
        enablePreview = intent.getBooleanExtra(EXTRA_ENABLE_PREVIEW, true);

        emptyView = findViewById(R.id.bp_selector_empty);
        doneButton = (Button) findViewById(R.id.bp_selector_done);
        // In single mode a tap already finishes the activity, so the done button is hidden.
        doneButton.setVisibility(selectMode == MODE_SINGLE ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        findViewById(R.id.bp_selector_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        GridView grid = (GridView) findViewById(R.id.bp_selector_grid);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes images, the same list the adapter reads, so grid cells and list
                // entries stay aligned.
                onImageClick(images.get(position));
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed when preview is turned off.
                if (!enablePreview) {
                    return false;
                }
                preview(images.get(position));
                return true;
            }
        });
        // Sets the initial count text and disables the button before any image is chosen.
        updateDone();

        // Runtime permission checks exist only from API 23; on older versions the permission is
        // granted at install time and loading starts directly.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(readPermission()) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{readPermission()}, REQUEST_PERMISSION);
        } else {
            loadImages();
        }
    }

    public static String readPermission() {
        // From API 33 image access needs READ_MEDIA_IMAGES; below that the storage read permission
        // is used.
        return Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not checked, so loading runs whether or not the permission was granted.
        if (requestCode == REQUEST_PERMISSION) {
            // 没有权限时相册为空, 用户只能返回
            loadImages();
        }
    }

    /**
     * 在后台查询相册 (新的在前)。
     */
    public final void loadImages() {
        Single.fromCallable(new Callable<List<LocalMedia>>() {
            @Override
            public List<LocalMedia> call() {
                return queryImages();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<List<LocalMedia>>() {
                    @Override
                    public void onSuccess(List<LocalMedia> list) {
                        // The list is replaced rather than appended to, so a second load does not
                        // duplicate entries.
                        images.clear();
                        images.addAll(list);
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Throwable error) {
                        ExceptionHandler.getInstance().handle(error);
                        // On a failed query the grid keeps its previous contents and the empty
                        // hint is shown.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Runs on the io thread. The column indices 0 to 5 below follow the projection order, so the
     * two must change together.
     */
    public final List<LocalMedia> queryImages() {
        List<LocalMedia> list = new ArrayList<>();
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE
        };
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String data = cursor.getString(1);
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                LocalMedia media = new LocalMedia();
                media.setId(id);
                // 文件可直接读时用路径, 否则用 content:// 地址 (复制时经 ContentResolver 读取)
                boolean readable = !TextUtils.isEmpty(data) && new File(data).canRead();
                media.setPath(readable ? data : contentUri.toString());
                // realPath keeps the raw column value even when path falls back to the content
                // uri, and it may be null or empty.
                media.setRealPath(data);
                media.setMimeType(cursor.getString(2));
                media.setWidth(cursor.getInt(3));
                media.setHeight(cursor.getInt(4));
                media.setSize(cursor.getLong(5));
                media.setChooseModel(PictureMimeType.ofImage());
                list.add(media);
            }
        } finally {
            // The cursor is closed even when the query or a getter throws; the exception still
            // reaches onError.
            CloseUtil.close(cursor);
        }
        return list;
    }

    public final void onImageClick(LocalMedia media) {
        if (selectMode == MODE_SINGLE) {
            selected.clear();
            selected.add(media);
            finishWithResult();
            return;
        }
        // A second tap on a selected image unselects it, even when the limit has been reached.
        if (selected.contains(media)) {
            selected.remove(media);
        } else if (selected.size() >= maxSelectNum) {
            UIUtil.showToast(getString(R.string.bp_media_select_max, maxSelectNum));
            return;
        } else {
            selected.add(media);
        }
        // Redraws every cell so the overlays match selected, then refreshes the count and enabled
        // state.
        adapter.notifyDataSetChanged();
        updateDone();
    }

    public final void preview(LocalMedia media) {
        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        ArrayList<String> res = new ArrayList<>();
        // Only the pressed image is passed, at position 0, with deletion turned off.
        res.add(media.getPath());
        intent.putStringArrayListExtra(PhotoPreviewActivity.EXTRA_RES, res);
        intent.putExtra(PhotoPreviewActivity.EXTRA_CURRENT_POS, 0);
        intent.putExtra(PhotoPreviewActivity.EXTRA_CAN_DELETE, false);
        startActivity(intent);
    }

    public final void updateDone() {
        doneButton.setText(getString(R.string.bp_media_select_done, selected.size(), maxSelectNum));
        // Enabled only while at least one image is selected, so the done button cannot return an
        // empty OK result.
        doneButton.setEnabled(!selected.isEmpty());
    }

    public final void finishWithResult() {
        // A copy is handed over, so later changes to selected do not alter the result.
        setResult(RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(selected)));
        finish();
    }

    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is an ImageView; otherwise a new cell is built.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : null;
            if (imageView == null) {
                imageView = new ImageView(ImageSelectorActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // 90dp is converted to pixels and truncated, and the width fills the grid column.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            }
            LocalMedia media = images.get(position);
            // Glide loads either a file path or a content uri, whichever queryImages stored in
            // path.
            Glide.with(ImageSelectorActivity.this).load(media.getPath()).centerCrop().into(imageView);
            // 选中的图片蒙上一层颜色
            if (selected.contains(media)) {
                imageView.setColorFilter(getResources().getColor(R.color.bp_media_selected));
            } else {
                // The filter is cleared explicitly because a recycled view may still carry the
                // highlight of an earlier position.
                imageView.setColorFilter(Color.TRANSPARENT);
            }
            return imageView;
        }
    }
}
