/*
 * Shows a multiple choice balloon with an embedded YouTube player above its options. A WebView
 * sized as a square of balloon width is configured once in the constructor. Each bind loads the
 * embed page for the video id taken from the balloon's url. The options live in a nested
 * RecyclerView with dividers drawn under the rows; its adapter is built once, attached on the
 * first bind and then given each new balloon.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.YoutubeHelper;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceWithVideoBalloon;
import com.fendavan.sdk.instabot.balloons.adapters.MultipleChoiceOptionAdapter;

public class MultipleChoiceWithVideoBalloonHolder extends BalloonHolder<MultipleChoiceWithVideoBalloon> {
    private WebView webView;
    private RecyclerView recyclerView;
    private MultipleChoiceOptionAdapter adapter;

    public MultipleChoiceWithVideoBalloonHolder(View itemView,
                                                InstabotStylesRepository stylesRepository,
                                                InstabotConversationAdapter.OnActionListener onActionListener) {
        super(itemView);

        this.webView = (WebView) itemView.findViewById(R.id.video_web_view);
        this.recyclerView = (RecyclerView) itemView.findViewById(R.id.multiple_choice_recycler);
        recyclerView.setHasFixedSize(true);

        // The outer item and the web view both take the balloon width; the web view also uses it
        // as its height, so the player is square.
        itemView.getLayoutParams().width = stylesRepository.getBalloonWidth();
        webView.getLayoutParams().width = stylesRepository.getBalloonWidth();
        webView.getLayoutParams().height = stylesRepository.getBalloonWidth();
        ((RecyclerView.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = stylesRepository.getSideMargin();

        WebSettings webSettings = webView.getSettings();
        // The embed player page relies on JavaScript; overview mode with a wide viewport scales
        // the page to fit the web view's width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A default WebChromeClient gives the web view a handler for browser UI callbacks such as
        // progress and full-screen requests.
        webView.setWebChromeClient(new WebChromeClient());

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Divider bounds take left and right from the list padding, put the top at the
                    // child's bottom plus its margin, and take the height from the drawable.
                    int top = child.getBottom() + params.bottomMargin;
                    Drawable dividerDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.divider);
                    int bottom = top + dividerDrawable.getIntrinsicHeight();

                    dividerDrawable.setBounds(left, top, right, bottom);
                    dividerDrawable.draw(c);
                }
            }
        });

        adapter = new MultipleChoiceOptionAdapter(stylesRepository, onActionListener);
    }

    @Override
    public void bind(MultipleChoiceWithVideoBalloon balloon, int position) {
        String youTubeLink = YoutubeHelper.extractVideoIdFromUrl(balloon.youtubeUrl);
        // The page is loaded on every bind, so rebinding the same balloon reloads the player.
        webView.loadUrl("https://www.youtube.com/embed/" + youTubeLink);

        // The adapter is attached once; setBalloon swaps in this balloon's options.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(adapter);
        }
        adapter.setBalloon(balloon);
    }
}
