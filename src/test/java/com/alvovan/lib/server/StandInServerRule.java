package com.alvovan.lib.server;

import com.alvovan.standin.StandInServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in AlvoVan server (stubs/com/alvovan/standin) with a fresh state before each test, and resets
 * the app's singletons as a new process has them:
 * {@code @Rule public StandInServerRule server = new StandInServerRule();} then {@code server.get()}.
 */
public class StandInServerRule extends ExternalResource {

    private StandInServer server;

    /** also a fresh start of the app: the singletons an earlier test left are made again (OnlineTestBase.resetSingletons) */
    @Override
    protected void before() throws Throwable {
        // A fresh server state for each test, started before the singletons are remade.
        server = StandInServer.start();
        OnlineTestBase.resetSingletons();
    }

    @Override
    protected void after() {
        try {
            // A test that made the server unreachable must not leave it that way. A failure here
            // is ignored so it can't hide the test's own result.
            server.setReachable(true);
        } catch (Exception ignored) {
        }
    }

    public StandInServer get() {
        return server;
    }
}
