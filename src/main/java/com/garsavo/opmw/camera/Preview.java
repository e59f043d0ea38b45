package com.garsavo.opmw.camera;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Preview surface of the video recorder. The recorder comes in configured (sources, format,
 * encoders, output file); once the surface exists it becomes the recorder's preview display and
 * the recorder is prepared, so the first take can start at once.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    MediaRecorder mRecorder;
    SurfaceHolder mHolder;

    public Preview(Context context, MediaRecorder recorder) {
        super(context);
        mRecorder = recorder;

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public Surface getSurface() {
        return mHolder.getSurface();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mRecorder.setPreviewDisplay(holder.getSurface());
            mRecorder.prepare();
        } catch (Exception e) {
            Log.e("Preview", "Could not prepare the recorder", e);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
