// Stand-in for React Native's AppearanceModule (React Native stand-in): applyColorScheme(style) applies the color
// scheme JS set as the app's night mode (AppCompat's values: -1 follow system, 1 no, 2 yes).
package com.facebook.react.modules.appearance;

public class AppearanceModule {
    public static volatile int defaultNightMode = -1;

    public static void applyColorScheme(String style) {
        switch (style) {
            case "dark":
                defaultNightMode = 2;
                break;
            case "light":
                defaultNightMode = 1;
                break;
            case "unspecified":
                defaultNightMode = -1;
                break;
            default:
                break;
        }
    }
}
