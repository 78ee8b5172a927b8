/*
 * Declares an empty public class in the facebook package.
 */
package org.cocos2dx.facebook;

public class FacebookSDKUtils {
}
