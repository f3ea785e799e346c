/*
 * Turns one conversation tree node from the backend into an ordered list of balloons to display.
 * buildBalloons tries a fixed, ordered list of builders and returns the output of the first one
 * whose canBeAccepted matches, or null if none does. Builders nest: the rich media and multiple
 * choice builders take their leading balloons from the video, image or text builders, and the
 * image and video builders in turn put a text balloon first. As a result, every list a builder
 * returns starts with a TextBalloon and ends with the media or interactive balloon. Video
 * detection looks for the first YouTube URL in the message text.
 */
package com.fendavan.sdk.instabot.balloons;

import android.text.TextUtils;
import android.util.Patterns;

import com.fendavan.sdk.instabot.InstabotResponse;
import com.fendavan.sdk.instabot.YoutubeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Abstraction over building of different balloon types
 */
public class BalloonFactory {
    /**
     * Order matters because buildBalloons takes the first match: the prompt type builders come
     * first, since the video, image and text checks would also accept a multiple choice or rich
     * media node, and text comes last as the broadest fallback.
     */
    private List<BalloonBuilder> balloonBuilders = new ArrayList<>();


    public BalloonFactory() {
        balloonBuilders.add(new RichMediaBalloonBuilder());
        balloonBuilders.add(new MultipleChoiceBalloonBuilder());
        balloonBuilders.add(new VideoBalloonBuilder());
        balloonBuilders.add(new ImageBalloonBuilder());
        balloonBuilders.add(new TextBalloonBuilder());
    }


    /**
     * Balloon builder for {@link RichMediaBalloon}
     */
    private class RichMediaBalloonBuilder extends BalloonBuilder {
        /**
         * Private helper builders used only to compose this builder's leading balloons; they are
         * separate instances from the ones in balloonBuilders.
         */
        TextBalloonBuilder textBalloonBuilder = new TextBalloonBuilder();
        ImageBalloonBuilder imageBalloonBuilder = new ImageBalloonBuilder();
        VideoBalloonBuilder videoBalloonBuilder = new VideoBalloonBuilder();

        @Override
        boolean canBeAccepted(InstabotResponse.Data.ConversationTree conversationTree) {
            return "richMediaCard".equals(conversationTree.promptType);
        }

        @Override
        List<Balloon> build(InstabotResponse.Data.ConversationTree conversationTree) {
            // Video wins over image because the video builder already adds the image when one is
            // present, e.g. a card with an image and a YouTube link gives [Text, Image, Video,
            // RichMedia].
            boolean isVideo = videoBalloonBuilder.canBeAccepted(conversationTree);
            boolean isImage = imageBalloonBuilder.canBeAccepted(conversationTree);
            List<Balloon> result = new ArrayList<>();
            if (isVideo) {
                result.addAll(videoBalloonBuilder.build(conversationTree));
            } else if (isImage) {
                result.addAll(imageBalloonBuilder.build(conversationTree));
            } else {
                result.addAll(textBalloonBuilder.build(conversationTree));
            }
            // The card list balloon is always appended last, after the text or media balloons.
            result.add(new RichMediaBalloon(conversationTree.actions));
            return result;
        }
    }


    /**
     * Balloon builder for {@link MultipleChoiceBalloon}
     */
    private class MultipleChoiceBalloonBuilder extends BalloonBuilder {
        TextBalloonBuilder textBalloonBuilder = new TextBalloonBuilder();
        ImageBalloonBuilder imageBalloonBuilder = new ImageBalloonBuilder();
        VideoBalloonBuilder videoBalloonBuilder = new VideoBalloonBuilder();

        @Override
        boolean canBeAccepted(InstabotResponse.Data.ConversationTree conversationTree) {
            return "multipleChoice".equals(conversationTree.promptType);
        }

        @Override
        List<Balloon> build(InstabotResponse.Data.ConversationTree conversationTree) {
            boolean isVideo = videoBalloonBuilder.canBeAccepted(conversationTree);
            boolean isImage = imageBalloonBuilder.canBeAccepted(conversationTree);
            List<Balloon> result = new ArrayList<>();


            // With both an image and a YouTube link, the output is [Text, Image,
            // MultipleChoiceWithVideo], so the image shows above and the video sits beside the
            // choices. Otherwise a text balloon comes first, followed by exactly one choice
            // balloon variant.
            if (isImage && isVideo) {
                result.addAll(imageBalloonBuilder.build(conversationTree));
                result.add(new MultipleChoiceWithVideoBalloon(conversationTree.actions,
                                                              parseVideoUrl(conversationTree.messageText)));
            } else {
                result.addAll(textBalloonBuilder.build(conversationTree));
                if (isVideo) {
                    result.add(new MultipleChoiceWithVideoBalloon(conversationTree.actions,
                                                                  parseVideoUrl(conversationTree.messageText)));
                } else if (isImage) {
                    // isImage guarantees image and a non-empty url here.
                    result.add(new MultipleChoiceWithImageBalloon(conversationTree.actions,
                                                                  conversationTree.image.url));
                } else {
                    result.add(new MultipleChoiceBalloon(conversationTree.actions));
                }
            }

            return result;
        }
    }


