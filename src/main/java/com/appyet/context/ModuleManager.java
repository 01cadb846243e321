/*
 * Builds the single forum module from resources and looks it up by id.
 */
package com.appyet.context;

import android.content.Context;
import android.content.res.Resources;

import com.appyet.data.Module;
import com.learn.excel.macros.R;

/**
 * The app's modules, from the settings: the forum module.
 */
public class ModuleManager {
    private final Module forumModule = new Module();

    public ModuleManager(Context context) {
        Resources resources = context.getResources();
        forumModule.id = resources.getInteger(R.integer.forum_module_id);
        forumModule.name = resources.getString(R.string.forum_module_name);
        forumModule.forumUrl = resources.getString(R.string.forum_url);
    }

    public Module getModule(long id) {
        // Any id other than the forum module's gives null.
        return id == forumModule.id ? forumModule : null;
    }
}
