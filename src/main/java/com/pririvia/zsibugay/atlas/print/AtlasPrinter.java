/*
 * Renders an HTML fragment sent from JavaScript into an off-screen WebView and, once that page has
 * loaded, hands it to the Android print service as a print job. The "print" action checks its
 * input on the calling thread, then does all WebView work on the UI thread. printWebView holds the
 * one live renderer, which a new request or a plugin reset destroys.
 */
package com.pririvia.zsibugay.atlas.print;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public final class AtlasPrinter extends CordovaPlugin {
    /**
     * Kept as a field so the WebView outlives execute until its page finishes loading.
     */
    private WebView printWebView;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"print".equals(action)) return false;
        final String html = args.optString(0, "");
        final String jobName = args.optString(1, "ATLAS Inventory report");
        // A blank or whitespace-only first argument is rejected before any WebView is made, and so
        // is a missing one, since it defaults to empty.
        if (html.trim().isEmpty()) {
            callbackContext.error("Printable content is empty.");
            return true;
        }
        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (printWebView != null) printWebView.destroy();
                printWebView = new WebView(cordova.getActivity());
                printWebView.getSettings().setJavaScriptEnabled(false);
                printWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        PrintManager manager = (PrintManager) cordova.getActivity().getSystemService(Context.PRINT_SERVICE);
                        if (manager == null) {
                            callbackContext.error("Android print service is unavailable.");
                            return;
                        }
                        // The adapter is created only after loading finishes, so the job sees the
                        // complete page; success is reported as soon as the job is handed to the
                        // print manager.
                        PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
                        manager.print(jobName, adapter, new PrintAttributes.Builder().build());
                        callbackContext.success();
                    }
                });
                printWebView.loadDataWithBaseURL("https://print.example/", printableDocument(html), "text/html", "UTF-8", null);
            } catch (Exception error) {
                callbackContext.error("The report could not be prepared for printing.");
            }
        });
        return true;
    }

    /**
     * Wraps the fragment in a full UTF-8 page whose style hides buttons and anything with the
     * print-hidden class and shrinks images to the page width; the body text is inserted
     * unchanged.
     */
    private String printableDocument(String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>body{font-family:sans-serif;color:#102541;padding:20px}button,.print-hidden{display:none!important}img{max-width:100%;height:auto}</style>"
                + "</head><body>" + body + "</body></html>";
    }

    @Override
    public void onReset() {
        if (printWebView != null) {
            printWebView.destroy();
            printWebView = null;
        }
    }
}
