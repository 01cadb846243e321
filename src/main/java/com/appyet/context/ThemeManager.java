package com.appyet.context;

import android.content.Context;
import android.content.res.Resources;

import com.learn.excel.macros.R;

/**
 * The theme from the settings: dark or light, and the colours of the action bar and the floating
 * button.
 */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean darkTheme;
    private final ThemeConfig themeConfig = new ThemeConfig();

    public ThemeManager(Context context) {
        Resources resources = context.getResources();
        darkTheme = resources.getBoolean(R.bool.dark_theme);
        themeConfig.ActionBarBgColor = resources.getString(R.string.action_bar_bg_color);
        themeConfig.FloatActionButtonBgColor = resources.getString(R.string.float_action_button_bg_color);
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }
}
