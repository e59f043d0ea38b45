/*
 * Stand-in for net.londatiga.android.QuickAction (the QuickAction library, which no registry serves):
 * a popup row of ActionItems shown at a point over an anchor view. A tap on an item reports its
 * position (the order of addActionItem) to the OnActionItemClickListener and closes the popup; a
 * tap outside closes it and calls the dismiss listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	// the library's styles: 1 grow from left, 2 from right, 3 from center, 4 reflect, 5 auto
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 5;

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private OnActionItemClickListener listener;
	private int childPos;

	public QuickAction(Context context) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.HORIZONTAL);
		track.setBackgroundColor(Color.DKGRAY);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		setAnimStyle(ANIM_AUTO);
	}

	public void addActionItem(ActionItem action) {
		final int pos = childPos++;
		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		item.setPadding(pad, pad, pad, pad);
		item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		item.setClickable(true);
		item.setFocusable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(pos);
				window.dismiss();
			}
		});
		track.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/** The animation of the next show: one of the ANIM_* values. */
	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle == ANIM_GROW_FROM_CENTER || animStyle == ANIM_AUTO
				? android.R.style.Animation_Dialog : android.R.style.Animation_Toast);
	}

	/** Shows the popup at (x + xOffset, y + yOffset) in the anchor's window. */
	public void show(int x, int y, int xOffset, int yOffset, View anchor) {
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x + xOffset, y + yOffset);
	}
}