    /**
     * Balloon builder for {@link VideoBalloon}
     */
    private class VideoBalloonBuilder extends BalloonBuilder {
        ImageBalloonBuilder imageBalloonBuilder = new ImageBalloonBuilder();
        TextBalloonBuilder textBalloonBuilder = new TextBalloonBuilder();

        @Override
        boolean canBeAccepted(InstabotResponse.Data.ConversationTree conversationTree) {
            // True when the message text contains a YouTube URL; null or empty text gives false.
            return parseVideoUrl(conversationTree.messageText) != null;
        }

        @Override
        List<Balloon> build(InstabotResponse.Data.ConversationTree conversationTree) {
            List<Balloon> result = new ArrayList<>();
            // The image, when present, comes before the video, and the image builder supplies the
            // leading text balloon itself.
            if (imageBalloonBuilder.canBeAccepted(conversationTree)) {
                result.addAll(imageBalloonBuilder.build(conversationTree));
            } else {
                result.addAll(textBalloonBuilder.build(conversationTree));
            }
            // parseVideoUrl runs again here, so it gives the same first YouTube URL that
            // canBeAccepted found.
            result.add(new VideoBalloon(parseVideoUrl(conversationTree.messageText)));
            return result;
        }
    }


    /**
     * Balloon builder for {@link ImageBalloon}
     */
    private class ImageBalloonBuilder extends BalloonBuilder {
        TextBalloonBuilder textBalloonBuilder = new TextBalloonBuilder();

        @Override
        boolean canBeAccepted(InstabotResponse.Data.ConversationTree conversationTree) {
            // Null checks are ordered so a missing image object or url never throws.
            return conversationTree.image != null &&
                   conversationTree.image.url != null &&
                   !conversationTree.image.url.isEmpty();
        }

        @Override
        List<Balloon> build(InstabotResponse.Data.ConversationTree conversationTree) {
            ArrayList<Balloon> inner = new ArrayList<>();
            // The text balloon is added even if messageText is null, in which case its message is
            // null.
            inner.addAll(textBalloonBuilder.build(conversationTree));
            inner.add(new ImageBalloon(conversationTree.image.url));
            return inner;
        }
    }


    /**
     * Balloon builder for {@link TextBalloon}
     */
    private class TextBalloonBuilder extends BalloonBuilder {
        @Override
        boolean canBeAccepted(InstabotResponse.Data.ConversationTree conversationTree) {
            // Accepts any non-null message text, so as the last builder it catches nodes that have
            // text but no matching prompt type or media.
            return conversationTree.messageText != null;
        }

        @Override
        List<Balloon> build(InstabotResponse.Data.ConversationTree conversationTree) {
            // singletonList is immutable; when buildBalloons picks this builder directly, it
            // returns that immutable list to the caller, while the other builders copy it into
            // their own ArrayList.
            return Collections.<Balloon>singletonList(new TextBalloon(conversationTree.messageText));
        }
    }


    /**
     * Contract for every builder: build is only meant to be called after canBeAccepted returned
     * true for the same node.
     */
    private abstract class BalloonBuilder {

        /**
         * @param conversationTree - parsed conversation tree, retrieved form backend
         * @return true if this balloon builder can build this conversation tree
         */
        abstract boolean canBeAccepted(InstabotResponse.Data.ConversationTree conversationTree);

        /**
         * @param conversationTree - parsed conversation tree, retrieved form backend
         * @return list of prepared balloons
         */
        abstract List<Balloon> build(InstabotResponse.Data.ConversationTree conversationTree);
    }


    /**
     * Tries to parse video url from {@link InstabotResponse.Data.ConversationTree#messageText}
     * if it is possible. Currently checks only youtube links
     *
     * @param text text from {@link InstabotResponse.Data.ConversationTree#messageText}
     * @return video balloon for the first youtube url, or null
     */
    private VideoBalloon parseVideoBalloon(String text) {
        if (TextUtils.isEmpty(text)) return null;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            if (YoutubeHelper.isYoutubeUrl(url)) return new VideoBalloon(url);
        }
        return null;
    }

    /**
     * Scans URL-shaped substrings in order with Android's WEB_URL pattern and returns the first
     * one YoutubeHelper accepts. Later URLs are ignored, and the result is null for null or empty
     * text or when nothing matches. For example, text with a news link followed by a YouTube link
     * yields the YouTube link.
     */
    private String parseVideoUrl(String text) {
        if (TextUtils.isEmpty(text)) return null;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            if (YoutubeHelper.isYoutubeUrl(url)) return url;
        }
        return null;
    }


    /**
     * Retrieves list of balloons, that should be displayed
     *
     * @param actions - balloon data retrieved from backend
     * @return list of balloons for view
     */
    public List<Balloon> buildBalloons(InstabotResponse.Data.ConversationTree actions) {
        // A null result means no builder matched, for example a node with null message text, no
        // image and an unrecognised prompt type, so callers must handle null.
        for (BalloonBuilder balloonBuilder : balloonBuilders) {
            if (balloonBuilder.canBeAccepted(actions)) {
                return balloonBuilder.build(actions);
            }
        }

        return null;
    }
}
