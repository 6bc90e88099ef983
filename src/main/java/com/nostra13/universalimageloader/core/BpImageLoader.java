package com.nostra13.universalimageloader.core;

/**
 * The SDK's own image loader, kept apart from the host's ImageLoader.getInstance(). It sits in
 * UIL's package because ImageLoader's constructor is protected.
 */
public class BpImageLoader {

	private static volatile ImageLoader instance;

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (BpImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Configures the SDK loader; a second call with a loader already configured is ignored by UIL.
	 */
	public static void init(ImageLoaderConfiguration configuration) {
		getInstance().init(configuration);
	}
}
