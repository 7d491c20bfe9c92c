package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.alvovan.lib.server.entities.StickerPack;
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
import java.util.ArrayList;

/** Volley/Gson requests of the library (RequestsManager through ContentManager) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestsTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** what a RequestListener got: a result, a failure text or a Volley error */
    static class Outcome implements RequestListener {
        volatile Object result;
        volatile String failure;
        volatile VolleyError error;

        public void onRequestSucceed(Object o) { result = o; }
        public void onRequestFailed(String s) { failure = s; }
        public void onRequestGetsVolleyError(VolleyError e) { error = e; }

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
        ComplexPreferences.initWithContext(context, "SettingsWrapper", Context.MODE_PRIVATE);
        Account account = new Account();
        account.setUser_pk(server.get().account("tester").userPk);
        account.setToken(server.get().account("tester").token);
        LoginManager.getInstance().setCurrentAccount(account);
        ContentManager.getInstance().setProfile(null);
        ContentManager.getInstance().setStickerPackList(null);
    }

    @Test
    public void likeThenProfileAnswerTellsTheAlbumIsLiked() {
        assertTrue(((com.alvovan.lib.server.responses.StandardResponse)
                likeOutcome(false).result).isSucceeded());
        Outcome profile = new Outcome();
        ContentManager.getInstance().getProfileFromServer(profile);
        profile.await();
        assertTrue(ContentManager.getInstance().getProfile().isAlbumLiked("12"));
        assertFalse(ContentManager.getInstance().getProfile().isAlbumLiked("13"));

        likeOutcome(true);
        Outcome after = new Outcome();
        ContentManager.getInstance().getProfileFromServer(after);
        after.await();
        assertFalse(ContentManager.getInstance().getProfile().isAlbumLiked("12"));
    }

    private Outcome likeOutcome(boolean unlike) {
        Outcome outcome = new Outcome();
        if (unlike) ContentManager.getInstance().unlikeAlbum(outcome, "12");
        else ContentManager.getInstance().likeAlbum(outcome, "12");
        return outcome.await();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stickerPacksAreParsedWithTheirStickers() {
        Outcome outcome = new Outcome();
        ContentManager.getInstance().getStickerPackList(outcome);
        ArrayList<StickerPack> packs = (ArrayList<StickerPack>) outcome.await().result;
        assertEquals(5, packs.get(0).getPk());
        assertEquals(3, packs.get(0).getStickers().size());
        assertTrue(packs.get(0).getStickers().get(0).getImage().endsWith("/5/1.png"));
    }

    @Test
    public void answerThatIsNoJsonReachesTheErrorListener() {
        server.get().setMode(StandInServer.Mode.MALFORMED);
        Outcome outcome = new Outcome();
        ContentManager.getInstance().getProfileFromServer(outcome);
        outcome.await();
        assertTrue(outcome.error instanceof ParseError);
        assertNull(ContentManager.getInstance().getProfile());
    }

    @Test
    public void facebookConnectPostsTheFormAndLogsIn() {
        LoginManager.getInstance().setCurrentAccount(null);
        Outcome outcome = new Outcome();
        ContentManager.getInstance().facebookConnect("fan@example.com", "4242", "fb-token", "Ann", "Lee",
                "female", "01/02/2003", outcome);
        outcome.await();
        StandInServer.Account created = server.get().account("facebook_4242");
        assertEquals("Ann", created.firstName);
        assertEquals(created.token, LoginManager.getInstance().getCurrentAccount().getToken());
        assertTrue(LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void passwordLoginOverTheHttpsClientTellsAWrongPassword() {
        LoginManager.getInstance().setCurrentAccount(null);
        final String[] failure = new String[1];
        com.alvovan.lib.managers.RequestsManager.getInstance().login("tester", "wrong-pass",
                new com.alvovan.lib.listeners.LoginListener() {
                    public void onRequestSucceed(Object o) { failure[0] = "succeeded"; }
                    public void onRequestFailed(String s) { failure[0] = s; }
                    public void onRequestGetsVolleyError(VolleyError e) { failure[0] = "volley"; }
                    public void alreadyLoggedOut() { }
                    public void alreadyLoggedIn() { }
                });
        assertEquals(RuntimeEnvironment.getApplication().getString(com.alvovan.lib.R.string.passwordDontMatch), failure[0]);
    }
}
