package com.obnomex.p4p.core;

/**
 * The platform core of the process. AppInitializer sets it up once, before anything else of
 * App.onCreate runs.
 */
final class Core {

    static Core instance;

    private Core() {
    }

    static synchronized void init() {
        if (instance == null) {
            instance = new Core();
        }
    }
}
