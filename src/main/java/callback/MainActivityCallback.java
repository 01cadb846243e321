package callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * What MainActivity asks on Back while the fragment's screen shows: the fragment's child back stack
 * is popped when it has entries.
 */
public class MainActivityCallback {
    private final Fragment fragment;

    public MainActivityCallback(MainActivity mainActivity, Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns true when Back was taken here, false when the activity goes back as usual.
     */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }

        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() > 0) {
            children.popBackStack();
            return true;
        }
        return false;
    }
}
