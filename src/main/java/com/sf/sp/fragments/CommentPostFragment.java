/*
 * Dialog fragment that lets the user post a comment for one position. onActivityCreated reads the
 * positionId argument, binds the two text fields, pre-fills the author from preferences and wires
 * the send button. sendComment then starts a PostCommentTask, which calls the web service off the
 * UI thread. On an "ok" reply the task saves the author name and tells the callback; any other
 * reply is shown as a toast. The host activity must implement PositionDbDao.DaoProvider, and
 * setCallback must be called before a post succeeds, since the callback is used without a null
 * check.
 */
package com.sf.sp.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.sf.sp.R;
import com.sf.sp.dao.PositionDbDao;
import com.sf.sp.utils.Static;

public class CommentPostFragment extends SherlockDialogFragment {

  private final String TAG = this.getClass().getSimpleName();

  /** Response from server when comment was successfully posted. */
  private static final String RESPONSE_OK = "ok";

  private int positionId;

  private EditText etCommentText;

  private EditText etUserName;

  /** For cancellation. */
  private PostCommentTask postCommentTask;

  private Callback callback;

  private View.OnClickListener sendButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      sendComment();

    }
  };

  public static interface Callback {

    void onCommentPostFinished(boolean isSent);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle extras = this.getArguments();
    // Without arguments the views are not bound and the send button is never wired, so nothing can
    // be posted.
    if (extras == null) {
      Log.e(TAG, "Arguments not provided");
    } else {
      this.positionId = extras.getInt("positionId");
      etCommentText = (EditText) this.getView().findViewById(R.id.comment_text);
      etUserName = (EditText) this.getView().findViewById(R.id.comment_username);
      // The name saved after the last successful post becomes the default author.
      String userName = Static.getPreferences(getActivity()).getString("user_name", null);
      if (userName != null) {
        etUserName.setText(userName);
      }
      this.getView().findViewById(R.id.bt_send).setOnClickListener(this.sendButtonListener);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView()");
    return inflater.inflate(R.layout.fragment_comment_post, container, false);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling on stop drops any pending result, so no toast or preference write happens after
    // the dialog is gone.
    if (postCommentTask != null) {
      postCommentTask.cancel(true);
    }
  }

  private void sendComment() {
    String text = etCommentText.getText().toString();
    String author = etUserName.getText().toString();
    // Each tap starts a new task and replaces this reference, so onStop cancels only the latest
    // one.
    this.postCommentTask = new PostCommentTask(this.positionId, author, text);
    postCommentTask.execute();
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  private class PostCommentTask extends AsyncTask<Void, Void, String> {

    private int positionId;

    private String author;

    private String text;

    public PostCommentTask(int positionId, String author, String text) {
      this.positionId = positionId;
      this.author = author;
      this.text = text;
    }

    @Override
    protected String doInBackground(Void... params) {
      // Any exception leaves the response null, which onPostExecute shows as no connection.
      String response = null;
      try {
        response = getDao().getWebservice().postComment(positionId, author, text);
      } catch (Exception e) {
        Log.e(TAG, "Got exception:" + e.getMessage(), e);
      }
      return response;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected void onPostExecute(String response) {
      // Nothing happens once the fragment has lost its activity, because toasts and preferences
      // both need it.
      if (getActivity() != null && !this.isCancelled()) {
        if (RESPONSE_OK.equals(response)) {
          Log.d(TAG, "Comment send success");
          Toast.makeText(getActivity(), R.string.commentSendOk, Toast.LENGTH_LONG).show();
          SharedPreferences.Editor editor = Static.getPreferences(getActivity()).edit();
          // The author is stored only on success, to pre-fill the name next time.
          editor.putString("user_name", this.author);
          editor.commit();
          callback.onCommentPostFinished(true);
        } else {
          Log.e(TAG, "Server response:" + response);
          // The raw server response is shown to the user, and a failed request as no connection.
          Toast.makeText(getActivity(), response != null ? response
              : getString(R.string.webservice_nointernet), Toast.LENGTH_LONG).show();
        }

      }
    }
  }

  public PositionDbDao getDao() {
    // A host activity that does not implement DaoProvider makes this cast throw
    // ClassCastException.
    return ((PositionDbDao.DaoProvider) getActivity()).getDao();
  }

}
