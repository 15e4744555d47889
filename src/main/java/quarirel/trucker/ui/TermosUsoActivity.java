/*
 * Shows the terms of use page, whose address comes from Api.getTermosUso, in a WebView with
 * JavaScript off and pinch zoom on. A progress dialog opens before loading and closes when the
 * page finishes or fails to load. onDestroy cancels it again in case the screen closes first.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import quarirel.commons.ui.BaseActivity;
import quarirel.commons.utils.Api;
import quarirel.trucker.R;

public class TermosUsoActivity extends BaseActivity
{
  private Button btnMenu;
  private WebView webView;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    mustBeLogged = false;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_termos_uso);

    loadComponents();
    loadActions();

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(false);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setSupportZoom(true);
    // An initial scale of 1 percent with a wide viewport makes the WebView start at the smallest
    // zoom that fits the page width.
    webView.setInitialScale(1);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    showProgress();
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading (WebView view, String url)
      {
        // Loading the link in this same view and returning true keeps navigation inside the screen
        // instead of handing it to another app.
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageFinished (WebView view, String url)
      {
        dismissProgress();

        // Overview mode and the wide viewport are set again after each page, so every followed
        // link also opens fitted to the width.
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
      }

      @Override
      public void onReceivedError (WebView view, int errorCode, String description,
                                   String failingUrl)
      {
        dismissProgress();
      }
    });
    webView.loadUrl(Api.getTermosUso());
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
  }

  private void loadComponents ()
  {
    btnMenu = findViewById(R.id.btnMenu);
    webView = findViewById(R.id.webView);
  }

  private void loadActions ()
  {
    btnMenu.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        finish();
      }
    });
  }

  @Override
  public void onDestroy ()
  {
    super.onDestroy();

    // Cancels the progress dialog if one exists, so it is not left attached to a destroyed
    // activity.
    if (progress != null)
    {
      progress.cancel();
    }
  }
}
