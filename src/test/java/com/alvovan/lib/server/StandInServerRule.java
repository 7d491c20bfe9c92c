package com.alvovan.lib.server;

import com.alvovan.standin.StandInServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in AlvoVan server (stubs/com/alvovan/standin) with a fresh state before each test:
 * {@code @Rule public StandInServerRule server = new StandInServerRule();} then {@code server.get()}.
 */
public class StandInServerRule extends ExternalResource {

    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        try {
            server.setReachable(true);
        } catch (Exception ignored) {
        }
    }

    public StandInServer get() {
        return server;
    }
}
