package com.appyet.activity.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.learn.excel.macros.R;

import java.util.concurrent.Callable;

import common.AsyncLoader;
import service.ForumService.ActionResult;
import util.ErrorLogger;

/**
 * Runs one forum action of a screen off the main thread. Success closes the screen with the result
 * code; a refusal shows the server's message, or the standard error when it has none, and the screen
 * stays.
 */
class ForumActionTask extends AsyncLoader<Void, Void, ActionResult> {
    private final Activity activity;
    private final int resultCode;
    private final Callable<ActionResult> action;

    ForumActionTask(Activity activity, int resultCode, Callable<ActionResult> action) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.action = action;
    }

    @Override
    public ActionResult doInBackground(Void... params) {
        try {
            return action.call();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    @Override
    public void onPostExecute(ActionResult result) {
        if (result != null && result.success) {
            activity.setResult(resultCode);
            activity.finish();
        } else if (result != null && !TextUtils.isEmpty(result.message)) {
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        }
    }
}
