/*
 * Holds static strings: an app data directory on external storage, an H5 app subpath and an app
 * id.
 */
package com.belronor;

import android.os.Environment;

public class HTMLPath {
    public static String directPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.example.lenovo.myapplication";
    public static String H5_Path = "/apps/H5C1D1F1B";
    public static String appId = "H5171B697";
}
