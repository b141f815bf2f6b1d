/*
 * Draws text as solid pixel blocks on a Graphics2D using two glyph sources from the game's
 * resources: an ASCII sheet sliced into 8×8 bitmasks, and a zipped Unifont .hex file indexed by
 * code point and decoded on demand. load, or ensureLoaded (which also lets a failed source retry),
 * fills the shared static tables under LOCK and sets the volatile loaded flag. textWidth and
 * drawString do nothing until that flag is set. Both walk the string by code point, and advanceOf
 * and drawGlyph choose the same source per character, so measured and drawn widths agree, falling
 * back to '?' and then MISSING_ADVANCE.
 */
package com.sydarix.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * 运行时像素字体渲染：像素对像素地把字形画到 Graphics2D。
 *
 * 每个开启的像素画一个 fillRect，不做抗锯齿。
 *
 *   - 拉丁 / ASCII（32–126）：Minecraft 资源里的 ascii.png（16×16 网格），取每格左上 8×8。
 *   - 其它字符：Minecraft 资源里的 unifont.zip（GNU Unifont .hex，8×16 / 16×16 位图），
 *     按 2×2 超采样缩到 8 px 高，宽度按有笔画的列裁剪（或按 SIZE_OVERRIDES 固定）。
 *   - 推进宽度：ASCII 为 实际字宽 + 1；unifont 为 列宽 / 2 + 1；空格与缺失字为 4。
 */
public final class PixelFont {
  private PixelFont() {}

  // ==== ascii.png 网格参数 ====
  private static final int ASCII_GRID = 16;          // 16×16 网格，char = row*16 + col
  private static final int ASCII_FIRST_ROW = 2;      // 可见 ASCII 起始行（0-1 是控制字符）
  private static final int ASCII_FIRST_CODEPOINT = ASCII_FIRST_ROW * ASCII_GRID; // 32
  private static final int ASCII_LAST_CODEPOINT = 126;
  private static final int ASCII_CELL = 8;           // 输出一律 8×8 位 bitmap，每槽位 64 px
  private static final int UNIFONT_HEIGHT = 16;      // .hex 原生 16 行；解码目标是 8 行
  private static final int OVERSAMPLE = 2;           // unifont 位图缩小到槽位密度的超采样倍数
  private static final int LINE_HEIGHT = 8;          // 行高（< UNIFONT_HEIGHT）
  private static final float SPACE_ADVANCE = 4f;     // 空格推进宽度
  private static final float MISSING_ADVANCE = 4f;   // 缺失字推进宽度

  private static final Identifier ASCII_TEXTURE = Identifier.withDefaultNamespace("textures/font/ascii.png");
  private static final Identifier UNIFONT_ARCHIVE = Identifier.withDefaultNamespace("font/unifont.zip");

  // 以下码点区间不做自动裁剪，直接使用固定列范围：{起始码点, 结束码点, 左列, 右列}。
  private static final int[][] SIZE_OVERRIDES = {
    {0x3001, 0x30FF, 0, 15}, // CJK punctuation | Hiragana | Katakana
    {0x3200, 0x9FFF, 0, 15}, // CJK enclosed letters … CJK Unified Ideographs
    {0x1100, 0x11FF, 0, 15}, // Hangul Jamo
    {0x3130, 0x318F, 0, 15}, // Hangul Compatibility Jamo
    {0xA960, 0xA97F, 0, 15}, // Hangul Jamo Extended-A
    {0xD7B0, 0xD7FF, 0, 15}, // Hangul Jamo Extended-B
    {0xAC00, 0xD7AF, 1, 15}, // Hangul Syllables
    {0xF900, 0xFAFF, 0, 15}, // CJK Compatibility Ideographs
    {0xFF01, 0xFF5E, 0, 15}, // Halfwidth/Fullwidth Forms
  };

  /**
   * LOCK serializes load and the flag reset in ensureLoaded; loaded is volatile so the unlocked
   * fast-path checks see a finished load.
   */
  private static final Object LOCK = new Object();
  private static volatile boolean loaded;
  private static String status = "pixel-font: not loaded";

