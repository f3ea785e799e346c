/*
 * Loads the document URL passed as EXTRA_URL inside a WebView by appending it to the pdf_url
 * resource prefix, and shows a progress view until the page finishes. PdfViewClient switches among
 * the progress, page and error views. A finished load reveals the page and runs a script that
 * hides a toolbar element. A reported error shows the error view with a link that opens the raw
 * URL in an external browser and closes this screen.
 */
package hu.meldalio.futotars.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import hdopen.vivicitta.R;

/**
 * The type PdfViewerActivity shows a PDF document in a web view.
 */
public class PdfViewerActivity extends BaseActivity {

  public static String EXTRA_URL = "url";
  private WebView webView;
  private View progressView;
  private View errorView;
  private TextView openInBrowserLink;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The URL is read from the intent extras and used both for the viewer load and for the browser
    // link.
    final String url = getIntent().getExtras().getString(EXTRA_URL);
    isSubScreen = true;
    setContentView(R.layout.activity_pdf);

    progressView = findViewById(R.id.progress);
    errorView = findViewById(R.id.networkError);
    openInBrowserLink = (TextView) findViewById(R.id.networkErrorOpen);
    webView = (WebView) findViewById(R.id.pdfView);
    // JavaScript must be on for the script that onCancel runs after each finished load.
    webView.getSettings().setJavaScriptEnabled(true);
    // The client's constructor sets the initial visibility, so the views must be looked up before
    // this line.
    webView.setWebViewClient(new PdfViewClient());
    webView.loadUrl((this.getResources().getString(R.string.pdf_url) + url));

    //set underline to text
    openInBrowserLink.setPaintFlags(openInBrowserLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    openInBrowserLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Opens the URL without the prefix, not the viewer address.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        finish();
      }
    });
  }


  private void onCancel() {
    try {
      webView.loadUrl("javascript:(function() {document.getElementById('toolbarViewerRight').style.display='none';})()");
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public class PdfViewClient extends WebViewClient {

    /**
     * Set when a navigation is sent back into this view, so the finish of the abandoned load does
     * not reveal the page; onPageStarted clears it for the new load.
     */
    private boolean urlOverridden;

    /**
     * Set when the load reports an error; the page is not revealed over the error view.
     */
    private boolean loadFailed;

    public PdfViewClient() {
      progressView.setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);
      errorView.setVisibility(View.GONE);
      openInBrowserLink.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
      // Each new load starts with both flags cleared.
      urlOverridden = false;
      loadFailed = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      view.loadUrl(url);
      urlOverridden = true;
      return true;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      view.loadUrl(request.getUrl().toString());
      urlOverridden = true;
      return true;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
      super.onPageFinished(view, url);
      if (!urlOverridden && !loadFailed) {
        progressView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        openInBrowserLink.setVisibility(View.GONE);
        onCancel();
      }
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
      super.onReceivedError(view, request, error);
      loadFailed = true;
      progressView.setVisibility(View.GONE);
      webView.setVisibility(View.GONE);
      errorView.setVisibility(View.VISIBLE);
      openInBrowserLink.setVisibility(View.VISIBLE);
    }
  }
}
