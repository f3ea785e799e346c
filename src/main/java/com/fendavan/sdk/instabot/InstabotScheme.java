/*
 * Describes the look of a chat view in five parts: chat body, message question, user response,
 * chat icon and close button. Every part implements Background, and the question, response and
 * close button parts also implement Font, so code can read any part through those two interfaces.
 * The constructor fills every part with an empty instance whose fields all start null.
 * BackgroundPosition turns a stored position into an Android Gravity constant.
 */
package com.fendavan.sdk.instabot;

import android.view.Gravity;

import java.io.Serializable;

public class InstabotScheme implements Serializable {

    public ChatBody chatBody;
    public MessageQuestion messageQuestion;
    public UserResponse userResponse;
    public ChatIcon chatIcon;
    public CloseButton closeButton;

    /**
     * Builds each part up front so callers can set values such as chatBody.backgroundColor without
     * a null check on the part itself. Because the parts are inner classes, they can only be
     * created through a scheme instance like this.
     */
    public InstabotScheme() {
        chatBody = new ChatBody();
        messageQuestion = new MessageQuestion();
        userResponse = new UserResponse();
        chatIcon = new ChatIcon();
        closeButton = new CloseButton();
    }

    public enum BackgroundRepeat implements Serializable {

        REPEAT,
        NO_REPEAT;

    }

    public enum BackgroundPosition implements Serializable {

        TOP,
        RIGHT,
        BOTTOM,
        LEFT,
        CENTER;

        /**
         * Maps each position to the matching android.view.Gravity constant; for example, CENTER
         * gives Gravity.CENTER. The five listed constants never reach the default branch, but it
         * lets the switch end in a return, yielding NO_GRAVITY.
         */
        public int getGravity() {
            switch (this) {
                case TOP:
                    return Gravity.TOP;
                case RIGHT:
                    return Gravity.RIGHT;
                case BOTTOM:
                    return Gravity.BOTTOM;
                case LEFT:
                    return Gravity.LEFT;
                case CENTER:
                    return Gravity.CENTER;
                default:
                    return Gravity.NO_GRAVITY;
            }
        }

    }

    /**
     * Non-static inner class: each instance keeps a reference to its enclosing InstabotScheme, so
     * serializing one also writes that scheme and works only while InstabotScheme stays
     * Serializable.
     */
    public class ChatBody implements Background {

        /**
         * The Background getters return these public fields unchanged. The Float and enum fields
         * start null, so callers must check opacity before unboxing it.
         */
        public String backgroundColor;
        public Float backgroundOpacity;
        public String backgroundImage;
        public BackgroundRepeat backgroundRepeat;
        public BackgroundPosition backgroundPosition;

        @Override
        public String getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public Float getBackgroundOpacity() {
            return backgroundOpacity;
        }

        @Override
        public String getBackgroundImage() {
            return backgroundImage;
        }

        @Override
        public BackgroundRepeat getBackgroundRepeat() {
            return backgroundRepeat;
        }

        @Override
        public BackgroundPosition getBackgroundPosition() {
            return backgroundPosition;
        }

    }

    /**
     * Has the same five background fields as ChatBody, plus font fields exposed through Font.
     * Margin, padding, borderRadius and width have no interface getter and are read only as public
     * fields.
     */
    public class MessageQuestion implements Background, Font {

        public String backgroundColor;
        public Float backgroundOpacity;
        public String backgroundImage;
        public BackgroundRepeat backgroundRepeat;
        public BackgroundPosition backgroundPosition;
        public String color;
        /**
         * Boxed Integer, so an unset size is null, and unboxing it without a check throws
         * NullPointerException.
         */
        public Integer fontSize;
        public String fontFamily;
        public String fontStyle;
        public Integer margin;
        public Integer padding;
        public Integer borderRadius;
        public Integer width;

        @Override
        public String getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public Float getBackgroundOpacity() {
            return backgroundOpacity;
        }

        @Override
        public String getBackgroundImage() {
            return backgroundImage;
        }

        @Override
        public BackgroundRepeat getBackgroundRepeat() {
            return backgroundRepeat;
        }

