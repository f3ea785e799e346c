/*
 * Builds a token from the user id, given twice, and a random UUID, XORs each character with a
 * repeating key character, and URL-encodes the result; an unsupported encoding is logged and gives
 * null.
 */
package hu.meldalio.futotars.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class TokenGenerator
{
  public static String createToken(Long userId)
  {
    String x = String.format("", String.valueOf(userId), String.valueOf(userId), UUID.randomUUID().toString());
    try
    {
      int l = "".length();
      int k;
      StringBuilder sb = new StringBuilder();
      for (k = 0; k < x.length(); k++)
      {
        sb.append((char) (x.charAt(k) ^ ""
                .charAt(k % l)));
      }
      String r = sb.toString();
      return URLEncoder.encode(r,"");
    } catch (UnsupportedEncodingException e)
    {
      AppLogger.logException(e);
      return null;
    }
  }
}
