/*
 * Cancels a scheduled task; NONE does nothing and stands for tasks that cannot be cancelled.
 */
package org.draridex.yurtp.platform;

public interface TaskHandle {
    TaskHandle NONE = () -> {
    };

    void cancel();
}
