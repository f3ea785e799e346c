package hu.meldalio.futotars.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import hdopen.vivicitta.R;

public class BitmapRenderer
{
  private static final int shadowColor = Color.rgb(61, 61, 61);

  /**
   * Re-renders a non-transparent image using a given color for all pixels,
   * but maintaining original alphas.
   *
   * @param sourceImage Source image.
   * @param color       Color to colorize the image with.
   * @return Tinted picture.
   */
  public static Bitmap tint(Bitmap sourceImage, int color)
  {
    Paint p = new Paint();
    p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

    Bitmap result = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(result);
    c.drawBitmap(sourceImage, 0, 0, p);
    return result;
  }

  /**
   * Renders a badge with a square white icon and a text beside it.
   *
   * @param context    Android context.
   * @param width      Badge width in px.
   * @param height     Badge height in px.
   * @param icon       Badge icon resource ID.
   * @param text       Badge text to display.
   * @param textOnLeft Place the icon on the left and the text after it; otherwise the icon is on the right.
   * @return Badge bitmap.
   */
  public static Bitmap renderBadge(Context context, float width, float height, int icon, String text, boolean textOnLeft)
  {
    // Create badge
    Bitmap result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(result);
    Resources res = context.getResources();
    float screenDensity = res.getDisplayMetrics().density;

    // Amount of margin to use
    float margin = height * 0.05f * screenDensity;

    // Tinted, scaled and shadowed icon
    Bitmap iconResource = BitmapFactory.decodeResource(res, icon);
    Bitmap iconWhite = BitmapRenderer.tint(iconResource, Color.WHITE);

    float iconSize = c.getHeight() - margin * 2;
    Bitmap iconBitmap = Bitmap.createScaledBitmap(iconWhite, (int) iconSize, (int) iconSize, false);

    iconBitmap = createShadow(iconBitmap, shadowColor, 4);

    // Compose text
    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    AssetManager assetManager = context.getAssets();
    textPaint.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Oswald-Regular.ttf"));
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(0.7f * iconSize);
    textPaint.setShadowLayer(4, 0, 0, shadowColor);

    float textLeft;
    float textWidth = c.getWidth() - iconSize - margin * 2;
    StaticLayout textStaticLayout = new StaticLayout(text, textPaint, (int) textWidth, textOnLeft ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
    float textHeight = textStaticLayout.getHeight();

    if (textOnLeft)
    {
      c.drawBitmap(iconBitmap, margin, margin, null);

      textLeft = iconSize + margin * 2;

      c.save();
      c.translate(textLeft, (c.getHeight() - textHeight) / 2);
      textStaticLayout.draw(c);
      c.restore();
    } else
    {
      float left = c.getWidth() - iconBitmap.getWidth();
      c.drawBitmap(iconBitmap, left, margin, null);

      textLeft = left - textWidth - margin;

      c.save();
      c.translate(textLeft, (c.getHeight() - textHeight) / 2);
      textStaticLayout.draw(c);
      c.restore();
    }

    return result;
  }

  /**
   * Composes three badges and the application logo onto a copy of the given picture.
   *
   * @param activityPicture         Activity picture to composite badges on.
   * @param transmissionIcon        Transmission challenge icon.
   * @param transmissionChallengeId Transmission challenge ID to display.
   * @param distanceIcon            Distance challenge icon.
   * @param distanceChallengeId     Distance challenge ID to display.
   * @param durationIcon            Duration challenge icon.
   * @param durationChallengeId     Duration challenge ID to display.
   * @return Composed picture.
   */
  public static Bitmap composeShareImage(Context context,
                                         Bitmap activityPicture,
                                         int transmissionIcon, String transmissionChallengeId,
                                         int distanceIcon, String distanceChallengeId,
                                         int durationIcon, String durationChallengeId)
  {
    // Open resources
    Resources res = context.getResources();
    float screenDensity = res.getDisplayMetrics().density;

    // Create bitmap to draw on
    Bitmap.Config bitmapConfig = activityPicture.getConfig();
    if (bitmapConfig == null)
      bitmapConfig = Bitmap.Config.ARGB_8888;
    activityPicture = activityPicture.copy(bitmapConfig, true);
    Canvas canvas = new Canvas(activityPicture);

    // Badge size
    float badgeHeight = activityPicture.getHeight() * 0.33f;
    float badgeWidth = activityPicture.getWidth() / 3f;

    // Badge height is 33% of the picture height, but at most 28% (density < 4) or 32% of the badge width, and at least 16 dp.
    float mostProperBadgeHeight = badgeWidth * (screenDensity < 4 ? 0.28f : 0.32f);
    float leastProperBadgeHeight = 16 * screenDensity;

    if (badgeHeight > mostProperBadgeHeight)
      badgeHeight = mostProperBadgeHeight;

    if (badgeHeight < leastProperBadgeHeight)
      badgeHeight = leastProperBadgeHeight;

    Bitmap badge1 = renderBadge(context,
            badgeWidth,
            badgeHeight,
            transmissionIcon,
            transmissionChallengeId,
            true);

    Bitmap badge2 = renderBadge(context,
            badgeWidth,
            badgeHeight,
            distanceIcon,
            distanceChallengeId,
            true);

    Bitmap badge3 = renderBadge(context,
            badgeWidth,
            badgeHeight,
            durationIcon,
            durationChallengeId,
            true);

    canvas.drawBitmap(badge1, 0, activityPicture.getHeight() - badgeHeight, null);
    canvas.drawBitmap(badge2, badgeWidth, activityPicture.getHeight() - badgeHeight, null);
    canvas.drawBitmap(badge3, badgeWidth * 2, activityPicture.getHeight() - badgeHeight, null);

    // Add our logo
    Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.futotars_share);

    float logoMargin = 8 * screenDensity;
    logo.getHeight();
    logo.getWidth();

    Bitmap logoRendered = renderBadge(context,
            badgeWidth,
            badgeHeight,
            R.drawable.futotars_share,
            context.getString(R.string.application_name).toUpperCase(),
            false);

    float logoLeft = activityPicture.getWidth() - logoRendered.getWidth() - logoMargin;
    float logoTop = activityPicture.getHeight() - badgeHeight - logoRendered.getHeight() - logoMargin;

    canvas.drawBitmap(logoRendered, logoLeft, logoTop, null);

    return activityPicture;
  }

