/*
 * Builds Android intents for taking a camera photo, picking an image, cropping it and sharing it,
 * and turns the results back into bitmaps. Each intent builder checks permissions and that an
 * activity can handle the intent, and throws ImageIntentException with a numeric code when a step
 * cannot go ahead. Loaded images are rotated by their EXIF orientation, saved again as JPEG and
 * returned with a FileProvider content Uri. The temporary image path kept in UserPrefs is shared
 * state: createImageFile writes it, and captureCameraPhoto and createShareIntent read it, so
 * captureCameraPhoto expects createCameraIntent to have run first.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;

import hu.meldalio.futotars.collection.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImagePicker
{
  /**
   * Carries a numeric reason: 1000 for camera permission, 1001 for write-storage permission, 1002
   * for read-storage permission, 1010 when no activity handles the intent, and 1020 when no image
   * file could be made or written.
   */
  public static class ImageIntentException extends Exception
  {
    private final int code;

    public ImageIntentException(int code)
    {
      this.code = code;
    }

    public int getCode()
    {
      return code;
    }
  }

  /**
   * The camera app writes the photo into a fresh file from createImageFile, whose path is
   * remembered for captureCameraPhoto.
   */
  public static Intent createCameraIntent(Context context) throws ImageIntentException
  {
    if (!AppLogger.hasCameraPermission(context))
      throw new ImageIntentException(1000);

    if (!AppLogger.hasWriteStoragePermission(context))
      throw new ImageIntentException(1001);

    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // This is checked before any file is made, so a device without a camera app leaves no empty
    // temporary file behind.
    if (captureIntent.resolveActivity(context.getPackageManager()) == null)
      throw new ImageIntentException(1010);

    File imageFile = null;
    try
    {
      imageFile = createImageFile(context);
    } catch (Exception ex)
    {
      AppLogger.logInfo(ex);
    }
    // Any failure of createImageFile is logged and turned into code 1020 instead of being thrown
    // on.
    if (imageFile == null)
      throw new ImageIntentException(1020);

    final Uri capturedImagePath = getUriForFile(imageFile, context);
    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImagePath);
    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    // Grant explicit permissions for API < 21
    grantUriPermissions(context, captureIntent, capturedImagePath);

    return captureIntent;
  }

  /**
   * Below Lollipop, grants read and write access on the Uri to every package whose activity
   * matches the intent, since any of them may be chosen.
   */
  private static void grantUriPermissions(Context context, Intent intent, Uri uri)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      List<ResolveInfo> resolvedIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities)
      {
        String packageName = resolvedIntentInfo.activityInfo.packageName;
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
    }
  }

  /**
   * Reads the photo from the remembered temporary path. Decoding and rotation errors are only
   * logged, so the returned bitmap may be null while the Uri still points at that file.
   */
  public static Pair<Uri, Bitmap> captureCameraPhoto(Context context)
  {
    // Load Android-produced photo.
    Bitmap capturedProfilePhoto = null;
    String imagePath = UserPrefs.getProfileTmpImagePath();
    try
    {
      capturedProfilePhoto = decodeBitmapFile(imagePath);
    } catch (Exception ex)
    {
      AppLogger.logException(ex);
    }

    // Rotate by EXIF orientation and re-save to the same file
    File tmp = null;
    try
    {
      tmp = new File(imagePath);
      // When rotation is needed, the rotated image overwrites the file so the Uri and the bitmap
      // show the same upright picture; otherwise the file stays as the camera wrote it.
      Bitmap rotatedBitmap = rotateByExif(capturedProfilePhoto, imagePath);
      if (rotatedBitmap != null)
      {
        saveBitmap(rotatedBitmap, tmp);
        capturedProfilePhoto = rotatedBitmap;
      }
    } catch (IOException e)
    {
      AppLogger.logException(e);
    }

    return new Pair<>(getUriForFile(tmp, context), capturedProfilePhoto);
  }

  public static Intent createPickIntent(Context context) throws ImageIntentException
  {
    if (!AppLogger.hasReadStoragePermission(context))
      throw new ImageIntentException(1002);

    // Pick an image, starting from the DCIM directory
    final Uri uri = new Uri.Builder()
            .appendPath(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/")
            .build();

    final Intent chooseIntent = new Intent(Intent.ACTION_PICK, uri);

    chooseIntent.setType("image/*");
    // Local-only limits the picker to images already on the device.
    chooseIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    chooseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    chooseIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    if (chooseIntent.resolveActivity(context.getPackageManager()) == null)
      throw new ImageIntentException(1010);

    return chooseIntent;
  }

  /**
   * Copies the picked image into a new temporary file, which also replaces the remembered
   * UserPrefs path. On an IOException the bitmap may still be returned, paired with a null Uri.
   */
  public static Pair<Uri, Bitmap> loadPickedImage(Context context, Intent data)
  {
    final Uri pickedImagePath = data.getData();
    Bitmap pickedImage = null;
    File tmpFile = null;
    try
    {
      // Decode original bitmap
      pickedImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), pickedImagePath);

      // Try to rotate it if it has EXIF orientation
      String absoluteFilePath = getPathFromUri(context, pickedImagePath);

      // A null path, when the provider gives no file column, skips EXIF rotation and keeps the
      // image as decoded.
      if (absoluteFilePath != null)
      {
        Bitmap rotatedImage = rotateByExif(pickedImage, absoluteFilePath);
        if (rotatedImage != null)
          pickedImage = rotatedImage;
      }


      tmpFile = createImageFile(context);
      saveBitmap(pickedImage, tmpFile);
    } catch (IOException e)
    {
      AppLogger.logInfo(e);
    }

    return new Pair<>(tmpFile != null ? getUriForFile(tmpFile, context) : null, pickedImage);
  }

  /**
   * Always asks for a 1:1 crop; with scale it also requests a 256 by 256 output, scaled up when
   * smaller. The result is written back to the input Uri, replacing it.
   */
  public static Intent createCropIntent(Context context, Uri uri, boolean scale) throws ImageIntentException
  {
    final Intent cropIntent = new Intent("com.android.camera.action.CROP");
    cropIntent.setDataAndType(uri, "image/*");

    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    cropIntent.putExtra("crop", "true");
    cropIntent.putExtra("aspectX", 1);
    cropIntent.putExtra("aspectY", 1);
    if (scale)
    {
      cropIntent.putExtra("aspectX", 1);
      cropIntent.putExtra("aspectY", 1);
      cropIntent.putExtra("outputX", 256);
      cropIntent.putExtra("outputY", 256);
      cropIntent.putExtra("scaleUpIfNeeded", true);
    }
    cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    if (cropIntent.resolveActivity(context.getPackageManager()) == null)
      throw new ImageIntentException(1010);

    // Grants are given only after the resolve check, so only when a crop activity exists.
    grantUriPermissions(context, cropIntent, uri);
    return cropIntent;
  }

  /**
   * Returns null for null data. Otherwise it prefers the image decoded from the result Uri, but
   * takes the "data" extra bitmap when the Uri gives nothing or the extra is bigger: 2 MB from the
   * Uri and 200 KB in the extra keeps the Uri image.
   */
  public static Bitmap readResultBitmap(Context context, Intent data)
  {
    Bitmap b1 = null;
    if(data != null)
    {
      final Bundle extras = data.getExtras();
      try
      {
        b1 = decodeUri(data.getData(), context);
      } catch (Exception ex)
      {
        AppLogger.logInfo(ex);
      }
      final Bitmap b2 = extras != null ? extras.getParcelable("data") : null;
      // && binds tighter than ||, so the extra is used when b1 is null, or when both exist and b1
      // holds fewer bytes.
      if (b1 == null || b2 != null && b1.getByteCount() < b2.getByteCount())
        b1 = b2;
    }
    return b1;
  }

  /**
   * Overwrites the file at the remembered temporary path with the bitmap as JPEG and shares it as
   * a content Uri; code 1020 when writing fails.
   */
  public static Intent createShareIntent(Context context, Bitmap bitmap) throws ImageIntentException
  {
    String path = UserPrefs.getProfileTmpImagePath();

    File tmp = null;
    try
    {
      tmp = new File(path);
      saveBitmap(bitmap, tmp);
    } catch (IOException ex)
    {
      tmp = null;
      AppLogger.logException(ex);
    }
    if (tmp == null)
      throw new ImageIntentException(1020);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/jpeg");
    intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(tmp, context));
    return intent;
  }

  /**
   * createTempFile puts random characters between the prefix and the .jpg suffix, so calls in
   * quick succession still get distinct files.
   */
  private static File createImageFile(Context context) throws IOException
  {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = getPictureDirectory(context);
    File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
    );

    // Remember the path for later use
    UserPrefs.setProfileTmpImagePath(image.getAbsolutePath());
    return image;
  }

  /**
   * Below Marshmallow this is the shared public Pictures folder; from Marshmallow on it is the
   * app's own Pictures folder on external storage.
   */
  private static File getPictureDirectory(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    } else
    {
      return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
  }

  /**
   * The authority must match the FileProvider declared for the app; FileProvider.getUriForFile
   * throws IllegalArgumentException for a file outside its configured paths.
   */
  private static Uri getUriForFile(File file, Context context)
  {
    return FileProvider.getUriForFile(context, "hu.meldalio.futotars.fileprovider", file);
  }

  private static Bitmap decodeBitmapFile(String imagePath)
  {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    return BitmapFactory.decodeFile(imagePath, opts);
  }

  /**
   * Returns null when no rotation is needed, including normal, undefined and mirrored
   * orientations, so callers keep their original bitmap. ORIENTATION_ROTATE_90, for example, gives
   * the image turned 90 degrees clockwise.
   */
  private static Bitmap rotateByExif(Bitmap image, String path) throws IOException
  {
    ExifInterface tmpExif = new ExifInterface(path);
    int orientation = tmpExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    switch (orientation)
    {
      case ExifInterface.ORIENTATION_ROTATE_180:
        return rotate(image, 180f);
      case ExifInterface.ORIENTATION_ROTATE_90:
        return rotate(image, 90f);
      case ExifInterface.ORIENTATION_ROTATE_270:
        return rotate(image, 270f);
      default:
        return null;
    }
  }

  /**
   * Width and height swap for 90 and 270 degrees, so a 4000 by 3000 photo becomes 3000 by 4000;
   * filtering smooths the resampled pixels.
   */
  private static Bitmap rotate(Bitmap src, float angle)
  {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
  }

  /**
   * A null bitmap becomes an IOException, so the callers' IOException handlers cover it. The JPEG
   * at quality 90 is built in memory first and then written whole, replacing any earlier file
   * content.
   */
  private static void saveBitmap(Bitmap bitmap, File outputFile) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (bitmap == null)
      throw new IOException("invalid image");

    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
    FileOutputStream fo = new FileOutputStream(outputFile);
    fo.write(bytes.toByteArray());
    fo.close();
    bytes.close();
  }

  /**
   * Any failure, including a stream that cannot be opened, is logged and gives null; data that
   * cannot be decoded also gives null.
   */
  private static Bitmap decodeUri(Uri selectedImage, Context context)
  {
    Bitmap resultBitmap = null;
    try
    {
      resultBitmap = BitmapFactory.decodeStream(
              context.getContentResolver().openInputStream(selectedImage));

    } catch (Exception e)
    {
      AppLogger.logException(e);
    }
    return resultBitmap;
  }

  /**
   * Reads the MediaStore DATA column from the first row of the query. Returns null when there is
   * no row or no such column.
   */
  private static String getPathFromUri(Context context, Uri contentUri)
  {
    String[] proj = {MediaStore.Images.Media.DATA};
    String result = null;

    Cursor cursor = context.getContentResolver().query(contentUri,
            null, null, null, null);

    if (cursor == null)
    { // No content provider result, fall back to the URI path
      result = contentUri.getPath();
    } else
    {
      if (cursor.moveToFirst())
      {
        int column_index = 0;
        column_index = cursor.getColumnIndex(proj[0]);

        if (column_index > -1)
          result = cursor.getString(column_index);
      }

      cursor.close();
    }

    return result;
  }
}
