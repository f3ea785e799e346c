/*
 * Turns the message style from a bot response into ready-made view stylers, keyed by name, for the
 * chat screen's parts. The constructor copies the response values into one InstabotScheme, then
 * builds one Style per part around that scheme's sub-objects and stores each under a public key
 * constant. Callers fetch a styler with getStyle and call applyTo on a view or view holder.
 * Background images load on an AsyncTask and are applied when it finishes. Balloon width, side
 * margin and card height are stored on their own through setLayoutParameters and read back through
 * the getters.
 */
package com.fendavan.sdk.instabot;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.imageloader.Cache;
import com.fendavan.sdk.http.imageloader.DiskCache;
import com.fendavan.sdk.http.imageloader.RokoImageLoader;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.instabot.balloons.adapters.MultipleChoiceOptionAdapter;
import com.fendavan.sdk.instabot.balloons.adapters.RichMediaCardsAdapter;
import com.fendavan.sdk.instabot.balloons.holders.TextBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.UserTextBalloonHolder;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class InstabotStylesRepository {

    /**
     * Keys under which the constructor registers each styler; getStyle returns the registered one
     * for these and an EmptyStyle for any other name.
     */
    public final static String CLOSE_BUTTON = "close_button";
    public final static String DIALOGUE = "dialogue";
    public final static String USER_DIALOGUE = "user_dialogue";
    public final static String BACKGROUND = "background";
    public final static String MULTIPLE_CHOICE = "multiple_choice";
    public final static String RICH_MEDIA_CARD = "rich_media_card";
    public final static String MULTISELECT = "multiselect";

    /**
     * Asset folder for custom fonts, e.g. a fontFamily of "Roboto.ttf" resolves to the asset
     * "instabot/fonts/Roboto.ttf".
     */
    private static final String FONTS_FOLDER_PREFIX = "instabot/fonts/";
    /**
     * Filled once in the constructor with exactly seven entries, one per key constant; nothing
     * else writes to it.
     */
    private Map<String, Style> styles;
    /**
     * Starts as a new scheme and is overwritten by mergeWith; most stylers keep references to its
     * sub-objects rather than copies, so they see its state at the moment applyTo runs.
     */
    private InstabotScheme totalScheme;

    /**
     * Each int is 0 until setLayoutParameters is called, and the getters return those zeros until
     * then.
     */
    private InstabotLayoutParameters instabotLayoutParameters;

    public InstabotStylesRepository(
            final InstabotResponse.Data.MessageStyle style,
            final String applicationName,
            final InstabotScheme scheme
    ) {
        styles = new HashMap<>();
        totalScheme = new InstabotScheme();

        // Must run before the stylers are built, because MultiSelectStyle copies the user-response
        // colour strings at construction and would otherwise keep the scheme's initial values.
        mergeWith(style);

        instabotLayoutParameters = new InstabotLayoutParameters();

        // The button text comes straight from the response style and not from the scheme; only the
        // colour goes through totalScheme.
        final CloseButtonStyle closeButtonStyle = new CloseButtonStyle(totalScheme.closeButton,
                style.closeButtonText
        );
        final DialogueStyle dialogueStyle = new DialogueStyle(
                totalScheme.messageQuestion,
                totalScheme.chatIcon,
                applicationName
        );
        final UserDialogueStyle userDialogueStyle = new UserDialogueStyle(
                totalScheme.userResponse
        );
        final BackgroundStyle backgroundStyle = new BackgroundStyle(totalScheme.chatBody);
        final MultipleChoiceStyle multipleChoiceStyle = new MultipleChoiceStyle();
        final RichMediaCardStyle richMediaCardStyle = new RichMediaCardStyle();
        // Receives the two colour strings by value, so a later change to totalScheme.userResponse
        // does not reach this styler.
        final MultiSelectStyle multiSelectStyle = new MultiSelectStyle(
                totalScheme.userResponse.backgroundColor,
                totalScheme.userResponse.color
        );

        styles.put(CLOSE_BUTTON, closeButtonStyle);
        styles.put(DIALOGUE, dialogueStyle);
        styles.put(USER_DIALOGUE, userDialogueStyle);
        styles.put(BACKGROUND, backgroundStyle);
        styles.put(MULTIPLE_CHOICE, multipleChoiceStyle);
        styles.put(RICH_MEDIA_CARD, richMediaCardStyle);
        styles.put(MULTISELECT, multiSelectStyle);
    }

    /**
     * Assigns every field with no null check, so a null in the response replaces whatever value
     * the new InstabotScheme held for that field.
     */
    private void mergeWith(final InstabotResponse.Data.MessageStyle style) {
        totalScheme.closeButton.color = style.closeButtonTextColor;

        totalScheme.messageQuestion.backgroundColor = style.dialogueColor;
        totalScheme.messageQuestion.color = style.dialogueTextColor;

        totalScheme.userResponse.backgroundColor = style.userDialogueColor;
        totalScheme.userResponse.color = style.userDialogueTextColor;

        totalScheme.chatBody.backgroundColor = style.backgroundColor;
        totalScheme.chatIcon.isImage = style.useChatIcon;
        if (style.chatIconFileGroup != null) {
            // Only the first file of the group is used as the chat icon image.
            totalScheme.chatIcon.backgroundImage = style.chatIconFileGroup.files[0].file.url;
        }
    }

    /**
     * Only stores the values; no styler reads them, and callers get them back through the three
     * getters below.
     */
    public void setLayoutParameters(
            final int balloonWidth,
            final int sideMargin,
            final int richMediaCardHeight
    ) {
        instabotLayoutParameters.balloonWidth = balloonWidth;
        instabotLayoutParameters.sideMargin = sideMargin;
        instabotLayoutParameters.richMediaCardHeight = richMediaCardHeight;
    }

    public int getBalloonWidth() {
        return instabotLayoutParameters.balloonWidth;
    }

    public int getSideMargin() {
        return instabotLayoutParameters.sideMargin;
    }

    public int getRichMediaCardHeight() {
        return instabotLayoutParameters.richMediaCardHeight;
    }

    /**
     * Returns the shared styler for a known key, or a new no-op styler otherwise, so the result is
     * never null and applyTo can always be called on it.
     */
    public Style getStyle(final String styleName) {
        if (styles.containsKey(styleName)) {
            return styles.get(styleName);
        }

        return new EmptyStyle();
    }

    /**
     * Base of all stylers: T is the view or holder type a subclass styles, and the helpers below
     * apply colour, opacity and an optional image to a view's background.
     */
    public abstract class Style<T> {

        public abstract void applyTo(T viewHolder);

        /**
         * backgroundImage may be null; colour and opacity are then still applied and the view
         * keeps whatever background it had apart from that colour.
         */
        protected void applyBackgroundOptions(
                final View view,
                final InstabotScheme.Background scheme,
                BitmapDrawable backgroundImage) {

            if (scheme.getBackgroundColor() != null) {
                // setBackgroundColor runs before setBackground at the end, so when an image
                // arrives it replaces the plain colour.
                view.setBackgroundColor(RokoColorUtils.getColor(scheme.getBackgroundColor()));
            }

            if (scheme.getBackgroundOpacity() != null) {
                // View.setAlpha fades the whole view, text and children included, not just its
                // background.
                view.setAlpha(scheme.getBackgroundOpacity().floatValue());
            }

            if (backgroundImage != null) {

                // The position decides the drawable's gravity, i.e. where an untiled image sits
                // inside the view.
                if (scheme.getBackgroundPosition() != null) {
                    backgroundImage.setGravity(scheme.getBackgroundPosition().getGravity());
                }

                // Only REPEAT tiles the image, on both axes; any other value or null leaves the
                // drawable's default tiling.
                if (scheme.getBackgroundRepeat() != null &&
                        scheme.getBackgroundRepeat() == InstabotScheme.BackgroundRepeat.REPEAT) {
                    backgroundImage.setTileModeXY(
                            Shader.TileMode.REPEAT,
                            Shader.TileMode.REPEAT
                    );
                }

                view.setBackground(backgroundImage);
            }
        }

        /**
         * Loads the scheme's image off the main thread; onPostExecute then runs on the main thread
         * and calls applyBackgroundOptions, with a null drawable if loading failed.
         */
        protected void downloadImage(final View viewForAssets, final InstabotScheme.Background scheme) {
            final ImageDownloader task = new ImageDownloader() {

                @Override
                protected void onPostExecute(final BitmapDrawable backgroundImage) {
                    applyBackgroundOptions(viewForAssets, scheme, backgroundImage);
                }
            };

            // Has to be set before execute, because doInBackground uses it whenever the image
            // string is not a valid URL.
            task.setAssetManager(viewForAssets.getContext().getAssets());

            task.execute(scheme.getBackgroundImage());
        }

        /**
         * Resolves the background image string into a drawable, from the disk cache or network for
         * URLs and from the app assets otherwise.
         */
        class ImageDownloader extends AsyncTask<String, Void, BitmapDrawable> {

            private AssetManager assetManager;

            void setAssetManager(final AssetManager assetManager) {
                this.assetManager = assetManager;
            }

            @Override
            protected BitmapDrawable doInBackground(final String... url) {
                String replacedUrl = url[0].replace("url(", "").replace(")", "");
                URL realUrl = null;
                BitmapDrawable drawable = null;

                try {
                    realUrl = new URL(replacedUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // A parsed URL is downloaded once into the shared DiskCache under the stripped
                // string and then always read back from the cache, so later loads of the same
                // image skip the network.
                if (realUrl != null) {
                    try {
                        final Cache cache = DiskCache.getInstance();

                        if (!cache.contains(replacedUrl)) {
                            cache.write(replacedUrl, RokoHttp.getStream(new Request(replacedUrl))
                                    .getInputStream());
                        }

                        InputStream cached = cache.read(replacedUrl);
                        drawable = new BitmapDrawable(cached);
                        // The drawable has already decoded the stream, so closing it here does not
                        // affect the image.
                        cached.close();

                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // No protocol means the string is taken as an asset path with its first
                    // character dropped, e.g. "/img/a.png" opens the asset "img/a.png".
                    try {
                        InputStream is = assetManager.open(replacedUrl.substring(1));
                        drawable = new BitmapDrawable(is);
                        is.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }

                // Null whenever parsing, download or decoding threw; callers handle that as "no
                // image".
                return drawable;
            }
        }
    }

    /**
     * Set background image and options for close button if isImage == true
     * Set text, color, size etc if isImage == false
     */
    private class CloseButtonStyle extends Style<View> {

        private final InstabotScheme.CloseButton scheme;
        private final String closeButtonText;

        CloseButtonStyle(
                final InstabotScheme.CloseButton scheme,
                final String closeButtonText
        ) {
            this.scheme = scheme;
            this.closeButtonText = closeButtonText;
        }

        @Override
        public void applyTo(final View viewHolder) {
            // The view passed in must be a TextView, or this cast throws ClassCastException.
            final TextView textView = (TextView) viewHolder;

            // A null isImage counts as false, so the text branch is used.
            if (scheme.isImage != null && scheme.isImage) {
                if (scheme.backgroundImage != null) {
                    downloadImage(textView, scheme);
                } else {
                    // With no configured image, the bundled close drawable is used; the resource
                    // has to be a bitmap for this cast to succeed.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) viewHolder.getContext()
                            .getResources()
                            .getDrawable(R.drawable.close);

                    applyBackgroundOptions(textView, scheme, bitmapDrawable);
                }
            } else {
                textView.setText(closeButtonText);
                // Runs even when the colour is empty; the checked call below then applies the
                // getter's value when a colour is set.
                textView.setTextColor(RokoColorUtils.getColor(scheme.color));

                if (!TextUtils.isEmpty(scheme.color)) {
                    textView.setTextColor(RokoColorUtils.getColor(scheme.getColor()));
                }

                if (scheme.fontSize != null) {
                    textView.setTextSize(scheme.fontSize);
                }

                // A missing or unreadable font makes createFromAsset throw a RuntimeException,
                // which is swallowed, so the text keeps its previous typeface.
                if (!TextUtils.isEmpty(scheme.fontFamily)) {
                    try {
                        textView.setTypeface(Typeface.createFromAsset(
                                textView.getContext().getAssets(),
                                FONTS_FOLDER_PREFIX + scheme.fontFamily
                        ));
                    } catch (final RuntimeException e) {

                    }
                }

                // The style string is compared exactly, so at most one of the four branches runs
                // and values such as "Bold" or "bold italic" change nothing.
                if (!TextUtils.isEmpty(scheme.getFontStyle())) {
                    if ("bold".equals(scheme.getFontStyle())) {
                        // Bold is added on top of the current typeface, which is why the font
                        // family is set first; swapping the two steps would drop the bold.
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    }

                    if ("italic".equals(scheme.getFontStyle())) {
                        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                    }

                    // Underline and strike-through are paint flags, OR-ed into the existing ones,
                    // so they combine with any typeface set above.
                    if ("underline".equals(scheme.getFontStyle())) {
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }

                    if ("line-through".equals(scheme.getFontStyle())) {
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            }
        }
    }

    /**
     * Applies nothing; returned for unknown style names
     */
    private class EmptyStyle extends Style {

        @Override
        public void applyTo(final Object viewHolder) {

        }
    }

    /**
     * Set  options for Message question
     */
    private class DialogueStyle extends Style<TextBalloonHolder> {

        private final InstabotScheme.ChatIcon chatIcon;
        private final String applicationName;
        private InstabotScheme.MessageQuestion scheme;

        DialogueStyle(final InstabotScheme.MessageQuestion scheme,
                      final InstabotScheme.ChatIcon chatIcon,
                      final String applicationName
        ) {
            this.scheme = scheme;
            this.chatIcon = chatIcon;
            this.applicationName = applicationName;
        }

        @Override
        public void applyTo(final TextBalloonHolder viewHolder) {
            // With an image the background is finished asynchronously by downloadImage; without
            // one, colour and opacity are applied right away.
            if (scheme.backgroundImage != null) {
                downloadImage(viewHolder.textView, scheme);
            } else {
                applyBackgroundOptions(viewHolder.textView, scheme, null);
            }

            // These views come from the balloon layout by id; a layout missing any of them makes
            // the calls below fail with a NullPointerException.
            final MaskableFrameLayout maskLayout = (MaskableFrameLayout) viewHolder.itemView
                    .findViewById(R.id.mask);

            final TextView textIcon = (TextView) viewHolder.iconLayout.findViewById(R.id.textIcon);
            final ImageView imageIcon = (ImageView) viewHolder.iconLayout.findViewById(R.id.imageIcon);
            final MaskableFrameLayout iconMaskLayout = (MaskableFrameLayout) viewHolder.itemView.findViewById(R.id.iconMask);

            viewHolder.textView.setTextColor(RokoColorUtils.getColor(scheme.color));

            // The icon's corner radius is set only when the scheme gives one; otherwise the mask
            // keeps its own.
            if (chatIcon.borderRadius != null) {
                iconMaskLayout.setCornerRadius(chatIcon.borderRadius);
            }

            final ViewGroup.LayoutParams params = iconMaskLayout.getLayoutParams();
            final int maskWidth = params.width;
            final int maskHeight = params.height;

            // Each icon dimension falls back to the mask's current layout size, e.g. chatIcon
            // width 48 and height null on a 40x40 mask gives 48x40.
            final int width = chatIcon.width != null ? chatIcon.width : maskWidth;
            final int height = chatIcon.height != null ? chatIcon.height : maskHeight;

            params.width = width;
            params.height = height;
            iconMaskLayout.setLayoutParams(params);

            // The icon is shown either as a loaded image or as the app name's first letter; only
            // the chosen view is made visible here.
            if (chatIcon.isImage != null && chatIcon.isImage) {
                imageIcon.setVisibility(View.VISIBLE);

                // The loader is given a new, unattached RecyclerView and the shared DiskCache, and
                // downloads chatIcon.backgroundImage into imageIcon.
                RokoImageLoader.with(viewHolder.activity.get())
                        .withRecyclerView(new RecyclerView(viewHolder.textView.getContext()))
                        .cache(DiskCache.getInstance())
                        .load(chatIcon.backgroundImage)
                        .into(imageIcon);
            } else {
                textIcon.setVisibility(View.VISIBLE);

                // applicationName must be non-empty here, since charAt(0) throws on an empty
                // string; e.g. "Shop" shows "S".
                final char firstLetter = applicationName.charAt(0);
                textIcon.setText(String.valueOf(firstLetter));
            }

            // The text colour, font and size rules below go to the view with id balloonText in the
            // item layout.
            final TextView textView = (TextView) viewHolder.itemView.findViewById(R.id.balloonText);

            if (!TextUtils.isEmpty(scheme.color)) {
                textView.setTextColor(RokoColorUtils.getColor(scheme.getColor()));
            }

            if (scheme.fontSize != null) {
                textView.setTextSize(scheme.fontSize);
            }

            if (!TextUtils.isEmpty(scheme.fontFamily)) {
                try {
                    textView.setTypeface(Typeface.createFromAsset(
                            textView.getContext().getAssets(),
                            FONTS_FOLDER_PREFIX + scheme.fontFamily
                    ));
                } catch (final RuntimeException e) {

                }
            }

            if (!TextUtils.isEmpty(scheme.getFontStyle())) {
                if ("bold".equals(scheme.getFontStyle())) {
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                }

                if ("italic".equals(scheme.getFontStyle())) {
                    textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                }

                if ("underline".equals(scheme.getFontStyle())) {
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }

                if ("line-through".equals(scheme.getFontStyle())) {
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            // Width overrides the text view's layout width directly in pixels as given; with no
            // width the layout's own width stays.
            if (scheme.width != null) {
                final ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                layoutParams.width = scheme.width;
                textView.setLayoutParams(layoutParams);
            }

            if (scheme.padding != null) {
                // The single padding value is used on all four sides.
                textView.setPadding(scheme.padding, scheme.padding, scheme.padding, scheme.padding);
            }

            if (scheme.margin != null) {

                // Margins are set only when the mask sits in layout params of the LinearLayout
                // kind; otherwise the configured margin is ignored.
                if (maskLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) maskLayout.getLayoutParams();
                    layoutParams.setMargins(scheme.margin, scheme.margin, scheme.margin, scheme.margin);
                    maskLayout.setLayoutParams(layoutParams);
                }
            }

            // The bubble's rounded corners come from the mask layout around the text, not from the
            // text view itself.
            if (scheme.borderRadius != null) {
                maskLayout.setCornerRadius(scheme.borderRadius);
            }
        }
    }

    /**
     * Set  options for User response
     */
    private class UserDialogueStyle extends Style<UserTextBalloonHolder> {

        /**
         * A reference to totalScheme.userResponse, so applyTo reads its values at call time.
         */
        private InstabotScheme.UserResponse scheme;

        UserDialogueStyle(InstabotScheme.UserResponse scheme) {
            this.scheme = scheme;
        }

        @Override
        public void applyTo(final UserTextBalloonHolder viewHolder) {

            // Same background handling as the bot balloon: the image path loads asynchronously,
            // otherwise colour and opacity apply immediately.
            if (scheme.backgroundImage != null) {
                downloadImage(viewHolder.textView, scheme);
            } else {
                applyBackgroundOptions(viewHolder.textView, scheme, null);
            }

            // Looked up by the same ids as in the bot balloon, so both balloon layouts must define
            // balloonText and mask.
            final TextView textView = (TextView) viewHolder.itemView.findViewById(R.id.balloonText);
            final MaskableFrameLayout maskLayout = (MaskableFrameLayout) viewHolder.itemView.findViewById(R.id.mask);

            if (scheme.borderRadius != null) {
                ((MaskableFrameLayout) viewHolder.itemView.findViewById(R.id.mask)).setCornerRadius(scheme.borderRadius);
            }

            if (!TextUtils.isEmpty(scheme.color)) {
                textView.setTextColor(RokoColorUtils.getColor(scheme.getColor()));
            }

            if (scheme.fontSize != null) {
                textView.setTextSize(scheme.fontSize);
            }

            // A font that cannot be loaded is ignored and the previous typeface stays.
            if (!TextUtils.isEmpty(scheme.fontFamily)) {
                try {
                    textView.setTypeface(Typeface.createFromAsset(
                            textView.getContext().getAssets(),
                            FONTS_FOLDER_PREFIX + scheme.fontFamily
                    ));
                } catch (final RuntimeException e) {

                }
            }

            // Exact, case-sensitive matching; at most one of the four styles is applied.
            if (!TextUtils.isEmpty(scheme.getFontStyle())) {
                if ("bold".equals(scheme.getFontStyle())) {
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                }

                if ("italic".equals(scheme.getFontStyle())) {
                    textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                }

                if ("underline".equals(scheme.getFontStyle())) {
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }

                if ("line-through".equals(scheme.getFontStyle())) {
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            if (scheme.width != null) {
                final ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                layoutParams.width = scheme.width;
                textView.setLayoutParams(layoutParams);
            }

            if (scheme.padding != null) {
                textView.setPadding(scheme.padding, scheme.padding, scheme.padding, scheme.padding);
            }

            // As for bot balloons, the margin is set only when the mask has layout params of the
            // LinearLayout kind.
            if (scheme.margin != null) {

                if (maskLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) maskLayout.getLayoutParams();
                    layoutParams.setMargins(scheme.margin, scheme.margin, scheme.margin, scheme.margin);
                    maskLayout.setLayoutParams(layoutParams);
                }
            }

            if (scheme.borderRadius != null) {
                maskLayout.setCornerRadius(scheme.borderRadius);
            }

            // Last step of applyTo, so this colour is what viewHolder.textView ends up with.
            viewHolder.textView.setTextColor(RokoColorUtils.getColor(scheme.color));
        }
    }

    /**
     * Set Chat background image or color
     */
    private class BackgroundStyle extends Style<View> {

        private InstabotScheme.ChatBody scheme;

        BackgroundStyle(final InstabotScheme.ChatBody scheme) {
            this.scheme = scheme;
        }

        @Override
        public void applyTo(final View viewHolder) {

            // Applies the chat body background to the given view, asynchronously when an image is
            // configured.
            if (scheme.backgroundImage != null) {
                downloadImage(viewHolder, scheme);
            } else {
                applyBackgroundOptions(viewHolder, scheme, null);
            }
        }
    }

    /**
     * Set Multiple choice balloon options
     */
    private class MultipleChoiceStyle extends Style<MultipleChoiceOptionAdapter.MultipleChoiceOptionHolder> {

        @Override
        public void applyTo(final MultipleChoiceOptionAdapter.MultipleChoiceOptionHolder holder) {
            // The colour and bold weight come from app resources only; no value from the response
            // style affects multiple-choice options.
            holder.textView.setTextColor(holder.textView.getContext().getResources()
                    .getColor(R.color.multiple_choice_button_color)
            );
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Set Rich Media Card options
     */
    private class RichMediaCardStyle extends Style<RichMediaCardsAdapter.RichMediaCardHolder> {

        @Override
        public void applyTo(final RichMediaCardsAdapter.RichMediaCardHolder holder) {
            // Like the multiple-choice styler, it uses a fixed resource colour and bold text
            // regardless of the response style.
            holder.button.setTextColor(holder.button.getContext().getResources()
                    .getColor(R.color.rich_media_button_color)
            );
            holder.button.setTypeface(holder.button.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Set MultiSelect 'more' button color.
     */
    private class MultiSelectStyle extends Style<View> {
        private final String backgroundColor;
        private final String color;

        public MultiSelectStyle(final String backgroundColor, final String color) {
            this.backgroundColor = backgroundColor;
            this.color = color;
        }

        /**
         * Only the text colour of the view with id more_button is set, using the user-response
         * text colour captured at construction; the view must contain a TextView with that id.
         */
        @Override
        public void applyTo(final View holder) {
            ((TextView) holder.findViewById(R.id.more_button)).setTextColor(
                    RokoColorUtils.getColor(color)
            );
        }
    }

    /**
     * Plain holder for the three sizes stored by setLayoutParameters, all zero until then.
     */
    class InstabotLayoutParameters {
        public int balloonWidth;
        public int sideMargin;
        public int richMediaCardHeight;
    }
}
