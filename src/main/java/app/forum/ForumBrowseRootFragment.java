/*
 * Hosts a frame that, after the activity exists, adds a ForumBrowseFragment as a child under the
 * tag "ForumBrowseFragment", passing on the module id from this fragment's own arguments.
 * onCreateView must run before the posted runnable, because it stores the moduleId the child
 * receives, and onResume points the hosting MainActivity's fragment callback at this fragment.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.learn.excel.macros.R;

import callback.MainActivityCallback;
import util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    private long moduleId;
    private ApplicationContext applicationContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Handler handler = new Handler();
            // Posting with zero delay runs the child transaction on a later pass of the main
            // looper, after the current lifecycle callback has returned. The isAdded check drops
            // it if the fragment was detached in between.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    // Looking the child up by tag first means a host that already holds one, for
                    // example after being recreated, does not get a second copy.
                    if (fragment == null) {
                        // Add new fragment
                        fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);

                        // Retaining the child keeps its instance, and any state it holds, across
                        // activity recreation.
                        fragment.setRetainInstance(true);
                        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                        trans.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        trans.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get Args
        Bundle args = getArguments();
        // Needs an arguments bundle to be set; a missing "ModuleId" key yields 0, Bundle's
        // default.
        this.moduleId = args.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            this.setMenuVisibility(true);

            MainActivity mainActivity = (MainActivity) this.getActivity();
            // Each resume replaces the activity's callback so that it refers to this fragment. A
            // host that is not a MainActivity makes the cast fail, and that exception is only
            // logged.
            mainActivity.setFragmentCallback(new MainActivityCallback(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
