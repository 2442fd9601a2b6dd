// Stand-in for com.banana.lib's FeedbackPrompt, outside code that is not available: shows nothing.
package com.banana.lib;

import android.app.Activity;

/**
 * The outside library's rate/feedback prompt, asked on BACK from the main screen.
 */
public class FeedbackPrompt {

    /**
     * Shows nothing and returns false, so BACK goes on to the exit dialog or finish(). True would
     * mean a prompt was shown and consumed BACK.
     */
    public static boolean show(Activity activity, int mode, String email, String appName) {
        return false;
    }
}
