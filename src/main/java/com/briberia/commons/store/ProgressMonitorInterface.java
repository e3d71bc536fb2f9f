/*
 * Declares a contract for reporting a task's progress against a maximum, with note text, an
 * indeterminate mode and cancellation.
 */
package com.briberia.commons.store;

public interface ProgressMonitorInterface {
    void increaseProgress(int progressValue);

    int getProgress();

    void setMaximum(int max);

    int getMaximum();

    void setIndeterminate(boolean indeterminate);

    void setNote(String note);

    String getNote();

    void setNoteHeader(String noteHeader);

    boolean isCanceled();

    void cancel();

}
