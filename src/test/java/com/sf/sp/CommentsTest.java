/*
 * Exercises the comments screen against a WebServiceStub that listens on the port of the app's
 * webServiceMain URL. Each test seeds comments and ratings through the app's own Webservice before
 * the screen opens. It then reaches PositionWorldActivity the way a user would, from the world
 * button of the position view, and usually accepts the rules dialog before checking the fragment's
 * list, toasts and rating bars. settle() follows every step that starts background work, so the
 * assertions see finished loads.
 */
package com.sf.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sf.sp.entities.Comment;
import com.sf.sp.fragments.PositionWorldFragment;
import com.sf.sp.utils.Static;
import com.sf.sp.utils.Webservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppTestBase {
    /**
     * Menu item ids that the tests pass to clickMenuItem to compose, reload and sort by votes.
     */
    private static final int NEW = 1, REFRESH = 2, SORT_VOTES = 32;

    private WebServiceStub server;
    private Webservice webservice;

    @Before
    public void startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The port is parsed from the configured URL, so the app's requests reach the stub without
        // any change to that URL.
        server = new WebServiceStub(Uri.parse(app.getString(R.string.webServiceMain)).getPort());
        server.start();
        webservice = new Webservice(app);
    }

    @After
    public void stopServer() {
        // Stopping the stub after each test frees the port for the next test's @Before.
        server.stop();
    }

    private PositionWorldActivity openComments(int positionId) {
        // The view screen opens at index 1 of the positions {2, 4}, which is position 4; the
        // asserts below check that the world button passes that id on.
        Intent intent = new Intent().putExtra("positions", new int[] {2, 4}).putExtra("positionIndex", 1)
                .putExtra("positionId", 4);
        PositionViewActivity view = Robolectric.buildActivity(PositionViewActivity.class, intent).setup().get();
        settle();
        View button = view.getCurrentViewFragment().getView().findViewById(R.id.bt_world);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent world = shadowOf(view).getNextStartedActivity();
        assertEquals(PositionWorldActivity.class.getName(), world.getComponent().getClassName());
        assertEquals(positionId, world.getIntExtra("positionId", 0));
        // getNextStartedActivity only records the intent, so the world activity is built by hand
        // from it.
        PositionWorldActivity activity = Robolectric.buildActivity(PositionWorldActivity.class, world).setup().get();
        settle();
        return activity;
    }

    private static PositionWorldFragment fragment(PositionWorldActivity activity) {
        return (PositionWorldFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static List<String> commentTexts(PositionWorldActivity activity) {
        ListView list = fragment(activity).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the Comment objects behind the adapter rather than the row views, so the check
            // does not depend on the row layout.
            texts.add(((Comment) list.getAdapter().getItem(i)).text);
        }
        return texts;
    }

    private void agreeToRules() {
        // Takes the latest dialog to be the comment rules shown when the screen opens, and accepts
        // them.
        AlertDialog rules = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void commentsScreenShowsNewestFirstPagesSortsAndRatings() throws Exception {
        // Twelve comments on position 4 plus one on position 2, which must not appear in the list;
        // comment 12 is the newest.
        for (int i = 1; i <= 12; i++) {
            webservice.postComment(4, "author" + i, "comment " + i);
        }
        webservice.postComment(2, "other", "elsewhere");
        // This vote is what puts "comment 3" first once the list is sorted by votes below.
        webservice.comments_rate(0, 3, 1);
        // The two ratings of 4.5 and 3.5 are asserted below as a stored ratingMale of 4.0. The
        // rating of 2 is the one counted in ratingsFemaleCount. The bars show 80 and 40.
        webservice.ratePosition(4, 4.5f, 1);
        webservice.ratePosition(4, 3.5f, 1);
        webservice.ratePosition(4, 2f, 2);

        PositionWorldActivity activity = openComments(4);
        agreeToRules();
        assertTrue(Static.getPreferences(activity).getBoolean("agreedWithCommentRules", false));
        // The first page holds ten comments, newest first, from comment 12 down to comment 3.
        assertEquals(10, commentTexts(activity).size());
        assertEquals("comment 12", commentTexts(activity).get(0));
        assertEquals("comment 3", commentTexts(activity).get(9));

        ListView list = fragment(activity).getListView();
        // Selecting the last row and then reporting an idle scroll loads the next page, which
        // holds the remaining two comments.
        list.setSelection(9);
        settle();
        fragment(activity).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(12, commentTexts(activity).size());
        assertEquals("comment 1", commentTexts(activity).get(11));
        // A second idle scroll at the end finds nothing more and shows only the no-more-comments
        // toast.
        fragment(activity).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(activity.getString(R.string.webservice_nomorecomments), ShadowToast.getTextOfLatestToast());

        // Refreshing and then sorting by votes reloads a single first page of ten, now led by the
        // voted comment.
        shadowOf(activity).clickMenuItem(REFRESH);
        shadowOf(activity).clickMenuItem(SORT_VOTES);
        settle();
        assertEquals("comment 3", commentTexts(activity).get(0));
        assertEquals(10, commentTexts(activity).size());

        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.ratingMale)).getProgress());
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.ratingFemale)).getProgress());
        // The averages shown on the bars are also stored in the local database and read back
        // through the activity's dao.
        assertEquals(4.0f, activity.getDao().getPosition(4).ratingMale, 0.001f);
        assertEquals(1, activity.getDao().getPosition(4).ratingsFemaleCount);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionShowsTheToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows the no-internet toast and loads no comments,
        // even after a sort is asked for.
        shadowOf(cm).setActiveNetworkInfo(null);
        PositionWorldActivity activity = openComments(4);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.webservice_nointernet),
                ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(SORT_VOTES);
        settle();
        assertEquals(0, commentTexts(activity).size());
    }

    @Test
    public void voteOnACommentCountsAtTheService() throws Exception {
        webservice.postComment(4, "a", "first");
        webservice.postComment(4, "b", "second");
        PositionWorldActivity activity = openComments(4);
        agreeToRules();

        ListView list = fragment(activity).getListView();
        // The list is newest first, so row 1 is the older comment "first"; item 2 of the vote
        // dialog is then chosen and confirmed.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog vote = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(vote).clickOnItem(2);
        vote.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling only the main looper leaves the vote request queued on the paused executor, so
        // there is no toast yet; settle() runs the request and the thank-you toast appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(activity.getString(R.string.voting_thankyou), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(SORT_VOTES);
        settle();
        assertEquals("first", commentTexts(activity).get(0));
        View row = list.getAdapter().getView(0, null, list);
        // After the single vote, the top row's rating text reads "Rating:1".
        assertEquals("Rating:1", ((TextView) row.findViewById(R.id.rating)).getText().toString());
    }

    private DialogFragment compose(PositionWorldActivity activity, String name, String text) {
        shadowOf(activity).clickMenuItem(NEW);
        settle();
        // The tag must match Static.DIALOG_IDENTIFIER, which PositionWorldActivity passes to
        // show().
        DialogFragment post = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A null name leaves the name field as the dialog filled it in; the last test relies on
        // this to see the remembered name.
        if (name != null) {
            ((EditText) post.getView().findViewById(R.id.comment_username)).setText(name);
        }
        ((EditText) post.getView().findViewById(R.id.comment_text)).setText(text);
        post.getView().findViewById(R.id.bt_send).performClick();
        settle();
        return post;
    }

    @Test
    public void postedCommentIsStoredAndTheNameRemembered() {
        PositionWorldActivity activity = openComments(4);
        agreeToRules();

        DialogFragment sent = compose(activity, "Kim", "Nice one");
        assertEquals(activity.getString(R.string.commentSendOk), ShadowToast.getTextOfLatestToast());
        // After a successful send, onCommentPostFinished closes the dialog, so the fragment is no
        // longer added.
        assertFalse(sent.isAdded());
        shadowOf(activity).clickMenuItem(REFRESH);
        settle();
        assertEquals(List.of("Nice one"), commentTexts(activity));

        // A comment of a single space is refused with a toast and the dialog stays open, with the
        // name from the earlier send already filled in.
        DialogFragment post = compose(activity, null, " ");
        assertEquals("Kim", ((EditText) post.getView().findViewById(R.id.comment_username)).getText().toString());
        assertEquals("Please write a comment first", ShadowToast.getTextOfLatestToast());
        assertTrue(post.isAdded() && post.getDialog().isShowing());
    }
}
