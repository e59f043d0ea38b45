/*
 * View that draws a light grey, 2-pixel, anti-aliased pill-shaped outline filling its bounds.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CustomProgressOutline extends View {

  private Paint paint;
  
  public CustomProgressOutline(Context context) {
    super(context);
    paint = new Paint();
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    paint.setColor(Color.WHITE);
    
    paint.setStrokeWidth(2.0f);
    
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setARGB(255, 230, 230, 230);
    
    // Inset by one pixel so the 2-pixel stroke, which straddles the path, stays inside the view.
    RectF rectangle = new RectF(1, 1, this.getWidth()-2, this.getHeight()-2); 
    
    // Corner radius is half the height, so the short sides become full semicircles, e.g. height 30
    // gives radius 15.
    canvas.drawRoundRect(rectangle, this.getHeight()/2, this.getHeight()/2, paint);
  }
}
