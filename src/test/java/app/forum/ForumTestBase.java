package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import com.appyet.context.ApplicationContext;
import com.learn.excel.macros.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServerStub;
import forumserver.ForumServerStub.User;

/**
 * Starts the forum server stand-in on loopback for each test, points the forum module at it and
 * runs background loads in place, so a test idles the main looper and sees their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected final ForumServerStub server = new ForumServerStub();
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.moduleManager.getModule(1).forumUrl = server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Adds the user to the server with the password "pw" and signs the forum module's account in as it.
     */
    protected User signedIn(String name) {
        User user = server.addUser(name, "pw");
        app.forumManager.signIn(1, name, "pw");
        return user;
    }

    /**
     * Runs what the main thread has due within a second: posted work, results and animations.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The screen MainActivity shows.
     */
    protected static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The fragment a screen shows in one of its frames.
     */
    protected static Fragment child(FragmentActivity activity, int frameId) {
        return screen(activity).getChildFragmentManager().findFragmentById(frameId);
    }

    protected static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Scrolls the list to its last row, which brings the loading footer below it into view.
     */
    protected static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        idle();
    }

    /**
     * Scrolls the row at the list position into view, below the row before it since the list
     * doesn't scroll to rows that take no clicks, and touches it down and up at its centre, as a
     * finger does, so the list itself decides whether that row takes a click.
     */
    protected static void tap(ListView list, int position) {
        list.setSelection(position - 1);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The texts of the views with this id in the list's rows, laid out on screen.
     */
    protected static List<String> texts(ListView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