        @Override
        public BackgroundPosition getBackgroundPosition() {
            return backgroundPosition;
        }

        @Override
        public String getFontFamily() {
            return fontFamily;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public Integer getFontSize() {
            return fontSize;
        }

        @Override
        public String getFontStyle() {
            return fontStyle;
        }

    }

    /**
     * Has exactly the fields and getters of MessageQuestion; the scheme holds a separate instance
     * of each.
     */
    public class UserResponse implements Background, Font {

        public String backgroundColor;
        public Float backgroundOpacity;
        public String backgroundImage;
        public BackgroundRepeat backgroundRepeat;
        public BackgroundPosition backgroundPosition;
        public String color;
        public Integer fontSize;
        public String fontFamily;
        public String fontStyle;
        public Integer margin;
        public Integer padding;
        public Integer borderRadius;
        public Integer width;

        @Override
        public String getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public Float getBackgroundOpacity() {
            return backgroundOpacity;
        }

        @Override
        public String getBackgroundImage() {
            return backgroundImage;
        }

        @Override
        public BackgroundRepeat getBackgroundRepeat() {
            return backgroundRepeat;
        }

        @Override
        public BackgroundPosition getBackgroundPosition() {
            return backgroundPosition;
        }

        @Override
        public String getFontFamily() {
            return fontFamily;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public Integer getFontSize() {
            return fontSize;
        }

        @Override
        public String getFontStyle() {
            return fontStyle;
        }

    }

    /**
     * Implements Background only, not Font. isImage, width, height and borderRadius are extra
     * public fields outside the Background interface.
     */
    public class ChatIcon implements Background {

        public String backgroundColor;
        public Float backgroundOpacity;
        public String backgroundImage;
        public BackgroundRepeat backgroundRepeat;
        public BackgroundPosition backgroundPosition;
        /**
         * Boxed Boolean that stays null until set, so testing it directly in an if throws when
         * unset.
         */
        public Boolean isImage;
        public Integer width;
        public Integer height;
        public Integer borderRadius;

        @Override
        public String getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public Float getBackgroundOpacity() {
            return backgroundOpacity;
        }

        @Override
        public String getBackgroundImage() {
            return backgroundImage;
        }

        @Override
        public BackgroundRepeat getBackgroundRepeat() {
            return backgroundRepeat;
        }

        @Override
        public BackgroundPosition getBackgroundPosition() {
            return backgroundPosition;
        }
    }

    /**
     * Implements both interfaces. Its fields are declared in a different order from the other
     * parts, but the getters return the same fields by name, and isImage is its one extra field.
     */
    public class CloseButton implements Background, Font {

        public String backgroundColor;
        public String backgroundImage;
        public Float backgroundOpacity;
        public BackgroundPosition backgroundPosition;
        public BackgroundRepeat backgroundRepeat;
        public String color;
        public Integer fontSize;
        public String fontFamily;
        public String fontStyle;
        public Boolean isImage;

        @Override
        public String getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public Float getBackgroundOpacity() {
            return backgroundOpacity;
        }

        @Override
        public String getBackgroundImage() {
            return backgroundImage;
        }

        @Override
        public BackgroundRepeat getBackgroundRepeat() {
            return backgroundRepeat;
        }

        @Override
        public BackgroundPosition getBackgroundPosition() {
            return backgroundPosition;
        }

        @Override
        public String getFontFamily() {
            return fontFamily;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public Integer getFontSize() {
            return fontSize;
        }

        @Override
        public String getFontStyle() {
            return fontStyle;
        }
    }

    /**
     * Common read-only view of background settings shared by all five parts; it is
     * package-private, so only code in this package can refer to it.
     */
    interface Background extends Serializable {

        String getBackgroundColor();

        String getBackgroundImage();

        Float getBackgroundOpacity();

        BackgroundPosition getBackgroundPosition();

        BackgroundRepeat getBackgroundRepeat();

    }

    /**
     * Read-only view of text styling, implemented by MessageQuestion, UserResponse and CloseButton
     * but not by ChatBody or ChatIcon.
     */
    interface Font extends Serializable {

        String getFontFamily();

        String getColor();

        Integer getFontSize();

        String getFontStyle();

    }

}
