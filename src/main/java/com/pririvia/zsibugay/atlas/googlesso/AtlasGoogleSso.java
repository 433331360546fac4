/*
 * Bridges a Cordova "signIn" call to Android Credential Manager and returns a Google ID token to
 * the web layer. execute checks the client ID and claims a single-flight flag. beginSignIn then
 * builds and launches the request on the UI thread, and the asynchronous result goes to
 * finishWithCredential or to onError. The signingIn flag is the only shared state, and each
 * success or error path clears it so a later sign-in can start. On success the JavaScript side
 * receives an object whose "credential" field holds the ID token.
 */
package com.pririvia.zsibugay.atlas.googlesso;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AtlasGoogleSso extends CordovaPlugin {
    private static final String GOOGLE_CLIENT_SUFFIX = ".apps.googleusercontent.com";
    /**
     * Guards against overlapping requests: execute sets it, and each terminal path in beginSignIn,
     * its callback and finishWithCredential clears it.
     */
    private final AtomicBoolean signingIn = new AtomicBoolean(false);

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false for any other action lets Cordova report the action as unknown.
        if (!"signIn".equals(action)) return false;

        // A missing or blank argument trims to an empty string and fails the suffix check, so no
        // request is made; a value such as "123-abc.apps.googleusercontent.com" passes.
        String clientId = args.optString(0, "").trim();
        if (!clientId.endsWith(GOOGLE_CLIENT_SUFFIX)) {
            callbackContext.error("Google sign-in configuration is invalid.");
            return true;
        }
        // compareAndSet makes the check and the claim one atomic step, so two rapid calls cannot
        // both start a sign-in.
        if (!signingIn.compareAndSet(false, true)) {
            callbackContext.error("Google sign-in is already in progress.");
            return true;
        }

        cordova.getActivity().runOnUiThread(() -> beginSignIn(clientId, callbackContext));
        return true;
    }

    private void beginSignIn(String clientId, CallbackContext callbackContext) {
        try {
            final GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setServerClientId(clientId)
                .setFilterByAuthorizedAccounts(false)
                .build();
            final GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
            final CredentialManager manager = CredentialManager.create(cordova.getActivity());
            // The callbacks run on Cordova's thread pool, and the null cancellation signal means
            // the request cannot be cancelled from here.
            manager.getCredentialAsync(
                cordova.getActivity(),
                request,
                null,
                cordova.getThreadPool(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        finishWithCredential(result, callbackContext);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        signingIn.set(false);
                        if (error instanceof GetCredentialCancellationException) {
                            callbackContext.error("Google sign-in was cancelled.");
                            return;
                        }
                        callbackContext.error("Google sign-in could not be completed on this device.");
                    }
                }
            );
        } catch (Exception e) {
            // Clears the flag when building or launching the request throws synchronously, because
            // no callback will arrive to clear it.
            signingIn.set(false);
            callbackContext.error("Google sign-in could not start on this device.");
        }
    }

    private void finishWithCredential(GetCredentialResponse result, CallbackContext callbackContext) {
        try {
            final Credential credential = result.getCredential();
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                throw new IllegalStateException("Unexpected credential type.");
            }
            final GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
            final String token = googleCredential.getIdToken();
            if (token == null || token.trim().isEmpty()) {
                throw new IllegalStateException("Missing ID token.");
            }
            final JSONObject response = new JSONObject();
            response.put("credential", token);
            callbackContext.success(response);
        } catch (Exception e) {
            callbackContext.error("Google returned an invalid sign-in credential.");
        } finally {
            signingIn.set(false);
        }
    }
}
