/*
 * Opens a web view that loads the URL from the starting intent's extras and uses the other extra
 * as the window title. Both extras are read once, in onCreate, so nothing reloads later.
 */
package com.miderex.radio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the page given as KEY_SHOW_URL under the title given as KEY_HEADER. */
public class WebActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    setTitle(getIntent().getStringExtra("KEY_HEADER"));

    WebView webView = findViewById(R.id.web_view);
    // Keeps the page's own redirects and links in this view instead of a browser.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(getIntent().getStringExtra("KEY_SHOW_URL"));
  }
}
