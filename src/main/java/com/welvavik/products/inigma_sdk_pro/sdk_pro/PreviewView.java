/*
 * SurfaceView that registers itself as its holder's callback and passes size changes and
 * destruction on to one Observer. Surface creation is ignored, so the observer first hears of a
 * surface in OnSurfaceChanged, which follows creation.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the camera preview is drawn on; it tells its Observer when the surface changes or
 * goes away.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {

	public interface Observer {
		void OnSurfaceChanged(SurfaceHolder holder, int width, int height);

		void OnSurfaceDestroyed();
	}

	private final Observer observer;

	public PreviewView(Context context, Observer observer) {
		super(context);
		this.observer = observer;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		observer.OnSurfaceChanged(holder, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		observer.OnSurfaceDestroyed();
	}
}
