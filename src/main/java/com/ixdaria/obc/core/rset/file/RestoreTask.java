/*
 * Marker type joining Task and QueuedTask for restore steps; it adds no methods, only constants.
 * ASK, SKIP_ALL and DELETE_ALL are the codes of a remembered delete answer, and the other three
 * fields take RestoreFileTask's static values when this interface is initialized.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.afc.util.Task;

/**
 * A step of a restore run (download, merge, post-restore work) as the restore queue runs it; the
 * steps decide by each other's type whether they may run side by side.
 */
public interface RestoreTask extends Task, QueuedTask
{
    /** Remembered answers to the delete question of a sync restore: ask each time, skip all, delete all. */
    int ASK = 0;
    int SKIP_ALL = 1;
    int DELETE_ALL = 2;

    /** The remembered overwrite answers that decide without asking, and the debug switch (RestoreFileTask's). */
    com.alrero.backupcmd.OverwriteChoice defaultState = RestoreFileTask.defaultState;
    com.alrero.backupcmd.OverwriteChoice fallbackState = RestoreFileTask.fallbackState;
    boolean DEBUG = RestoreFileTask.debugEnabled;
}
