package com.pririvia.zsibugay.atlas.googlesso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririvia.zsibugay.atlas.AppHost;
import com.pririvia.zsibugay.atlas.stubs.GoogleSignInService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AtlasGoogleSsoTest {
    private static final String CLIENT_ID = "1234-atlas.apps.googleusercontent.com";
    private final AppHost host = new AppHost();

    private AppHost.Call signIn(String clientId) throws Exception {
        return host.exec("AtlasGoogleSso", "signIn", clientId);
    }

    /** The plugin frees the next sign-in right after its answer is sent. */
    private void awaitAnswered() throws InterruptedException {
        AtomicBoolean signingIn = ReflectionHelpers.getField(host.plugin("AtlasGoogleSso"), "signingIn");
        for (int wait = 0; wait < 500 && signingIn.get(); wait++) Thread.sleep(10);
    }

    @Test
    public void signInAnswersTheGoogleIdTokenForTheClient() throws Exception {
        String token = new JSONObject(signIn(" " + CLIENT_ID + " ").ok()).getString("credential");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(CLIENT_ID, claims.getString("aud"));
    }

    @Test
    public void malformedClientIdsAreRefusedBeforeAnythingStarts() throws Exception {
        assertEquals("Google sign-in configuration is invalid.", signIn("").error());
        assertEquals("Google sign-in configuration is invalid.", signIn("1234-atlas.example.com").error());
        signIn(CLIENT_ID).ok();
    }

    @Test
    public void aSecondSignInWhileOneRunsIsRefusedAndTheFirstStillAnswers() throws Exception {
        AppHost.Call first = signIn(CLIENT_ID);
        assertEquals("Google sign-in is already in progress.", signIn(CLIENT_ID).error());
        assertTrue(first.ok().contains("credential"));
        awaitAnswered();
        signIn(CLIENT_ID).ok();
    }

    @Test
    public void aCancelAnswersCancelledAndFreesTheNextSignIn() throws Exception {
        GoogleSignInService.userCancelsNextSignIn();
        assertEquals("Google sign-in was cancelled.", signIn(CLIENT_ID).error());
        awaitAnswered();
        signIn(CLIENT_ID).ok();
    }
}
