package com.norvetix.android.qrad.apps;

import android.content.pm.PackageInfo;

import com.norvetix.android.qrad.QRADApplication;

/**
 * Finds the installed driver apps by keywords in their package names.
 */
public final class AppInitializer {

    public enum InstallState {
        APP_INSTALLED,
        APP_NOT_INSTALLED
    }

    public static final class AppInfo {
        public String packageName = "";
        public int versionCode = 0;
        public String versionName = "";
        public InstallState state = InstallState.APP_NOT_INSTALLED;
    }

    /** Lowest version code among the apps that lookup found; 0 before it found any. */
    private static int minVersion = 0;

    private AppInitializer() {}

    /**
     * The first installed package whose name contains every keyword, or an APP_NOT_INSTALLED info.
     */
    public static AppInfo lookup(String[] keywords) {
        AppInfo appInfo = new AppInfo();
        for (PackageInfo packageInfo : QRADApplication.getAppContext().getPackageManager().getInstalledPackages(0)) {
            boolean allKeywords = true;
            for (String keyword : keywords) {
                if (!packageInfo.packageName.toLowerCase().contains(keyword)) { allKeywords = false; }
            }
            if (allKeywords) {
                appInfo.packageName = packageInfo.packageName;
                appInfo.versionCode = packageInfo.versionCode;
                appInfo.versionName = packageInfo.versionName;
                appInfo.state = InstallState.APP_INSTALLED;
                if (minVersion == 0 || appInfo.versionCode < minVersion) { minVersion = appInfo.versionCode; }
                break;
            }
        }
        return appInfo;
    }

    public static int getMinVersion() {
        return minVersion;
    }
}
