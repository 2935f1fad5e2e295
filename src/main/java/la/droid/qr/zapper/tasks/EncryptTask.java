/*
 * Runs encryption inside an invisible WebView. The clear text and key are exposed to a bundled
 * HTML page through a JavaScript bridge, and page script can store a result back through the same
 * bridge. When loading finishes, whatever result the bridge holds goes to the owning MyProfile
 * activity along with the session details given to execute. execute returns at once, and the
 * result arrives later through the WebView's callbacks.
 */
package la.droid.qr.zapper.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import la.droid.qr.MyProfile;

public class EncryptTask {

    private WebView webView;
    private String encryptedText;
    /**
     * Must be a MyProfile activity, because onPageFinished casts it to deliver the result.
     */
    private Context context;

    public EncryptTask(Context context) {
        this.context = context;
    }

    @SuppressLint("SetJavaScriptEnabled") public void execute(final String merchantUrl, final String sessionId, final String encryptionKey, String data, final int taskId, final boolean saveOnSuccess) {
        webView = new WebView(context);
        // The zero-size layout keeps the view invisible. The view is not added to any layout here;
        // it only needs to load and run the page.
        webView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        final JSInterface jSInterface = new JSInterface(data, encryptionKey);
        webView.addJavascriptInterface((Object) jSInterface, "JSInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Whatever the bridge holds when loading finishes is delivered. If page script has
                // not called setEncrypted by then, null is passed on.
                EncryptTask.this.encryptedText = jSInterface.encrypted;
                ((MyProfile) context).onEncryptDataComplete(
                        EncryptTask.this.encryptedText,
                        merchantUrl,
                        sessionId,
                        Integer.toString(taskId),
                        saveOnSuccess
                );
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only the field is cleared here; delivery to the activity happens solely in
                // onPageFinished.
                EncryptTask.this.encryptedText = null;
            }
        });
        webView.loadUrl("file:///android_asset/aes.html");
    }

    private class JSInterface {

        private String clear;
        private String key;
        /**
         * Written from script through setEncrypted and read from Java in onPageFinished.
         */
        public String encrypted;

        public JSInterface(String clear, String key) {
            this.clear = clear;
            this.key = key;
        }

        @JavascriptInterface
        public String getClear() {
            return this.clear;
        }

        @JavascriptInterface
        public String getKey() {
            return this.key;
        }

        @JavascriptInterface
        public void setEncrypted(String encrypted) {
            this.encrypted = encrypted;
        }
    }
}
