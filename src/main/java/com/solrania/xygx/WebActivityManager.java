/*
 * Lazily created singleton holding the MainActivity last passed from onCreate; getActivity returns
 * null before that, and a recreated activity replaces the older one.
 */
package com.solrania.xygx;

public class WebActivityManager {

    private static WebActivityManager instance;

    public static WebActivityManager getInstance() {
        if (null == instance)
            instance = new WebActivityManager();
        return instance;
    }

    private MainActivity mActivity;

    public MainActivity getActivity() {
        return mActivity;
    }

    public void setActivity(MainActivity webActivity) {
        this.mActivity = webActivity;
    }
}
