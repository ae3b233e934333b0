// Stands in for androidx.hilt:hilt-work (1.0.x is not served): the DI module's factory of the
// HiltWorkerFactory, given the assisted factories by worker class name.
package androidx.hilt.work;

import java.util.Map;

import javax.inject.Provider;

public final class WorkerFactoryModule_ProvideFactoryFactory {
    private WorkerFactoryModule_ProvideFactoryFactory() {
    }

    public static HiltWorkerFactory provideFactory(Map<String, Provider<?>> workerFactories) {
        return new HiltWorkerFactory(workerFactories);
    }
}
