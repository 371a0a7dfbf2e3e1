/*
 * Checks the tablet layout under Robolectric with large-land qualifiers, where a world pane with
 * comments shows beside the position pager. Each test runs against a WebServiceStub HTTP server,
 * started on the port of R.string.webServiceMain and stopped afterwards, so comments posted
 * through Webservice are read back by the pane.
 */
package com.sf.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sf.sp.entities.Comment;
import com.sf.sp.fragments.PositionWorldFragment;
import com.sf.sp.utils.Webservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class TabletTest extends AppTestBase {
    private WebServiceStub server;

    @Before
    public void startServer() throws Exception {
        // The web service URI must name a port: Uri.getPort gives -1 when it has none.
        server = new WebServiceStub(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.webServiceMain)).getPort());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads the first entry of the world pane's comment list; each test position has only one
     * comment until the post.
     */
    private static String firstComment(PositionViewActivity activity) {
        ListView list = ((PositionWorldFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.positionWorldFragment)).getListView();
        return ((Comment) list.getAdapter().getItem(0)).text;
    }

    @Test
    public void paneFollowsTheSwipeAndPostsToItsPosition() throws Exception {
        Webservice webservice = new Webservice(RuntimeEnvironment.getApplication());
        webservice.postComment(2, "a", "about anchor");
        webservice.postComment(4, "b", "about bridge");
        Intent intent = new Intent().putExtra("positions", new int[] {2, 4}).putExtra("positionIndex", 0)
                .putExtra("positionId", 2);
        PositionViewActivity activity = Robolectric.buildActivity(PositionViewActivity.class, intent).setup().get();
        settle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The world pane is part of this layout, and the current page hides its world button.
        assertNotNull(activity.findViewById(R.id.positionWorldFragment));
        assertEquals(View.GONE, activity.getCurrentViewFragment().getView().findViewById(R.id.bt_world).getVisibility());
        assertEquals("Anchor", activity.getSupportActionBar().getTitle().toString());
        assertEquals("about anchor", firstComment(activity));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // After the pager moves to the second page, the title and the pane follow to Bridge.
        settle();
        assertEquals("Bridge", activity.getSupportActionBar().getTitle().toString());
        assertEquals("about bridge", firstComment(activity));

        // Menu item id 1 opens the comment dialog, shown as a DialogFragment tagged "dialog".
        shadowOf(activity).clickMenuItem(1);
        settle();
        DialogFragment post = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) post.getView().findViewById(R.id.comment_text)).setText("from the pane");
        post.getView().findViewById(R.id.bt_send).performClick();
        settle();
        // The stub pages comments newest first as r0, r1 and so on, each an array whose index 1 is
        // the text, so this is the comment just posted to position 4.
        assertEquals("from the pane", webservice.getCommentsSortByLatest(4, 0).getJSONArray("r0").getString(1));
    }
}
