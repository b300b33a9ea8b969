package com.lannotix.droneapp.Function.streaming;

import android.view.SurfaceHolder;

import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.reliant.customer.type.ICatchStreamParam;
import com.lannotix.droneapp.Common.BaseItems.Tristate;
import com.lannotix.droneapp.SdkApi.PanoramaPreviewPlayback;

/**
 * Preview drawn by the app instead of the SDK: the SDK's render is turned off for a stream
 * provider, the camera's stream is started, and an H264DecoderThread draws its frames into the
 * surface, sized to the view.
 */
public class CameraStreaming {
	private final PanoramaPreviewPlayback previewPlayback;
	private ICatchIStreamProvider provider;
	private SurfaceHolder surfaceHolder;
	private int viewWidth;
	private int viewHeight;
	private H264DecoderThread decoderThread;

	public CameraStreaming(PanoramaPreviewPlayback previewPlayback) {
		this.previewPlayback = previewPlayback;
	}

	public void disableRender() {
		if (previewPlayback != null) {
			provider = previewPlayback.disableRender();
		}
	}

	public void setSurface(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}

	public void setViewParam(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public Tristate start(ICatchStreamParam param, boolean enableAudio) {
		if (previewPlayback == null) {
			return Tristate.FALSE;
		}
		Tristate ret = previewPlayback.start(param, enableAudio);
		if (ret == Tristate.NORMAL && provider != null && surfaceHolder != null) {
			decoderThread = new H264DecoderThread(provider, surfaceHolder, param, viewWidth, viewHeight);
			decoderThread.start();
		}
		return ret;
	}

	public boolean stop() {
		if (decoderThread != null) {
			decoderThread.stopDecoding();
			decoderThread = null;
		}
		return previewPlayback != null && previewPlayback.stop();
	}

	public H264DecoderThread getH264DecodeThread() {
		return decoderThread;
	}
}
