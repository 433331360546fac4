/*
 * Tests the AtlasSecureToken plugin, which keeps an auth token and named values in the preferences
 * file opened below. The tests read that file directly to check that only ciphertext and IV
 * entries are stored, under auth_token_ and data_<name>_ keys. They cover trimming, blank refusal,
 * removal, bad names, calls that overlap on a fresh install, and wiping when decryption fails.
 */
package com.pririvia.zsibugay.atlas.securetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririvia.zsibugay.atlas.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtlasSecureTokenTest {
    private final AppHost host = new AppHost();
    /**
     * Opens the same preferences file the plugin writes, so its entries can be inspected here.
     */
    private final SharedPreferences stored =
            host.application.getSharedPreferences("com.pririvia.zsibugay.atlas.securetoken", Context.MODE_PRIVATE);

    private AppHost.Call token(String action, Object... args) throws Exception {
        return host.exec("AtlasSecureToken", action, args);
    }

    @Test
    public void setThenGetAnswersTheTrimmedTokenWhileNoPlainTextIsStored() throws Exception {
        token("set", "  eyJ.session-token  ").ok();
        assertEquals("eyJ.session-token", token("get").ok());
        // The plaintext must not appear anywhere in the whole map's string form.
        assertFalse(stored.getAll().toString().contains("session-token"));
        assertTrue(stored.contains("auth_token_ciphertext") && stored.contains("auth_token_iv"));
    }

    @Test
    public void blankTokenIsRefusedAndStoresNothing() throws Exception {
        assertEquals("Authentication token is required.", token("set", "   ").error());
        assertTrue(stored.getAll().isEmpty());
        // get with no stored token answers success with null.
        assertNull(token("get").ok());
    }

    @Test
    public void namedValuesRoundTripAndRemoveDataKeepsTheToken() throws Exception {
        token("set", "session").ok();
        // The name " notes " is trimmed to notes, as the getData call and the stored key show. The
        // value keeps its non-ASCII dash.
        token("setData", " notes ", "Grade 7 – Rizal").ok();
        assertEquals("Grade 7 – Rizal", token("getData", "notes").ok());
        assertTrue(stored.contains("data_notes_ciphertext"));
        token("removeData", "notes").ok();
        assertNull(token("getData", "notes").ok());
        assertEquals("session", token("get").ok());
    }

    @Test
    public void valuesSetAtOnceOnAFreshInstallStayReadable() throws Exception {
        // In each of 20 rounds, set and setData are both issued before either answer is awaited,
        // so they can overlap. Each round ends with remove, so the next one starts with an empty
        // store.
        for (int round = 0; round < 20; round++) {
            AppHost.Call set = token("set", "session");
            AppHost.Call setData = token("setData", "profile", "{}");
            set.ok();
            setData.ok();
            assertEquals("session", token("get").ok());
            assertEquals("{}", token("getData", "profile").ok());
            token("remove").ok();
        }
    }

    @Test
    public void removeClearsTheTokenAndEveryValue() throws Exception {
        token("set", "session").ok();
        token("setData", "profile", "{}").ok();
        token("remove").ok();
        assertTrue(stored.getAll().isEmpty());
        assertNull(token("get").ok());
        assertNull(token("getData", "profile").ok());
    }

    @Test
    public void badNamesAreRefused() throws Exception {
        // A name containing a slash and an empty name both get the same generic error, and nothing
        // is written.
        assertEquals("Secure token operation failed.", token("setData", "a/b", "x").error());
        assertEquals("Secure token operation failed.", token("getData", "").error());
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void ciphertextThatNoLongerDecryptsAnswersNullAndWipesTheStore() throws Exception {
        token("set", "session").ok();
        token("setData", "profile", "{}").ok();
        // Replacing the token's ciphertext with one that fails to decrypt makes get answer null
        // and wipes every entry, the profile value included. A later set still works.
        stored.edit().putString("auth_token_ciphertext", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertNull(token("get").ok());
        assertTrue(stored.getAll().isEmpty());
        token("set", "fresh").ok();
        assertEquals("fresh", token("get").ok());
    }
}
