/*
 * Tests the AtlasPrinter plugin. print loads the HTML into a WebView with JavaScript off, waits
 * for the load to finish and then hands the page to the PrintManager, whose job names PrintService
 * records. The print helper checks that the call stays unanswered until the load completes.
 */
package com.pririvia.zsibugay.atlas.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pririvia.zsibugay.atlas.AppHost;
import com.pririvia.zsibugay.atlas.stubs.PrintService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AtlasPrinterTest {
    private final AppHost host = new AppHost();

    private void print(String expectedJob, Object... args) throws Exception {
        AppHost.Call call = host.exec("AtlasPrinter", "print", args);
        AppHost.idle();
        // Reads the plugin's private printWebView field.
        WebView page = ReflectionHelpers.getField(host.plugin("AtlasPrinter"), "printWebView");
        assertFalse(page.getSettings().getJavaScriptEnabled());
        String document = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The content must sit unchanged as the body of a doctype page.
        assertTrue(document.startsWith("<!doctype html>") && document.contains("<body>" + args[0] + "</body>"));
        // No answer may come before the page has loaded.
        assertFalse(call.answered());
        // This host's WebView has no engine: the test reports the finished load as one would.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://print.example/");
        call.ok();
        // Exactly one job is expected for this single load.
        assertEquals(List.of(expectedJob), PrintService.JOB_NAMES);
    }

    @Test
    public void printHandsTheLoadedPageToThePrintManagerUnderTheJobName() throws Exception {
        print("Inventory June", "<h1>Inventory</h1>", "Inventory June");
    }

    @Test
    public void printWithoutAJobNameUsesTheDefault() throws Exception {
        // Without a second argument the job name falls back to the default.
        print("ATLAS Inventory report", "<p>Stock</p>");
    }

    @Test
    public void blankContentIsRefused() throws Exception {
        // Whitespace-only content counts as blank and is refused before any job starts.
        assertEquals("Printable content is empty.", host.exec("AtlasPrinter", "print", "  ", "Job").error());
        assertTrue(PrintService.JOB_NAMES.isEmpty());
    }
}