  // ascii.png（lazy）
  private static boolean asciiTried;
  /**
   * asciiTried records that a read was attempted; asciiReady is set only after the arrays below
   * are assigned.
   */
  private static boolean asciiReady;
  /**
   * Bit y*8+x set means the cell pixel at column x, row y has nonzero alpha.
   */
  private static long[] asciiBits = new long[0]; // 槽 (ch-32) 的 8×8 bitmask, bit[row*8+col]
  private static short[] asciiAdvance = new short[0]; // 槽 (ch-32) 的推进宽度
  private static int asciiGlyphs;
  private static String asciiError;

  // unifont.zip（lazy）
  private static boolean unifontTried;
  private static boolean unifontReady;
  private static byte[] hexData = new byte[0];
  /**
   * The offset points at the first hex digit after the colon in hexData; glyphs are decoded from
   * there on each use.
   */
  private static TreeMap<Integer, int[]> hexIndex = new TreeMap<>(); // cp -> {dataOffset, widthBits}
  private static String unifontError;

  // ===================== 加载 =====================

  /** 单次加载。失败记录原因但不抛——渲染时缺失字以 '?' 占位，不崩溃。
   *  内部以 {@link #LOCK} 串行化，多线程安全。 */
  public static void load(Minecraft mc) {
    // The unlocked check is the fast path; the second check inside the lock stops a waiting thread
    // from loading again.
    if (loaded) return;
    synchronized (LOCK) {
      if (loaded) return;
      String fatal = null;
      try {
        // A return here still runs the finally block, so status records the reason.
        if (mc == null) { fatal = "Minecraft 实例为 null"; return; }
        ResourceManager rm = mc.getResourceManager();
        if (rm == null) { fatal = "资源管理器为 null"; return; }
        if (!asciiTried) loadAscii(rm);
        if (!unifontTried) loadUnifont(rm);
      } catch (Throwable t) {
        fatal = t.getClass().getSimpleName() + ": " + t.getMessage();
      } finally {
        // 提前 return 的路径也要更新 loaded 与状态
        loaded = asciiReady || unifontReady;
        status = buildStatus(fatal);
      }
    }
  }

  /**
   * 确保已加载（幂等）。尚未加载成功时，把未就绪的部分重新标记为未尝试，再调用 {@link #load}。
   *
   * @param mc Minecraft 实例
   */
  public static void ensureLoaded(Minecraft mc) {
    if (loaded) return;
    synchronized (LOCK) {
      if (loaded) return;
      // 已就绪的部分不再重读，失败的部分允许重试
      asciiTried = asciiReady;
      unifontTried = unifontReady;
    }
    load(mc);
  }

  public static boolean ready() {
    return loaded;
  }

  // ===================== 测量 =====================

