/*
 * Binds a list of Comment entities to list rows: each row comes from the given layout resource, is
 * reused when the list offers a recycled view, and is filled with the comment's text, author and
 * rating label.
 */
package com.sf.sp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sf.sp.R;
import com.sf.sp.entities.Comment;

import java.util.List;

public class CommentListAdapter extends ArrayAdapter<Comment> {

	private List<Comment> items;
	private int itemViewResourceId;
	private Context context;

	public CommentListAdapter(Context context, int itemViewResourceId,
			List<Comment> items) {
		super(context, itemViewResourceId, items);
		this.items = items;
		this.context = context;
		this.itemViewResourceId = itemViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Inflation happens only when no recycled row is offered; a reused row keeps its old text
		// until the setText calls below overwrite it, and a null comment leaves it unchanged.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(itemViewResourceId, null);
		}

		Comment comment = items.get(position);

		if (comment != null) {
			TextView ctext = (TextView) view.findViewById(R.id.text);
			TextView cname = (TextView) view.findViewById(R.id.author);
			TextView crating = (TextView) view.findViewById(R.id.rating);
			// The label is the String.valueOf text of the rating appended to "Rating:" with no
			// space; text and author are set only if the layout has those views.
			crating.setText("Rating:" + String.valueOf(comment.rating));

			if (ctext != null)
				ctext.setText(comment.text);
			if (cname != null)
				cname.setText(comment.author);
		}

		return view;
	}
}
