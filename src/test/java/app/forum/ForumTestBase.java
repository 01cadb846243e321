package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServerStub;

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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
