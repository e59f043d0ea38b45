/*
 * DatePicker that, on each touch down, asks its parent chain not to intercept the gesture, so an
 * enclosing scrolling container does not take over drags meant for the picker. It never intercepts
 * itself, so its child views still receive every event.
 */
package com.garsavo.opmw.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

public class CustomDatePicker extends DatePicker {

	  public CustomDatePicker(Context context) {
		    super(context);
	  }

	  public CustomDatePicker(Context context, final AttributeSet attrs) {
		    super(context, attrs);
	  }
	  
	  public CustomDatePicker(final Context context, final AttributeSet attrs,
	                             final int defStyle) {
	    super(context, attrs, defStyle);
	  }
	  
	  @Override
	  public boolean onInterceptTouchEvent(MotionEvent event) {
	    int action = event.getActionMasked();

	    switch (action) {
	    case MotionEvent.ACTION_DOWN:
	      ViewParent parent = getParent();
	      if (parent != null) {
	        // Disable scrolling
            parent.requestDisallowInterceptTouchEvent(true);
	      }
	      break;
	    }

	    // Continue to handle the events normally
	    return false;
	  }

	/**
	 * The four-argument DatePicker constructor exists only from API level 21, which the annotation
	 * records.
	 */
	@TargetApi(21)
	public CustomDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
	}

}
