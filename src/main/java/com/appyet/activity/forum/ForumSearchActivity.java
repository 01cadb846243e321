/*
 * Hosts ForumTopicFragment in Search mode for the query in the intent. The fragment's arguments
 * copy the module id and query, so the fragment never reads the intent itself.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.ForumDisplayMode;
import com.learn.excel.macros.R;

import app.forum.ForumTopicFragment;

/**
 * Shows the topics matching ARG_SEARCH_QUERY, as ForumTopicFragment in Search mode. A tapped result
 * opens as it does in MainActivity.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        // The query doubles as the screen title.
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));

        // On a recreated activity the fragment manager restores the fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.search_frame, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // Uses the same selectedItem-based URL as MainActivity.
        MainActivity.viewTopic(this, moduleId, forumId, topicId);
    }
}
