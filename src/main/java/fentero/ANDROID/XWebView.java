package fentero.ANDROID;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Web view of the "html" and "webview" components; the caller applies every plist key. Followed
 * links stay in the view.
 */
public class XWebView extends WebView {

	PROTO proto;
	Hashtable props;

	public XWebView(Context context, PROTO proto, Hashtable props) {
		super(context);
		this.proto = proto;
		this.props = props;
		// A plain WebViewClient keeps followed links loading in this view rather than handing them
		// to another app.
		setWebViewClient(new WebViewClient());
	}

	/**
	 * Hands an action (as plist XML) to the page: calls the page's JavaScript function
	 * executeLanriniaScript with the XML as one string argument, on the UI thread. The page needs
	 * JavaScript enabled ("webview" components have it).
	 */
	public void executeLanriniaScript(String plistXml) {
		// JSONObject.quote escapes quotes, backslashes and line breaks, so the XML forms one
		// JavaScript string literal.
		final String script = "executeLanriniaScript(" + JSONObject.quote(plistXml) + ")";
		// Posting lets any thread call this, because evaluateJavascript must run on the UI thread.
		post(new Runnable() {
			public void run() {
				evaluateJavascript(script, null);
			}
		});
	}
}
