/*
 * Runs a stored task whenever the click it is registered for fires; neither the dialog nor the
 * clicked button index passed to onClick is consulted.
 */
package com.obnomex.app.dialog.actions;

import android.content.DialogInterface;

import com.obnomex.p4p.core.ExecutorTask;

import kotlin.jvm.internal.Intrinsics;

public final class NeutralActionListener implements DialogInterface.OnClickListener {
    public final ExecutorTask neutralAction;

    public NeutralActionListener(ExecutorTask executorTask) {
        this.neutralAction = executorTask;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ExecutorTask executorTask = this.neutralAction;
        // A null task is caught here on each click, not when the listener is built.
        Intrinsics.checkNotNullParameter(executorTask, "$neutralAction");
        executorTask.execute2();
    }
}
