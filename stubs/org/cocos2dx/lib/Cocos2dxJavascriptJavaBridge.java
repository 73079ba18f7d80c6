package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the engine's script bridge, which is not rebuilt here: there is no script engine,
 * so the script it is handed is written to the log under this class's name.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
