package com.garsavo.opmw.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview surface that opens the camera when its surface is created and releases it when the
 * surface is destroyed. start and stop do nothing, and getPicture always returns null.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "CameraView";

    private static final boolean DBG = false;

    Camera mCamera;
    SurfaceHolder mHolder;

    public void start() {
    }
    
    public byte[] getPicture() {
        return null;    
    }
    
    public void stop() {
    }

    public CameraView(Context context) {
        super(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Camera preview on older Android versions needs a push-buffer surface. Newer versions set
        // the type themselves and ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        try {
            // If surfaceCreated left mCamera null, the exception is logged and no preview starts.
            // If the device rejects this preview size, the preview starts with its default size.
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(w, h);
            try {
                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "Preview size " + w + "x" + h + " not supported", e);
            }
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not start camera preview", e);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.

        mCamera = Camera.open();

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            // The camera is released and nulled so the later callbacks fall into their empty catch
            // blocks instead of using it.
            mCamera.release();
            mCamera = null;
        } catch (Exception exception2) {
            mCamera = null;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        try {
            // The preview is stopped before release, while the surface still exists.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        } catch (Exception e) {
        }
    }
}
