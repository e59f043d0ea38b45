/*
 * Holds one boolean run flag behind synchronized accessors, so threads sharing an instance see
 * each other's updates.
 */
package com.garsavo.opmw.containers;

public class TaskLock {
    private boolean canRun;

    public TaskLock(boolean startRun) {
        this.canRun = startRun;
    }

    public synchronized boolean canRun() {
        return this.canRun;
    }

    public synchronized void setCanRun(boolean canRun) {
        this.canRun = canRun;
    }
}
