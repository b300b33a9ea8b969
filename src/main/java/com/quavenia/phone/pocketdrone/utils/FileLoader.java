package com.quavenia.phone.pocketdrone.utils;

import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Loads a file (a firmware zip) as bytes over Volley, the way Volley's ImageLoader loads images:
 * an optional cache, a container for the result and a listener called on the main thread.
 */
public class FileLoader {

	public interface FileCache {
		byte[] getData(String cacheKey);

		void putData(String cacheKey, byte[] data);
	}

	public interface FileListener extends Response.ErrorListener {
		void onResponse(FileContainer response, boolean isImmediate);
	}

	public static class FileContainer {
		private byte[] mData;

		public byte[] getData() {
			return mData;
		}
	}

	private final RequestQueue mRequestQueue;
	private final FileCache mCache;
	private boolean mUseCache = true;
	private boolean mMustRunMainThread = true;

	public FileLoader(RequestQueue queue, FileCache cache) {
		mRequestQueue = queue;
		mCache = cache;
	}

	public void setUseCache(boolean useCache) {
		mUseCache = useCache;
	}

	/** Whether get() may only be called on the main thread. */
	public void setMustRunMainThread(boolean mustRunMainThread) {
		mMustRunMainThread = mustRunMainThread;
	}

	public FileContainer get(final String url, final FileListener listener) {
		if (mMustRunMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("FileLoader.get must be called from the main thread");
		}
		final FileContainer container = new FileContainer();
		byte[] cached = mUseCache ? mCache.getData(url) : null;
		if (cached != null && cached.length > 0) {
			container.mData = cached;
			listener.onResponse(container, true);
			return container;
		}
		Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, listener) {
			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
				return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(byte[] data) {
				if (mUseCache) {
					mCache.putData(url, data);
				}
				container.mData = data;
				listener.onResponse(container, false);
			}
		};
		// firmware files run to megabytes: a longer timeout, no retry
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
		request.setShouldCache(mUseCache);
		mRequestQueue.add(request);
		return container;
	}
}
