// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC engine; a renderer, which needs the native engine
// and OpenGL): the call screen's video view. It keeps its EGL context from init to release and its
// scaling type; it draws nothing, as the stand-in engine moves no media.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private EglBase.Context eglContext;
  RendererCommon.ScalingType scalingType;

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (eglContext != null)
      throw new IllegalStateException("Already initialized");
    eglContext = sharedContext;
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
    requestLayout();
  }

  public void release() {
    eglContext = null;
  }

  @Override
  public void onFrame(VideoFrame frame) {
  }
}
