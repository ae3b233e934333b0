/*
 * Runs a stored task when the dialog it is registered on is cancelled, so the cancel path can
 * share a task object with click listeners.
 */
package com.obnomex.app.dialog.actions;

import android.content.DialogInterface;

import com.obnomex.p4p.core.ExecutorTask;

import kotlin.jvm.internal.Intrinsics;

public final class CancelActionListener implements DialogInterface.OnCancelListener {
    public final ExecutorTask cancelledAction;

    public CancelActionListener(ExecutorTask executorTask) {
        this.cancelledAction = executorTask;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        ExecutorTask executorTask = this.cancelledAction;
        // The null check is on the stored field, so a null task passed to the constructor fails
        // only at cancel time.
        Intrinsics.checkNotNullParameter(executorTask, "$cancelledAction");
        executorTask.execute2();
    }
}
