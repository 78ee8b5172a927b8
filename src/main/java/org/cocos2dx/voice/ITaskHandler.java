/*
 * Callback contract taking a task id, flag, previous state and object.
 */
package org.cocos2dx.voice;

public interface ITaskHandler {
    public void handleTask(int taskId, int flag, int oldState, Object obj);

}
