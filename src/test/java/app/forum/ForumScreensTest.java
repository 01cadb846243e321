/*
 * Tests the sign-in, new topic, new conversation and search screens, each started on its own for
 * module 1 against the server stub. A test fills EditTexts and clicks a button, then checks the
 * toast, the result code, whether the screen is finishing, and the server state read back through
 * forumManager. Search is checked through the ForumTopicFragment the search screen holds.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.Constants.ForumDisplayMode;
import com.learn.excel.macros.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import forumserver.ForumServerStub.User;
import model.ForumAccount;

public class ForumScreensTest extends ForumTestBase {

    /**
     * Starts the screen with the module id, as the forum screens start it, and the other extras given
     * as name, value pairs.
     */
    private <T extends Activity> T open(Class<T> screen, String... extras) {
        // Module 1 is the module the base class points at the stub.
        Intent intent = new Intent(app, screen).putExtra("ARG_MODULE_ID", 1L);
        for (int i = 0; i < extras.length; i += 2) {
            // extras must come in name, value pairs; an odd count runs past the array's end.
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup takes the activity through create, start and resume, and idle then lets its loads
        // finish.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Fills the fields by id, then taps the button.
     */
    private static void submit(Activity activity, int button, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        // performClick runs the button's handler; idle then lets the request and its result land.
        activity.findViewById(button).performClick();
        idle();
    }

    @Test
    public void signInSignsTheAccountInAndCloses() {
        User alice = server.addUser("alice", "secret");
        ForumSignInActivity activity = open(ForumSignInActivity.class);

        submit(activity, R.id.sign_in, R.id.user_name, "alice", R.id.password, "secret");

        // The account for module 1 now carries the server's name and id, and a session is open.
        ForumAccount account = app.forumManager.getAccount(1);
        assertTrue(account.isSignedIn());
        assertEquals("alice", account.userName);
        assertEquals(alice.id, account.userId);
        assertTrue(app.forumManager.isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        server.addUser("alice", "secret");
        ForumSignInActivity activity = open(ForumSignInActivity.class);

        submit(activity, R.id.sign_in, R.id.user_name, "alice", R.id.password, "guess");

        // The server's refusal message is shown as it came.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(app.forumManager.getAccount(1).isSignedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newTopicPostsToTheForumAndReturnsOne() {
        signedIn("alice");
        server.addForum("7", "-1", "General");
        ForumNewTopicActivity activity = open(ForumNewTopicActivity.class, "ARG_FORUM_ID", "7");

        // An empty title is refused with a toast and the screen stays open.
        submit(activity, R.id.send, R.id.title, "", R.id.text, "Body");
        assertEquals("A topic needs a title", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        submit(activity, R.id.send, R.id.title, "Hello", R.id.text, "Body");
        // Success sets result code 1 and closes the screen.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Page 0 of 20 in plain mode ("") lists the new topic first.
        assertEquals("Hello", app.forumManager.getTopics(1, "7", 0, 20, "").get(0).title);
    }

    @Test
    public void newConversationReachesTheRecipientsInbox() {
        signedIn("alice");
        server.addUser("bob", "pw");
        ForumNewConversationActivity activity = open(ForumNewConversationActivity.class);

        // The recipient is given by user name.
        submit(activity, R.id.send, R.id.recipient, "bob", R.id.title, "Lunch?", R.id.text, "At noon");

        assertEquals(1, shadowOf(activity).getResultCode());
        // Read back with alice's session: her first page of 20 starts with the new conversation.
        assertEquals("Lunch?", app.forumManager.getConversations(1, 0, 20).data.conversations.get(0).title);
    }

    @Test
    public void searchShowsMatchingTopicsAndOpensATappedOne() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "General");
        // The stub numbers this first topic 1000, as the expected link shows.
        server.addTopic("1", "Winter tyres", alice);
        server.addTopic("1", "Brakes", alice);

        // The query arrives as an extra; upper-case TYRE still matches Winter tyres and not
        // Brakes.
        ForumSearchActivity activity = open(ForumSearchActivity.class, "ARG_SEARCH_QUERY", "TYRE");
        ForumTopicFragment fragment = (ForumTopicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_frame);
        assertEquals(ForumDisplayMode.Search, fragment.displayMode);
        assertEquals(Collections.singletonList("Winter tyres"), texts(fragment.listView, R.id.topictitle));
        // Position 1 is the first result; click also idles.
        click(fragment.listView, 1);

        // The link is the one getTopicUrl builds, with the space in the title encoded as %20.
        assertEquals(app.moduleManager.getModule(1).forumUrl + "/forum/1/topic/1000/Winter%20tyres",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyText() {
        signedIn("alice");
        server.addForum("1", "-1", "General");

        ForumSearchActivity activity = open(ForumSearchActivity.class, "ARG_SEARCH_QUERY", "nothing");

        // With no matches the empty text is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
