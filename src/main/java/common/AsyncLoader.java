package common;

import android.os.AsyncTask;

/**
 * Base of the screens' background loads. It is an AsyncTask, so callers read Status, execute and
 * cancel it as such.
 */
public abstract class AsyncLoader<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