  /** 字符串渲染宽度（像素）。 */
  public static int textWidth(String text) {
    if (text == null || text.isEmpty() || !loaded) return 0;
    // Scratch buffers reused for every code point, filled by decodeUnifont inside advanceOf.
    int[] bitmap = new int[UNIFONT_HEIGHT], slot = new int[2];
    float width = 0f;
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      // Line breaks take no width; the whole string is measured as one line.
      if (cp == '\n' || cp == '\r') continue;
      float adv = advanceOf(cp, bitmap, slot);
      width += adv > 0 ? adv : MISSING_ADVANCE;
    }
    // Unifont advances can be fractional, so the sum is rounded up; e.g. two glyphs of 4.5 give 9.
    return (int) Math.ceil(width);
  }

  /** 行高（像素，比 {@link #UNIFONT_HEIGHT} 紧凑）。 */
  public static int lineHeight() {
    return LINE_HEIGHT;
  }

  // ===================== 渲染 =====================

  /**
   * 把 text 画到 {@code g}，x/y 为左上角、{@code scale} 为每个位图像素的显示像素数。
   * 推进宽度按分数累计，每个字形的起点再按 scale 取整。
   */
  public static void drawString(Graphics2D g, String text, int x, int y, int scale, Color color) {
    if (g == null || text == null || text.isEmpty() || !loaded) return;
    // A scale below 1 is clamped so each lit bitmap pixel covers at least one device pixel.
    int s = Math.max(1, scale);
    Color prev = g.getColor();
    g.setColor(color != null ? color : Color.WHITE);
    int[] bitmap = new int[UNIFONT_HEIGHT], slot = new int[2]; // (slotStart, slotEnd) in bitmap-pixel
    float pen = 0f;
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      if (cp == '\n' || cp == '\r') continue;
      // The pen is kept in bitmap pixels and converted per glyph; e.g. pen 4.5 at scale 2 starts
      // the glyph at x+9, so rounding does not accumulate.
      int px = x + (int) Math.floor(pen * s);
      float adv = drawGlyph(g, cp, px, y, s, bitmap, slot);
      pen += adv > 0 ? adv : MISSING_ADVANCE;
    }
    g.setColor(prev);
  }

  /** 调试摘要：加载状态、两类资源可用性、缺失原因。 */
  public static String describe() {
    return status;
  }

  // ===================== 加载 · ascii.png =====================

  private static void loadAscii(ResourceManager rm) {
    asciiTried = true;
    try {
      Optional<Resource> res = rm.getResource(ASCII_TEXTURE);
      if (res.isEmpty()) { asciiError = ASCII_TEXTURE + " 不存在"; return; }
      try (InputStream in = res.get().open()) {
        BufferedImage img = ImageIO.read(in);
        if (img == null) { asciiError = "ascii.png 解码失败"; return; }
        // Cell size comes from the image size, e.g. a 128×128 sheet gives 8×8 cells.
        int rw = img.getWidth() / ASCII_GRID, rh = img.getHeight() / ASCII_GRID;
        if (rw <= 0 || rh <= 0) {
          asciiError = "ascii.png 尺寸异常(" + img.getWidth() + "x" + img.getHeight() + ")";
          return;
        }
        int W = img.getWidth();
        int[] px = img.getRGB(0, 0, W, img.getHeight(), null, 0, W);
        int totalGlyphs = ASCII_LAST_CODEPOINT - ASCII_FIRST_CODEPOINT + 1;
        long[] bits = new long[totalGlyphs];
        short[] adv = new short[totalGlyphs];
        // 每格只取左上 ASCII_CELL × ASCII_CELL 像素。
        int cw = Math.min(rw, ASCII_CELL), ch = Math.min(rh, ASCII_CELL);
        for (int idx = 0; idx < totalGlyphs; idx++) {
          // Slot idx maps to grid row idx/16+2 and column idx%16; e.g. 'A' (65) is idx 33, row 4,
          // column 1.
          int gr = idx / ASCII_GRID + ASCII_FIRST_ROW, gc = idx % ASCII_GRID;
          // A skipped slot keeps an empty bitmask and advance 0, which callers replace with
          // MISSING_ADVANCE.
          if (gr * rh + ch > img.getHeight()) break;
          long b = 0L;
          for (int y = 0; y < ch; y++) {
            int yBase = gr * rh + y, xBase = gc * rw;
            int rowBase = yBase * W;
            for (int x = 0; x < cw; x++) {
              // Only the alpha byte decides whether a pixel is on; colour is ignored.
              if ((px[rowBase + xBase + x] >>> 24 & 255) != 0) b |= 1L << (y * ASCII_CELL + x);
            }
          }
          bits[idx] = b;
          int gw = actualAsciiWidth(px, W, rw, rh, gc, gr);
          // The advance is the glyph's right edge plus one pixel of spacing; a fully transparent
          // cell gets 1.
          adv[idx] = (short) (gw + 1);
        }
        // Slot 0 is space, whose blank cell would give advance 1.
        adv[0] = (short) SPACE_ADVANCE;
        asciiBits = bits;
        asciiAdvance = adv;
        asciiGlyphs = totalGlyphs;
        asciiReady = true;
        asciiError = null;
      }
    } catch (Throwable t) {
      asciiError = t.getClass().getSimpleName() + ": " + t.getMessage();
    }
  }

  /** 网格 (gc, gr) 中字符的实际宽度（最右非透明列 + 1），全透明返回 0。 */
  private static int actualAsciiWidth(int[] px, int W, int rw, int rh, int gc, int gr) {
    // Scans the whole cell right to left and stops at the first column with any non-transparent
    // pixel; e.g. ink in columns 0–4 returns 5.
    for (int x = rw - 1; x >= 0; x--) {
      int rx = gc * rw + x;
      for (int y = 0; y < rh; y++) {
        int ry = gr * rh + y;
        if ((px[ry * W + rx] >>> 24 & 255) != 0) return x + 1;
      }
    }
    return 0;
  }

  // ===================== 加载 · unifont.zip =====================

  private static void loadUnifont(ResourceManager rm) {
    unifontTried = true;
    try {
      Optional<Resource> res = rm.getResource(UNIFONT_ARCHIVE);
      if (res.isEmpty()) { unifontError = UNIFONT_ARCHIVE + " 不存在"; return; }
      byte[] data;
      try (InputStream in = res.get().open()) {
        data = readHexEntry(in);
      }
      if (data == null) { unifontError = "unifont.zip 内没有 .hex 文件"; return; }
      TreeMap<Integer, int[]> index = indexHex(data);
      // An index with no usable lines is a failure, so unifontReady is never set with an empty
      // index.
      if (index.isEmpty()) { unifontError = "unifont hex 内容为空"; return; }
      // The index offsets refer into this exact array, so both are replaced together.
      hexData = data;
      hexIndex = index;
      unifontReady = true;
      unifontError = null;
    } catch (Throwable t) {
      unifontError = t.getClass().getSimpleName() + ": " + t.getMessage();
    }
  }

  /** 读出 zip 中第一个 .hex 条目的内容；没有则返回 null。 */
  private static byte[] readHexEntry(InputStream in) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        // Entries match by name suffix only; the first match is returned.
        if (!e.getName().endsWith(".hex")) continue;
        ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024 * 1024);
        byte[] buf = new byte[65536];
        int n;
        while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
      }
      return null;
    }
  }

  /** 建码点→{行数据起始偏移, 位宽(bits)} 索引：每行格式 "XXXX:HEX"，位宽 = HEX.length / 4 且为 8 或 16。 */
  private static TreeMap<Integer, int[]> indexHex(byte[] d) {
    TreeMap<Integer, int[]> index = new TreeMap<>();
    int len = d.length;
    int p = 0;
    while (p < len) {
      int ls = p;
      // 找行尾 \n
      while (p < len && d[p] != '\n') p++;
      // trim 尾部 \r / 空格
      int le = p;
      while (le > ls && (d[le - 1] == '\r' || d[le - 1] == ' ')) le--;
      // Blank lines, lines without a colon and lines starting with a colon are skipped.
      if (le > ls) {
        int colon = -1;
        for (int i = ls; i < le; i++) {
          if (d[i] == ':') { colon = i; break; }
        }
        if (colon > ls) {
          int cp = parseHex(d, ls, colon);
          if (cp >= 0) {
            int hexLen = le - colon - 1;
            // A glyph has 16 rows, so 32 digits mean 8 bits wide and 64 digits mean 16; any other
            // length is dropped. A repeated code point keeps its last line.
            int widthBits = hexLen / 4;
            if (widthBits == 8 || widthBits == 16) index.put(cp, new int[]{colon + 1, widthBits});
          }
        }
      }
      p++; // 跳过 \n
    }
    return index;
  }

  /** [from,to) 范围的 hex 字节视为十六进制数；非 hex 字符或超出码点范围返回 -1。 */
  private static int parseHex(byte[] d, int from, int to) {
    int v = 0;
    for (int i = from; i < to; i++) {
      int c = hexValue(d[i]);
      if (c < 0) return -1;
      v = (v << 4) | c;
      // Checked after each digit so the shift cannot overflow; e.g. 110000 is rejected.
      if (v > 0x10FFFF) return -1; // 溢出，非有效 codepoint
    }
    return to > from ? v : -1;
  }

  private static int hexValue(byte b) {
    if (b >= '0' && b <= '9') return b - '0';
    if (b >= 'a' && b <= 'f') return b - 'a' + 10;
    if (b >= 'A' && b <= 'F') return b - 'A' + 10;
    return -1;
  }

  // ===================== 内部：编码判定 + 宽度 =====================

  /**
   * codepoint 的推进宽度（像素，供排版用）。
   * 返回值语义：
   *   0 = ascii / unifont 连 '?' 都画不出，调用方按 {@link #MISSING_ADVANCE} 计
   *   > 0 = pixel-font 画得出的推进宽度
   */
  private static float advanceOf(int cp, int[] bitmap, int[] slot) {
    if (cp == ' ') return SPACE_ADVANCE;
    // For 32–126, ASCII takes priority whenever the sheet loaded, matching drawGlyph.
    if (asciiReady && cp >= ASCII_FIRST_CODEPOINT && cp <= ASCII_LAST_CODEPOINT)
      return asciiAdvance[cp - ASCII_FIRST_CODEPOINT];
    // A unifont advance is the kept column span halved plus one; e.g. a 16-column CJK glyph gives
    // 9.
    int[] hi = unifontReady ? hexIndex.get(cp) : null;
    // A code point with no glyph measures as the '?' that drawGlyph puts in its place; 0 only when
    // '?' has no glyph either. Callers substitute MISSING_ADVANCE for it.
    return hi != null && decodeUnifont(cp, hi, bitmap, slot)
        ? (slot[1] - slot[0] + 1) / (float) OVERSAMPLE + 1f
        : cp != '?' ? advanceOf('?', bitmap, slot) : 0f;
  }

  /**
   * 画单个 codepoint，返回推进宽度（像素）。
   * <ul>
   *   <li>空格：留白，返回 {@link #SPACE_ADVANCE}。</li>
   *   <li>ASCII（32–126）：直接按 {@code ascii.png} 的 8×8 bitmask 放大画。</li>
   *   <li>其它：查 unifont.hex 码表，{@link #OVERSAMPLE}× 超采样缩成 8 行画；
   *       找不到字符时改画 '?'，'?' 也画不出时返回 0。</li>
   * </ul>
   *
   * <p>{@code bitmap}/{@code slot} 由调用方复用（避免每字符分配）。
   */
  private static float drawGlyph(Graphics2D g, int cp, int x, int y, int s, int[] bitmap, int[] slot) {
    if (cp == ' ') return SPACE_ADVANCE;
    if (asciiReady && cp >= ASCII_FIRST_CODEPOINT && cp <= ASCII_LAST_CODEPOINT) {
      int idx = cp - ASCII_FIRST_CODEPOINT;
      long b = asciiBits[idx];
      // An empty bitmask draws nothing but still returns its advance.
      if (b != 0) {
        for (int py = 0; py < ASCII_CELL; py++) {
          int yPx = py * ASCII_CELL;
          for (int px = 0; px < ASCII_CELL; px++) {
            // Each set bit becomes an s×s square; e.g. bit 19 is column 3, row 2, drawn at (x+3s,
            // y+2s).
            if ((b & 1L << (yPx + px)) != 0) g.fillRect(x + px * s, y + py * s, s, s);
          }
        }
      }
      return asciiAdvance[idx];
    }
    int[] hi = unifontReady ? hexIndex.get(cp) : null;
    if (hi != null && decodeUnifont(cp, hi, bitmap, slot)) {
      int slotStart = slot[0], slotEnd = slot[1], widthBits = hi[1];
      int slotW = slotEnd - slotStart + 1;		// 位图中占用的列数
      // Ceiling division keeps the last column of an odd span; e.g. 7 columns become 4 output
      // columns.
      int highCols = (slotW + OVERSAMPLE - 1) / OVERSAMPLE; // 缩小后的列数
      for (int py = 0; py < UNIFONT_HEIGHT / OVERSAMPLE; py++) {
        int sy = py * OVERSAMPLE;
        for (int hx = 0; hx < highCols; hx++) {
          int sxx = slotStart + hx * OVERSAMPLE;
          // An output pixel is lit if any of its 2×2 source pixels is set, so one-pixel strokes
          // survive the reduction.
          if (anyPixel(bitmap, widthBits, sxx, sy)) {
            g.fillRect(x + hx * s, y + py * s, s, s);
          }
        }
      }
      // Same formula as advanceOf, so a 7-column span advances 4.5 while 4 columns are drawn.
      return slotW / (float)OVERSAMPLE + 1f;		// 缩小后宽度 + 1px 间距
    }
    // 没有这个码点：改画 '?' 占位
    if (cp != '?') return drawGlyph(g, '?', x, y, s, bitmap, slot);
    return 0f;
  }

  /** 以 (x,y) 为左上角的 OVERSAMPLE×OVERSAMPLE 区域内是否有开启的像素。
   *  bitmap 每行 MSB-first：bit (31-xx) 是该行第 xx 列。 */
  private static boolean anyPixel(int[] bitmap, int widthBits, int x, int y) {
    for (int sy = 0; sy < OVERSAMPLE; sy++) {
      int yy = y + sy;
      if (yy < 0 || yy >= UNIFONT_HEIGHT) continue;
      for (int sxx = 0; sxx < OVERSAMPLE; sxx++) {
        int xx = x + sxx;
        // Columns past the glyph width read as off; e.g. an 8-bit glyph under a 0–15 override
        // draws only its first 4 output columns.
        if (xx < 0 || xx >= widthBits) continue;
        if ((bitmap[yy] & 1 << (31 - xx)) != 0) return true;
      }
    }
    return false;
  }

  /**
   * 解码一个码点的 .hex 位图并算出列范围（裁掉左右空白列，或取 SIZE_OVERRIDES 的固定范围）。
   * 输出到 {@code bitmapOut[UNIFONT_HEIGHT]}（每行左对齐到 int 最高位）与 {@code slotOut[0..1]}（slotStart, slotEnd）。
   * 数据越界或含非 hex 字符时返回 false。
   */
  private static boolean decodeUnifont(int cp, int[] hexLoc, int[] bitmapOut, int[] slotOut) {
    byte[] d = hexData;
    int off = hexLoc[0];
    int widthBits = hexLoc[1];
    int hexPerRow = widthBits / 4;		// 8→2, 16→4 hex chars/行
    if (off + widthBits * 4 > d.length) return false; // widthBits * 4 = UNIFONT_HEIGHT * hexPerRow
    int present = 0;
    for (int y = 0; y < UNIFONT_HEIGHT; y++) {
      int val = 0;
      int base = off + y * hexPerRow;
      for (int i = 0; i < hexPerRow; i++) {
        int c = hexValue(d[base + i]);
        if (c < 0) return false;
        val = val << 4 | c;
      }
      // 左对齐到 32 位（MSB-first）
      val <<= 32 - widthBits;
      bitmapOut[y] = val;
      // present ORs every row together, so its set bits are the columns with ink anywhere in the
      // glyph.
      present |= val;
    }

    // 决定 slot 边界
    int slotStart, slotEnd;
    int[] ov = overrideFor(cp);
    // Overrides replace cropping, so these ranges keep a fixed width; e.g. span 0–15 always
    // advances 9.
    if (ov != null) {
      slotStart = ov[2];
      slotEnd = ov[3];
    } else if (present == 0) {
      // 全空字符：按整个位宽保留排版宽度
      slotStart = 0;
      // E.g. a blank 8-bit glyph keeps columns 0–7 and advances 5.
      slotEnd = widthBits - 1;
    } else {
      // 最左 / 最右有笔画的列（MSB-first 列号）
      slotStart = Integer.numberOfLeadingZeros(present);
      slotEnd = 31 - Integer.numberOfTrailingZeros(present);
    }
    slotOut[0] = slotStart;
    slotOut[1] = slotEnd;
    return true;
  }

  /** 命中 SIZE_OVERRIDES 返回对应条目；否则返回 null（走默认自动裁剪）。 */
  private static int[] overrideFor(int cp) {
    // Ranges are checked in table order; the first one containing cp wins.
    for (int[] r : SIZE_OVERRIDES) {
      if (cp >= r[0] && cp <= r[1]) return r;
    }
    return null;
  }

  /**
   * Reads loaded, which load sets before calling this; a source that is not ready reports 0
   * glyphs.
   */
  private static String buildStatus(String fatal) {
    StringBuilder sb = new StringBuilder("pixel-font: ");
    sb.append("ascii=").append(asciiReady ? asciiGlyphs : 0);
    sb.append(" unifont=").append(unifontReady ? hexIndex.size() : 0);
    sb.append(loaded ? " loaded" : " FAILED");
    if (fatal != null) sb.append(" [load: ").append(fatal).append(']');
    if (asciiError != null) sb.append(" [ascii: ").append(asciiError).append(']');
    if (unifontError != null) sb.append(" [unifont: ").append(unifontError).append(']');
    return sb.toString();
  }
}
