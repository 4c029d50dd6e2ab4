/*
 * Shows a web page inside a DialogBase whose WebView loads the given URL. Links with http or https
 * schemes are handed to an outside ACTION_VIEW activity, and all other links load in place. Each
 * committed page gets its text color set to match the theme. A back press walks the WebView
 * history before it closes the dialog.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briravex.setNotificationPolicy.R;
import com.briravex.utilities.ThemeUtilities;

public class HtmlViewerDialog extends DialogBase {
	
	private WebView iWebView;
	
	private HtmlViewerDialog(Context context) {
		super(context);
	}

	public HtmlViewerDialog(Activity context, String html_url) {
		this(context);
		init(html_url);
	}
	
	private void init(String url) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View alert_layout = inflater.inflate(R.layout.html_viewer, null, false);
    	iWebView = alert_layout.findViewById(R.id.web_view);
    	iWebView.setBackgroundColor(Color.TRANSPARENT);
		iWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other schemes stay inside the WebView, and web links go out through an intent
                // flagged with NEW_TASK.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                	getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // Returning true tells the WebView the load was handled here.
                return true;
            }
            
            @Override
            public void onPageCommitVisible(WebView view, String url) {
            	// JavaScript is switched on only long enough to inject the color script, and then
            	// it is put back to its prior setting.
            	boolean javascript_enabled = view.getSettings().getJavaScriptEnabled();
            	view.getSettings().setJavaScriptEnabled(true);
            	view.loadUrl(String.format("javascript:document.body.style.setProperty(\"color\", \"%s\");", ThemeUtilities.isDarkThemeActive(getContext()) ? "white" : "black"));
            	view.getSettings().setJavaScriptEnabled(javascript_enabled);
            }
        });
    	iWebView.loadUrl(url);
    	setView(alert_layout);
	}
	
	@Override
	public void onBackPressed() {
		if (iWebView.canGoBack()) {
			iWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
