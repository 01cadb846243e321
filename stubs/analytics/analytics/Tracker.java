package analytics;

import com.appyet.context.Constants.ScreenKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service behind ApplicationContext.tracker: it sends nothing and only
 * records the screens reported to it.
 */
public class Tracker {
    public final List<ScreenKind> screens = new ArrayList<>();

    public void trackScreen(ScreenKind screen) {
        screens.add(screen);
    }
}
