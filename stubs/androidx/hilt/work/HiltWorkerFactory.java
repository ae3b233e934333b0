// Stands in for androidx.hilt:hilt-work (1.0.x is not served): the WorkManager worker factory that
// builds each worker through the assisted factory the DI holds for its class name. For other classes
// it returns null, so WorkManager builds them itself.
package androidx.hilt.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.util.Map;

import javax.inject.Provider;

public final class HiltWorkerFactory extends WorkerFactory {
    private final Map<String, Provider<?>> workerFactories;

    HiltWorkerFactory(Map<String, Provider<?>> workerFactories) {
        this.workerFactories = workerFactories;
    }

    @Nullable
    @Override
    public ListenableWorker createWorker(@NonNull Context appContext, @NonNull String workerClassName,
                                         @NonNull WorkerParameters workerParameters) {
        Provider<?> factoryProvider = workerFactories.get(workerClassName);
        if (factoryProvider == null) {
            return null;
        }
        return ((WorkerAssistedFactory) factoryProvider.get()).create(appContext, workerParameters);
    }
}
