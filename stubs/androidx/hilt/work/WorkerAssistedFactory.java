// Stands in for androidx.hilt:hilt-work (1.0.x is not served): builds one worker class with its
// injected dependencies. The app's generated DI implements it without a type argument.
package androidx.hilt.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public interface WorkerAssistedFactory {
    ListenableWorker create(Context appContext, WorkerParameters workerParameters);
}
