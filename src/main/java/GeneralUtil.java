/*
 * Provides random numbers, millisecond timing and palette recolouring of PNG data.
 * loadRecoloredImage rewrites matching PLTE colours in the caller's byte array, recomputes that
 * chunk's CRC-32 so the PNG stays valid, and builds an image from the result. The CRC table is
 * filled on first use and shared through the static crcTable and crcReady fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GeneralUtil
{
  public static long[] crcTable = new long[256];
  public static int crcReady = 0;
  public static Random rng = new Random();

  public static final int randomBelow(int limit)
  {
    int value = rng.nextInt();

    // The unsigned shift clears the sign bit, so the result lies in 0 to limit-1 for a positive
    // limit; a limit of 0 throws ArithmeticException.
    value >>>= 1;

    return value % limit;
  }

  public static final int randomRange(int lowerBound, int upperBound)
  {
    int value = rng.nextInt();

    // Equal bounds return early, which also avoids a modulo by zero; otherwise, for upperBound
    // above lowerBound, the result is in [lowerBound, upperBound).
    if (lowerBound == upperBound)
      return lowerBound;
    if (value > 0)
      return value % (upperBound - lowerBound) + lowerBound;
    return -value % (upperBound - lowerBound) + lowerBound;
  }

  public static final long currentTime()
  {
    return System.currentTimeMillis();
  }

  public static final long elapsedSince(long startTimestamp)
  {
    return System.currentTimeMillis() - startTimestamp;
  }

  /**
   * pngData is changed in place, and the image is built from its first totalLength bytes.
   * fromColors and toColors are parallel: each palette entry equal to fromColors[m] becomes
   * toColors[m].
   */
  public static final Image loadRecoloredImage(byte[] pngData, int totalLength, int[] fromColors, int[] toColors)
  {
    // Only indexed-colour PNGs carry a palette that can be swapped
    if (pngData[25] != 3)
      return null;

    int offset = 0;
    int chunkStart = 0;

    // Locate the "PLTE" chunk type
    for (int i = 25; i < pngData.length; i++)
    {
      if ((pngData[i] == 80) && (pngData[(i + 1)] == 76) && (pngData[(i + 2)] == 84) && (pngData[(i + 3)] == 69))
      {
        chunkStart = i;
        break;
      }
    }

    int paletteLength;
    // The two low length bytes hold any palette (at most 768 bytes); the copy covers type plus
    // data, which is the span the CRC covers.
    byte[] palette = new byte[paletteLength = 4 + ((pngData[(chunkStart - 2)] & 0xFF) << 8 | pngData[(chunkStart - 1)] & 0xFF)];

    for (int i = 0; i < palette.length; i++)
    {
      palette[i] = pngData[(chunkStart + i)];
    }

    // Walks the RGB triples after the four type bytes; the copy and pngData receive the same
    // bytes, so the CRC is taken over what is written.
    for (int i = chunkStart + 4; i < chunkStart + paletteLength; i += 3)
    {
      for (int m = 0; m < fromColors.length; m++)
      {
        if ((pngData[i] != colorComponent(fromColors[m], 0)) || (pngData[(i + 1)] != colorComponent(fromColors[m], 1)) || (pngData[(i + 2)] != colorComponent(fromColors[m], 2)))
          continue;
        palette[(i - chunkStart)] = colorComponent(toColors[m], 0);
        pngData[(chunkStart + (i - chunkStart))] = colorComponent(toColors[m], 0);
        palette[(i - chunkStart + 1)] = colorComponent(toColors[m], 1);
        pngData[(chunkStart + (i - chunkStart + 1))] = colorComponent(toColors[m], 1);
        palette[(i - chunkStart + 2)] = colorComponent(toColors[m], 2);
        pngData[(chunkStart + (i - chunkStart + 2))] = colorComponent(toColors[m], 2);
        // Ends the inner loop, so the first matching fromColors entry wins.
        m = fromColors.length + 1;
      }
    }

    // The chunk CRC follows the chunk type and palette data
    offset = chunkStart + paletteLength;

    long crcValue = 0L;

    crcValue = computeCrc(palette, palette.length);

    // Writes the CRC big-endian; masking with ~0xFFFFFF keeps only bits 24 to 31, since the CRC
    // fits in 32 bits.
    pngData[offset] = (byte)((crcValue & ~0xFFFFFFL) >> 24);
    pngData[(offset + 1)] = (byte)((crcValue & 0xFF0000L) >> 16);
    pngData[(offset + 2)] = (byte)((crcValue & 0xFF00L) >> 8);
    pngData[(offset + 3)] = (byte)(crcValue & 0xFFL);

    return Image.createImage(pngData, 0, totalLength);
  }

  private static long computeCrc(byte[] data, int length)
  {
    // Standard CRC-32: start with all ones and invert the result.
    return updateCrc(4294967295L, data, length) ^ 0xFFFFFFFFL;
  }

  private static void buildCrcTable()
  {
    for (int i = 0; i < 256; i++)
    {
      long crc = i;

      for (int j = 0; j < 8; j++)
      {
        if ((crc & 1L) != 0L)
          crc = 0xEDB88320L ^ crc >> 1;
        else
          crc >>= 1;
      }
      crcTable[i] = crc;
    }

    crcReady = 1;
  }

  private static long updateCrc(long crc, byte[] data, int length)
  {
    if (crcReady == 0)
      buildCrcTable();

    for (int i = 0; i < length; i++)
    {
      // data[i] is sign-extended, but the 0xFF mask keeps the index in 0 to 255.
      int index = (int)(crc ^ data[i]) & 0xFF;
      crc = crcTable[index] ^ crc >> 8;
    }

    return crc;
  }

  /**
   * Component 0 is bits 16 to 23, 1 is bits 8 to 15 and 2 is the low byte; any other value gives
   * 0.
   */
  private static byte colorComponent(int rgb, int component)
  {
    byte out = 0;

    switch (component)
    {
    case 0:
      out = (byte)((rgb & 0xFF0000) >> 16);
      break;
    case 1:
      out = (byte)((rgb & 0xFF00) >> 8);
      break;
    case 2:
      out = (byte)(rgb & 0xFF);
      break;
    }
    return out;
  }
}
