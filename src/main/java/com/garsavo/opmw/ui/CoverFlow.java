/*
 * Gallery that tilts each child around the vertical axis by how far its center lies from the
 * gallery's center, so off-center items turn away and the centered one faces forward and is drawn
 * closer. The constructors enable static transformations so the framework asks
 * getChildStaticTransformation about every child when drawing. That method picks an angle, and
 * transformImageBitmap turns it into a 3D camera matrix. The gallery center is cached in
 * onSizeChanged.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class CoverFlow extends Gallery {

	/**
	 * Shared by all children; save and restore around each use keep one child's transforms from
	 * carrying over to the next.
	 */
	private Camera mCamera = new Camera();
	/**
	 * Largest tilt in degrees; computed angles are clamped to plus or minus this value.
	 */
	private int mMaxRotationAngle = 60;
	/**
	 * Extra z offset for an untilted child; negative moves toward the viewer, and the offset
	 * shrinks by 1.5 per degree of tilt.
	 */
	private int mMaxZoom = -120;
	private int mCoveflowCenter;

	private int getCenterOfCoverflow() {
		// Center of the content area, e.g. width 480 with 20 padding on each side gives 20 + 220 =
		// 240.
		int base = (getWidth()-getPaddingLeft()-getPaddingRight())/2;
		return getPaddingLeft() + base;
	}
	
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth()/2;
	}

    public CoverFlow(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

    public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.setStaticTransformationsEnabled(true);
	}

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
	}
	
	@Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
    @Override
    public boolean getChildStaticTransformation(View child, Transformation t) {
 
    		final int childCenter = getCenterOfView(child);
    		final int childWidth = child.getWidth();
    		int rotationAngle= 0;
 
    		t.clear();
    		t.setTransformationType(Transformation.TYPE_MATRIX);
 
    		if (childCenter == mCoveflowCenter) {
    			transformImageBitmap(child, t, 0);
    		} else {
    			// Tilt grows with the offset in child widths: center 240, child center 180 and
    			// width 120 give (60/120)*60 = 30 degrees; an offset over one width would exceed
    			// 60 and is clamped.
    			rotationAngle = (int)(((float) (mCoveflowCenter - childCenter)/ childWidth) *mMaxRotationAngle);
    			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
    				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
    			}
    			 transformImageBitmap(child, t, rotationAngle);
    		}
 
        return true;
}

	private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
		mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        int imageHeight = child.getLayoutParams().height;
        int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);
		
		mCamera.translate(0.0f, 0.0f, 100.0f);
 
		// As the angle of the view gets less, zoom in
		if (rotation < mMaxRotationAngle) {
			// E.g. rotation 0 adds -120 for a net -20 (closer than flat), and 30 adds -75 for a
			// net 25; at the maximum angle nothing is added.
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}
 
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Shifting the pivot to the child's middle before the camera matrix and back after it
		// rotates about the center and not the top-left corner; the size comes from the layout
		// params, not the measured size.
		imageMatrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
		imageMatrix.postTranslate((imageWidth/2), (imageHeight/2));
		mCamera.restore();
	}
	
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}
	
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}
 
	public int getMaxZoom() {
		return mMaxZoom;
	}
 
    public void setMaxZoom(int maxZoom) {
    		mMaxZoom = maxZoom;
	}
}
