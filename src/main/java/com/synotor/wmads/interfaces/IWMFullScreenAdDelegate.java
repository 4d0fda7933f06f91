/*
 * Lets a show call obtain an Activity from its caller.
 */
package com.synotor.wmads.interfaces;

import android.app.Activity;

public interface IWMFullScreenAdDelegate {

    public Activity getActivity();
}
