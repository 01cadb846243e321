package app.forum;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.learn.excel.macros.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MainActivityTest extends ForumTestBase {

    @Test
    public void startsOnTheStubsForums() {
        server.addForum("1", "-1", "General");
        server.addForum("2", "-1", "Help");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(Arrays.asList("General", "Help"), texts(list, R.id.title));
    }
}
