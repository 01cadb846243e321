/*
 * Shows one forum screen at a time in R.id.content_frame, chosen by position in the navigation
 * drawer. Position 0 is the forum browser, and positions 1 to 6 are topic lists in the MODES mode
 * for the account's user. Any later position is the conversation box. Back is first offered to the
 * MainActivityCallback that the current screen registers. showScreen clears that callback so a
 * replaced screen never takes Back. Topic and conversation taps from the fragments open as web
 * pages through ForumService URLs.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.learn.excel.macros.R;

import app.forum.ForumBrowseRootFragment;
import app.forum.ForumConversationBoxFragment;
import app.forum.ForumTopicFragment;
import app.forum.ForumTopicRootFragment;
import callback.MainActivityCallback;
import model.ForumAccount;
import model.TopicItem;
import service.ForumService;

/**
 * The start: the forum module's screens, chosen from the navigation list, under a toolbar that the
 * topic lists hide and show as they scroll.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ForumConversationBoxFragment.ConversationListener {
    /**
     * The topic list mode of each navigation entry; entry 0 is the forums, the last the conversations.
     */
    private static final ForumDisplayMode[] MODES = {null, ForumDisplayMode.Subscribed, ForumDisplayMode.Unread,
            ForumDisplayMode.Timeline, ForumDisplayMode.Participated, ForumDisplayMode.StartedBy, ForumDisplayMode.RepliedBy};

    private ApplicationContext applicationContext;
    private long moduleId;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    /**
     * Holds the last requested state; it changes when an animation starts, not when it ends.
     */
    private boolean toolbarVisible = true;
    /**
     * Set by ForumTopicRootFragment in onResume; null leaves Back to the activity.
     */
    private MainActivityCallback fragmentCallback;

    /**
     * Opens the topic's page on the forum; the tapped row is the session's selected item.
     */
    public static void viewTopic(Activity activity, long moduleId, String forumId, String topicId) {
        ApplicationContext applicationContext = (ApplicationContext) activity.getApplicationContext();
        // selectedItem must be set before this call; its title and announcement flag go into the
        // URL.
        TopicItem item = applicationContext.forumSession.selectedItem;
        ForumAccount account = applicationContext.forumManager.getAccount(moduleId);
        String url = ForumService.getTopicUrl(account, topicId, item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        applicationContext = (ApplicationContext) getApplicationContext();
        // The same resource ModuleManager uses for the forum module's id.
        moduleId = getResources().getInteger(R.integer.forum_module_id);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Color.parseColor throws IllegalArgumentException if the configured colour string is
        // malformed.
        toolbar.setBackgroundColor(Color.parseColor(applicationContext.themeManager.getThemeConfig().ActionBarBgColor));
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        ListView navigation = (ListView) findViewById(R.id.navigation);
        navigation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.navigation)));
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                showScreen(position);
                drawer.closeDrawers();
            }
        });

        // A recreated activity gets its screen back from the fragment manager.
        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    private void showScreen(int position) {
        Bundle args = new Bundle();
        Fragment fragment;
        if (position == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position < MODES.length) {
            ForumAccount account = applicationContext.forumManager.getAccount(moduleId);
            fragment = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", MODES[position]);
            // The account for moduleId must exist here, or reading userName fails.
            args.putString("ARG_USER_NAME", account.userName);
            args.putString("ARG_USER_ID", account.userId);
        } else {
            fragment = new ForumConversationBoxFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        }
        fragment.setArguments(args);

        // Cleared so Back cannot pop the child stack of the screen being replaced. A new topic
        // root sets it again in onResume.
        fragmentCallback = null;
        // A topic list may have hidden the toolbar while scrolling; every new screen starts with
        // it shown.
        showToolbar(null);
        // No back-stack entry is added, so Back on a top-level screen leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void setFragmentCallback(MainActivityCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Moving up by the toolbar's bottom edge hides it fully; for example, a bottom of 168 px
        // gives -168. setListener replaces the listener on the toolbar's animator, and the null
        // from showScreen clears it.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        toolbar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onBackPressed() {
        if (fragmentCallback != null && fragmentCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The conversation screen starts request 8 from this activity, so its result is handed on.
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // If the user switched screens before the result came back, the result is dropped.
        if (requestCode == 8 && screen instanceof ForumConversationBoxFragment) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // Topic taps from ForumTopicFragment land here and open in a browser.
        viewTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationOpened(Long moduleId, String conversationId) {
        ForumAccount account = applicationContext.forumManager.getAccount(moduleId);
        // Conversation taps open the same way, as a view intent on the conversation's URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ForumService.getConversationUrl(account, conversationId))));
    }
}
