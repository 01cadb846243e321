/*
 * Checks the conversation inbox that MainActivity opens from its navigation list, against the
 * loopback server stub the base class starts. Each test builds server state, opens the inbox, then
 * drives menu items, scrolling, activity results and taps, and reads rows back from laid-out
 * views. The list shows one row before the conversations and, while more pages may follow, a
 * loading footer after them; pages hold 20, as the counts show. Failures surface as toasts, and
 * the empty text takes the list's place when nothing loaded.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.excel.macros.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import forumserver.ForumServerStub.User;
import util.DateFormatter;

public class ForumConversationBoxFragmentTest extends ForumTestBase {
    /**
     * Set by inbox, so tests read the screen and menu of the activity started last.
     */
    private MainActivity activity;

    /**
     * Starts MainActivity and opens Conversations from the navigation list.
     */
    private ListView inbox() {
        // setupActivity takes the activity to resumed; idle lets its startup work finish before
        // the navigation click.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        click((ListView) activity.findViewById(R.id.navigation), 7);
        // click idles too, so the first page has loaded when the list is returned.
        return list(screen(activity));
    }

    /**
     * Signs alice in with that many conversations and opens the inbox.
     */
    private ListView inboxOf(int count) {
        User alice = signedIn("alice");
        for (int i = 0; i < count; i++) {
            // alice messages herself, so each conversation lands in her inbox, titled M0, M1 and
            // so on; 21 is one past the first page of 20.
            server.addMessage(alice, alice, "M" + i);
        }
        return inbox();
    }

    private View row(ListView list, int position) {
        // Called only for its measure and layout, which create the child views; the + 1 skips the
        // row before the conversations, and child indexes match positions only while the list sits
        // at its top.
        texts(list, R.id.conversationtitle);
        return list.getChildAt(position + 1);
    }

    @Test
    public void firstPageShowsAuthorsAvatarsTimesAndTitles() {
        User alice = signedIn("alice");
        User bob = server.addUser("bob", "pw");
        bob.avatarUrl = "http://localhost:1/bob.png";
        User carol = server.addUser("carol", "pw");
        User dave = server.addUser("dave", "pw");
        server.addMessage(bob, alice, "Hello");
        // carol's message, with an empty title, is dated 400 days back (34,560,000,000 ms), so its
        // row shows a date rather than a time.
        server.addMessage(carol, alice, "").date = new Date(System.currentTimeMillis() - 400 * 24 * 3600_000L);
        server.addMessage(dave, alice, "Gone");
        // dave leaves the server after sending, and his row then shows his id in place of a name.
        server.users.remove(dave);

        ListView list = inbox();

        // Rows come in reverse order of sending: dave, carol, then bob.
        assertEquals(Arrays.asList(dave.id, "carol", "bob"), texts(list, R.id.conversationauthor).subList(0, 3));
        // dave's row, with no avatar URL, shows the light default avatar resource.
        assertEquals(R.drawable.default_avatar_light,
                shadowOf(((ImageView) row(list, 0).findViewById(R.id.usericon)).getDrawable()).getCreatedFromResId());
        // An empty title hides the title view.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.conversationtitle).getVisibility());
        assertEquals(DateFormatter.formatDate(app, server.messages.get(1).date, TimeZone.getDefault()),
                ((TextView) row(list, 1).findViewById(R.id.conversationtime)).getText().toString());
        View hello = row(list, 2);
        assertEquals("Hello", ((TextView) hello.findViewById(R.id.conversationtitle)).getText().toString());
        // bob's message is from today, so the time format is used, and his avatar URL gives the
        // image view a controller.
        assertEquals(DateFormatter.formatTime(app, server.messages.get(0).date, TimeZone.getDefault()),
                ((TextView) hello.findViewById(R.id.conversationtime)).getText().toString());
        assertNotNull(((SimpleDraweeView) hello.findViewById(R.id.usericon)).getController());
    }

    @Test
    public void emptyInboxShowsTheEmptyText() {
        signedIn("alice");

        ListView list = inbox();

        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void failureShowsTheServersMessageOrTheStandardError() {
        // Without signing in, the server refuses and its own message becomes the toast.
        inbox();
        assertEquals("Sign in to read conversations", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.empty).getVisibility());

        // Loopback port 1 is not the stub, so the request fails outright and the standard error
        // string is shown.
        app.moduleManager.getModule(1).forumUrl = "http://localhost:1";
        inbox();
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingToTheEndLoadsTheShortLastPage() {
        ListView list = inboxOf(21);
        // One leading row, 20 conversations and the loading footer.
        assertEquals(1 + 20 + 1, list.getCount());

        scrollToEnd(list);

        // The second page brings the last conversation; being shorter than 20 it ends paging and
        // the footer goes.
        assertEquals(1 + 21, list.getCount());
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void laterPageFailureKeepsTheLoadedConversations() {
        ListView list = inboxOf(21);
        // Breaking the URL after the first page has loaded makes only the next page fail.
        app.moduleManager.getModule(1).forumUrl = "http://localhost:1";

        scrollToEnd(list);

        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        // The 20 loaded conversations stay shown and the empty text stays hidden.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void refreshOrANewConversationAfterTheLastPagePagesAgain() {
        ListView list = inboxOf(21);
        scrollToEnd(list);

        // Refresh goes back to the first page, so the footer and paging return.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(1 + 20 + 1, list.getCount());
        scrollToEnd(list);
        assertEquals(1 + 21, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // Result code 1 from the compose screen also reloads from the first page.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1, null);
        idle();
        assertEquals(1 + 20 + 1, list.getCount());
    }

    @Test
    public void refreshReloadsFromTheFirstPageButNotWhileALoadRuns() {
        User alice = signedIn("alice");
        server.addMessage(alice, alice, "Old");
        ListView list = inbox();
        // Added after the inbox loaded, so only a reload can show it.
        server.addMessage(alice, alice, "New");

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        // The newer message comes first after the reload.
        assertEquals(Arrays.asList("New", "Old"), texts(list, R.id.conversationtitle));

        List<Runnable> started = new ArrayList<>();
        // The executor now only collects tasks, so the first refresh's load never finishes; the
        // second click starts nothing while it runs.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, started.size());
    }

    @Test
    public void newConversationSendsGuestsToSignIn() {
        // Without signedIn the account stays a guest.
        inbox();

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);

        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newConversationResultReloadsTheInbox() {
        User alice = signedIn("alice");
        ListView list = inbox();

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 8 is the compose request whose result the inbox reloads on.
        assertEquals(8, compose.requestCode);
        assertEquals(ForumNewConversationActivity.class.getName(), compose.intent.getComponent().getClassName());
        // The server gets the message directly, so the reload has something new to show.
        server.addMessage(alice, alice, "Sent");
        shadowOf(activity).receiveResult(compose.intent, 1, null);
        idle();

        // Only Sent, since alice had no conversations before.
        assertEquals(Collections.singletonList("Sent"), texts(list, R.id.conversationtitle));
    }

    @Test
    public void tappingAConversationOpensItsPage() {
        User alice = signedIn("alice");
        server.addMessage(alice, alice, "Hello");
        ListView list = inbox();

        // Position 1 is the first conversation, after the leading row.
        tap(list, 1);

        // The stub gives the first conversation the id 5000, and the tap records it as the
        // selected conversation.
        assertEquals("5000", app.forumSession.selectedConversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the link getConversationUrl builds.
        assertEquals(app.moduleManager.getModule(1).forumUrl + "/conversation/5000", view.getDataString());
    }

    @Test
    public void tappingTheLoadingFooterOpensNothing() {
        ListView list = inboxOf(21);
        // tap scrolls near the end, which would start the next page; dropping every task keeps
        // that page from loading, so the footer stays.
        ShadowPausedAsyncTask.overrideExecutor(held -> { });

        // 1 + 20 is the footer's position.
        tap(list, 1 + 20);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
