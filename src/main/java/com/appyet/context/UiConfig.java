package com.appyet.context;

import android.content.Context;

import com.learn.excel.macros.R;

public class UiConfig {
    /**
     * 1 shows the search item in the menu, 2 the search entry in the app bar.
     */
    public int searchMode;

    public UiConfig(Context context) {
        searchMode = context.getResources().getInteger(R.integer.search_mode);
    }

    public int getSearchMode() {
        return searchMode;
    }
}
