package com.appyet.context;

/**
 * Hears when a screen hides or shows the toolbar, and holds whether it shows.
 */
public class ToolbarObserver {
    public boolean toolbarShown = true;

    public void onHidden() {
        toolbarShown = false;
    }

    public void onShown() {
        toolbarShown = true;
    }
}
