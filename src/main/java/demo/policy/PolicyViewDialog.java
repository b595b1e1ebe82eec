/*
 * A Dialog in the Splash style whose content is a WebView, built in onCreate and loaded with the
 * URL given to the constructor.
 */
package demo.policy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.kzgame.dino.ylh.R;

/**
 * Shows one policy page; the back key closes it.
 */
public class PolicyViewDialog extends Dialog {
	private final String url;

	public PolicyViewDialog(Context context, String url) {
		super(context, R.style.Splash);
		this.url = url;
	}

	/**
	 * Runs when the dialog is first shown, so the WebView is only built then.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		setContentView(webView);
		webView.loadUrl(url);
	}
}
