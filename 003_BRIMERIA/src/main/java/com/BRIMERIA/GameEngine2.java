/*
 * Provides the static helpers the game engine relies on: packed resource access, image loading and
 * palette patching, save records, sound tracks, fixed-point angle and distance math, bit streams,
 * string utilities, tile-layer scrolling and touch-key buffering. initScreen must run first,
 * because it loads the resource index into offsets and data, builds the CRC table, allocates the
 * shared wrap-around tile buffer and key slots, and copies the GameTables lookups. Resource
 * readers slice byte ranges out of data by index, and the image helpers turn those slices into
 * ImageSets. scrollLayer paints tiles into the single shared buffer image and drawLayer then
 * copies from it, so both must work on the same layer state. shutdown drops all of this state, and
 * initScreen must run again before reuse.
 */
package com.BRIMERIA;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every caller shares one resource index, one tile buffer and one key
 * queue.
 */
final class GameEngine2
  implements Drawable, GameTables
{
  private static int screenWidth;
  private static int screenHeight;
  /**
   * Identity table indexed by the two flip bits of a packed tile cell, so a transform value passes
   * through unchanged.
   */
  public static final int[] transforms = { 0, 1, 2, 3, 4, 5, 6, 7 };
  /**
   * 256-entry CRC-32 table filled by buildCrcTable and read by patchImages.
   */
  private static int[] crcTable;
  /**
   * Resource index read by loadIndex, holding count + 1 absolute positions; an entry starts at
   * offsets[id] - offsets[0] inside data.
   */
  private static int[] offsets;
  /**
   * Every resource body from the packed file, held in memory at once.
   */
  private static byte[] data;
  private static SoundTrack[] tracks;
  protected static boolean soundEnabled;
  /**
   * One flag per track; a looping track is started with an endless loop count and is paused and
   * resumed instead of being stopped.
   */
  protected static boolean[] looping;
  protected static int[] lookup;
  private static int[] sqrtTable;
  private static int[] angleTable;
  protected static Random random;
  /**
   * Bit cursor shared by readBits and writeBits, counted from the most significant bit of
   * bitBuffer[0].
   */
  protected static int bitPos;
  private static byte[] bitBuffer;
  private static StringBuffer buffer;
  /**
   * Size of the wrap-around tile buffer, always a multiple of 32 and at least two tiles of 32
   * larger than the screen.
   */
  private static int tiledWidth;
  private static int tiledHeight;
  /**
   * Single-image set that holds the wrap-around tile buffer which every layer draws into.
   */
  private static ImageSet screenImages;
  private static Graphics screenGraphics;
  /**
   * Key state bits: 0x10 marks the slots busy, 0x8 means input is pending, and the low three bits
   * mark the slot written last.
   */
  protected static int eventFlags;
  /**
   * Packed key positions, x in the high 16 bits and y in the low 16; -1 marks an empty slot.
   */
  private static int[] pendingKeys;

  /**
   * Nulls each image reference and then the array, so the set holds no images afterwards; a null
   * set or a set with no images is ignored.
   */
  public static void releaseImages(ImageSet imageSet)
  {
    if ((imageSet == null) || (imageSet.images == null))
      return;
    for (int i = 0; i < imageSet.images.length; ++i)
    {
      imageSet.images[i] = null;
    }
    imageSet.images = null;
  }

  public static byte[] unpackBytes(ImageSet imageSet)
  {
    int id = imageSet.id;

    // Offsets are absolute file positions, so subtracting the first one gives the position inside
    // data.
    int pos = offsets[id] - offsets[0];

    // skip the frame count and the frame offset table
    int headerSize = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24) + 1 + 1 << 2;

    // the chunk that follows the image header of the first frame
    int chunkPos = 33 + pos + headerSize;

    // Chunk lengths are big-endian here, as in a PNG chunk, while the index and frame tables use
    // little-endian words.
    int length = ((data[chunkPos] & 0xFF) << 24) + ((data[(chunkPos + 1)] & 0xFF) << 16) + ((data[(chunkPos + 2)] & 0xFF) << 8) + (data[(chunkPos + 3)] & 0xFF);

    byte[] result = new byte[length];

    // Body bytes start 8 past the length field: 4 bytes of length and 4 bytes of chunk type.
    System.arraycopy(data, chunkPos + 8, result, 0, result.length);
    return result;
  }

  /**
   * Returns a new set whose frames have one chunk swapped for palette bytes, or the original set
   * if any step throws; the new set's id is not copied over. Offset 33 is the chunk after the
   * 8-byte PNG signature and the 25-byte header chunk, so the length word sits at 33, the type at
   * 37 and the body at 41.
   */
  public static ImageSet patchImages(ImageSet imageSet, byte[] palette, int variant)
  {
    try
    {
      ImageSet patched = new ImageSet(imageSet.images.length);
      Object[] frames = splitFrames(imageSet.id);
      for (int i = 0; i < imageSet.images.length; ++i)
      {
        byte[] frame;
        // Empty frame slots left by splitFrames stay null in the patched set.
        if ((frame = (byte[])frames[i]) == null)
          continue;

        // replace the chunk after the image header and recompute its CRC
        int length = ((frame[33] & 0xFF) << 24) + ((frame[34] & 0xFF) << 16) + ((frame[35] & 0xFF) << 8) + (frame[36] & 0xFF);

        // Works on a copy so the cached frame bytes stay unchanged; palette must supply at least
        // the existing chunk length, because the chunk size is kept.
        byte[] copy = new byte[frame.length];
        System.arraycopy(frame, 0, copy, 0, frame.length);
        System.arraycopy(palette, 0, copy, 41, length);

        // The CRC covers the 4 type bytes plus the body, so it starts at offset 37 and runs length
        // + 4 bytes. For example, a 48-byte body is checked over offsets 37 to 88.
        int remaining = length + 4;
        int pos = 37;
        int crc = -1;
        while (remaining-- != 0)
        {
          crc = crc >>> 8 ^ crcTable[((crc ^ copy[(pos++)]) & 0xFF)];
        }
        // Final inversion of the CRC-32 register, which started at all ones.
        crc = crc ^ 0xFFFFFFFF;

        // Stores the CRC big-endian directly after the body, at 41 + length, where createImage
        // will check it.
        copy[(length + 41)] = (byte)(crc >> 24); copy[(length + 41 + 1)] = (byte)(crc >> 16); copy[(length + 41 + 2)] = (byte)(crc >> 8); copy[(length + 41 + 3)] = (byte)crc;

        Image image = Image.createImage(copy, 0, copy.length);

        patched.images[i] = image;
      }
      return patched; } catch (Exception e) {
    }
    return imageSet;
  }

  /**
   * Writes 0xRRGGBB as three bytes at index * 3. For example, color 0x336699 at index 2 fills
   * bytes 6, 7 and 8 with 0x33, 0x66 and 0x99.
   */
  public static void putRgb(byte[] rgb, int index, int color) {
    int i = index * 3;

    rgb[i] = (byte)(color >> 16);
    rgb[(i + 1)] = (byte)(color >> 8);
    rgb[(i + 2)] = (byte)color;
  }

  /**
   * After requesting collection it always clears bit 0x10 of GameEngine.flags (-17 is ~0x10), even
   * if gc throws.
   */
  public static void collectGarbage()
  {
    try {
      System.gc();
      
    }
    catch (Exception e) {
    }GameEngine.flags &= -17;
  }

  /**
   * Swaps codes -6 and -7 and passes the listed codes through unchanged, such as the MIDP keypad
   * values 35 (#), 42 (*) and some digits from 48 to 57. Every other code becomes the canvas game
   * action for that key.
   */
  public static int mapKey(Canvas canvas, int keyCode)
  {
    int action;
    switch (keyCode)
    {
    case -7:
      action = -6;
      break;
    case -6:
      action = -7;
      break;
    case -10:
    case 35:
    case 55:
    case 48:
    case 49:
    case 51:
    case 57:
    case 11:
    case 12:
    case 9:
    case 42:
    case 10:
      action = keyCode;
      break;
    default:
      action = canvas.getGameAction(keyCode);
    }

    return action;
  }

  public static void initScreen(int width, int height)
  {
    // Loads the index before anything else, because the image and resource readers depend on
    // offsets and data.
    loadIndex();

    random = new Random();
    // Reseeds the generator with one of its own outputs.
    random.setSeed(random.nextInt());

    // The CRC table must exist before patchImages is called.
    buildCrcTable();

    screenWidth = width;
    screenHeight = height;

    // The buffer is created once and kept until shutdown releases it, so calling initScreen again
    // with another size does not resize it.
    if (screenImages == null)
    {
      // Rounds the width up to whole 32-pixel tiles and adds two spare tiles. For width 176: 5
      // full tiles + 1 partial + 2 spare = 8, times 32 gives 256; a height of 208 gives 9 * 32 =
      // 288.
      tiledWidth = (screenWidth / 32 + 2 + ((screenWidth % 32 > 0) ? 1 : 0) << 5);

      tiledHeight = (screenHeight / 32 + 2 + ((screenHeight % 32 > 0) ? 1 : 0) << 5);

      ImageSet imageSet = new ImageSet(1);
      Image image = Image.createImage(tiledWidth, tiledHeight);
      imageSet.images[0] = image;
      screenImages = imageSet;
      screenGraphics = screenImages.images[0].getGraphics();
    }

    tracks = new SoundTrack[4];
    soundEnabled = true;
    looping = new boolean[tracks.length];
    pendingKeys = new int[30];
    eventFlags = 0;

    // Marks all 30 key slots empty (-1).
    clearKeys();

    buffer = new StringBuffer(256);

    // Caches the interface tables in fields that shutdown can null out.
    lookup = GameTables.lookup;
    angleTable = GameTables.angles;
    sqrtTable = GameTables.sqrt;
  }

  /**
   * Requires a prior initScreen, since tracks must be non-null; each track is stopped before the
   * array is dropped.
   */
  public static void shutdown() {
    for (int i = 0; i < tracks.length; ++i)
    {
      stopTrack(i);
    }
    tracks = null;
    looping = null;

    random = null;

    lookup = null;
    angleTable = null;
    sqrtTable = null;

    bitBuffer = null;

    crcTable = null;

    // With screenImages null, the next initScreen builds a new tile buffer.
    releaseImages(screenImages);

    screenImages = null;
    screenGraphics = null;
    screenGraphics = null;

    pendingKeys = null;

    offsets = null;
    data = null;

    ResourceLoader.release();
    buffer = null;
  }

  /**
   * Creates the record at the save's size if it is missing, then fills save from the stored bytes;
   * any failure is swallowed and leaves save partly or wholly unchanged.
   */
  public static void loadSave(byte[] save)
  {
    try
    {
      if (!RecordStore.exists("savHBC"))
      {
        RecordStore.create("savHBC", save.length);
      }
      System.arraycopy(RecordStore.read("savHBC"), 0, save, 0, save.length);
      collectGarbage();
      
    }
    catch (Exception e) {
    }
  }

  /**
   * Unlike loadSave, nothing here is caught, so a failure in the record calls reaches the caller.
   */
  public static void storeSave(byte[] save)
  {
    if (!RecordStore.exists("savHBC")) {
      RecordStore.create("savHBC", save.length);
    }
    RecordStore.write("savHBC", save);
    collectGarbage();
  }

  /**
   * Loads only once, while data is null. It skips a 4-byte header, reads a little-endian count and
   * count + 1 little-endian offsets, then reads the bytes from the first offset to the last into
   * data. Read errors are swallowed, and the method always returns true.
   */
  private static boolean loadIndex()
  {
    ResourceLoader.init();
    if (data == null)
    {
      DataInputStream stream = new DataInputStream(ResourceLoader.openStream("/f"));
      try
      {
        stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readByte();
        int count = (stream.readByte() & 0xFF) + ((stream.readByte() & 0xFF) << 8) + ((stream.readByte() & 0xFF) << 16) + ((stream.readByte() & 0xFF) << 24);

        offsets = new int[count + 1];
        int i;
        for (i = 0; i < offsets.length; ++i)
        {
          offsets[i] = ((stream.readByte() & 0xFF) + ((stream.readByte() & 0xFF) << 8) + ((stream.readByte() & 0xFF) << 16) + ((stream.readByte() & 0xFF) << 24));
        }

        // After the loop i equals count + 1, so this spans from the first offset to the last.
        data = new byte[offsets[(i - 1)] - offsets[0]];
        int total = 0;
        int read;
        do
        {
          // read may return fewer bytes than asked, so the loop repeats until data is full or the
          // stream ends.
          read = stream.read(data, total, data.length - total);
          total += read;
        }
        while ((read != -1) && (total < data.length));
      }
      catch (IOException e)
      {
      }
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
      }
      collectGarbage();
    }
    return true;
  }

  /**
   * Frames that are null from splitFrames stay null in the set; the id is kept so patchImages and
   * unpackBytes can find the raw entry again.
   */
  public static ImageSet loadImages(int id)
  {
    Object[] frames = splitFrames(id);

    ImageSet imageSet = new ImageSet(frames.length);
    for (int i = 0; i < frames.length; ++i)
    {
      if (frames[i] == null)
        continue;
      byte[] frame = (byte[])frames[i];
      Image image = Image.createImage(frame, 0, frame.length);
      imageSet.images[i] = image;
    }
    imageSet.id = id;
    return imageSet;
  }

  /**
   * An entry holds a little-endian frame count and then count + 2 words: an occupancy mask
   * followed by count + 1 frame boundaries. Frame i spans boundary i + 1 to boundary i + 2, and
   * the frame bytes follow the table directly.
   */
  private static Object[] splitFrames(int id)
  {
    byte[] entry = readEntry(id);

    int pos = 0;
    int count = entry[(pos++)] & 0xFF;
    count += ((entry[(pos++)] & 0xFF) << 8);
    count += ((entry[(pos++)] & 0xFF) << 16);
    count += ((entry[(pos++)] & 0xFF) << 24);

    int[] frameOffsets = new int[count + 1 + 1];
    for (int i = 0; i < frameOffsets.length; ++i)
    {
      frameOffsets[i] = (entry[(pos++)] & 0xFF);
      frameOffsets[i] += ((entry[(pos++)] & 0xFF) << 8);
      frameOffsets[i] += ((entry[(pos++)] & 0xFF) << 16);
      frameOffsets[i] += ((entry[(pos++)] & 0xFF) << 24);
    }
    // the first word is a bit mask of the occupied frame slots
    int mask = frameOffsets[0];

    // Multi-frame entries always get four slots. A single frame gets one slot, so its mask must
    // have bit 0 set.
    Object[] frames = new Object[(count > 1) ? 4 : 1];
    int slot = 0;
    for (int i = 0; i < count; ++i)
    {
      byte[] frame = new byte[frameOffsets[(i + 1 + 1)] - frameOffsets[(i + 1)]];

      System.arraycopy(entry, pos, frame, 0, frame.length);
      pos += frame.length;
      // Skips the empty slots until the next set mask bit. For example, mask 0b1010 with two
      // frames places them in slots 1 and 3 and leaves slots 0 and 2 null.
      while ((mask & 0x1) == 0)
      {
        ++slot;
        mask >>= 1;
      }
      frames[(slot++)] = frame;
      mask >>= 1;
    }
    return frames;
  }

  public static ByteReader openReader(int id)
  {
    // Wraps a private copy of the entry bytes, so reading never moves anything in data.
    return new ByteReader(readEntry(id), id);
  }

  /**
   * Reads a little-endian 32-bit word and advances reader.pos by 4; the caller must keep the reads
   * within the entry length.
   */
  public static int readInt(ByteReader reader) {
    return (reader.data[(reader.pos++)] & 0xFF) + ((reader.data[(reader.pos++)] & 0xFF) << 8) + ((reader.data[(reader.pos++)] & 0xFF) << 16) + ((reader.data[(reader.pos++)] & 0xFF) << 24);
  }

  /**
   * Copies length bytes from the cursor and advances past them.
   */
  public static byte[] readBytes(ByteReader reader, int length)
  {
    byte[] result = new byte[length];
    System.arraycopy(reader.data, reader.pos, result, 0, result.length);
    reader.pos += length;
    return result;
  }

  /**
   * A zero in the next slot means no entry there, so the size is measured to the slot after it;
   * only one such gap is skipped.
   */
  protected static int entrySize(int id)
  {
    return ((offsets[(id + 1)] == 0) ? offsets[(id + 2)] : offsets[(id + 1)]) - offsets[id];
  }

  private static byte[] readEntry(int id)
  {
    byte[] entry = new byte[entrySize(id)];
    System.arraycopy(data, offsets[id] - offsets[0], entry, 0, entry.length);
    return entry;
  }

  /**
   * Opens the resource only to test for it and closes it right away; an IOException counts as not
   * found.
   */
  public static boolean exists(String path)
  {
    boolean found = false;
    try
    {
        InputStream stream;
        if((stream = ResourceLoader.openStream(path)) != null)
        {
        	stream.close();
        	found=true;
        }
    }
    catch (IOException e)
    {
    }
    return found;
  }

  /**
   * Reads the whole stream one byte at a time. Type 2 returns a single-image ImageSet, any other
   * type returns the raw bytes, and a missing resource or an IOException returns null.
   */
  public static Object readResource(String path, int type)
  {
    try
    {
        InputStream stream;
        if((stream = ResourceLoader.openStream(path)) == null)
        {       
        	return null;
        }
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      int read = 0;
      while ((read = stream.read()) != -1)
      {
        output.write(read);
      }
      stream.close();
      output.close();

      byte[] bytes = output.toByteArray();

      // type 2 wraps the bytes as a single image
      if (type != 2)
      {
        return bytes;
      }

      ImageSet imageSet = new ImageSet(1);
      Image image = Image.createImage(bytes, 0, bytes.length);

      imageSet.images[0] = image;return imageSet;
    }
    catch (IOException e)
    {
    }

    return null;
  }

  /**
   * Builds the table for the reflected CRC-32 polynomial 0xEDB88320, the checksum that PNG chunks
   * use.
   */
  private static void buildCrcTable()
  {
    crcTable = new int[256];

    for (int i = 0; i < 256; ++i)
    {
      int j = i;
      for (int k = 8; k > 0; --k)
      {
        if ((j & 0x1) == 1)
        {
          j = j >>> 1 ^ 0xEDB88320;
        }
        else
        {
          j >>>= 1;
        }
      }
      crcTable[i] = j;
    }
  }

  /**
   * Enabling sets soundEnabled, which means sound is off (startTrack and isTrackPlaying act only
   * while it is clear), and then either stops a one-shot track or pauses a looping one. Disabling
   * clears the flag and plays only a looping track again. Exceptions are swallowed, and the new
   * flag value is returned.
   */
  protected static boolean setTrackPlaying(int track, boolean enable)
  {
    try
    {
      if (enable)
      {
        soundEnabled = true;
        if (!looping[track])
        {
          stopTrack(track);
        }
        else if (tracks[track] != null)
        {
          tracks[track].pause();
        }
      }
      else
      {
        soundEnabled = false;
        if ((looping[track]) && (tracks[track] != null))
        {
          tracks[track].play();
        }
      }
    }
    catch (Exception e) {
    }
    return soundEnabled;
  }

  protected static void startTrack(int track, String type, int resource)
  {
    try
    {
      if (soundEnabled) {
        return;
      }
      stopTrack(track);

      byte[] b = ResourceLoader.readRange(resource, resource - 127 + 1);

      tracks[track] = SoundTrack.create(b, type);
      tracks[track].setLoops((looping[track]) ? -1 : 1);
      tracks[track].load();
      tracks[track].play();
      
    }
    catch (Exception e)
    {
    }
  }

  protected static void stopTrack(int track)
  {
    try
    {
      if (tracks[track] != null)
      {
        tracks[track].stop();
        tracks[track].release();
        tracks[track] = null;

      }
      
    }
    catch (Exception e)
    {
    }
  }

  protected static boolean isTrackPlaying(int track)
  {
    boolean playing = false;
    if ((track >= 0) && (tracks[track] != null) && (!soundEnabled))
    {
      playing = tracks[track].getState() == 1;
    }
    return playing;
  }

  /**
   * Returns the direction of (x, y) on a 256-unit circle: each quadrant adds 23040 and the final /
   * 360 turns that into 64 units. (0, 0) returns 0. For example, x = y = 10 gives ratio 65536,
   * index 64, and so angleTable[64] / 360.
   */
  public static int angleOf(int x, int y)
  {
    // quadrant base; the coordinates are rotated into the first quadrant
    int base;
    if ((x > 0) && (y >= 0))
    {
      base = 0;
    }
    else if ((x <= 0) && (y > 0))
    {
      // A point in the second quadrant is rotated a quarter turn clockwise, so that it falls into
      // the first quadrant before the table lookup.
      int t = -x;
      x = y;
      y = t;
      base = 23040;
    }
    else if ((x < 0) && (y <= 0))
    {
      x = -x;
      y = -y;
      base = 46080;
    }
    else if ((x >= 0) && (y < 0))
    {
      int t = x;
      x = -y;
      y = t;
      base = 69120;
    }
    else
    {
      return 0;
    }
    int angle;
    // Always divides the smaller coordinate by the larger, so the 16.16 ratio is at most 65536 and
    // >> 10 gives an index from 0 to 64.
    if (x >= y)
    {
      int index = ratio(y, x) >> 10;
      angle = base + angleTable[index];
    }
    else
    {
      int index = ratio(x, y) >> 10;
      // Above 45 degrees the lookup uses the swapped ratio and mirrors the result within the
      // quadrant.
      angle = base + (23040 - angleTable[index]);
    }
    return angle / 360;
  }

  /**
   * Returns numerator / denominator in 16.16 fixed point, with the sign of the quotient; a zero
   * denominator gives Integer.MAX_VALUE with that sign. The shift is done in a long, so large
   * numerators do not overflow before the division.
   */
  private static int ratio(int numerator, int denominator)
  {
    int sign = 1;
    if (numerator < 0)
    {
      numerator = -numerator;
      sign = -sign;
    }
    if (denominator < 0)
    {
      denominator = -denominator;

      sign = -sign;
    }
    int result;
    if (denominator == 0)
    {
      result = Integer.MAX_VALUE;
    }
    else
    {
      long scaled = numerator;
      scaled <<= 16;
      result = (int)(scaled / denominator);
    }
    if (sign < 0)
    {
      result = -result;
    }
    return result;
  }

  /**
   * Each range reads an entry for the top bits of the squared distance and rescales it. Because
   * small values end with >> 4, the entries act as 16 times the root of their index. Larger ranges
   * add one or two Newton steps and then a final step down, so the result never exceeds the true
   * root.
   */
  public static int distance(int x1, int y1, int x2, int y2)
  {
    long dx = x1 - x2;
    long dy = y1 - y2;
    // integer square root of the squared distance, seeded from the table
    int squared = Math.abs((int)(dx * dx + dy * dy));
    int guess;
    int root;
    if (squared >= 65536)
    {
      if (squared >= 16777216)
      {
        if (squared >= 268435456)
        {
          if (squared >= 1073741824)
          {
            // For values of 2^30 or more, squared >> 24 gives an index from 64 to 127, and << 8
            // scales the entry back: 16 * 256 = 4096 = the square root of 2^24.
            guess = sqrtTable[(squared >> 24)] << 8;
          }
          else
          {
            guess = sqrtTable[(squared >> 22)] << 7;
          }
        }
        else if (squared >= 67108864)
        {
          guess = sqrtTable[(squared >> 20)] << 6;
        }
        else
        {
          guess = sqrtTable[(squared >> 18)] << 5;
        }
        // Two Newton iterations, with +1 rounding up, refine the coarse table guess for this
        // widest range.
        guess = guess + 1 + squared / guess >> 1;
        root = guess + 1 + squared / guess >> 1;

        if (root * root > squared)
        {
          --root;
        }
        return root;
      }
      if (squared >= 1048576)
      {
        if (squared >= 4194304)
        {
          guess = sqrtTable[(squared >> 16)] << 4;
        }
        else
        {
          guess = sqrtTable[(squared >> 14)] << 3;
        }
      }
      else if (squared >= 262144)
      {
        guess = sqrtTable[(squared >> 12)] << 2;
      }
      else
      {
        guess = sqrtTable[(squared >> 10)] << 1;
      }
      // One Newton iteration is enough for the 2^16 to 2^24 range.
      root = guess + 1 + squared / guess >> 1;
      if (root * root > squared)
      {
        --root;
      }
      return root;
    }
    if (squared >= 256)
    {
      if (squared >= 4096)
      {
        if (squared >= 16384)
        {
          // Indexing by squared >> 8 and using the entry directly equals root * 16 / 16. The +1
          // and the later decrement keep the result at or below the true root.
          guess = sqrtTable[(squared >> 8)] + 1;
        }
        else
        {
          guess = (sqrtTable[(squared >> 6)] >> 1) + 1;
        }
      }
      else if (squared >= 1024)
      {
        guess = (sqrtTable[(squared >> 4)] >> 2) + 1;
      }
      else
      {
        guess = (sqrtTable[(squared >> 2)] >> 3) + 1;
      }
      root = guess;
      if (root * root > squared)
      {
        --root;
      }
      return root;
    }
    if (squared >= 0)
    {
      // Below 256 the table is read directly, and the 16x scale is removed.
      return sqrtTable[squared] >> 4;
    }

    return -1;
  }

  /**
   * The subtraction is done in int before it widens to long, and the sum is cast back to int, so
   * far-apart points can wrap.
   */
  public static int distanceSquared(int x1, int y1, int x2, int y2)
  {
    long dx = x1 - x2;
    long dy = y1 - y2;
    return (int)(dx * dx + dy * dy);
  }

  public static void setBitSource(byte[] bytes)
  {
    bitBuffer = bytes;
    bitPos = 0;
  }

  /**
   * Reads count bits MSB-first from bitPos and returns them as an unsigned value. For example, at
   * bitPos 6 over bytes 0b00000011, 0b10000000, readBits(3) returns 0b111 and leaves bitPos at 9.
   */
  public static int readBits(int count)
  {
    int value = 0;

    for (int i = 1; i <= count; ++i)
    {
      int index = bitPos >> 3;

      value += ((bitBuffer[index] >> 7 - (bitPos - (index << 3)) & 0x1) << count - i);
      ++bitPos;
    }
    return value;
  }

  /**
   * Writes the low count bits of value MSB-first at bitPos, setting or clearing each bit in place
   * so that neighbouring bits keep their values.
   */
  public static void writeBits(int value, int count)
  {
    for (int i = 1; i <= count; ++i)
    {
      int index = bitPos >> 3;

      byte mask = (byte)(1 << 7 - (bitPos - (index << 3)));

      if ((value & 1 << count - i) != 0)
        bitBuffer[index] = (byte)(bitBuffer[index] | mask);
      else
        bitBuffer[index] = (byte)(bitBuffer[index] & (mask ^ 0xFF));
      ++bitPos;
    }
  }

  /**
   * Builds the result in the shared buffer, so initScreen must have run and calls must not
   * overlap.
   */
  public static String replace(String text, String target, String replacement)
  {
    buffer.delete(0, buffer.length());

    int textLength = text.length();
    int targetLength = target.length();
    replacement.length();
    int i = 0;

    while (true)
    {
      int found = text.indexOf(target, i);
      if (found == -1)
        break;
      int count = found - i;

      for (int k = 0; k < count; ++k)
      {
        buffer.append(text.charAt(i + k));
      }

      buffer.append(replacement);
      // Skips over the matched target; the search resumes after it, so matches never overlap.
      i += count + targetLength;
    }

    // null when nothing was replaced
    if (i != 0)
    {
      for (int k = 0; k < textLength - i; ++k)
      {
        buffer.append(text.charAt(i + k));
      }
      return buffer.toString();
    }
    return null;
  }

  /**
   * The first pass counts separator matches, searching from position 0 and then from one past each
   * match, and makes one more part than that. The second pass cuts each part and puts the
   * remainder after the last separator into the final part. For example, "a,b,c" with "," gives
   * three parts.
   */
  public static String[] split(String text, String separator)
  {
    int count = 0;

    int index = -1;
    do
    {
      index = text.indexOf(separator, ++index);
      ++count;
    }
    while (index != -1);
    String[] parts = new String[count];
    int start = 0;
    for (int i = 0; i < count; ++i)
    {
      if ((index = text.indexOf(separator, start)) == -1) {
        // Once no separator remains, every later slot gets the same remaining tail.
        parts[i] = text.substring(start);
        continue;
      }
      try
      {
        parts[i] = text.substring(start, index);
        start = index + 1;
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return parts;
  }

  /**
   * Drops the layer's arrays; the layer cannot be scrolled or drawn again until they are set.
   */
  public static void clearLayer(TileLayer layer)
  {
    layer.pixels = null;
    layer.params = null;
    layer.tiles = null;
  }

  /**
   * Packs a cell as tileSet in bits 24 to 31, transform in bits 16 to 23 and tile in bits 0 to 15.
   * params[0] is the number of columns per row.
   */
  public static void setPixel(TileLayer layer, int col, int row, int tile, int transform, int tileSet)
  {
    layer.pixels[(row * layer.params[0] + col)] = ((tileSet & 0xFF) << 24 | (transform & 0xFF) << 16 | tile & 0xFFFF);
  }

  /**
   * Moves the view of a layer to (x, y, width, height) and paints whatever is needed into the
   * shared wrap-around buffer. params hold: 2 and 3 the tile size, 4 to 7 the view, 8 and 9 the
   * layer extent, 10 and 11 the last painted position (MAX_VALUE means none), and 15 the flags. A
   * move larger than one tile repaints everything; smaller moves paint only the newly exposed
   * column or row.
   */
  public static void scrollLayer(TileLayer layer, int x, int y, int width, int height)
  {
    // Flag bit 0 forces a full repaint: the last position becomes the sentinel, so the move below
    // is always larger than a tile.
    if ((layer.params[15] & 0x1) != 0)
    {
      layer.params[10] = Integer.MAX_VALUE;
      layer.params[11] = Integer.MAX_VALUE;
      layer.params[15] &= -2;
    }

    // The view is capped at the screen size, which keeps it within the buffer's spare margin.
    if (width > screenWidth)
    {
      width = screenWidth;
    }
    if (height > screenHeight)
    {
      height = screenHeight;
    }

    // Unless a full repaint is pending, the previously requested view becomes the position to
    // measure the move from.
    if (layer.params[10] != Integer.MAX_VALUE)
    {
      layer.params[10] = layer.params[4];
      layer.params[11] = layer.params[5];
    }

    layer.params[4] = x;
    layer.params[5] = y;
    layer.params[6] = width;
    layer.params[7] = height;

    int tileWidth = layer.params[2];
    int tileHeight = layer.params[3];

    // A view entirely outside the layer paints nothing and leaves the painted position unchanged.
    if ((x >= layer.params[8]) || (y >= layer.params[9]) || (x + width <= 0) || (y + height <= 0)) {
      return;
    }

    int dx = x - layer.params[10];
    int dy = y - layer.params[11];

    if ((dx == 0) && (dy == 0)) {
      return;
    }

    // edges at which the view was clipped: 1 left, 2 right, 4 bottom, 8 top
    int clipped = 0;
    // The view is clipped to the layer bounds; clipped records which edges were cut, so no column
    // or row is painted beyond the layer there.
    if (x < 0)
    {
      width += x;
      x = 0;
      clipped = 1;
    }

    if (y < 0)
    {
      height += y;
      y = 0;
      clipped |= 8;
    }

    if (x + width >= layer.params[8])
    {
      width = layer.params[8] - x;
      clipped |= 2;
    }
    if (y + height >= layer.params[9])
    {
      height = layer.params[9] - y;
      clipped |= 4;
    }

    if ((Math.abs(dx) > tileWidth) || (Math.abs(dy) > tileHeight))
    {
      // moved by more than a tile: redraw the whole view into the buffer
      int firstCol = x / tileWidth;
      // Covers every tile the view touches. For example, x = 70 and width 176 with 16-pixel tiles
      // gives columns 4 to 15.
      int lastCol = (x + width - 1) / tileWidth;
      int firstRow = y / tileHeight;
      int lastRow = (y + height - 1) / tileHeight;

      int rowStart = firstRow * layer.params[0];

      layer.scrollX = ((tileWidth - 1) / tileWidth * tileWidth);
      layer.scrollY = ((tileHeight - 1) / tileHeight * tileHeight);
      int drawY = layer.scrollY;
      for (int row = firstRow; row <= lastRow; ++row)
      {
        int drawX = layer.scrollX;
        for (int col = firstCol; col <= lastCol; ++col)
        {
          int tile = layer.pixels[(rowStart + col)];
          drawTile(layer, drawX, drawY, tile, tile >> 16, tile >> 24);
          drawX += tileWidth;
        }
        rowStart += layer.params[0];
        drawY += tileHeight;
      }
      // Adds the view's offset within its first tile, so reading starts at the view's top-left
      // pixel inside the painted block.
      layer.scrollX += x % tileWidth;
      layer.scrollY += y % tileHeight;

      // Straight after a full repaint the view is one contiguous span, so nothing wraps.
      layer.firstW = width;
      layer.firstH = height;
      layer.secondH = 0;
      layer.secondW = 0;
      layer.minX = (firstCol * tileWidth);
      layer.minY = (firstRow * tileHeight);
      // Rounds the right edge up to a tile boundary: for x + width = 246 with 16-pixel tiles, 246
      // % 16 = 6, so maxX = 256.
      layer.maxX = ((x + width + (((x + width) % tileWidth > 0) ? tileWidth : 0)) / tileWidth * tileWidth);

      layer.maxY = ((y + height + (((y + height) % tileHeight > 0) ? tileHeight : 0)) / tileHeight * tileHeight);

      layer.params[10] = x;
      layer.params[11] = y;
      return;
    }

    // moved by at most a tile: draw only the newly exposed column and row
    boolean drawRow = false;
    boolean redrawn = false;
    boolean drawColumn = false;

    int srcCol = 0;
    int srcRow = 0;
    int bufX = 0;
    int bufY = 0;

    // Adding tiledWidth before the modulo keeps the offset non-negative; this works because a move
    // here is at most one tile.
    layer.scrollX = ((layer.scrollX + dx + tiledWidth) % tiledWidth);

    layer.scrollY = ((layer.scrollY + dy + tiledHeight) % tiledHeight);

    if (dx > 0)
    {
      // Moving right needs a new column once the view's right edge reaches maxX, the end of the
      // painted tiles, unless that edge was clipped at the layer border.
      drawColumn = (x >= layer.maxX - width) && ((clipped & 0x2) == 0);

      srcCol = (x + width) / tileWidth;
      // The new column goes one view width past the scroll offset, wrapped into the buffer;
      // drawTile snaps it to the tile grid.
      bufX = (layer.scrollX + width + tiledWidth) % tiledWidth;
    }
    else if (dx < 0)
    {
      drawColumn = (x < layer.minX) && ((clipped & 0x1) == 0);

      srcCol = x / tileWidth;
      bufX = layer.scrollX;
    }

    if (dx != 0)
    {
      // Splits the width where the buffer wraps. For example, with tiledWidth 256, scrollX 200 and
      // width 176, firstW = 56 and secondW = 120.
      layer.firstW = tiledWidth - layer.scrollX;

      if (layer.firstW >= width)
      {
        layer.firstW = width;
        layer.secondW = 0;
      }
      else
      {
        layer.secondW = (width - layer.firstW);
      }

      if (drawColumn)
      {
        srcRow = y / tileHeight;
        int lastRow = (y + height - 1) / tileHeight;

        bufY = layer.scrollY;
        int index = srcRow * layer.params[0];
        for (int row = srcRow; row <= lastRow; ++row)
        {
          int tile = layer.pixels[(index + srcCol)];
          drawTile(layer, bufX, bufY, tile, tile >> 16, tile >> 24);
          index += layer.params[0];
          // Each step down wraps within the buffer height, so the column continues from the top
          // when it passes the bottom.
          bufY = (bufY + tileHeight + tiledHeight) % tiledHeight;
        }
        redrawn = true;
      }

    }

    if (dy > 0)
    {
      // Same test as for columns: a new row is needed once the bottom edge reaches maxY, unless
      // the bottom was clipped.
      drawRow = (y >= layer.maxY - height) && ((clipped & 0x4) == 0);

      srcRow = (y + height) / tileHeight;
      bufY = (layer.scrollY + height + tiledHeight) % tiledHeight;
    }
    else if (dy < 0)
    {
      drawRow = (y < layer.minY) && ((clipped & 0x8) == 0);

      srcRow = y / tileHeight;
      bufY = layer.scrollY;
    }

    if (dy != 0)
    {
      layer.firstH = tiledHeight - layer.scrollY;

      if (layer.firstH >= height)
      {
        layer.firstH = height;
        layer.secondH = 0;
      }
      else
      {
        layer.secondH = (height - layer.firstH);
      }

      if (drawRow)
      {
        int firstCol = x / tileWidth;
        int lastCol = (x + width - 1) / tileWidth;

        int drawX = layer.scrollX;
        int index = srcRow * layer.params[0];
        for (int col = firstCol; col <= lastCol; ++col)
        {
          int tile = layer.pixels[(index + col)];
          drawTile(layer, drawX, bufY, tile, tile >> 16, tile >> 24);
          drawX = (drawX + tileWidth + tiledWidth) % tiledWidth;
        }

        redrawn = true;
      }

    }

    // The painted bounds are moved only when something new was painted, so the next edge tests
    // compare against tiles that are actually in the buffer.
    if (redrawn)
    {
      layer.minX = (x / tileWidth * tileWidth);
      layer.minY = (y / tileHeight * tileHeight);
      layer.maxX = ((x + width + (((x + width) % tileWidth > 0) ? tileWidth : 0)) / tileWidth * tileWidth);

      layer.maxY = ((y + height + (((y + height) % tileHeight > 0) ? tileHeight : 0)) / tileHeight * tileHeight);

    }

    layer.params[10] = x;
    layer.params[11] = y;
  }

  /**
   * Copies the layer's current view from the shared buffer to graphics at (x, y), using the spans
   * and offsets that scrollLayer left. It must follow scrollLayer for the same layer, because the
   * buffer is shared.
   */
  public static void drawLayer(TileLayer layer, Graphics graphics, int x, int y)
  {
    if ((layer.params[4] + layer.params[6] <= 0) || (layer.params[4] >= layer.params[8]) || (layer.params[5] + layer.params[7] <= 0) || (layer.params[5] >= layer.params[9]))
    {
      return;
    }

    // A negative view origin was clipped to 0 by scrollLayer, so the screen position shifts right
    // or down by the clipped amount.
    if (layer.params[4] < 0)
    {
      x -= layer.params[4];
    }
    if (layer.params[5] < 0)
    {
      y -= layer.params[5];
    }

    // the buffer wraps around, so the view is drawn in up to four parts
    if ((layer.firstW > 0) && (layer.firstH > 0))
    {
      // The first part runs from the scroll offset to the buffer edges; the other three come from
      // the wrapped-around start of the buffer in row 0 and column 0, and are placed after firstW
      // and firstH.
      Painter.draw(graphics, screenImages.images[0], layer.scrollX, layer.scrollY, layer.firstW, layer.firstH, transforms[0], x, y);
    }

    if ((layer.firstW > 0) && (layer.secondH > 0))
    {
      Painter.draw(graphics, screenImages.images[0], layer.scrollX, 0, layer.firstW, layer.secondH, transforms[0], x, y + layer.firstH);
    }

    if ((layer.secondW > 0) && (layer.secondH > 0))
    {
      Painter.draw(graphics, screenImages.images[0], 0, 0, layer.secondW, layer.secondH, transforms[0], x + layer.firstW, y + layer.firstH);
    }

    if ((layer.secondW > 0) && (layer.firstH > 0))
    {
      Painter.draw(graphics, screenImages.images[0], 0, layer.scrollY, layer.secondW, layer.firstH, transforms[0], x + layer.firstW, y);
    }
  }

  /**
   * Paints one packed cell into the shared buffer at (x, y), rounded down to the tile grid. The
   * tile index reads the sheet row-major, with columns per row coming from tileInfo's high 16 bits
   * or else from the sheet width. For example, with 16-pixel square tiles and 4 columns, stored
   * tile 6 becomes index 5 and is taken from (16, 16).
   */
  private static void drawTile(TileLayer layer, int x, int y, int tile, int transform, int tileSet)
  {
    int index = tile & 0xFFFF;
    // Only the low two transform bits pick an entry from transforms.
    int flip = transform & 0x3;
    int set = tileSet & 0xFF;

    // tile 0 is empty
    --index;

    if (index < 0) {
      return;
    }

    int tileWidth = layer.params[2];
    int tileHeight = layer.params[3];

    int drawX = x / tileWidth * tileWidth;
    int drawY = y / tileHeight * tileHeight;
    int columns = (layer.tileInfo == null) ? layer.tiles[set].images[0].getWidth() / tileWidth : layer.tileInfo[set] >> 16;

    int srcY = index / columns * tileHeight;
    int srcX = index % columns * tileWidth;

    Painter.draw(screenGraphics, layer.tiles[set].images[0], srcX, srcY, tileWidth, tileHeight, transforms[flip], drawX, drawY);
  }

  /**
   * Returns 0 while pressKey holds the slots or when nothing is pending. Otherwise it copies all
   * 30 slots into keys, which must hold at least 30, returns the bit of the slot written last, and
   * resets every flag, clearing the busy bit as well.
   */
  public static int pollKeys(int[] keys)
  {
    if ((eventFlags & 0x10) != 0)
    {
      return 0;
    }
    if ((eventFlags & 0x8) == 0)
    {
      return 0;
    }
    // Marks the slots busy during the copy, so pressKey ignores input until the reset below.
    eventFlags |= 16;

    for (int i = 0; i < pendingKeys.length; ++i)
    {
      keys[i] = pendingKeys[i];
    }

    int result = eventFlags & 0x7;

    eventFlags = 0;
    return result;
  }

  public static void clearKeys()
  {
    for (int i = 0; i < pendingKeys.length; ++i)
    {
      pendingKeys[i] = -1;
    }
  }

  /**
   * Stores a packed position in a slot, sets the pending bit and leaves that slot's bit as the
   * only one of the low three. Input that arrives while the slots are busy is dropped.
   */
  protected static void pressKey(int x, int y, int slot)
  {
    // bit 0x10 marks the key slots as busy
    if ((eventFlags & 0x10) != 0)
    {
      return;
    }
    eventFlags |= 16;
    switch (slot)
    {
    case 1:
    default:
      break;
    case 2:
      // Slot 2 keeps a history: entries 2 to 28 move up one place, the oldest in slot 29 is lost,
      // and the new position then goes into slot 2.
      for (int i = pendingKeys.length - 1; i > 2; --i)
      {
        pendingKeys[i] = pendingKeys[(i - 1)];
      }
    }

    pendingKeys[slot] = ((x & 0xFFFF) << 16 | y & 0xFFFF);

    // 0x7 ^ (1 << slot) clears the other two slot bits. For slot 1 that mask is 5, so the low bits
    // become 2, and 8 marks the input as pending.
    eventFlags = (eventFlags &= ~(0x7 ^ 1 << slot)) | 8 | 1 << slot;

    GameEngine.flags |= 131072;
    // Clears the busy bit, so the next press or poll can proceed.
    eventFlags &= -17;
  }
}
