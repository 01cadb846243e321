/*
 * Shows a paged list of forum topics for one module, and in some modes forum rows too.
 * LoadTopicsTask fetches each page in the background and TopicAdapter draws the rows. The display
 * mode from the arguments picks which forumManager query runs. The fields page, hasMore and
 * loading are shared by the task, the scroll listener and the refresh paths, and each refresh
 * resets page to -1 before starting a new task. Tapping a row opens a topic through the host's
 * OnForumSelectedListener or pushes another fragment into the parent fragment's child manager; the
 * context menu toggles subscriptions and shares links. Some hosts get a spacer header, so list
 * positions are shifted by headerCount before they index the adapter.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.appyet.context.Constants.ScreenKind;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.learn.excel.macros.R;
import common.AsyncLoader;
import helper.ColorTools;
import common.MenuIconTinter;
import model.Forum;
import model.ForumAccount;
import model.Topic;
import model.TopicItem;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;
import service.ForumService;
import service.ForumService.ActionResult;
import service.ForumService.ForumPage;
import util.ColorUtils;
import util.DateFormatter;
import util.DensityUtils;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnForumSelectedListener, which onAttach enforces. openForum
 * also needs this fragment to sit inside a parent fragment whose child manager owns the forum root
 * frames.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created by the first successful LoadTopicsTask and kept on the instance when the view is
     * rebuilt. Later pages are appended to it, and the refresh paths clear it before reloading
     * from page 0.
     */
    public TopicAdapter adapter;
    /**
     * Read from ARG_MODULE_ID in onActivityCreated and passed to every forumManager call as well
     * as to the sign-in, new-topic and search intents.
     */
    public long moduleId;
    /**
     * Optional argument, used only by the Participated, StartedBy and RepliedBy queries together
     * with userId.
     */
    public String userName;
    public String userId;
    /**
     * Optional argument, read only by the Search display mode.
     */
    public String searchQuery;
    public Module module;
    public ForumAccount currentUser;
    /**
     * The most recent load. The refresh menu item, swipe refresh and scroll paging start a new
     * task only when this is null or FINISHED, so these paths never overlap a running request.
     */
    public LoadTopicsTask loadTask;
    public TextView emptyView;
    public ObservableListView listView;
    /**
     * Non-clickable loading row below the list. It stays there while hasMore is true, is removed
     * after a short page, and is added again by a reload from the first page.
     */
    public View footerView;
    public ForumDisplayMode displayMode;
    public String forumId;
    public OnForumSelectedListener listener;
    /**
     * Null until onCreateOptionsMenu has run; the search entry click set up in onResume expands
     * it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public ApplicationContext appContext;
    /**
     * Cleared by a short page or by the unpaged modes, and set again by a reload from the first
     * page. It controls both the footer and scroll paging.
     */
    public boolean hasMore = true;
    /**
     * Set by LoadTopicsTask.onPreExecute and cleared after a page has been applied. The scroll
     * listener won't request another page while it is true.
     */
    public boolean loading = false;
    /**
     * Index of the last page applied, where -1 means none. The task asks for page + 1, so
     * resetting this to -1 makes the next load fetch page 0.
     */
    public int page = -1;
    /**
     * Number of rows requested per page. A result with fewer topics than this ends scroll paging.
     */
    public int pageSize = 20;
    public int startIndex = 0;
    /**
     * Created with the looper of the thread that builds the fragment. onRefresh uses it to stop
     * the swipe spinner after a fixed delay.
     */
    public final Handler handler = new Handler();
    /**
     * Set to 1 when onActivityCreated adds the spacer header, else 0. It is subtracted from list
     * positions to get adapter indexes.
     */
    public int headerCount;
    public MainActivity mainActivity;
    public FloatingActionButton fab;
    /**
     * Recomputed in onCreateOptionsMenu and true only in Browse mode. It gates the floating button
     * in onActivityCreated and in the scroll callbacks.
     */
    public boolean showFab = false;
    public MultiSwipeRefreshLayout swipeRefresh;
    public View headerView;

    /**
     * Resolves the actionBarSize theme attribute to pixels, giving -1 when it can't be resolved.
     * The TypedArray is recycled because it comes from a shared pool. Both the spacer header
     * height and the swipe indicator offset depend on this value.
     */
    public int getActionBarHeight() {
        int actionBarHeight;

        TypedValue tv = new TypedValue();
        int actionBarHeightAttr = R.attr.actionBarSize;
        int[] actionbarSizeTypedArrayIndexes = new int[]{actionBarHeightAttr};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionbarSizeTypedArrayIndexes);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    /**
     * Takes a raw list position, header included, and returns the row's view only while that
     * position is on screen, else null. ListView keeps child views only for visible rows, so
     * off-screen positions have no view to return.
     */
    public final View getVisibleChildView(int position) {
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                int wantedChild = position - listView.getFirstVisiblePosition();
                // Say, first visible position is 8, you want position 10, wantedChild will now be 2
                // So that means your view is child #2 in the ViewGroup:
                return listView.getChildAt(wantedChild);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    /**
     * Sets the progress bar to GONE when the fade ends, so it stays hidden after the animation
     * finishes. The start and repeat hooks do nothing.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Fades the shared progress bar out with the fade_out_fast animation, and FadeOutListener
     * hides it at the end. Nothing happens when the fragment currently has no view.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(com.learn.excel.macros.R.id.progress);

                Animation fadeout = AnimationUtils.loadAnimation(getActivity(), com.learn.excel.macros.R.anim.fade_out_fast);
                fadeout.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeout);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Chooses between a topic list and a forum browser for forumId. A forum that is not subOnly
     * and has no child forums opens a new ForumTopicFragment in Browse mode in
     * forum_topic_root_frame. A subOnly forum, or one with children, opens a ForumBrowseFragment
     * in forum_browse_root_frame unless currentForumId == forumId holds. Either way the fragment
     * is pushed on the parent's child back stack, so Back returns here. An unknown forum returns
     * without opening anything.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumAccount userAccount = appContext.forumManager.getAccount(moduleId);
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);

            if (forum == null) return;

            // true when another forum lists this one as its parent
            boolean isSubForum = false;
            // A subOnly forum skips the scan, because it goes to the browser whatever its children
            // are.
            if (!forum.subOnly) {
                for (Forum sf : userAccount.forums) {
                    if (sf.parentId.equals(forumId)) {
                        isSubForum = true;
                        break;
                    }
                }
            }

            if ((!forum.subOnly && !isSubForum) || currentForumId == forumId) {
                Fragment articleFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // The two targets read different argument keys: the ARG_ names here, and ForumId
                // and ModuleId for the browser below.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                articleFragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.learn.excel.macros.R.id.forum_topic_root_frame, articleFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the push go through even after the host has saved
                // its state; the transaction is then lost if the host is restored.
                transaction.commitAllowingStateLoss();
            } else {
                Fragment articleFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                articleFragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.learn.excel.macros.R.id.forum_browse_root_frame, articleFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * position is an adapter index. The "-1" passed as the current forum means the choice in
     * openForum rests on the forum's subOnly flag and its children.
     */
    public final void openForumItem(int position) {
        try {
            TopicItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * pos is an adapter index, and forum rows and missing items are ignored. The item is stored in
     * forumSession.selectedItem before the listener fires, so it is already there when the host
     * handles the selection.
     */
    public final void openTopicItem(int pos) {
        try {
            TopicItem item = adapter.getItem(pos);
            if (item == null) return;

            if (item.type == TopicItem.ItemType.Topic) {
                appContext.forumSession.selectedItem = item;
                listener.onForumSelected(moduleId, item.forumId, item.topicId);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Configures the SearchView taken from the search menu item, so it must run after searchView
     * is assigned in onCreateOptionsMenu. The view starts collapsed to an icon, gets its hint from
     * resources and uses the host activity's searchable config when a SearchManager exists. This
     * fragment becomes both its query listener and its close listener.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.learn.excel.macros.R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

                // Assign searchable info to SearchView
                searchView.setSearchableInfo(searchableInfo);
            }

            // Set listener for query text listener change
            searchView.setOnQueryTextListener(this);

            // Set listener for closing the search view
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * position is an adapter index, and only topic rows can be shared. The link comes from
     * ForumService.getTopicUrl. The title is the subject, and the body is the title, a blank line,
     * then the link, sent through a system chooser. Errors as well as exceptions are logged rather
     * than thrown.
     */
    public final void shareTopic(int position) {
        try {
            TopicItem item = adapter.getItem(position);

            if (item == null) return;

            if (item.type != TopicItem.ItemType.Topic) return;

            String link = ForumService.getTopicUrl(currentUser, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(com.learn.excel.macros.R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * With no view, the null dereference is caught and logged instead of reaching the caller.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(com.learn.excel.macros.R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Implemented by the host activity, which onAttach checks. openTopicItem calls it with the
     * chosen topic's forum id and topic id.
     */
    public interface OnForumSelectedListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Toggles the subscription of the topic at adapter index position on the server. If the call
     * fails, it undoes the row's flag. toggleSubscribe has already switched the row's icon before
     * this task starts.
     */
    public class SubscribeTask extends
            AsyncLoader<Void, Void, ActionResult> {
        public TopicItem subscribeItem;
        public int position;

        public SubscribeTask(int pos) {
            position = pos;
        }

        /**
         * Shows the progress bar, then captures the item. A missing item or a forum row cancels
         * the task instead of sending a request.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                TopicItem item = adapter.getItem(position);
                subscribeItem = item;

                if (item == null) {
                    cancel(false);
                    return;
                }
                if (item.type != TopicItem.ItemType.Topic) {
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ActionResult doInBackground(Void... params) {
            try {
                // isSubscribed is flipped before the server call, and toggleSubscribe has already
                // flipped the icon, so the row shows the new state at once. A failed result flips
                // it back and shows an error toast.
                if (subscribeItem.isSubscribed) {
                    subscribeItem.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, subscribeItem.topicId);
                } else {
                    subscribeItem.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, subscribeItem.topicId);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(ActionResult result) {
            // The fade runs even when the fragment is detached, because fadeOutProgressBar itself
            // checks for a view.
            fadeOutProgressBar();
            // A detached fragment has no activity for the toast, so the answer is dropped.
            if (!isAdded()) return;

            if (result == null || !result.success) {
                // Flipping back restores the state read before doInBackground, and
                // notifyDataSetChanged redraws the icon that toggleSubscribe had already changed.
                subscribeItem.isSubscribed = !subscribeItem.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(
                            getActivity(),
                            result.message,
                            Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(com.learn.excel.macros.R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Fetches the next page for the current display mode in the background. On the main thread it
     * turns the topics and forums into TopicItem rows appended to the adapter. Fetched lists are
     * kept in fields so that onPostExecute can read them. The success field holds the server's
     * verdict for StartedBy and RepliedBy, while the Boolean result only reports whether
     * doInBackground threw.
     */
    public class LoadTopicsTask extends AsyncLoader<Void, Void, Boolean> {
        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        public List<Topic> topics;
        public List<Forum> forums;
        public String errorMessage;
        /**
         * Stays true in every mode except StartedBy and RepliedBy, whose ForumPage result can set
         * it false.
         */
        public boolean success = true;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            // loading keeps onScroll from starting another page. The full-screen progress bar is
            // shown only while the list is empty; later pages rely on the footer. A reload from the
            // first page pages again.
            loading = true;
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
            if (adapter == null || adapter.getCount() == 0)
                showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Shadows the field and holds the page to fetch, one past the last page applied.
                // The field itself only moves in onPostExecute, after the rows are in.
                int page = ForumTopicFragment.this.page + 1;

                // Settings and the forum index are each loaded only while the account lacks them.
                // Loading the index first logs in with the stored account name and id when
                // forumManager has no session.
                if (currentUser.settings == null) {
                    appContext.forumManager.loadSettings(moduleId);
                }

                if (currentUser.forumIndex == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String username = appContext.forumHelper.getUserName(currentUser);
                        String userId = appContext.forumHelper.getUserId(currentUser);
                        appContext.forumManager.logIn(username, userId);
                    }

                    appContext.forumManager.loadForumIndex(moduleId);
                }

                // Browse fetches the ordinary page. On page 0 it also fetches the sticky (TOP) and
                // announcement (ANN) lists, each with the same page and pageSize.
                if (displayMode == ForumDisplayMode.Browse) {
                    if (page == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, page, pageSize);

                    // Subscribed forums are refreshed and listed only with the first page, so they
                    // appear once at the top of the list.
                    if (page == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == ForumDisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, page, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, page, pageSize);
                } else if (displayMode == ForumDisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, page, pageSize);
                } else if (displayMode == ForumDisplayMode.StartedBy) {
                    // StartedBy and RepliedBy return one unpaged ForumPage, so paging is turned
                    // off afterwards. A null ForumPage leaves topics null and success unchanged.
                    ForumPage<ArrayList<Topic>> forumPage = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (forumPage != null) {
                        topics = forumPage.data;
                        success = forumPage.success;
                        errorMessage = forumPage.message;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.RepliedBy) {
                    ForumPage<ArrayList<Topic>> forumPage = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (forumPage != null) {
                        topics = forumPage.data;
                        success = forumPage.success;
                        errorMessage = forumPage.message;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, page, pageSize, searchQuery);
                }

                // true only means no exception was thrown; empty or null results are handled in
                // onPostExecute.
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            try {
                // A detached fragment has no list to fill, so the fetched rows are dropped and
                // page does not advance.
                if (!isAdded()) return;

                // A ForumPage failure shows the server's message, if any, keeps any rows from
                // earlier pages visible, and leaves page where it was.
                if (!this.success) {
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(
                                appContext,
                                errorMessage,
                                Toast.LENGTH_LONG).show();

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    fadeOutProgressBar();
                    return;
                }

                if (success != null && success) {
                    // When nothing was fetched, page is left where it was, and the empty view is
                    // shown unless rows from earlier pages are there.
                    if (topics == null && forums == null) {
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        fadeOutProgressBar();
                        return;
                    }

                    // Moves page to the one just applied; the first fetch after a reset takes it
                    // from -1 to 0.
                    page++;

                    // Each sticky topic and then each announcement is inserted at index 0, which
                    // reverses each list and puts announcements above stickies. For example,
                    // stickies [A, B] and announcement [X] in front of regular [R] give [X, B, A,
                    // R]. Deleted ones are skipped, and the flags set here carry over into the
                    // rows.
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic topic : stickyTopics) {
                                if (topic.isDeleted) continue;

                                topic.isSticky = true;
                                topics.add(0, topic);
                            }
                        }

                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for (Topic topic : announcementTopics) {
                                if (topic.isDeleted) continue;

                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Forum rows, present only with the first Subscribed page, go ahead of the
                    // topic rows.
                    List<TopicItem> topicItems = new ArrayList<>();

                    if (forums != null && forums.size() > 0) {
                        for (Forum forum : forums) {
                            TopicItem item = new TopicItem();
                            item.type = TopicItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumTitle = forum.name;
                            item.forumDescription = forum.description;
                            item.hasNewPost = forum.hasNewPost;
                            item.forumLogoUrl = forum.logoUrl;

                            topicItems.add(item);
                        }
                    }

                    // Each Topic field is copied into a new TopicItem, which is what the adapter,
                    // the context menu and SubscribeTask work on.
                    for (Topic topic : topics) {
                        TopicItem item = new TopicItem();
                        item.type = TopicItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.hasNewPost = topic.hasNewPost;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorLoginName = topic.authorLoginName;
                        item.likeCount = topic.likeCount;
                        item.replyTime = topic.replyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.isApproved = topic.isApproved;
                        item.canClose = topic.canClose;
                        item.canDelete = topic.canDelete;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canRename = topic.canRename;
                        item.canApprove = topic.canApprove;
                        item.forumName = topic.forumName;

                        topicItems.add(item);
                    }

                    // The first page builds the adapter with the card layout for the current theme
                    // and uses topicItems as its backing list. Later pages are appended.
                    // setAdapter runs again when the list view was rebuilt and has no adapter yet.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext,
                                    com.learn.excel.macros.R.layout.forum_topic, topicItems, com.learn.excel.macros.R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext,
                                    com.learn.excel.macros.R.layout.forum_topic, topicItems, com.learn.excel.macros.R.layout.forum_topic_item_card_light);
                        }

                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(topicItems);

                        if (listView.getAdapter() == null)
                            listView.setAdapter(adapter);
                    }

                    // The size checked includes any sticky and announcement topics added above.
                    // With pageSize 20, a result of 12 ends paging and removes the footer, while a
                    // result of 20 keeps both.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // Visibility follows the adapter's whole count, including earlier pages, not
                    // just the rows from this page.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page, the list scrolls to the first row below the spacer
                    // header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    loading = false;
                    fadeOutProgressBar();
                } else {
                    // Reached when doInBackground threw. page does not advance, so the next
                    // attempt asks for the same page again.
                    Toast.makeText(getActivity(), getString(com.learn.excel.macros.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    fadeOutProgressBar();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Cached child lookups stored in each row's tag. Forum rows fill only forumIcon and
     * forumTitle; topic rows fill the rest.
     */
    public class ViewHolder {
        public ImageView forumIcon;
        public TextView forumTitle;
        public TextView topicTitle;
        public TextView replyCount;
        public TextView likeCount;
        public TextView viewCount;
        public ImageView breaker;
        public ImageView breaker2;
        public ImageView breaker3;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView replyIcon;
        public ImageView likeIcon;
        public ImageView viewIcon;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
    }

    /**
     * Renders two kinds of row from one list of TopicItem, keyed by ItemType: forum cards and
     * topic cards, each inflated for the current theme. Rows are reused by view type, so each
     * branch sets both states of every visibility, color and flag it touches, and a recycled row
     * shows nothing left over from its previous item.
     */
    public class TopicAdapter extends ArrayAdapter<TopicItem> {
        public int itemLayout;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        public TopicAdapter(Context context, int resource,
                            List<TopicItem> objects, int itemLayout) {
            super(context, resource, objects);
            // getView inflates its own layouts, so the resource passed to super is not what the
            // rows are built from.
            appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One type per ItemType constant. getItemViewType returns the ordinal, so the ordinals
         * must stay 0 and 1, and adding a constant needs a higher count here.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            final TopicItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Forum rows get a forum card with a title and an icon. When the account supports
            // unread state and is signed in, a forum with no new posts is dimmed to the footer
            // color instead of the title color.
            if (getItemViewType(position) == TopicItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;

                    if (v == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            // Inflated without a parent, so the list supplies the row's layout
                            // params when it adds the row.
                            v = inflater.inflate(com.learn.excel.macros.R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            v = inflater.inflate(com.learn.excel.macros.R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = (ImageView) v.findViewById(R.id.icon);
                        holder.forumTitle = (TextView) v.findViewById(R.id.title);
                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    TopicItem item = adapter.getItem(position);

                    holder.forumTitle.setText(item.forumTitle);

                    if (appContext.themeManager.isDarkTheme()) {
                        if (currentUser.supportsUnreadState() && currentUser.isSignedIn() && !item.hasNewPost) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_title));
                        }
                    } else {
                        if (currentUser.supportsUnreadState() && currentUser.isSignedIn() && !item.hasNewPost) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_title));
                        }
                    }

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } else {
                try {
                    ViewHolder holder;

                    if (v == null) {
                        v = inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) v.findViewById(com.learn.excel.macros.R.id.topictitle);
                        holder.replyCount = (TextView) v.findViewById(com.learn.excel.macros.R.id.reply_num);
                        holder.replyIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.reply_icon);
                        holder.breaker = (ImageView) v.findViewById(com.learn.excel.macros.R.id.breaker);
                        holder.likeCount = (TextView) v.findViewById(com.learn.excel.macros.R.id.like_num);
                        holder.likeIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.like_icon);
                        holder.breaker3 = (ImageView) v.findViewById(com.learn.excel.macros.R.id.breaker3);
                        holder.viewCount = (TextView) v.findViewById(com.learn.excel.macros.R.id.view_num);
                        holder.viewIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.view_icon);
                        holder.breaker2 = (ImageView) v.findViewById(com.learn.excel.macros.R.id.breaker2);
                        holder.subscribeIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) v
                                .findViewById(com.learn.excel.macros.R.id.topicauthor);
                        holder.shortContent = (TextView) v.findViewById(com.learn.excel.macros.R.id.shortcontent);
                        holder.topicTime = (TextView) v.findViewById(com.learn.excel.macros.R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) v.findViewById(com.learn.excel.macros.R.id.usericon);
                        holder.stickyIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.topic_sticky);
                        holder.announceIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.topic_ann);
                        holder.closeIcon = (ImageView) v.findViewById(com.learn.excel.macros.R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) v.findViewById(com.learn.excel.macros.R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) v.findViewById(com.learn.excel.macros.R.id.forumtitle);

                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    final TopicItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        if (currentUser.supportsUnreadState() && currentUser.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_title));
                        }
                    } else {
                        if (currentUser.supportsUnreadState() && currentUser.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_title));
                        }
                    }

                    // The strike-through bit is set or cleared with bit operations, so the other
                    // paint flags survive and a recycled row drops the strike-through of its
                    // previous item.
                    if (item.isDeleted)
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(com.learn.excel.macros.R.color.theme_light_footer));
                    }

                    // The author name falls back from authorName to authorDisplayName to
                    // authorLoginName, and is empty text when all three are null.
                    String username = item.authorName;
                    if (username == null) username = item.authorDisplayName;
                    if (username == null) username = item.authorLoginName;

                    if (username == null)
                        holder.topicAuthor.setText("");
                    else
                        holder.topicAuthor.setText(username);

                    // A count of zero or less hides both the number and its icon; a hidden like
                    // count also hides its separator, breaker3.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Uses the reply time, or the post time when there is none. It shows as a time
                    // of day when it falls on today and as a date otherwise, both in the device's
                    // default time zone.
                    Date date = item.replyTime;
                    if (date == null) date = item.postTime;

                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);

                        Date now = new Date();
                        if (DateFormatter.isSameDay(date, now))
                            holder.topicTime
                                    .setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                        else
                            holder.topicTime
                                    .setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                    } else {
                        // The time view stays visible with empty text, so it still counts toward
                        // the separators below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri avatarUri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(avatarUri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(com.learn.excel.macros.R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(com.learn.excel.macros.R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);

                    if (item.isSticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);

                    if (item.isAnnouncement)
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    else
                        holder.announceIcon.setVisibility(View.GONE);

                    // The separators between reply, view and time depend on how many of the three
                    // are visible. For a row with 5 replies and no views, reply and time are
                    // visible, count is 2 and time is not GONE, so breaker stays hidden and
                    // breaker2 shows. With all three visible both show, and with only one neither
                    // does.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int count = 0;

                    if (holder.replyCount.getVisibility() == View.VISIBLE) count += 1;
                    if (holder.viewCount.getVisibility() == View.VISIBLE) count += 1;
                    if (holder.topicTime.getVisibility() == View.VISIBLE) count += 1;

                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE &&
                                holder.viewCount.getVisibility() == View.VISIBLE &&
                                holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reflects isSubscribed, which SubscribeTask flips before its request and
                    // flips back if the request fails.
                    if (item.isSubscribed)
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.subscribeIcon.setVisibility(View.GONE);

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            return v;
        }

    }

    /**
     * pos is the raw list position from the context menu. The visible row is found with it, while
     * the adapter and SubscribeTask get pos - headerCount. The icon changes at once from the
     * current flag, and the task then flips the flag itself. If the row has scrolled out of view,
     * getVisibleChildView returns null, the exception is logged and the task never starts.
     */
    public final void toggleSubscribe(int pos) {
        try {
            TopicItem item = adapter.getItem(pos - headerCount);
            if (item.isSubscribed) {
                // 取消关注
                ImageView subscribeIcon = (ImageView) getVisibleChildView(pos).findViewById(com.learn.excel.macros.R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = (ImageView) getVisibleChildView(pos).findViewById(com.learn.excel.macros.R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            new SubscribeTask(pos - headerCount).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Runs after onViewCreated, so appContext from onCreate and the inflated view are both ready.
     * It reads the arguments and wires up the list, header, footer, floating button and listeners.
     * It then starts the first load, or, when this instance already has a finished task from an
     * earlier view, rebinds the kept adapter to the new list.
     */
    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            module = appContext.moduleManager.getModule(moduleId);
            currentUser = appContext.forumManager.getAccount(moduleId);
            // ARG_DISPLAY_MODE selects the query in LoadTopicsTask; openForum always passes
            // Browse.
            displayMode = (ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            if (args.containsKey("ARG_FORUM_ID"))
                forumId = args.getString("ARG_FORUM_ID");

            View root = getView();

            emptyView = (TextView) root.findViewById(com.learn.excel.macros.R.id.empty);

            listView = (ObservableListView) root.findViewById(com.learn.excel.macros.R.id.list);

            headerCount = 0;

            // In these two hosts, a clickable spacer header as tall as the action bar plus 4 dp
            // (54 dp in MainActivity) pushes the first row down. Adding it makes headerCount 1,
            // and every click and menu handler subtracts that before indexing the adapter.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;

                int dp = 4;

                if (getActivity() instanceof MainActivity)
                    dp += 50;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DensityUtils.dpToPx(appContext, dp)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) root.findViewById(com.learn.excel.macros.R.id.float_action_button);
            // A theme color string that fails to parse only skips the coloring. The pressed color
            // is the normal color darkened by 0.2.
            try {
                fab.setColorNormal(Color
                        .parseColor(appContext.themeManager
                                .getThemeConfig().FloatActionButtonBgColor));
                fab.setColorPressed(ColorTools.darken(Color
                                .parseColor(appContext.themeManager
                                        .getThemeConfig().FloatActionButtonBgColor),
                        0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // showFab starts false, so the button is hidden here on first creation, and
            // onCreateOptionsMenu then shows it in Browse mode.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Signed-out users are sent to sign in. Otherwise a new topic is started with request
            // code 4, which onActivityResult watches in order to reload.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!currentUser.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }

                }
            });

            // Both views stay hidden until a load result decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        com.learn.excel.macros.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        com.learn.excel.macros.R.color.main_text_light));
            }

            // getItemAtPosition takes the raw position, which the list maps past its header. The
            // helpers below want an adapter index, hence the subtraction.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    TopicItem item = (TopicItem) parent
                            .getItemAtPosition(position);
                    if (item.type == TopicItem.ItemType.Forum)
                        openForumItem(position - headerCount);
                    else
                        openTopicItem(position - headerCount);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Starts the next page when the last row comes into view, counting header and
                    // footer, while paging is on and nothing is loading. Only a task that has
                    // FINISHED is replaced here; a null loadTask does not start one from this
                    // path.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount
                                && !loading) {
                            if (loadTask != null
                                    && loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });

            // setup loading footer
            if (hasMore) {
                // The header and footer are added before any setAdapter call below, since older
                // ListView versions reject them once an adapter is set. The footer is skipped when
                // this instance has already found there is nothing more to load. It holds no
                // item, so it takes no clicks.
                footerView = LayoutInflater.from(getActivity())
                        .inflate(com.learn.excel.macros.R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // load topics
            if (loadTask != null) {
                // just refresh
                if (loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                    // This instance is back with a new view. The finished task's adapter, if any,
                    // is reattached, and the empty view shows when it has no rows. A task that is
                    // still running fills the new list itself when it posts, since listView now
                    // points at the new list.
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Request code 4 comes from the new topic screen. Result code 1 clears the rows and reloads
     * from page 0, so the new topic can appear in the list.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == 1) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that doesn't implement OnForumSelectedListener fails here, before any view
            // work, with a ClassCastException.
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Context menu picks are delivered to each fragment in turn, so a fragment the user can't see
     * returns false and leaves the pick to the visible one. info.position is the raw list
     * position: toggleSubscribe takes it as is, while shareTopic is given the adapter index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        try {
            if (item.getItemId() == com.learn.excel.macros.R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == com.learn.excel.macros.R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == com.learn.excel.macros.R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == com.learn.excel.macros.R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == com.learn.excel.macros.R.id.menu_jump_to_most_recent) {
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs before the view exists. appContext must be set here because onViewCreated and
     * onActivityCreated use it. mainActivity stays null in other hosts, which turns off toolbar
     * hiding in onUpOrCancelMotionEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * The menu header is the long-pressed row's title, skipped when null, as it is for forum rows.
     * The subscribe entry is hidden for signed-out users.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null)
                menu.setHeaderTitle(title);

            getActivity().getMenuInflater().inflate(
                    com.learn.excel.macros.R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeItem = menu.findItem(com.learn.excel.macros.R.id.menu_toggle_subscribe);

            if (!currentUser.isSignedIn()) {
                subscribeItem.setVisible(false);
            }

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Search ends up visible only inside MainActivity, and only for signed-in users or for guests
     * when the account allows guest search; in that case its SearchView is set up here. The
     * new-topic item and the floating button appear only in Browse mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.learn.excel.macros.R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(com.learn.excel.macros.R.id.menu_search);

            if (appContext.uiConfig.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            if (currentUser.isSignedIn() || currentUser.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();

                    setupSearchView();

                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            // update status
            MenuItem refreshMenuItem = menu.findItem(com.learn.excel.macros.R.id.menu_refresh);
            MenuItem addMenuItem = menu.findItem(com.learn.excel.macros.R.id.menu_new_thread);
            addMenuItem.setVisible(displayMode == ForumDisplayMode.Browse);

            showFab = (displayMode == ForumDisplayMode.Browse);
            if (showFab)
                fab.show(false);
            else
                fab.hide(false);

            // Icons are tinted white when white is the contrast color for the action bar
            // background, and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager
                    .getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(com.learn.excel.macros.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                addMenuItem.setIcon(com.learn.excel.macros.R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, addMenuItem, R.color.white);

                searchMenuItem.setIcon(com.learn.excel.macros.R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(com.learn.excel.macros.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, com.learn.excel.macros.R.color.grey600);

                addMenuItem.setIcon(com.learn.excel.macros.R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, addMenuItem, com.learn.excel.macros.R.color.grey600);

                searchMenuItem.setIcon(com.learn.excel.macros.R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.learn.excel.macros.R.color.grey600);
            }

            // The subscribe toggle is hidden in the options menu; subscribing is done from the row
            // context menu.
            MenuItem subscribeAddMenuItem = menu.findItem(com.learn.excel.macros.R.id.menu_toggle_subscribe);
            subscribeAddMenuItem.setVisible(false);

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the container doesn't supply layout params for the root
        // view.
        return inflater.inflate(com.learn.excel.macros.R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes the query and module id to ForumSearchActivity, then collapses the expanded search
     * field. Returning true marks the submit as handled, so SearchView does not launch its own
     * search.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        return true;
    }

    /**
     * Returning false leaves SearchView's default handling of typed text in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Refresh is ignored while a load is running. In Subscribed mode it first calls
     * clearSubscribedTopics for the module, then clears the rows and reloads. New thread follows
     * the same sign-in or compose choice as the floating button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == com.learn.excel.macros.R.id.menu_refresh) {
            if (loadTask == null
                    || loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                if (displayMode == ForumDisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Resetting page to -1 makes the new task fetch page 0, and its onPreExecute adds
                // the footer back if paging had ended.
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } else if (itemId == com.learn.excel.macros.R.id.menu_new_thread) {
            if (!currentUser.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled again each time the menu is prepared.
        MenuItem menuItem = menu.findItem(com.learn.excel.macros.R.id.menu_refresh);
        menuItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the screen view. When the host has a search entry view, clicking it expands the
     * search menu item, and the entry is visible only in search mode 2.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.tracker.trackScreen(ScreenKind.FeedArticleView);

        View searchEntry = getActivity().findViewById(com.learn.excel.macros.R.id.app_bar_search);
        if (searchEntry != null) {
            searchEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // searchMenuItem is null until onCreateOptionsMenu has run.
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiConfig.getSearchMode() == 2)
                searchEntry.setVisibility(View.VISIBLE);
            else
                searchEntry.setVisibility(View.GONE);
        }

        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The spinner stops a second later whether or not the load has finished. The reload itself
     * matches the refresh menu item and is skipped while a task is running.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null
                || loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
            if (displayMode == ForumDisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * When a drag ends, scrolling up hides the floating button, in Browse mode only, and in
     * MainActivity also hides the toolbar and tells toolbarObserver. Scrolling down shows them
     * again. Each change happens only when the current state differs, so the observer isn't
     * notified twice in a row.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {   // 上滑
            if (showFab) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {  // 下滑
            if (showFab) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {   // 上滑
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarObserver.onHidden();
                }
            } else if (scrollState == ScrollState.DOWN) {  // 下滑
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarObserver.onShown();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    /**
     * Sets up the pull-to-refresh container that calls onRefresh, with its spinner colors,
     * indicator offsets and a background color for the current theme.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup SwipeRefreshLayout
        swipeRefresh = (MultiSwipeRefreshLayout) view
                .findViewById(com.learn.excel.macros.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // All these values are pixels. The indicator's start and end offsets both sit below the
        // action bar height plus 50 dp, the same 50 dp the spacer header adds inside MainActivity.
        int startMargin = getResources().getDimensionPixelSize(com.learn.excel.macros.R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(com.learn.excel.macros.R.dimen.swipe_refresh_progress_bar_end_margin);

        int topOffset = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false, startMargin + topOffset, topOffset + endMargin);
        // Either the list or the empty view may be the one showing, so both are registered as
        // swipeable children and a pull works in both states.
        swipeRefresh.setSwipeableChildren(com.learn.excel.macros.R.id.list, com.learn.excel.macros.R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.learn.excel.macros.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.learn.excel.macros.R.color.main_background_light));
        }
    }
}
