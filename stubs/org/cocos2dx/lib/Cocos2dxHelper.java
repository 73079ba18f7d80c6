package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the engine's Cocos2dxHelper, which is not rebuilt here: it holds the activity that
 * the host registered, and one background thread stands for the GL thread.
 */
public class Cocos2dxHelper {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor();
    private static Activity activity;

    public static void init(Activity activity) {
        Cocos2dxHelper.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
