/*
 * Shows the rows of a Cursor as square tiles of a fixed pixel size, each with the name column as
 * text and an image loaded through a Callback. The owner must set the callback before rows are
 * drawn, because every row with data calls it. Rows are read by moving the cursor to each
 * position, so the row count follows whatever cursor setCursor last installed.
 */
package com.sf.sp.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sf.sp.R;
import com.sf.sp.dao.DbHelper;
import com.sf.sp.utils.Utils;

public class PositionListAdapter extends BaseAdapter {
	/**
	 * The owner decides how an image is loaded; it receives the value Utils.getPositionImageResId
	 * derives from the row's id column.
	 */
	public interface Callback {
		public void loadImage(int posId, ImageView imageView);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Kept in each row's tag so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		public TextView name;
		public ImageView icon;
		public TextView counter;
	}

	private final String TAG = getClass().getSimpleName();
	private Activity mActivity;
	private Callback callback;

	private LayoutInflater mInflater;
	private Cursor mCursor;

	private int mItemSize;

	public PositionListAdapter(Activity activity, Cursor cursor, int itemSize) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mCursor = cursor;
		mItemSize = itemSize;
	}

	@Override
	public int getCount() {
		// A null cursor gives an empty list instead of failing.
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * Both return the position itself, not cursor data; ids must be read from getCursor().
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The background and icon are sized to mItemSize only on inflation; recycled rows keep
		// that size.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.fragment_positionlist_item,
					null);

			ImageView background = (ImageView) convertView
					.findViewById(R.id.background);
			ViewGroup.LayoutParams backgroundLayoutParams = background.getLayoutParams();
			backgroundLayoutParams.width = mItemSize;
			backgroundLayoutParams.height = mItemSize;
			background.setLayoutParams(backgroundLayoutParams);

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			ViewGroup.LayoutParams iconLayoutParams = icon.getLayoutParams();
			iconLayoutParams.width = mItemSize;
			iconLayoutParams.height = mItemSize;
			icon.setLayoutParams(iconLayoutParams);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.position_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// moveToPosition returns false outside the cursor's range, and the row then keeps its
		// previous name and image.
		if (mCursor.moveToPosition(position)) {
			callback.loadImage(Utils.getPositionImageResId(mActivity, mCursor.getInt(DbHelper.idxPL_ID)),
					holder.icon);
			holder.name.setText(mCursor.getString(DbHelper.idxPL_NAME));
		}
		return convertView;
	}

	public void setCursor(Cursor cursor) {
		mCursor = cursor;
	}
}
