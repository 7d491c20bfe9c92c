package com.alvovan.lib.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.standin.StandInServer;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The Volley/Gson requests of the library (RequestsManager through ContentManager): a malformed answer. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestsTest {

    /**
     * This class does not extend OnlineTestBase and reaches its server through get().
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** what a RequestListener got: a result, a failure text or a Volley error */
    static class Outcome implements RequestListener {
        /**
         * The three fields are volatile, so a callback made on another thread is seen by await's
         * loop.
         */
        volatile Object result;
        volatile String failure;
        volatile VolleyError error;

        public void onRequestSucceed(Object o) { result = o; }
        public void onRequestFailed(String s) { failure = s; }
        public void onRequestGetsVolleyError(VolleyError e) { error = e; }

        /**
         * Polls for up to 20 s and returns as soon as any of the three fields is non-null. Each
         * pass runs the main looper for 10 ms and sleeps 5 ms, so Volley's threads can progress.
         * It fails with "no answer" at the deadline.
         */
        Outcome await() {
            long end = System.currentTimeMillis() + 20000;
            while (result == null && failure == null && error == null) {
                assertTrue("no answer", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
            }
            return this;
        }
    }

    @Before
    public void loggedInAsTester() {
        Context context = RuntimeEnvironment.getApplication();
        // This class calls no resetSingletons, so ComplexPreferences is initialised here before
        // LoginManager uses it.
        ComplexPreferences.initWithContext(context, "SettingsWrapper", Context.MODE_PRIVATE);
        Account account = new Account();
        account.setUser_pk(server.get().account("tester").userPk);
        account.setToken(server.get().account("tester").token);
        LoginManager.getInstance().setCurrentAccount(account);
        // Clearing these means a non-null profile after the request could only come from its
        // answer.
        ContentManager.getInstance().setProfile(null);
        ContentManager.getInstance().setStickerPackList(null);
    }

    @Test
    public void answerThatIsNoJsonReachesTheErrorListener() {
        server.get().setMode(StandInServer.Mode.MALFORMED);
        Outcome outcome = new Outcome();
        ContentManager.getInstance().getProfileFromServer(outcome);
        outcome.await();
        // ParseError is Volley's error for an answer that could not be parsed.
        assertTrue(outcome.error instanceof ParseError);
        assertNull(ContentManager.getInstance().getProfile());
    }
}
