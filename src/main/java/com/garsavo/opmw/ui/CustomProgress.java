/*
 * Progress bar built from an inflated layout: a track image, a progress image whose background is
 * expected to be a ScaleDrawable sized by its level, a full-track overlay and an optional percent
 * label. setup reads the drawables, max, starting value and percent flag from the res-auto
 * attributes of the AttributeSet. setProgressValue maps value divided by max onto the drawable
 * level and the label text.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavo.opmw.R;

public class CustomProgress extends RelativeLayout {
  
  /**
   * Kept as a double so ratios are computed in floating point; the int setter and getter convert
   * at the boundary.
   */
  private double max = 100;
  private TextView percentText;
  private ImageView trackDrawableImageView;
  private ImageView progressDrawableImageView;

  public CustomProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.custom_progress, this);
    this.setup(context, attrs);
  }

  public int getMax() {
    // Truncates toward zero, e.g. 99.9 returns 99.
    return (new Double(max)).intValue();
  }
  
  public double getMaxDouble() {
    return max;
  }
  
  public void setMax(int max) {
    this.max = (new Integer(max)).doubleValue();
  }
  
  public void setProgressValue(Integer progressValue) {
    // The unboxed int widens to the double overload; a null argument throws.
    setProgressValue(progressValue.intValue());
  }
  
  public void setup(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgress);
    
    String namespace = "http://schemas.android.com/apk/res-auto";
    // A missing attribute gives 0, and a background resource of 0 leaves the image with no
    // background, which the null check in setProgressValue allows for.
    int progressDrawableResID = attrs.getAttributeResourceValue(namespace, "progressDrawable", 0);
    progressDrawableImageView =  (ImageView) findViewById(R.id.progress_drawable_image_view);
    progressDrawableImageView.setBackgroundResource(progressDrawableResID);
    
    int trackResID = attrs.getAttributeResourceValue(namespace, "progresstrack", 0);
    trackDrawableImageView = (ImageView) findViewById(R.id.track_image_view);
    trackDrawableImageView.setBackgroundResource(trackResID);
    
    int max = attrs.getAttributeIntValue(namespace, "max", 100);
    this.setMax(max);
    
    int progressValue = attrs.getAttributeIntValue(namespace, "progressValue", 0);
    // percentText is still null here, so the text is set further down.
    this.setProgressValue(progressValue);
    
    // numTicks is read but not used yet
    int numTicks = attrs.getAttributeIntValue(namespace, "numTicks", 0);    
    
    boolean showPercent = attrs.getAttributeBooleanValue(namespace, "showPercent", false);
    percentText = (TextView) findViewById(R.id.percent_text);
    if (showPercent) {
      percentText.setVisibility(View.VISIBLE);
      // Computed from the local max and progressValue because percentText was still null when
      // setProgressValue ran, e.g. 25 of 200 gives "12.5%".
      String progress = String.format("%.1f", ((((new Integer(progressValue)).floatValue())/(max))*100.0)).concat("%");
      percentText.setText(progress);
    } else {
      percentText.setVisibility(View.GONE);
    }
    
    typedArray.recycle();
  }
  
  public void setProgressValue(double progressValue) {
    double progressPercentDouble = progressValue/this.max;
    // Drawable levels run from 0 to 10000, so 25 of 100 gives 0.25 and level 2500.
    int progressLevel = (int) Math.floor(progressPercentDouble*10000);
        
    // Only an exact ratio of 1.0 shows the full-track overlay painted dark grey; any other value
    // hides it and sets the level instead.
    if (progressPercentDouble == 1.0) {
      ImageView trackImageViewFull = (ImageView) findViewById(R.id.track_image_view_full);
      trackImageViewFull.setVisibility(View.VISIBLE);
      trackImageViewFull.setBackgroundColor( Color.rgb(58, 58, 60) );
    } else {
      ((ImageView) findViewById(R.id.track_image_view_full)).setVisibility(View.GONE);      
      // The cast requires the progress background to be a ScaleDrawable or absent.
      ScaleDrawable progressDrawable = (ScaleDrawable) progressDrawableImageView.getBackground();
      
      if (progressDrawable != null) {
        progressDrawable.setLevel(progressLevel);
      } 
    }

    // Null while setup is still running, before the label view is looked up.
    if (percentText != null) {
      String progress = String.format("%.1f", (progressPercentDouble*100)).concat("%");
      percentText.setText(progress);
    }
  }
  
  public void setMax(double max) {
    this.max = max;
  }
}
