/*
 * Draws text justified. When doScale is on and a layout exists, onDraw paints each layout line
 * itself instead of leaving it to TextView, widening the gaps between words so the line reaches
 * the right padding edge.
 */
package com.fendavan.sdk.base;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that, with doScale set, spreads the words of every line but the last of a paragraph
 * over the full width.
 */
public class JustifiedTextView extends TextView {

    public boolean doScale;

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // With no layout yet, or scaling off, the stock TextView drawing is used unchanged.
        if (!doScale || layout == null) {
            super.onDraw(canvas);
            return;
        }
        // super.onDraw is skipped on this path, so the text color and drawable state are copied
        // onto the paint by hand before drawing.
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        CharSequence text = getText();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = text.subSequence(start, end).toString();
            float y = getPaddingTop() + layout.getLineBaseline(i);
            // A line ending in a newline closes its paragraph, so it is drawn left-aligned like
            // the final line.
            boolean last = i == layout.getLineCount() - 1 || line.endsWith("\n");
            String[] words = line.trim().split(" ");
            if (last || words.length < 2) {
                canvas.drawText(line.trim(), getPaddingLeft(), y, getPaint());
                continue;
            }
            float wordsWidth = 0;
            for (String word : words) {
                wordsWidth += getPaint().measureText(word);
            }
            // The spare width is shared equally among the gaps. For example, a width of 300 with
            // words measuring 60, 80 and 100 gives (300 - 240) / 2 = 30 between each pair.
            float gap = (width - wordsWidth) / (words.length - 1);
            float x = getPaddingLeft();
            for (String word : words) {
                canvas.drawText(word, x, y, getPaint());
                x += getPaint().measureText(word) + gap;
            }
        }
    }
}
