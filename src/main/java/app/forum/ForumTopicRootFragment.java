package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.learn.excel.macros.R;

import callback.MainActivityCallback;

/**
 * Hosts a topic list mode of MainActivity as a child ForumTopicFragment in
 * R.id.forum_topic_root_frame, with its own arguments. Forums the list opens go to
 * R.id.forum_topic_root_frame or R.id.forum_browse_root_frame with back-stack entries, which Back
 * pops through MainActivityCallback.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setFragmentCallback(new MainActivityCallback(mainActivity, this));
    }
}
