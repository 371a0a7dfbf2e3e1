/*
 * Shows the comments posted for one position as a paged list, with rating bars, voting on comments
 * and two sort orders. onActivityCreated reads the position id and builds an empty adapter. When
 * online, it starts loading the first page of comments and the ratings. fetchComments cancels any
 * running GetCommentsTask and starts a new one, which asks the web service for comments from
 * offset mLastPosition in the current sort order. Its onPostExecute appends the results and moves
 * the offset on. Scrolling near the end, refresh and sort all load through fetchComments, and
 * refresh and sort first reset the list. GetRatingsTask saves ratings through the host activity's
 * PositionDbDao.DaoProvider, and uiLoadRatings reads them back from there, so the activity must
 * implement that interface.
 */
package com.sf.sp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.sf.sp.R;
import com.sf.sp.adapters.CommentListAdapter;
import com.sf.sp.dao.PositionDbDao;
import com.sf.sp.entities.Comment;
import com.sf.sp.entities.Rating;
import com.sf.sp.entities.SPosition;
import com.sf.sp.utils.Static;
import com.sf.sp.utils.Utils;
import com.sf.sp.utils.Webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionWorldFragment extends SherlockListFragment implements AbsListView.OnScrollListener {
	// ============ Members
	private int mPositionId;

	private CommentListAdapter mAdapter;
	/**
	 * Cached vote titles, built once by getVoteItems in VoteOption declaration order, so a choice
	 * index in the dialog is also a VoteOption ordinal.
	 */
	private String[] mVoteOptions;
	private GetCommentsTask mGetCommentsTask;
	/**
	 * Set when the vote dialog opens, changed by each choice click, and read when Submit is
	 * pressed.
	 */
	private VoteOption mSelectedVoteOption;
	private SortBy mCurrentSortBy;

	/**
	 * Backing list of mAdapter; comments reach it only through mAdapter.add and mAdapter.clear.
	 */
	private List<Comment> mComments = null;
	/**
	 * Paging offset for the next request, set back to 0 by refresh and sort. Also decides between
	 * the "no more comments" and "no comments" messages.
	 */
	private int mLastPosition = 0;
	/**
	 * Must be set through setCallback before the New item is chosen, because onOptionsItemSelected
	 * calls it directly.
	 */
	private Callback callback;
	private ProgressDialog mProgressDialog = null;
	private final String TAG = getClass().getSimpleName();

	// =========== Constants
	// ActionBar Item Ids
	private final int AB_MENU_NEW_COMMENT = 1;
	private final int AB_MENU_REFRESH = 2;
	private final int AB_MENU_SORT = 3;
	/**
	 * The sort sub-items use their own ids (31, 32), so the one switch in onOptionsItemSelected
	 * can tell them apart from the top-level items.
	 */
	private final int AB_MENU_SORT_LATEST = 31;
	private final int AB_MENU_SORT_VOTES = 32;

	public PositionWorldFragment() {
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Told the position id when the user asks to write a new comment.
	 */
	public interface Callback {
		void onCommentCompose(int positionId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the New, Sort and Refresh items
		// never appear.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		return inflater.inflate(R.layout.fragment_positionworld, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated()");

		Bundle extras = this.getArguments();
		if (extras != null) {
			// A bundle without "positionId" gives 0. With no bundle at all, the id stays as set by
			// setArguments(int) or loadSocialData.
			this.mPositionId = extras.getInt("positionId");
		}

		this.mCurrentSortBy = SortBy.LATEST;

		// The adapter is there even without a connection, so a later refresh, sort or scroll finds
		// it.
		this.mComments = new ArrayList<Comment>();
		this.mAdapter = new CommentListAdapter(getActivity(), R.layout.fragment_positionworld_commentitem, this.mComments);
		setListAdapter(this.mAdapter);
		getListView().setOnScrollListener(this);

		// With no connection, only a toast is shown. Nothing is loaded until a refresh, sort or
		// scroll.
		if (!Utils.interneton(getActivity(), true, null)) {
			Toast.makeText(getActivity(), R.string.webservice_nointernet, Toast.LENGTH_SHORT).show();
		} else {
			// The rules dialog stays until the user agrees once, and the flag is stored by
			// showRulesAlertDialog. Loading starts while the dialog is still open.
			if (!Static.getPreferences(getActivity()).getBoolean("agreedWithCommentRules", false)) {
				showRulesAlertDialog();
			}

			fetchComments(false);
			new GetRatingsTask().execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach()");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// =========== Action menu items
		menu.add(0, AB_MENU_NEW_COMMENT, 11, "New").setIcon(R.drawable.content_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu sortSubMenu;
		sortSubMenu = menu.addSubMenu(0, AB_MENU_SORT, 12, "Sort").setIcon(R.drawable.collections_sort_by_size);

		sortSubMenu.add(0, AB_MENU_SORT_LATEST, 0, "LATEST");
		sortSubMenu.add(0, AB_MENU_SORT_VOTES, 1, "VOTES");

		// Puts the Sort submenu's own item in the action bar, next to New and Refresh.
		sortSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, AB_MENU_REFRESH, 13, "Refresh").setIcon(R.drawable.navigation_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case AB_MENU_NEW_COMMENT:
			callback.onCommentCompose(mPositionId);
			break;
		case AB_MENU_REFRESH:
			if (Utils.interneton(getActivity(), true, null)) {
				fetchComments(true);
			} else {
				Toast.makeText(getActivity(), R.string.webservice_nointernet, Toast.LENGTH_SHORT).show();
			}
			break;
		case AB_MENU_SORT_LATEST:
			// Sorting resets the list and reloads from offset 0, without the connection check that
			// Refresh makes.
			this.mCurrentSortBy = SortBy.LATEST;
			fetchComments(true);
			break;
		case AB_MENU_SORT_VOTES:
			this.mCurrentSortBy = SortBy.VOTES;
			fetchComments(true);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a row opens the vote dialog for that comment's server id.
		Comment item = mAdapter.getItem(position);
		int commentId = item.id;
		showCommentVoteDialog(commentId);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// wait for the scrolling to finish and grab the last visible
			// position
			int lastVPosition = view.getLastVisiblePosition();
			Log.d(TAG, "scroll idle, last visible:" + lastVPosition + " Adapter Count:" + mAdapter.getCount() + "LastPosition:"
					+ mLastPosition);
			// if it's within 3 positions of the current last, pull more
			if ((mAdapter.getCount() - lastVPosition) < 4) {
				Log.d(TAG, "getting more comments");
				this.fetchComments(false);
			}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d(TAG, "scroll touch");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "scroll fling");
			break;
		}
	}

	/**
	 * Only stores the id; nothing is loaded. onActivityCreated replaces it if the arguments bundle
	 * is present.
	 */
	public void setArguments(int positionId) {

		Log.d(TAG, "Got arguments");
		this.mPositionId = positionId;
	}

	/**
	 * Switches the fragment to another position, reloading its comments from offset 0 and its
	 * ratings.
	 */
	public void loadSocialData(int positionId) {
		Log.d(TAG, "Loading World fragment data");
		this.mPositionId = positionId;
		fetchComments(true);
		new GetRatingsTask().execute();
	}

	private void fetchComments(boolean reset) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		if (reset) {
			this.mLastPosition = 0;
			this.mAdapter.clear();
		}

		// A load still running would add its comments to the new list and move the offset on.
		if (this.mGetCommentsTask != null)
			this.mGetCommentsTask.cancel(true);
		// A new task is made each time, since an AsyncTask can be executed only once.
		this.mGetCommentsTask = new GetCommentsTask();
		this.mGetCommentsTask.execute();
	}

	private CharSequence[] getVoteItems() {
		if (this.mVoteOptions == null) {
			VoteOption[] list = VoteOption.values();
			this.mVoteOptions = new String[list.length];
			for (int i = 0; i < list.length; i++)
				this.mVoteOptions[i] = getActivity().getString(list[i].titleResourceId);
		}
		return this.mVoteOptions;
	}

	/**
	 * doInBackground returns null on a fetch failure, a server "error" or "norecords". The
	 * errorMessage and noRecords fields tell onPostExecute which case it was. A null reply from
	 * the web service gives an empty list instead.
	 */
	private class GetCommentsTask extends AsyncTask<Void, Void, List<Comment>> {

		private String errorMessage = null;
		private boolean noRecords = false;
		/**
		 * Number of rows in this page, copied to the offset only if every row parsed.
		 */
		private int received = 0;

		@Override
		protected List<Comment> doInBackground(Void... arg0) {
			List<Comment> newComments = new ArrayList<Comment>();
			Webservice webservice = new Webservice(getActivity());
			int responseLength;
			JSONObject jsonData = null;
			try {
				// Sort order, position and offset are read on the background thread when the task
				// runs, not when it was created.
				switch (mCurrentSortBy) {
				case LATEST:
					jsonData = webservice.getCommentsSortByLatest(mPositionId, mLastPosition);
					break;
				case VOTES:
					jsonData = webservice.getCommentsSortByVotes(mPositionId, mLastPosition);
					break;
				}
				if (jsonData == null)
					return newComments;
				// The page size is the object's key count, and rows are read under keys r0, r1 and
				// so on up to it.
				responseLength = jsonData.length();
			} catch (Exception e) {
				Log.e(TAG, "Could not fetch comments", e);
				// Returning null with neither flag set makes onPostExecute do nothing.
				return null;
			}
			Log.d(TAG, "Received " + responseLength + " objects from server");

			String response = null;
			try {
				response = (String) jsonData.get("response");
			} catch (JSONException e) {
				Log.d(TAG, "Didn't get response value");
			}
			if (response != null) {
				if (response.equals("error")) {
					try {
						this.errorMessage = jsonData.getString("message");
					} catch (JSONException e) {
						Log.e(TAG, "Could not get error message from server", e);
					}
					return null;
				} else if (response.equals("norecords")) {
					noRecords = true;
					return null;
				}
			}

			// Each row is an array of id, text, date, author and rating, at indexes 0 to 4.
			try {
				for (int i = 0; i < responseLength; i++) {

					Comment comment = new Comment();
					JSONArray jsonPosition = jsonData.getJSONArray("r" + i);

					comment.id = jsonPosition.getInt(0);
					comment.text = jsonPosition.getString(1);
					comment.date = jsonPosition.getString(2);
					comment.author = jsonPosition.getString(3);
					comment.rating = jsonPosition.getInt(4);
					newComments.add(comment);

				}

				// mLastPosition is the paging offset sent with the next request; onPostExecute moves
				// it on by the number of objects in the response, so after two full pages of 10
				// the next request asks from offset 20.
				received = responseLength;
				Log.d(TAG, "Copy finished, received:" + received);
			} catch (JSONException e) {
				Log.e(TAG, "Error while adding comments to adapter ", e);
			}

			return newComments;
		}

		// This is done in UI thread
		@Override
		protected void onPostExecute(List<Comment> result) {

			// A cancelled task, or one finishing after the fragment left its activity, shows
			// nothing and adds nothing.
			if (getActivity() != null && !this.isCancelled()) {
				if (errorMessage != null) {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				} else if (noRecords) {
					// "No more" applies once some page has loaded (offset > 0). Otherwise the
					// position has no comments at all.
					int msgId = mLastPosition > 0 ? R.string.webservice_nomorecomments : R.string.webservice_nocomments;
					Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
				} else if (result != null) {
					// The offset is advanced before the rows are added, by the count the task
					// parsed.
					mLastPosition += received;
					for (Comment comment : result)
						mAdapter.add(comment);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reads the ratings from the DAO, not from the task's result, so they must be saved by
	 * GetRatingsTask first.
	 */
	private void uiLoadRatings() {
		SPosition thisPosition = ((PositionDbDao.DaoProvider) getActivity()).getDao().getPosition(mPositionId);
		// Scales each rating by 20 and truncates, so 3.5 gives progress 70 and 4.99 gives 99.
		int maleRating = (int) (thisPosition.ratingMale * 20);
		int femaleRating = (int) (thisPosition.ratingFemale * 20);

		((ProgressBar) getView().findViewById(R.id.ratingMale)).setProgress(maleRating);
		((ProgressBar) getView().findViewById(R.id.ratingFemale)).setProgress(femaleRating);

	}

	/**
	 * Fetches the position's ratings, saves them in the background and then refreshes the bars on
	 * the UI thread.
	 */
	private class GetRatingsTask extends AsyncTask<Void, Void, Rating> {

		@Override
		protected Rating doInBackground(Void... arg0) {
			Webservice webservice = new Webservice(getActivity());
			Rating rating = null;

			try {
				rating = webservice.getRatingsForPosition(mPositionId);
			} catch (Exception e) {
				Log.d(TAG, "Error while fetching ratings", e);

			}

			if (rating != null) {
				// If the fragment has left its activity during the request, the rating is not
				// saved.
				PositionDbDao.DaoProvider daoProvider = (PositionDbDao.DaoProvider) getActivity();
				// Save to database
				if (daoProvider != null) {
					PositionDbDao dao = daoProvider.getDao();
					dao.updateRatings(mPositionId, rating);
				}

			}
			return rating;
		}

		// This is done in UI thread
		@Override
		protected void onPostExecute(Rating rating) {

			if (rating != null && getActivity() != null && !this.isCancelled()) {
				uiLoadRatings();
			}
		}
	}

	/**
	 * Declaration order matters: dialog choice indexes map to these ordinals, and the value is
	 * what gets sent as the vote.
	 */
	enum VoteOption {
		DOWN(R.string.voting_nothelpful, -1), SPAM(R.string.voting_inappropriate, -2), UP(R.string.voting_helpful, 1);

		public int titleResourceId;
		public int value;

		VoteOption(int titleResourceId, int value) {
			this.titleResourceId = titleResourceId;
			this.value = value;
		}
	}

	public enum SortBy {
		LATEST, VOTES
	}

	/**
	 * Builds a single-choice dialog of vote options. Submit sends the chosen vote for commentId in
	 * a background task and shows the server's answer.
	 */
	private void showCommentVoteDialog(final int commentId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Vote");

		builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final Webservice webservice = new Webservice(getActivity());
				// Read when Submit is pressed, so it holds the last choice made, or DOWN if none
				// was made.
				final int vote = mSelectedVoteOption.value;

				dialog.dismiss();

				// The request runs in the background, and its answer is shown on the UI thread.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... arg0) {
						String response = null;
						try {
							response = webservice.comments_rate(0, commentId, vote);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
						return response;
					}

					@Override
					protected void onPostExecute(String response) {
						// The dialog may outlive the fragment's activity, so a late reply is
						// dropped.
						if (getActivity() == null)
							return;
						// Any reply other than "ok" is shown as the message text itself, and a failed
						// request as no connection.
						if ("ok".equals(response))
							Toast.makeText(getActivity(), R.string.voting_thankyou, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getActivity(), response != null ? response
									: getString(R.string.webservice_nointernet), Toast.LENGTH_LONG).show();
					}
				}.execute();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// the first option is preselected in the dialog
		mSelectedVoteOption = VoteOption.values()[0];
		// Index 0 here must match the preselected values()[0] set above.
		builder.setSingleChoiceItems(getVoteItems(), 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mSelectedVoteOption = VoteOption.values()[item];
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The dialog cannot be cancelled, so agreeing is the only way to close it. The agreement is
	 * stored so onActivityCreated never shows the dialog again.
	 */
	private void showRulesAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.alert_commentRules).setTitle("IMPORTANT").setCancelable(false)
				.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor sharedPrefEditor = Static.getPreferences(getActivity()).edit();
						sharedPrefEditor.putBoolean("agreedWithCommentRules", true);
						sharedPrefEditor.commit();
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
