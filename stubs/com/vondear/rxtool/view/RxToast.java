// Stands in for RxTool's RxToast (RxTool is not served): a plain Android Toast shown through the app context given to init.
package com.vondear.rxtool.view;

import android.content.Context;
import android.widget.Toast;

public class RxToast {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void error(String message) {
        showToast(message);
    }

    public static void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