  public static Bitmap centerCropSquare(Bitmap bitmap)
  {
    Bitmap scaled;

    float imageRatio = bitmap.getWidth() / (float) bitmap.getHeight();
    int standardSize = 256;
    float standardRatio = standardSize / (float) standardSize;
    if (imageRatio > standardRatio)
      scaled = Bitmap.createScaledBitmap(bitmap, (int) (standardSize * imageRatio), standardSize, true);
    else
      scaled = Bitmap.createScaledBitmap(bitmap, standardSize, (int) (standardSize / imageRatio), true);

    if (scaled.getWidth() > standardSize + 1)
      scaled = Bitmap.createBitmap(scaled, (scaled.getWidth() - standardSize) / 2, 0, standardSize, scaled.getHeight());
    else if (scaled.getHeight() > standardSize + 1)
      scaled = Bitmap.createBitmap(scaled, 0, (scaled.getHeight() - standardSize) / 2, scaled.getWidth(), standardSize);
    return scaled;
  }

  public static Bitmap createShadow(Bitmap bMap, int color, int size)
  {
    int newHeight = bMap.getHeight() + size;
    int newWidth = bMap.getWidth() + size;
    Bitmap shadow = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ALPHA_8);
    Matrix m = new Matrix();
    RectF src = new RectF(0, 0, bMap.getWidth(), bMap.getHeight());
    RectF dst = new RectF(0, 0, newWidth, newHeight);
    m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    Matrix shadowMatrix = new Matrix(m);
    Canvas c = new Canvas(shadow);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    c.drawBitmap(bMap, m, p);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    int shadowColor = BitmapRenderer.shadowColor;
    p.setShadowLayer(4, 0, 0, shadowColor);
    c.drawBitmap(bMap, shadowMatrix, p);
    BlurMaskFilter blur;
    blur = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
    p.reset();
    p.setAntiAlias(true);
    p.setColor(color);
    p.setMaskFilter(blur);
    p.setFilterBitmap(true);
    Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
    c = new Canvas(result);
    c.drawBitmap(shadow, 0, 0, p);
    c.drawBitmap(bMap, m, null);
    shadow.recycle();
    return result;
  }
}
