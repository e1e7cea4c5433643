/*
 * Two static helpers: one kills the app's own process, the other shows a short toast from a string
 * resource.
 */
package com.common.uitl;

import android.content.Context;
import android.os.Process;
import android.widget.Toast;

public class Tool {

    /** Ends the app's process. */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }

    public static void ToastShow(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
