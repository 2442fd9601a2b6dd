// Stand-in for com.banana.lib's BackgroundInit, outside code that is not available: does nothing.
package com.banana.lib;

import android.app.Activity;

/**
 * Background start-up work of the outside library, run by MainActivity on a worker thread.
 */
public class BackgroundInit {

    /**
     * Does nothing; it must not touch views, as it runs off the main thread.
     */
    public static void run(Activity activity) {
    }
}
