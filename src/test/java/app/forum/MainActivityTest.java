/*
 * Robolectric tests of MainActivity's start screen: the forum browse list in the browse root
 * frame, built from forums seeded on the inherited server stub. The tests cover the list's content
 * and theming and how it survives activity recreation. They also walk forward through sub-forums
 * to a topic list and back again with the back button, which finishes the activity at the top
 * level.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.ForumDisplayMode;
import com.learn.excel.macros.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import forumserver.ForumServerStub.User;

public class MainActivityTest extends ForumTestBase {

    private MainActivity start() {
        // idle() lets the forum list load before the test reads it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    private ListView browseList(MainActivity activity) {
        return list(child(activity, R.id.forum_browse_root_frame));
    }

    @Test
    public void startsOnTheStubsForums() {
        server.addForum("1", "-1", "General");
        server.addForum("2", "-1", "Help");

        MainActivity activity = start();

        assertEquals(Arrays.asList("General", "Help"), texts(browseList(activity), R.id.title));
    }

    @Test
    public void forumsScreenKeepsOneBrowseListWhenRecreated() {
        server.addForum("1", "-1", "General");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Fragment root = screen(controller.get());
        // The browse list is a child fragment of the screen's root fragment, found by its tag.
        Fragment browse = root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        assertTrue(root instanceof ForumBrowseRootFragment);
        assertEquals(1, browse.getArguments().getLong("ModuleId"));

        // After recreate() the restored instance is reused and no second browse list is added, so
        // the root holds exactly one child.
        controller.recreate();
        idle();

        Fragment recreated = screen(controller.get());
        assertEquals(1, recreated.getChildFragmentManager().getFragments().size());
        assertSame(browse, recreated.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment"));
        assertEquals(Collections.singletonList("General"), texts(browseList(controller.get()), R.id.title));
    }

    @Test
    public void forumRowsTakeTheThemesTitleColour() {
        server.addForum("1", "-1", "General");
        app.themeManager.darkTheme = true;

        ListView list = browseList(start());
        // texts() is called for its effect on the list before the first row is read.
        texts(list, R.id.title);

        TextView title = list.getChildAt(0).findViewById(R.id.title);
        assertEquals(app.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
    }

    @Test
    public void tappingForumsListsChildrenThenOpensLeafTopics() {
        User alice = server.addUser("alice", "secret");
        server.addForum("1", "-1", "General");
        server.addForum("2", "1", "Cars");
        // Lounge is marked subOnly and has no sub-forums, so opening it shows an empty list.
        server.addForum("3", "-1", "Lounge").subOnly = true;
        server.addTopic("2", "Tyres", alice);
        MainActivity activity = start();

        // The top level lists General and Lounge, so position 1 is Lounge.
        click(browseList(activity), 1);
        assertEquals(Collections.emptyList(), texts(browseList(activity), R.id.title));
        activity.onBackPressed();
        idle();
        click(browseList(activity), 0);
        assertEquals(Collections.singletonList("Cars"), texts(browseList(activity), R.id.title));
        // Cars has no sub-forums, so tapping it opens its topics in Browse mode in the same frame.
        click(browseList(activity), 0);

        Fragment topics = child(activity, R.id.forum_browse_root_frame);
        assertTrue(topics instanceof ForumTopicFragment);
        assertEquals("2", topics.getArguments().getString("ARG_FORUM_ID"));
        assertEquals(ForumDisplayMode.Browse, topics.getArguments().getSerializable("ARG_DISPLAY_MODE"));
        assertEquals(Collections.singletonList("Tyres"), texts(list(topics), R.id.topictitle));
    }

    @Test
    public void backWalksUpFromTopicsToTheTopForums() {
        User alice = server.addUser("alice", "secret");
        server.addForum("1", "-1", "General");
        server.addForum("2", "1", "Cars");
        server.addTopic("2", "Tyres", alice);
        MainActivity activity = start();
        click(browseList(activity), 0);
        click(browseList(activity), 0);

        // Each back step pops one level: topics, then Cars, then General. The fourth step finishes
        // the activity.
        activity.onBackPressed();
        idle();
        assertEquals(Collections.singletonList("Cars"), texts(browseList(activity), R.id.title));
        activity.onBackPressed();
        idle();
        assertEquals(Collections.singletonList("General"), texts(browseList(activity), R.id.title));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leafForumWithoutTopicsShowsTheEmptyText() {
        server.addForum("1", "-1", "Quiet");
        MainActivity activity = start();

        click(browseList(activity), 0);

        View topics = child(activity, R.id.forum_browse_root_frame).getView();
        // A forum with no topics shows the empty view and hides the progress indicator once
        // loading ends.
        assertEquals(View.VISIBLE, topics.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, topics.findViewById(R.id.progress).getVisibility());
    }
}
