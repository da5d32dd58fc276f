package com.prinotra.android.YouFace;

/**
 * Holds the debug listener of the GL filter code (beta builds set it).
 */
public class GLFUtil {
    public interface DebugListener {
        void onError(Exception e);
        void onLog(String tag, String msg);
    }

    public static DebugListener debugListener = null;

    public static void setDebugListener(DebugListener listener) {
        debugListener = listener;
    }
}
