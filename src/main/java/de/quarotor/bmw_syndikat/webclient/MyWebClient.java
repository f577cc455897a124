package de.quarotor.bmw_syndikat.webclient;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.quarotor.bmw_syndikat.WebViewController;

/**
 * Web client of WebViewController: shows the loading screen while a page loads, and hands the
 * forum's tuning-scan link (tuning_scan) and picture-upload link (pop_upload.asp) to the
 * controller. Other links load in the WebView.
 */
public class MyWebClient extends WebViewClient {

	private WebViewController controller;

	public MyWebClient(WebViewController controller) {
		this.controller = controller;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		controller.showLadescreen();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		controller.removeLadescreen();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.contains("tuning_scan")) {
			controller.startScanner();
		} else if (url.contains("pop_upload.asp")) {
			controller.uploadPicture(url);
		} else {
			view.loadUrl(url);
		}
		return true;
	}
}
