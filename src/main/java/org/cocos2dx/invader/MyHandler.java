package org.cocos2dx.invader;

import android.os.Handler;

/**
 * Invader's handler on the main thread; nothing in the Java side posts to it yet.
 */
public class MyHandler extends Handler {
}
