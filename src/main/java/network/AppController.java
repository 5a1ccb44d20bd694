/*
 * This Application subclass records itself in a static field when it is created, and lazily builds
 * one shared Volley request queue and one image loader. getInstance returns null until onCreate
 * has run, so callers must come after application start. The queue is built and started on first
 * use and caches responses on disk under the app's cache directory. The image loader sits on that
 * same queue and adds an in-memory bitmap cache keyed by URL.
 */
package network;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

// AppController: the application, holding the one Volley queue and image loader
public class AppController extends Application {
	private static AppController mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static AppController getInstance() {
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Built as Volley.newRequestQueue builds it, without its fallback to the Apache HTTP client
			mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	/**
	 * The tag lets a group of requests be cancelled together through the queue's cancelAll.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				// keeps the last 20 bitmaps in memory
				private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

				public Bitmap getBitmap(String url) { return cache.get(url); }

				public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }
			});
		}
		return mImageLoader;
	}
}
