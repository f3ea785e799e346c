/*
 * Shows a YouTube video balloon in a square WebView as wide as the balloon. The constructor sizes
 * the view and enables the settings the embed page uses. Each bind takes the video id from the
 * balloon's url and loads the embed address.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.YoutubeHelper;
import com.fendavan.sdk.instabot.balloons.VideoBalloon;

public class VideoBalloonHolder extends BalloonHolder<VideoBalloon> {
    private WebView webView;

    public VideoBalloonHolder(View itemView, InstabotStylesRepository stylesRepository) {
        super(itemView);

        webView = (WebView) itemView.findViewById(R.id.video_web_view);

        webView.getLayoutParams().width = stylesRepository.getBalloonWidth();
        webView.getLayoutParams().height = stylesRepository.getBalloonWidth();
        ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = stylesRepository.getSideMargin();

        WebSettings webSettings = webView.getSettings();
        // JavaScript and a WebChromeClient let the embed player run; overview mode with a wide
        // viewport fits the page to the view's width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void bind(VideoBalloon balloon, int position) {
        String youTubeLink = YoutubeHelper.extractVideoIdFromUrl(balloon.youtubeUrl);
        // The page is reloaded on every bind, even for the same video.
        webView.loadUrl("https://www.youtube.com/embed/" + youTubeLink);
    }
}
