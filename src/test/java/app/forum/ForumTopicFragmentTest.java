/*
 * Robolectric tests that drive ForumTopicFragment inside MainActivity against the forum server
 * stub inherited from ForumTestBase. Each test seeds users, forums and topics on the stub, then
 * opens the fragment in one of two ways: through browse(), which taps a top-level forum, or
 * through mode(), which picks a navigation entry. Assertions read the fragment's adapter, row
 * views, toolbar menu, toasts and started intents. Some tests replace the AsyncTask executor with
 * a list or a no-op, so loads can be counted, held back or run after the fragment has gone.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.Constants.ForumDisplayMode;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.learn.excel.macros.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import forumserver.ForumServerStub.TopicRow;
import forumserver.ForumServerStub.User;
import helper.ColorTools;
import model.TopicItem;
import util.DateFormatter;

public class ForumTopicFragmentTest extends ForumTestBase {
    /**
     * One hour in milliseconds (3,600,000), used to backdate post and reply times relative to now.
     */
    private static final long HOUR = 3600_000;

    /**
     * Set by browse() or mode() on each launch, so menu() and intent checks always refer to the
     * latest activity.
     */
    private MainActivity activity;

    /**
     * Starts MainActivity and opens the top-level forum at the position, as a tap does.
     */
    private ForumTopicFragment browse(int position) {
        // idle() runs the queued loads, so the forum list is filled before it is clicked.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        click(list(child(activity, R.id.forum_browse_root_frame)), position);
        // The topic list replaces the browse list inside the same root frame, so it is read back
        // from that frame.
        return (ForumTopicFragment) child(activity, R.id.forum_browse_root_frame);
    }

    /**
     * Starts MainActivity and picks the navigation entry.
     */
    private ForumTopicFragment mode(int navigation) {
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        click((ListView) activity.findViewById(R.id.navigation), navigation);
        // Navigation entries open into the topic root frame, not the browse frame used by
        // browse().
        return (ForumTopicFragment) child(activity, R.id.forum_topic_root_frame);
    }

    /**
     * Reads the adapter rather than the views, so rows that are off screen are counted too; forum
     * rows give their forum title and topic rows their topic title. A null adapter yields an empty
     * list.
     */
    private static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            TopicItem item = fragment.adapter.getItem(i);
            titles.add(item.type == TopicItem.ItemType.Forum ? item.forumTitle : item.title);
        }
        return titles;
    }

    private View row(ForumTopicFragment fragment, int position) {
        // texts() is called for its effect on the list and its result is discarded.
        texts(fragment.listView, R.id.topictitle);
        // List children include the header views, so the adapter position is shifted by
        // headerCount; row 0 is the first topic.
        return fragment.listView.getChildAt(position + fragment.headerCount);
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void longPressAndChoose(ForumTopicFragment fragment, int position, int itemId) {
        // Opens the row's context menu as a dialog, then clicks every entry whose id matches.
        fragment.listView.showContextMenuForChild(row(fragment, position));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        // Lets the request started by the chosen entry finish before the test asserts.
        idle();
    }

    @Test
    public void browseFirstPagePutsAnnouncementsThenStickiesAboveTopics() {
        User alice = server.addUser("alice", "pw");
        server.addForum("1", "-1", "General");
        for (String title : new String[]{"S1", "S2", "A1", "A2", "Sgone", "Agone"}) {
            // Titles starting with S become stickies ("TOP"), the rest announcements ("ANN").
            server.addTopic("1", title, alice).kind = title.startsWith("S") ? "TOP" : "ANN";
        }
        // Indexes 4 and 5 are Sgone and Agone, in insertion order.
        server.topics.get(4).deleted = true;
        server.topics.get(5).deleted = true;
        server.addTopic("1", "T1", alice);
        server.addTopic("1", "Tgone", alice).deleted = true;

        ForumTopicFragment fragment = browse(0);

        // Announcements come first, then stickies, then normal topics, each group newest first.
        // Deleted announcements and stickies are dropped, but a deleted normal topic (Tgone) stays
        // in the list.
        assertEquals(Arrays.asList("A2", "A1", "S2", "S1", "T1", "Tgone"), titles(fragment));
        assertEquals(View.VISIBLE, visibility(row(fragment, 0), R.id.topic_ann));
        assertEquals(View.VISIBLE, visibility(row(fragment, 2), R.id.topic_sticky));
        assertEquals(View.GONE, visibility(row(fragment, 4), R.id.topic_sticky));
        TextView deleted = row(fragment, 5).findViewById(R.id.topictitle);
        // A deleted topic that is shown has its title struck through.
        assertTrue((deleted.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void topicRowsShowAuthorCountsTimeIconsAndAvatar() {
        User alice = signedIn("alice");
        User bob = server.addUser("bob", "pw");
        bob.displayName = "Bobby";
        bob.avatarUrl = "http://localhost:1/bob.png";
        server.addForum("1", "-1", "General");
        TopicRow named = server.addTopic("1", "Named", alice);
        named.authorName = "Shown";
        named.repliers.addAll(Arrays.asList(alice, bob));
        named.likes = 3;
        named.closed = true;
        alice.subscribedTopics.add(named.id);
        TopicRow old = server.addTopic("1", "Old", bob);
        old.views = 5;
        old.postTime = new Date(System.currentTimeMillis() - 400 * 24 * HOUR);
        server.addTopic("1", "Plain", server.addUser("carol", "pw"));

        ForumTopicFragment fragment = browse(0);

        // Author text falls back in order: the topic's authorName ("Shown"), then the user's
        // displayName ("Bobby"), then the username ("carol").
        assertEquals(Arrays.asList("Shown", "Bobby", "carol"), texts(fragment.listView, R.id.topicauthor).subList(0, 3));
        View first = row(fragment, 0);
        assertEquals("2", ((TextView) first.findViewById(R.id.reply_num)).getText().toString());
        assertEquals("3", ((TextView) first.findViewById(R.id.like_num)).getText().toString());
        // Named has 2 repliers and 3 likes but no views, so the view count and its breaker are
        // hidden. It is closed and alice subscribes to it, so the closed and subscribed icons
        // show.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
                Arrays.asList(visibility(first, R.id.view_num), visibility(first, R.id.breaker3), visibility(first, R.id.breaker),
                        visibility(first, R.id.breaker2), visibility(first, R.id.close), visibility(first, R.id.subscribe_icon)));
        // A recent post shows a time; the 400-day-old post in the next row shows a date instead.
        assertEquals(DateFormatter.formatTime(app, server.topics.get(0).postTime, TimeZone.getDefault()),
                ((TextView) first.findViewById(R.id.topictime)).getText().toString());
        // alice has no avatar URL, so the light default avatar resource is used.
        assertEquals(R.drawable.default_avatar_light,
                shadowOf(((ImageView) first.findViewById(R.id.usericon)).getDrawable()).getCreatedFromResId());

        View second = row(fragment, 1);
        // Old has 5 views and nothing else, so only the view count and breaker2 stay visible.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE),
                Arrays.asList(visibility(second, R.id.reply_num), visibility(second, R.id.view_num), visibility(second, R.id.like_num),
                        visibility(second, R.id.breaker), visibility(second, R.id.breaker2), visibility(second, R.id.close)));
        assertEquals(DateFormatter.formatDate(app, old.postTime, TimeZone.getDefault()),
                ((TextView) second.findViewById(R.id.topictime)).getText().toString());
        // bob has an avatar URL, so the image is loaded through a Fresco controller.
        assertNotNull(((SimpleDraweeView) second.findViewById(R.id.usericon)).getController());
    }

    /**
     * Opens a forum of that many topics, checks that a full first page came with the loading
     * footer, and scrolls to its end.
     */
    private ForumTopicFragment browseTopics(int count) {
        ForumTopicFragment fragment = firstPageOf(count);
        scrollToEnd(fragment.listView);
        return fragment;
    }

    private ForumTopicFragment firstPageOf(int count) {
        User alice = server.addUser("alice", "pw");
        server.addForum("1", "-1", "General");
        for (int i = 0; i < count; i++) {
            server.addTopic("1", "T" + i, alice);
        }
        ForumTopicFragment fragment = browse(0);
        // One page holds 20 topics, and a full page adds a loading footer that asks for the next
        // page.
        assertEquals(20, fragment.adapter.getCount());
        assertEquals(1, fragment.listView.getFooterViewsCount());
        return fragment;
    }

    @Test
    public void scrollingToTheEndLoadsTheShortLastPageAndDropsTheFooter() {
        ForumTopicFragment fragment = browseTopics(21);

        // 21 topics: the second page brings back the one remaining topic. Because that page is
        // short, the footer goes away.
        assertEquals("T20", fragment.adapter.getItem(20).title);
        assertEquals(0, fragment.listView.getFooterViewsCount());
    }

    @Test
    public void fullPageKeepsTheFooterUntilAnEmptyPageEndsPaging() {
        ForumTopicFragment fragment = browseTopics(20);

        // 20 topics: the second request returns nothing. The page counter stays at 1 and no rows
        // are added.
        assertEquals(1, fragment.page);
        assertEquals(20, fragment.adapter.getCount());
        assertEquals(0, fragment.listView.getFooterViewsCount());
    }

    @Test
    public void laterPageFailureKeepsTheLoadedTopics() {
        ForumTopicFragment fragment = firstPageOf(21);
        // The forum URL is changed after the first page, so the request for the next page fails.
        app.moduleManager.getModule(1).forumUrl = "http://localhost:1";

        scrollToEnd(fragment.listView);

        // A failed later page keeps the list visible and does not switch to the empty view.
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());
    }

    @Test
    public void refreshAfterTheLastPagePagesAgain() {
        ForumTopicFragment fragment = browseTopics(21);

        // The refresh starts again from the first page, so scrolling to the end fetches page two
        // again. The count is 21, not 41, because the list is replaced rather than appended to.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        scrollToEnd(fragment.listView);

        assertEquals(21, fragment.adapter.getCount());
    }

    @Test
    public void navigationOpensEachModeForTheSignedInUser() {
        User alice = signedIn("alice");
        User bob = server.addUser("bob", "pw");
        server.addForum("1", "-1", "General");
        server.addForum("2", "-1", "Cars");
        alice.subscribedForums.add("2");
        long now = System.currentTimeMillis();
        TopicRow mine = server.addTopic("1", "Mine", alice);
        mine.postTime = new Date(now - 3 * HOUR);
        alice.subscribedTopics.add(mine.id);
        alice.readTopics.add(mine.id);
        TopicRow theirs = server.addTopic("1", "Theirs", bob);
        theirs.postTime = new Date(now - 2 * HOUR);
        // HOUR / 6 is ten minutes, so Theirs has the most recent activity, although Other was
        // posted later.
        theirs.replyTime = new Date(now - HOUR / 6);
        theirs.repliers.add(alice);
        server.addTopic("2", "Other", bob).postTime = new Date(now - HOUR);

        // Expected titles per mode, in the same order as modes. Subscribed lists the subscribed
        // forum (Cars) before the subscribed topic. Unread leaves out Mine, which alice has read.
        // Timeline orders by last activity. Participated covers topics alice started or replied
        // to. StartedBy and RepliedBy split these two.
        List<List<String>> lists = Arrays.asList(Arrays.asList("Cars", "Mine"), Arrays.asList("Theirs", "Other"),
                Arrays.asList("Theirs", "Other", "Mine"), Arrays.asList("Mine", "Theirs"),
                Collections.singletonList("Mine"), Collections.singletonList("Theirs"));
        List<ForumDisplayMode> modes = Arrays.asList(ForumDisplayMode.Subscribed, ForumDisplayMode.Unread,
                ForumDisplayMode.Timeline, ForumDisplayMode.Participated, ForumDisplayMode.StartedBy, ForumDisplayMode.RepliedBy);
        for (int i = 0; i < modes.size(); i++) {
            // Navigation entries 1 to 6 map to the six modes in the order listed; entry 0 is not
            // used here.
            ForumTopicFragment fragment = mode(i + 1);
            assertEquals(modes.get(i), fragment.displayMode);
            assertEquals(lists.get(i), titles(fragment));
            // No mode other than browsing a forum offers the new-thread action.
            assertFalse(menu().findItem(R.id.menu_new_thread).isVisible());
        }
    }

    @Test
    public void startedByFailureShowsTheServersMessageAndTheEmptyText() {
        server.addForum("1", "-1", "General");

        // Entry 5 is StartedBy, run with no signed-in user.
        ForumTopicFragment fragment = mode(5);

        // The server's error text is shown as it comes, and the empty view takes the list's place.
        assertEquals("No such user: ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
    }

    @Test
    public void firstPageFailureShowsTheStandardErrorAndTheEmptyText() {
        // The forum URL is changed before launch, so the first request fails.
        app.moduleManager.getModule(1).forumUrl = "http://localhost:1";

        // Entry 3 is Timeline; a failure here shows the app's generic error string rather than a
        // server message.
        ForumTopicFragment fragment = mode(3);

        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
    }

    @Test
    public void refreshReloadsFromTheFirstPageWithStickies() {
        User alice = server.addUser("alice", "pw");
        server.addForum("1", "-1", "General");
        server.addTopic("1", "Sticky", alice).kind = "TOP";
        server.addTopic("1", "T1", alice);
        ForumTopicFragment fragment = browse(0);
        server.addTopic("1", "T2", alice);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();

        // The sticky is still first, showing that the refresh started again from the first page
        // and asked for stickies again.
        assertEquals(Arrays.asList("Sticky", "T1", "T2"), titles(fragment));
    }

    @Test
    public void refreshAndPullAreIgnoredWhileALoadRuns() {
        server.addForum("1", "-1", "General");
        ForumTopicFragment fragment = browse(0);
        List<Runnable> started = new ArrayList<>();
        // Started tasks are only collected, never run, so the first load stays pending for the
        // whole test.
        ShadowPausedAsyncTask.overrideExecutor(started::add);

        fragment.onRefresh();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        fragment.onRefresh();

        // Both later triggers see a load still running and start nothing more.
        assertEquals(1, started.size());
    }

    @Test
    public void subscribedRefreshClearsTheHeldTopicsFirst() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "General");
        alice.subscribedTopics.add(server.addTopic("1", "Old", alice).id);
        ForumTopicFragment fragment = mode(1);
        alice.subscribedTopics.add(server.addTopic("1", "New", alice).id);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();

        // The new topic is added after the first load. Old appearing once shows that the held
        // items were cleared before the refreshed list was added.
        assertEquals(Arrays.asList("Old", "New"), titles(fragment));
    }

    @Test
    public void tappingATopicOpensItsPageOnTheForum() {
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First post", server.addUser("alice", "pw"));
        ForumTopicFragment fragment = browse(0);

        // Position 1 is the first topic, because list position 0 is the header.
        tap(fragment.listView, 1);

        // 1000 is the id the stub gives its first topic; the same value appears in the other
        // tests.
        assertEquals("1000", app.forumSession.selectedItem.topicId);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The topic opens as an ACTION_VIEW link on the forum site, with the title URL-encoded.
        assertEquals(app.moduleManager.getModule(1).forumUrl + "/forum/1/topic/1000/First%20post", view.getDataString());
    }

    @Test
    public void tappingTheLoadingFooterOpensNothing() {
        ForumTopicFragment fragment = firstPageOf(21);
        // A no-op executor swallows the page load started by the footer, so nothing follows from
        // it.
        ShadowPausedAsyncTask.overrideExecutor(held -> { });

        // One header plus 20 topics puts the loading footer at position 21.
        tap(fragment.listView, 1 + 20);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void subscribedForumRowsOpenTopicsOrSubForums() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "Leaf");
        server.addForum("2", "-1", "Parent");
        server.addForum("3", "2", "Child");
        alice.subscribedForums.addAll(Arrays.asList("1", "2"));
        // Subscribed mode lists only the subscribed forums Leaf and Parent; Child is reached
        // through Parent.
        ForumTopicFragment fragment = mode(1);

        // A forum with no sub-forums opens its topics in Browse mode, in the same frame.
        click(fragment.listView, 1);
        ForumTopicFragment leaf = (ForumTopicFragment) child(activity, R.id.forum_topic_root_frame);
        assertEquals("1", leaf.forumId);
        assertEquals(ForumDisplayMode.Browse, leaf.displayMode);

        activity.onBackPressed();
        idle();
        // The subscribed list is looked up again after going back, since the frame's fragment has
        // changed.
        click(((ForumTopicFragment) child(activity, R.id.forum_topic_root_frame)).listView, 2);
        // A forum with sub-forums opens a browse list of its children in the browse frame, with
        // the light main background.
        ForumBrowseFragment parent = (ForumBrowseFragment) child(activity, R.id.forum_browse_root_frame);
        assertEquals(Collections.singletonList("Child"), texts(list(parent), R.id.title));
        assertEquals(app.getColor(R.color.main_background_light), ((ColorDrawable) parent.getView().getBackground()).getColor());
    }

    @Test
    public void longPressTogglesThatRowsSubscription() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First", alice);
        server.addTopic("1", "Second", alice);
        ForumTopicFragment fragment = browse(0);

        longPressAndChoose(fragment, 0, R.id.menu_toggle_subscribe);

        // The context menu dialog is titled with the pressed topic's title.
        assertEquals("First", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(Collections.singleton("1000"), alice.subscribedTopics);
        assertEquals(View.VISIBLE, visibility(row(fragment, 0), R.id.subscribe_icon));
        // Only the pressed row gains the subscribed icon.
        assertEquals(View.GONE, visibility(row(fragment, 1), R.id.subscribe_icon));
    }

    @Test
    public void refusedSubscriptionShowsTheServersMessage() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First", alice);
        ForumTopicFragment fragment = browse(0);
        // Removing the topic on the server makes the subscribe request fail with the server's own
        // message.
        server.topics.clear();

        longPressAndChoose(fragment, 0, R.id.menu_toggle_subscribe);

        assertEquals("No such topic", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionAnsweredAfterLeavingIsDropped() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First", alice);
        ForumTopicFragment fragment = browse(0);
        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        // The subscribe task is queued but not yet run.
        longPressAndChoose(fragment, 0, R.id.menu_toggle_subscribe);
        activity.onBackPressed();
        idle();
        server.topics.clear();

        // The task runs only after the fragment has been removed, so its failure must not raise a
        // toast.
        started.forEach(Runnable::run);
        idle();

        assertFalse(fragment.isAdded());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutLongPressHidesSubscribeAndSharesTitleAndLink() {
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First", server.addUser("alice", "pw"));
        server.addTopic("1", "Second", server.users.get(0));
        ForumTopicFragment fragment = browse(0);

        longPressAndChoose(fragment, 0, R.id.menu_share);

        // Signed out, the context menu has four entries because the subscribe entry is left out.
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the topic link; the link is taken from
        // the chooser's wrapped intent.
        assertEquals("First\n\n" + app.moduleManager.getModule(1).forumUrl + "/forum/1/topic/1000/First",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newThreadSendsGuestsToSignIn() {
        server.addForum("1", "-1", "General");
        ForumTopicFragment fragment = browse(0);

        // Guests are sent to sign-in both from the floating button and from the menu entry.
        fragment.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newThreadOpensTheComposerAndItsResultReloads() {
        User alice = signedIn("alice");
        server.addForum("1", "-1", "General");
        ForumTopicFragment fragment = browse(0);
        assertTrue(menu().findItem(R.id.menu_new_thread).isVisible());

        fragment.fab.performClick();
        // The composer is started for a result and is given the forum and module ids.
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumNewTopicActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("1", compose.getStringExtra("ARG_FORUM_ID"));
        assertEquals(1, compose.getLongExtra("ARG_MODULE_ID", 0));
        server.addTopic("1", "Posted", alice);
        // Result code 1 from the composer reloads the list, which brings in the new topic.
        shadowOf(activity).receiveResult(compose, 1, null);
        idle();

        assertEquals(Collections.singletonList("Posted"), titles(fragment));
    }

    @Test
    public void searchShowsForSignedInOrGuestSearchAndSubmitsToTheSearchScreen() {
        server.addForum("1", "-1", "General");
        browse(0);
        // Signed out with guest search off, the search item stays hidden.
        assertFalse(menu().findItem(R.id.menu_search).isVisible());

        server.guestSearch = true;
        app.forumManager.getAccount(1).settings = null;
        // A second launch with guest search on and the account's settings cleared shows the search
        // item.
        browse(0);
        MenuItem search = menu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("tyres", true);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("tyres", intent.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void searchModeTwoShowsTheAppBarEntryThatExpandsSearch() {
        signedIn("alice");
        server.addForum("1", "-1", "General");
        // searchMode 2 adds an app-bar search entry; clicking it expands the toolbar's search
        // action view.
        app.uiConfig.searchMode = 2;
        browse(0);

        View entry = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertTrue(menu().findItem(R.id.menu_search).isActionViewExpanded());
    }

    @Test
    public void scrollingUpHidesFabAndToolbarAndDownShowsThem() {
        server.addForum("1", "-1", "General");
        ForumTopicFragment fragment = browse(0);

        // ScrollState.UP hides the floating button and the toolbar. toolbarObserver records the
        // same state, and DOWN reverses both.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(fragment.fab.isHidden());
        assertFalse(activity.isToolbarVisible());
        assertFalse(app.toolbarObserver.toolbarShown);

        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertFalse(fragment.fab.isHidden());
        assertTrue(activity.isToolbarVisible());
        assertTrue(app.toolbarObserver.toolbarShown);
    }

    @Test
    public void darkThemeTakesDarkCardsThemeFabAndWhiteMenuIcons() {
        app.themeManager.darkTheme = true;
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First", server.addUser("alice", "pw"));
        ForumTopicFragment fragment = browse(0);

        View first = row(fragment, 0);
        assertEquals(app.getColor(R.color.card_dark), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(app.getColor(R.color.theme_dark_title), ((TextView) first.findViewById(R.id.topictitle)).getCurrentTextColor());
        FloatingActionButton fab = fragment.fab;
        // The button's normal color is the theme's configured color, and its pressed color is that
        // color darkened by 0.2.
        int fabColor = Color.parseColor(app.themeManager.getThemeConfig().FloatActionButtonBgColor);
        assertEquals(fabColor, fab.getColorNormal());
        assertEquals(ColorTools.darken(fabColor, 0.2), fab.getColorPressed());
        // On a dark theme the menu icons are tinted white with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                menu().findItem(R.id.menu_refresh).getIcon().getColorFilter());
    }

    @Test
    public void lightActionBarTintsMenuIconsGrey() {
        // A white action bar gives light cards and grey600 menu icons instead.
        app.themeManager.getThemeConfig().ActionBarBgColor = "#FFFFFF";
        server.addForum("1", "-1", "General");
        server.addTopic("1", "First", server.addUser("alice", "pw"));
        ForumTopicFragment fragment = browse(0);

        assertEquals(app.getColor(R.color.card_light), ((ColorDrawable) row(fragment, 0).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.grey600), PorterDuff.Mode.SRC_IN),
                menu().findItem(R.id.menu_new_thread).getIcon().getColorFilter());
    }
}
