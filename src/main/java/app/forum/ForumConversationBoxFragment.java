/*
 * Shows a paged list of forum conversations for one module, loading each page in a background
 * LoadConversationsTask and adding its rows to a ConversationAdapter. The calls share page (the
 * index of the last page loaded, -1 before any), hasMore, the footer view and the current
 * loadTask. A first load in onActivityCreated, scrolling to the end, the refresh item and a result
 * from the new-conversation screen all start a task; the last two clear the rows and reset page to
 * -1 first. Tapping a row stores the conversation in the forum session and notifies the hosting
 * activity, which must implement ConversationListener. onCreate must run before onActivityCreated,
 * which reads applicationContext.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.excel.macros.R;

import model.Conversation;
import model.ConversationPage;
import model.ForumAccount;
import util.ColorUtils;
import util.DateFormatter;
import util.DensityUtils;
import util.ErrorLogger;
import service.ForumService;
import common.AsyncLoader;
import common.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    /**
     * Callback the hosting activity must implement: onAttach casts the activity to it, and
     * selectConversation calls it with the module and conversation id.
     */
    public interface ConversationListener {
        public void onConversationOpened(Long moduleId, String conversationId);
    }

    /**
     * Sets the progress bar to GONE when its fade-out animation ends, so it stops taking layout
     * space.
     */
    private class FadeOutListener implements Animation.AnimationListener {
        ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private long moduleId;
    private ForumAccount forumAccount;

    /**
     * Index of the last page loaded, where -1 means none, so the next task asks for page + 1 = 0.
     * onPostExecute raises it only after a successful page.
     */
    private int page = -1;
    /**
     * Rows requested per page. A page with fewer rows marks the end of the list: asking for 20 and
     * getting 13 sets hasMore to false.
     */
    private int pageSize = 20;
    /**
     * Once false, scrolling to the end no longer starts a load and the loading footer is removed,
     * until a reload from the first page.
     */
    private boolean hasMore = true;
    /**
     * The scroll listener reads this before starting another load, and onPostExecute clears it
     * after a successful page.
     */
    private boolean loading = false;
    /**
     * Loading row at the end of the list. It is kept in this field so it can be removed when
     * paging stops and added back on a reload.
     */
    private View footerView;

    private ApplicationContext applicationContext;
    private ListView listView;
    private TextView emptyView;
    private ConversationAdapter adapter;
    /**
     * The latest load. Its status decides whether onActivityCreated reuses results already
     * fetched, and whether scrolling or refresh may start another load.
     */
    private LoadConversationsTask loadTask;

    /**
     * Reads the actionBarSize attribute from the activity's theme, in pixels, or -1 if the
     * attribute is not resolved.
     */
    public int getActionBarSize() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    private ConversationListener listener;

    /**
     * Fades the progress bar out instead of hiding it at once; FadeOutListener removes it when the
     * animation ends. Nothing happens once the view is gone.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * List positions count the spacer header added in onActivityCreated. Position 1 is therefore
     * the first conversation, at adapter index 0.
     */
    private void selectConversation(int position) {
        Conversation conversation = adapter.getItem(position - 1);

        // Stored in the shared forum session before the listener is called, so it is already set
        // when the listener runs.
        applicationContext.forumSession.selectedConversation = conversation;
        listener.onConversationOpened(moduleId, conversation.id);
    }

    private void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        try {
            // action bar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Get arguments
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            this.forumAccount = applicationContext.forumManager.getAccount(this.moduleId);

            this.emptyView = (TextView) view.findViewById(R.id.empty);
            // The empty text and the list both start hidden. A restored adapter or the task's
            // result then decides which one shows.
            emptyView.setVisibility(View.GONE);
            if (applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            this.listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Blank header as tall as the action bar plus 2 dp, which pushes the first
            // conversation below that height. It shifts every list position by one, which
            // selectConversation allows for.
            View headerView = new View(this.getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarSize()
                    + DensityUtils.dpToPx(applicationContext, 2)));
            headerView.setMinimumHeight(this.getActionBarSize());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    selectConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    if (ForumConversationBoxFragment.this.hasMore == false) {
                        return;
                    }

                    if (visible > 0 && total > 0) {
                        // True when the last visible row is the last row of the list, header and
                        // footer included. For example, first 8, visible 12 and total 20 means row
                        // 19 is on screen.
                        if (first + visible == total) {
                            // Load more
                            if (!ForumConversationBoxFragment.this.loading && ForumConversationBoxFragment.this.loadTask != null &&
                                    ForumConversationBoxFragment.this.loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                                // A new page starts only when a previous task exists and has
                                // finished, so scrolling does not start a second load while one is
                                // running.
                                ForumConversationBoxFragment.this.loadTask = new LoadConversationsTask();
                                ForumConversationBoxFragment.this.loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });

            if (hasMore) {
                // Added before any adapter is set below, since older platform versions do not
                // allow a footer after setAdapter. It holds no conversation, so it takes no clicks.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task left from an earlier view of this same fragment instance means data was
            // already fetched. Once it has finished, its adapter is bound to the new ListView
            // instead of loading again; a task still running binds its rows when it ends.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            listView.setAdapter(adapter);

                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);

                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached when the finished task created no adapter, for example after a
                        // failed first load. The list gets a null adapter and the empty text
                        // shows.
                        listView.setAdapter(this.adapter);

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // No task yet, so the first load starts and fetches page 0.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 is the one used to start the new-conversation screen. Result code 1
        // clears the current rows and reloads from the first page.
        if (requestCode == 8) {
            if (resultCode == 1) {
                if (this.adapter != null) {
                    this.adapter.clear();
                    this.adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Start task
                this.page = -1;
                this.loadTask = new LoadConversationsTask();
                this.loadTask.execute();

                return;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (ConversationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Has Option Menu
        this.setHasOptionsMenu(true);

        // Cached here because onActivityCreated, the menu code, the task and the tap handler all
        // read it.
        this.applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            // Get Refresh and New Conversation Menus
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem itemNewConversation = menu.findItem(R.id.menu_new_conversation);

            // Tint icons according to the action bar background color
            if (ColorUtils.getContrastColor(applicationContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(applicationContext, itemRefresh, R.color.white);
                itemNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(applicationContext, itemNewConversation, R.color.white);
            } else {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(applicationContext, itemRefresh, R.color.grey600);
                itemNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(applicationContext, itemNewConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh is ignored while a load is running. Otherwise the rows are cleared and
                // page is reset to -1, so the new task fetches page 0.
                if (this.loadTask == null || (this.loadTask != null && this.loadTask.getStatus() == AsyncLoader.Status.FINISHED)) {

                    if (this.adapter != null) {
                        this.adapter.clear();
                        this.adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // Start task
                    this.page = -1;
                    this.loadTask = new LoadConversationsTask();
                    this.loadTask.execute();
                }

                break;
            case R.id.menu_new_conversation:
                // Without a signed-in account the sign-in screen opens instead. It is started from
                // the application context with plain startActivity, so no result comes back here.
                if (!this.forumAccount.isSignedIn()) {
                    Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    applicationContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Started through the activity with request code 8, the code that
                    // onActivityResult checks.
                    getActivity().startActivityForResult(intent, 8);
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enable Refresh Menu
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Fetches page + 1 off the main thread. The UI-thread callbacks then add the rows, advance
     * page, update hasMore and the footer, and switch between the list and the empty text.
     */
    private class LoadConversationsTask extends AsyncLoader<Void, Void, ForumService.ForumPage<ConversationPage>> {

        public LoadConversationsTask() {
        }

        @Override
        public void onPreExecute() {
            // A reload from the first page, by refresh or after a new conversation, pages again.
            if (page == -1 && !hasMore) {
                hasMore = true;
                // The footer was removed when paging stopped, so it is added back to show loading
                // again.
                listView.addFooterView(footerView, null, false);
            }
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public ForumService.ForumPage<ConversationPage> doInBackground(Void... params) {
            try {
                // Any exception becomes a null result, which onPostExecute treats as a failure and
                // reports with the standard error message.
                return applicationContext.forumManager.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ForumPage<ConversationPage> result) {
            // Check if fragment is still added to activity
            if (!isAdded()) {
                // Results that arrive after the fragment has left its activity are dropped,
                // because getString and the toast need it attached.
                return;
            }

            if (result != null && result.success && result.data != null && result.data.conversations != null
                    && result.data.conversations.size() >= 0) {
                // page advances only on success, so a failed request asks for the same page again
                // next time.
                page++;

                // The first successful page creates the adapter around the returned list, using
                // the card layout that matches the theme. Later pages are appended to it.
                if (adapter == null) {
                    if (applicationContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }

                    ForumConversationBoxFragment.this.listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // A new ListView created after the view was rebuilt may have no adapter yet,
                    // so it is bound here.
                    if (ForumConversationBoxFragment.this.listView.getAdapter() == null) {
                        ForumConversationBoxFragment.this.listView.setAdapter(adapter);
                    }
                }

                // A short page ends paging. With pageSize 20, a page of 20 keeps hasMore true,
                // while a page of 7 sets it false and removes the footer.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (hasMore == false) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page the list moves to the first row below the spacer header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgress();
            } else {
                // Rows from earlier pages stay. The empty text shows only when there are none.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String errorMessage;
                // A non-empty message from the result is shown as given; otherwise the generic
                // error string is used.
                if (result != null && result.message != null && result.message.length() > 0) {
                    errorMessage = result.message;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }

            // Runs for both outcomes, so the progress bar is also hidden after a failure.
            fadeOutProgress();
        }

    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row does not look them up again.
     */
    private class ConversationViewHolder {
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
    }

    /**
     * Draws each conversation as a card from the dark or light layout passed in as layoutResID.
     * textViewResourceId goes only to ArrayAdapter, because getView inflates layoutResID instead.
     */
    private class ConversationAdapter extends ArrayAdapter<Conversation> {

        private List<Conversation> conversations;
        private ApplicationContext applicationContext;
        private LayoutInflater inflater;
        private int layoutResID;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int layoutResID) {
            super(context, textViewResourceId, conversations);
            this.applicationContext = (ApplicationContext) context.getApplicationContext();
            // Keeps the same list that ArrayAdapter wraps, so rows appended with addAll are also
            // reached through conversations.get.
            this.conversations = conversations;
            this.layoutResID = layoutResID;
            this.inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ConversationViewHolder holder;

                // Recycled rows reuse the holder stored in their tag; only new rows are inflated
                // and have their views looked up.
                if (convertView == null) {
                    // This a new view we inflate the new layout
                    convertView = this.inflater.inflate(this.layoutResID, null, false);
                    holder = new ConversationViewHolder();

                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                Conversation conversation = conversations.get(position);

                String iconUrl = null;
                String displayName = null;
                // The author's avatar URL and username come from the participants map, keyed by
                // author. The username is stored as raw bytes and decoded with the platform's
                // default charset.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.author)) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.participants.get(conversation.author);
                        if (userInfo.containsKey("icon_url")) {
                            iconUrl = (String) userInfo.get("icon_url");
                        }

                        if (userInfo.containsKey("username")) {
                            displayName = new String((byte[]) userInfo.get("username"));
                        }
                    }
                }

                // With a URL, Fresco loads the image and reuses the row's previous controller.
                // Without one, a default avatar that matches the theme is shown.
                if (iconUrl != null && iconUrl.length() > 0) {
                    // Load Image
                    Uri uri = Uri.parse(iconUrl);
                    DraweeController imageController = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
                    holder.avatarView.setController(imageController);
                } else {
                    if (applicationContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Without a username, the raw author value is shown.
                if (displayName == null) {
                    displayName = conversation.author;
                }

                holder.authorView.setText(displayName);

                // Conversations from today show only a time and older ones a date, both in the
                // device's time zone. A missing date leaves the field blank but still visible.
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (DateFormatter.isSameDay(conversation.date, new Date())) {
                        holder.timeView.setText(DateFormatter.formatTime(applicationContext, conversation.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatter.formatDate(applicationContext, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colors are set on every bind because a recycled row keeps whatever it was given
                // before.
                if (applicationContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Show Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    // A row with no title hides the title view, so the row keeps no blank line for
                    // it.
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // If binding throws, the row is still returned, and a recycled row may keep content
            // from its previous use.
            return convertView;
        }
    }
}
