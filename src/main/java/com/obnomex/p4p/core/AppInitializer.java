package com.obnomex.p4p.core;

public class AppInitializer {

    /**
     * Core is initialized at most once here; later instances find Core.instance already set.
     */
    public AppInitializer() {
        // Initialize the core if it has not been set up yet
        if(Core.instance == null){
            Core.init();
        }
    }

}
