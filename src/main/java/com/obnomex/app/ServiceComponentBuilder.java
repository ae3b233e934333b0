/*
 * Builds the service component: service() stores a non-null Service, then build() checks that it
 * was set and returns a ServiceComponentImpl over the shared singleton component. Calling build()
 * before service() fails the builder requirement check, and a null service fails at once in
 * service().
 */
package com.obnomex.app;

import android.app.Service;

import java.util.Objects;

final class ServiceComponentBuilder implements dagger.hilt.android.internal.builders.ServiceComponentBuilder {
    private final ApplicationComponent singletonComponent;

    private Service service;

    ServiceComponentBuilder(ApplicationComponent singletonComponent, ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
    }

    @Override
    public dagger.hilt.android.internal.builders.ServiceComponentBuilder service(Service service) {
        this.service = Objects.requireNonNull(service);
        return this;
    }

    @Override
    public dagger.hilt.android.components.ServiceComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(service, Service.class);
        return new ServiceComponentImpl(singletonComponent, service);
    }
}
