/*
 * Created once per process before any activity, and screens cast getApplicationContext to reach
 * these shared fields. Fresco is initialised first. The services are then built in dependency
 * order, with forumManager depending on moduleManager.
 */
package com.appyet.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import analytics.Tracker;
import helper.ForumHelper;
import service.ForumService;

/**
 * The application: it starts Fresco and holds what the screens share.
 */
public class ApplicationContext extends Application {
    public ForumSession forumSession;
    public ModuleManager moduleManager;
    public ForumService forumManager;
    public ForumHelper forumHelper;
    public ThemeManager themeManager;
    public UiConfig uiConfig;
    public Tracker tracker;
    public ToolbarObserver toolbarObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);

        forumSession = new ForumSession();
        moduleManager = new ModuleManager(this);
        // Needs moduleManager, which must already be built.
        forumManager = new ForumService(moduleManager);
        forumHelper = new ForumHelper();
        themeManager = new ThemeManager(this);
        uiConfig = new UiConfig(this);
        tracker = new Tracker();
        toolbarObserver = new ToolbarObserver();
    }
}
