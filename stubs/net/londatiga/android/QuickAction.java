/*
 * Stand-in for QuickAction (net.londatiga.android, a small popup-menu library not on Maven Central):
 * a PopupWindow anchored to a view (above it when there is more room above, else below, with an arrow
 * pointing at it) listing its ActionItems; a click on an item calls onItemClick(source, pos, actionId)
 * and closes the popup. Layouts popup_vertical/popup_horizontal and action_item_vertical/horizontal.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvovan.lib.R;

public class QuickAction {

	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final View root;
	private final ViewGroup tracks;
	private final boolean vertical;
	private int itemCount;
	private OnActionItemClickListener listener;

	/**
	 * Any orientation other than VERTICAL gives the horizontal layouts; the library's HORIZONTAL
	 * constant for that case is absent from this stub.
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		vertical = orientation == VERTICAL;
		inflater = LayoutInflater.from(context);
		root = inflater.inflate(vertical ? R.layout.popup_vertical : R.layout.popup_horizontal, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		final int pos = itemCount++;
		View view = inflater.inflate(vertical ? R.layout.action_item_vertical : R.layout.action_item_horizontal, tracks, false);
		ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		if (item.icon != null) {
			icon.setImageDrawable(item.icon);
		} else {
			icon.setVisibility(View.GONE);
		}
		if (item.title != null) {
			title.setText(item.title);
		} else {
			title.setVisibility(View.GONE);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, item.actionId);
				}
				dismiss();
			}
		});
		tracks.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/** Only the grow-from-center animation exists here. */
	public void setAnimStyle(int animStyle) {
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorCenterX = location[0] + anchor.getWidth() / 2;
		int anchorTop = location[1];
		int anchorBottom = location[1] + anchor.getHeight();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		boolean onTop = anchorTop > dm.heightPixels - anchorBottom;

		ImageView shown = (ImageView) root.findViewById(onTop ? R.id.arrow_down : R.id.arrow_up);
		root.findViewById(onTop ? R.id.arrow_up : R.id.arrow_down).setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();

		int x = Math.max(0, Math.min(anchorCenterX - width / 2, dm.widthPixels - width));
		int y = onTop ? Math.max(0, anchorTop - height) : anchorBottom;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shown.getLayoutParams();
		params.leftMargin = Math.max(0, Math.min(anchorCenterX - x - shown.getMeasuredWidth() / 2,
				width - shown.getMeasuredWidth()));
		shown.setLayoutParams(params);

		window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void dismiss() {
		window.dismiss();
	}
}
