/*
 * Receives progress from a long task: named subtasks, units of work done, and completion.
 */
package com.braterio.logfaces.server.core;

public interface ProgressMonitor {

    void subtask(String name);

    void worked(int amount);

    void done();

}
