/*
 * Draws the current player frame and turns D-pad presses into requests for the presentation
 * thread. onDraw fetches the frame buffer from Launcher.m_gc.m_ip on every draw and blits its int
 * pixel array, while arrow keys only set static flags on ImController for its loop to consume.
 * When the player's zoom is nonzero, arrows scroll; otherwise up/down move the button selection
 * and left/right request the next or previous frame.
 */
package com.garsavo.opmw.impatica.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.garsavo.opmw.impatica.core.ImIrgb;
import com.garsavo.opmw.util.Logger;

public class ImCanvas extends SurfaceView {
	ImIrgb irgb;
	int irgbWidth;

	public ImCanvas(Context context)
	{
		super(context);
		// SurfaceView skips onDraw by default, so without this the frame would never be painted.
		this.setWillNotDraw(false); 
		// Keeps the view focusable after touch input so it still receives D-pad key events.
		this.setFocusableInTouchMode(true);
	}

	public void onDraw(Canvas canvas)
	{
		int height;
		// Before the player has a frame buffer, nothing is drawn.
		if((irgb = Launcher.m_gc.m_ip.m_irgb) != null)
		{
			irgbWidth = irgb.m_width;
			height = irgb.m_height;
			// The stride equals the width because rows are packed back to back in m_rgb, and
			// hasAlpha is false, so the alpha byte is ignored.
			canvas.drawBitmap (irgb.m_rgb, 0, irgbWidth, 0, 0, irgb.m_width, height, 
					false, null);
		}
	}

	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean ret = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			if(Launcher.m_gc.m_ip.m_zoom != 0)
				ImController.up = true;
			else
				ImController.buttonUp = true;
			Logger.log("Up");
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(Launcher.m_gc.m_ip.m_zoom != 0)
				ImController.down = true;
			else
				ImController.buttonDown = true;
			Logger.log("Down");
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(Launcher.m_gc.m_ip.m_zoom != 0)
				ImController.left = true;
			else
				ImController.previous = true;
			Logger.log("Left");
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(Launcher.m_gc.m_ip.m_zoom != 0)
				ImController.right = true;
			else
				ImController.next = true;			
			Logger.log("Right");
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The centre key acts at once on the UI thread instead of setting a flag for the loop.
			if(Launcher.m_gc.m_ip.m_zoom != 0)
			{ 
				Logger.log("Zoom 1:1");
				Launcher.m_gc.zoom();
			}else{
				Logger.log("Attempting to button()");
				Launcher.m_gc.button();
			}
			break;

		default:
			// Keys not handled here go to the superclass, and its result is returned; handled keys
			// return true.
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
}
