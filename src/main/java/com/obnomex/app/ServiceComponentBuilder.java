package com.obnomex.app;

import android.app.Service;

import java.util.Objects;

final class ServiceComponentBuilder implements e.b.b.e.b.d_2 {
    private final ApplicationComponent singletonComponent;

    private Service service;

    ServiceComponentBuilder(ApplicationComponent singletonComponent, ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
    }

    /**
     * A null service throws NullPointerException at once. Returns this, so build() can be chained
     * after it.
     */
    @Override
    public e.b.b.e.b.d_2 a(Service service) {
        this.service = Objects.requireNonNull(service);
        return this;
    }

    @Override
    public e.b.b.c.d_2 build() {
        d.e.d.a.e(service, Service.class);
        return new ServiceComponentImpl(singletonComponent, service);
    }
}
