/*
 * Lists the forums whose parentId equals the ForumId argument and opens the one tapped.
 * onViewCreated reads the arguments and wires the list. It then shows the forums this instance
 * already holds, or starts LoadForumsTask once. The task's onPostExecute filters the account's
 * forums into the forums field and calls showForums. Taps go through openForum, which uses
 * hasChildren to pick the next fragment. openForum commits into the parent fragment's child
 * manager, so this fragment only works as a child of a fragment whose layout has
 * R.id.forum_browse_root_frame.
 */
package app.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.learn.excel.macros.R;

import java.util.ArrayList;
import java.util.List;

import common.AsyncLoader;
import model.Forum;
import model.ForumAccount;
import util.ErrorLogger;

/**
 * The forum list: the top-level forums, or the children of the forum in the ForumId argument. A
 * tapped forum opens as ForumTopicFragment.openForum opens one: a forum with children, or a
 * sub-only one, in a new ForumBrowseFragment, a leaf as its topic list in Browse mode, each in
 * R.id.forum_browse_root_frame of the parent with a back-stack entry.
 */
public class ForumBrowseFragment extends Fragment {
    private long moduleId;
    private String forumId;
    private ApplicationContext applicationContext;
    private ForumAccount forumAccount;
    /**
     * Stays set after the first start, so a view rebuilt while the load runs does not start a
     * second one; onPostExecute then fills the list.
     */
    private LoadForumsTask loadTask;
    /**
     * The forums listed, kept with this instance when its view is made again.
     */
    private List<Forum> forums;
    private ListView listView;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest's application class to be ApplicationContext; any other
        // class makes it throw ClassCastException.
        this.applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(applicationContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light));

        Bundle args = getArguments();
        this.moduleId = args.getLong("ModuleId");
        // With no ForumId the list holds the forums whose parentId is "-1". For example, a forum
        // with parentId "-1" is listed at top level, and its own children are not.
        this.forumId = args.getString("ForumId", "-1");
        // hasChildren and LoadForumsTask both read this account's full forum list.
        this.forumAccount = applicationContext.forumManager.getAccount(moduleId);

        this.listView = (ListView) view.findViewById(R.id.list);
        this.emptyView = (TextView) view.findViewById(R.id.empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                openForum((Forum) parent.getItemAtPosition(position));
            }
        });

        // The forums field lives on the instance, so coming back through the back stack rebuilds
        // only the view and shows the same list without loading again.
        if (forums != null) {
            showForums();
        } else if (loadTask == null) {
            loadTask = new LoadForumsTask();
            loadTask.execute();
        }
    }

    /**
     * A linear scan of every forum of the account, run once per tap. Each parentId must be
     * non-null for equals to work.
     */
    private boolean hasChildren(Forum forum) {
        for (Forum child : forumAccount.forums) {
            if (child.parentId.equals(forum.id)) {
                return true;
            }
        }
        return false;
    }

    private void openForum(Forum forum) {
        Fragment fragment;
        Bundle args = new Bundle();
        String tag;
        // A subOnly forum is browsed even when it has no children. A forum with children is
        // browsed even when it is not subOnly. Only the rest open as topic lists.
        if (forum.subOnly || hasChildren(forum)) {
            fragment = new ForumBrowseFragment();
            // The two fragments read different keys: "ForumId"/"ModuleId" here, and the ARG_ names
            // for ForumTopicFragment.
            args.putString("ForumId", forum.id);
            args.putLong("ModuleId", moduleId);
            tag = "ForumBrowseFragment";
        } else {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
            tag = "ForumTopicFragment";
        }
        fragment.setArguments(args);

        // The transaction goes on the parent's child back stack, which MainActivityCallback pops
        // on Back.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    private void showForums() {
        // The spinner is hidden on both success and failure, because showForums is the only way
        // out of loading.
        getView().findViewById(R.id.progress).setVisibility(View.GONE);
        listView.setAdapter(new ForumAdapter(getActivity(), forums));
        // After a failed load the list is empty, so the empty text shows under the error toast.
        emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the forum's settings and index when the account has none yet, opening a server session
     * first when none is open.
     */
    private class LoadForumsTask extends AsyncLoader<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Settings are loaded only while the account has none, so later instances skip
                // this call.
                if (forumAccount.settings == null) {
                    applicationContext.forumManager.loadSettings(moduleId);
                }

                if (forumAccount.forumIndex == null) {
                    // A session is opened before the index is fetched; an open session is reused.
                    if (!applicationContext.forumManager.isLoggedIn()) {
                        applicationContext.forumManager.logIn(applicationContext.forumHelper.getUserName(forumAccount),
                                applicationContext.forumHelper.getUserId(forumAccount));
                    }
                    applicationContext.forumManager.loadForumIndex(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // The fragment may have been detached, or its view destroyed, while the load ran;
            // touching views then would fail.
            if (!isAdded() || getView() == null) {
                return;
            }

            // On failure the list stays empty rather than null, so showForums can still run.
            forums = new ArrayList<>();
            if (success) {
                for (Forum forum : forumAccount.forums) {
                    // For example, with forumId "12", only forums whose parentId is "12" are kept;
                    // the rest of the index is ignored.
                    if (forum.parentId.equals(forumId)) {
                        forums.add(forum);
                    }
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            showForums();
        }
    }

    private class ForumAdapter extends ArrayAdapter<Forum> {
        ForumAdapter(Context context, List<Forum> forums) {
            super(context, 0, forums);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // The theme is read for every row, but a recycled row keeps the card layout it was
            // first inflated with.
            boolean dark = applicationContext.themeManager.isDarkTheme();
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(
                        dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }

            // The same colour tints the title text and the icon.
            int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            TextView title = (TextView) row.findViewById(R.id.title);
            title.setText(getItem(position).name);
            title.setTextColor(color);
            ((ImageView) row.findViewById(R.id.icon)).setColorFilter(color);
            return row;
        }
    }
}
