/*
 * Starts image-related screens for a result: the system camera writing to a fresh file, an image
 * selector, and a photo previewer. Each sends the caller's request code with
 * startActivityForResult. The nested pager adapter shows a fixed list of views held in its public
 * views field.
 */
package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zalderia.blueprint.capture.activity.PhotoPreviewActivity;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.ui.selectpic.view.ImageSelectorActivity;
import com.zalderia.blueprint.util.FileProviderUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.OsVersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultImageCapture {

	/**
	 * views must be assigned before the pager queries it, since every method reads it without a
	 * null check.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		public List<View> views;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removal is by position, so views must not be reordered while pages are live.
			container.removeView(this.views.get(position));
		}

		@Override
		public int getCount() {
			return this.views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is inserted at index 0 and returned as the page key, which is why
			// isViewFromObject can compare by identity.
			container.addView(this.views.get(position), 0);
			return this.views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	/**
	 * 拍照
	 * @param activity
	 * @param requestCode
	 * @param cameraType
	 * @return Uri 照片地址
	 */
	public Uri takePhoto(Activity activity, int requestCode, int cameraType) {
		Intent intent = new Intent();
		//设置Action属性
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		//设置Category属性
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
		// A new GUID per call gives every photo its own target file, so repeated shots do not
		// overwrite one another.
		String uuid = GuidController.newGuid();
	    File imageFile=LantuFileLocationConfig.newInstance().getImageFile(uuid);
	    Uri uri;
		if(OsVersionUtils.isAtLeastN()){ 
			uri = FileProviderUtil.getUriForFile(activity,imageFile); 
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else{
			uri = Uri.fromFile(imageFile);//解析文件路径为URi
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		//调用intent
		activity.startActivityForResult(intent, requestCode); 
		return Uri.fromFile(imageFile);
	}

	/**
	 * 打开照片选择器
	 * @param activity
	 * @param requestCode
	 * @param maxSelectNum
	 */
    public void openImageSelector(Activity activity,int requestCode,int maxSelectNum) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        // The selector is opened with SelectMode 1, camera and crop turned off, and preview turned
        // on; only the maximum count comes from the caller.
        intent.putExtra("MaxSelectNum", maxSelectNum);
		intent.putExtra("SelectMode",1);
		intent.putExtra("ShowCamera", false);
        intent.putExtra("EnablePreview", true);
		intent.putExtra("EnableCrop", false);
        activity.startActivityForResult(intent, requestCode);
    }
    public void openPreview(Activity activity,String[] paths,int selectIndex,boolean canDelete,int requestCode){
    	Intent intent = new Intent(activity,PhotoPreviewActivity.class);
    	ArrayList<String> imgPaths = new ArrayList<String>();
    	// Null or empty input yields an empty list instead of failing.
    	if(paths!=null&&paths.length>0){
    		for(String path:paths){
    			imgPaths.add(path);
    		}
    	}
    	// An ArrayList resolves to the Serializable overload of putExtra.
    	intent.putExtra("res", imgPaths);
    	// selectIndex is not range-checked against the list size here.
    	intent.putExtra("currentPos", selectIndex);
    	intent.putExtra("canDelete", canDelete);
		activity.startActivityForResult(intent, requestCode);
    }
}
