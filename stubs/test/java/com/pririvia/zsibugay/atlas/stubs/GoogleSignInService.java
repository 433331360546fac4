/*
 * Stand-in for the Google sign-in service behind Android's credential manager, which cannot be
 * had here. It takes the platform CredentialManager's getCredential, where androidx.credentials
 * reaches it on Android 14 and later: a request carrying a GetGoogleIdOption is answered, once the
 * sign-in UI's turn on the main thread comes, with a Google ID token credential made from the
 * option's server client ID; the host's part of a test can play a user who cancels.
 */
package com.pririvia.zsibugay.atlas.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleSignInService {
    private static boolean userCancels;

    /** The next sign-in's user closes the account chooser. */
    public static void userCancelsNextSignIn() {
        userCancels = true;
    }

    public static void reset() {
        userCancels = false;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        boolean cancelled = userCancels;
        userCancels = false;
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(() -> {
            if (cancelled) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user cancelled."));
                return;
            }
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
                String clientId = GetGoogleIdOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
                GoogleIdTokenCredential google = new GoogleIdTokenCredential(
                        "learner@example.com", idToken(clientId), "Learner", null, null, null, null);
                callback.onResult(new GetCredentialResponse(new Credential(google.getType(), google.getData())));
                return;
            }
            callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google option."));
        }));
    }

    /** An unsigned JWT for the client: header.claims.signature, Base64url. */
    private static String idToken(String clientId) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims;
        try {
            claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("sub", UUID.randomUUID().toString()).put("email", "learner@example.com")
                    .put("iat", System.currentTimeMillis() / 1000).toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
