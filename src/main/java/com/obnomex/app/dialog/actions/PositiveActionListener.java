/*
 * Calls a stored task's execute2 on every dialog click it receives, ignoring which button index
 * the dialog reports.
 */
package com.obnomex.app.dialog.actions;

import android.content.DialogInterface;

import com.obnomex.p4p.core.ExecutorTask;

import kotlin.jvm.internal.Intrinsics;

public final class PositiveActionListener implements DialogInterface.OnClickListener {
    public final ExecutorTask positiveAction;

    public PositiveActionListener(ExecutorTask executorTask) {
        this.positiveAction = executorTask;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ExecutorTask executorTask = this.positiveAction;
        // Because the check runs per click, constructing with a null task succeeds and the failure
        // appears only when the button is pressed.
        Intrinsics.checkNotNullParameter(executorTask, "$positiveAction");
        executorTask.execute2();
    }
}
