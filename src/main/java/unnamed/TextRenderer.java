package unnamed;

/**
 * Text handed out here lives in reused storage. obtainBuffer cycles 10 scratch slots and
 * nextBuffer cycles 25 slots, so copy a result before that many further calls reuse it.
 */
public final class TextRenderer implements TextConstants, GameAssets {
   private Object[] args;
   private short[] charOffsets;
   private TextBuffer currentText;
   private int bufferIndex;
   private TextBuffer[] scratchBuffers;
   private TextBuffer activeBuffer;
   private TextBuffer[] textBuffers;
   private int bufferCursor;
   private int cachedType = -1;
   private int lineCount;
   private int currentLine;
   private int[] lineStarts;
   private int[] lineLengths;

   public TextRenderer() {
      if(scratchBuffers == null) {
         scratchBuffers = new TextBuffer[10];

         for(int i = 0; i < 10; ++i) {
            scratchBuffers[i] = new TextBuffer();
         }
      }

      textBuffers = new TextBuffer[25];

      for(int i = 0; i < 25; ++i) {
         textBuffers[i] = new TextBuffer(200);
      }

      allocateCharOffsets();
   }

   /**
    * Returns true when no font matches the current language index; slot 0 is then used instead.
    * The language index is switched only around the SpriteSheet setup and is restored to its entry
    * value before returning.
    */
   public final boolean loadFonts() {
      GameCanvas midlet;
      ResourceBundle bundle = (midlet = GameCanvas.getInstance()).getResources();
      SpriteSheet.useFont(bundle.getString(190));
      boolean missing = false;
      int screen = 0 + midlet.getLanguage();
      int fontIndex = SpriteSheet.findIndex(screen);
      if(fontIndex < 0) {
         missing = true;
         fontIndex = 0;
      }

      // args holds one font per oddOffsets entry, so every slot passed to the draw and measure
      // methods must be below its length.
      Object[] fonts = this.args = new Object[FontResources.oddOffsets.length];

      for(int i = 0; i < fonts.length; ++i) {
         fonts[i] = SpriteSheet.load(ResourceBundle.getPath(FontResources.evenOffsets[i]), bundle.getString(FontResources.oddOffsets[i]));
      }

      int current = fontIndex;
      GameCanvas.getInstance().setLanguage(current);
      SpriteSheet.setCurrent(current);
      SpriteSheet.setMode(1);
      SpriteSheet.setMode(2);
      // Cleared so that drawLines cannot use text laid out with the previous fonts; call
      // splitLines again first.
      this.currentText = null;
      midlet.setLanguage(screen);
      return missing;
   }

   public final void drawTextById(int id, int slot, int x, int y, int flags) {
      // An id of -1 draws nothing.
      if(id != -1) {
         TextBuffer text = this.obtainBuffer(id);
         SpriteSheet.select(args[slot]);
         this.drawText(text, slot, x, y, flags);
      }
   }

   public final void drawText(TextBuffer text, int slot, int x, int y, int flags) {
      if (text != null) {
         SpriteSheet.select(args[slot]);
         // Flag 2 is handled here and then cleared so paintText never sees it. The shift binds
         // looser than the minus, so x moves left by (width - height) / 2; with width 12 and
         // height 8 that is 2.
         if ((flags & 2) != 0) {
            x -= SpriteSheet.getWidth() - SpriteSheet.getHeight() >> 1;
            flags &= ~2;
         }

         SpriteSheet.paintText(text, x, y, flags);
      }
   }

   public final int measureArg(int index) {
      SpriteSheet.select(args[index]);
      return SpriteSheet.getWidth();
   }

   /**
    * A negative type returns a new empty buffer and leaves the ring untouched. Types 0 and 1 are
    * formatted from the default font, and every other type is looked up by id.
    */
   public final TextBuffer obtainBuffer( int type) {
      if(type >= 0) {
         TextBuffer buffer = scratchBuffers[bufferIndex];
         int selectedId = type;
         bufferIndex = (bufferIndex + 1) % 10;
         if (selectedId <= 1) {
            TextBuffer fontChars = SpriteSheet.getDefaultFont();
            int s = selectedId;
            return SpriteSheet.formatText(fontChars, s, buffer);
         }

         return SpriteSheet.textFor(selectedId, buffer);
      }
      return new TextBuffer("");
   }

   public final int measureBufferWidth() {
      SpriteSheet.select(args[1]);
      return SpriteSheet.measureWidth(obtainBuffer(286));
   }

   public final int measureText( TextBuffer text, int slot) {
      SpriteSheet.select(args[slot]);
      return SpriteSheet.measureWidth(text);
   }

   public final TextBuffer createBuffer( String str) {
      return toBuffer(str);
   }

   /**
    * The cursor advances before use, so the first call returns slot 1; after slot 24 the next call
    * returns slot 0. The slot's old text is discarded.
    */
   public final TextBuffer nextBuffer() {
      int idx;
      if((idx = bufferCursor + 1) >= 25) idx = 0;
      activeBuffer = textBuffers[idx];
      activeBuffer.setLength(0);
      bufferCursor = idx;
      return activeBuffer;
   }

   public final void appendFromBuffer( int type) {
      activeBuffer.append(obtainBuffer(type));
   }

   public final void appendBuffer( TextBuffer buf) {
      activeBuffer.append(buf);
   }

   public final void appendString( String s) {
      TextBuffer buf = activeBuffer;
      int len = s.length();
      int off = buf.length();
      buf.setLength(off + len);

      for(int i = 0; i != len; ++i) {
         buf.setCharAt(off + i, s.charAt(i));
      }

   }

   /**
    * Digits are taken from 10^9 down, which covers the int range. Zeros are skipped only until the
    * first nonzero digit, so 305 gives "305".
    */
   public final void appendInt(int value) {
      TextBuffer buf;
      int pos = (buf = activeBuffer).length();
      int v;
      if((v = value) == 0) {
         buf.setLength(pos + 1);
         buf.setCharAt(pos, '0');
      } else {
         if(v < 0) {
            buf.setLength(pos + 1);
            buf.setCharAt(pos++, '-');
            v = -v;
         }

         boolean leadingZeros = false;

         for(int digitPlace = 1000000000; digitPlace > 0; digitPlace /= 10) {
            int digit = v / digitPlace;

            if(digit != 0 || leadingZeros) {
               leadingZeros = true;
               buf.setLength(pos + 1);
               buf.setCharAt(pos++, (char)(48 + digit));
            }

            v -= digit * digitPlace;
         }
      }

   }

   /**
    * Entry 0 holds the line count written by layoutChars, and line offsets start at entry 1. This
    * must be called before splitLines.
    */
   public final void allocateCharOffsets() {
      charOffsets = new short[512];
      charOffsets[0] = 0;
   }

   public final int splitLines( TextBuffer text, int slot, int maxWidth) {
      SpriteSheet.select(args[slot]);
      currentText = text.snapshot();
      // 124 is the '|' character, the same separator that drawWrapped skips at page starts.
      SpriteSheet.layoutChars(currentText, charOffsets, maxWidth, (short) 124);
      return charOffsets[0];
   }

   public final void drawLines(int slot, int srcOffset, int dstOffset, int count) {
      SpriteSheet.select(args[slot]);
      SpriteSheet.drawChars(currentText, charOffsets, 1, charOffsets[0], srcOffset, dstOffset, count);
   }

   public final Object[] getArgs() {
      return args;
   }

   /**
    * A backslash followed by a base-36 digit inserts values[digit], and two backslashes give one
    * backslash. For example, "\0/\1" with {3, 12} gives "3/12". Any other character after a
    * backslash yields index -1 and throws. A trailing lone backslash is dropped.
    */
   public final void formatTemplate(TextBuffer output, TextBuffer template, int[] values) {
      int pos = 0;
      int limit = template.length();
      boolean escaped = false;

      for(int i = 0; i < limit; ++i) {
         char c = template.charAt(i);
         if(escaped) {
            if(c == 92) {
               output.setCharAt(pos++, c);
            } else {
               int placeholderIndex = Character.digit(c, 36);
               output.setLength(pos);
               int val = values[placeholderIndex];
               // result unused; still advances the scratch-buffer ring
               this.obtainBuffer(3);
               boolean isNegative;
               if(isNegative = val < 0) {
                  val = -val;
               }

               int writePos = output.length();
               if(val == 0) {
                  output.setCharAt(writePos++, '0');
               } else {
                  boolean leadingZeros = false;

                  for(int digitPlace = 1000000000; digitPlace > 0; digitPlace /= 10) {
                     int digit = val / digitPlace;

                     if(digit != 0 || leadingZeros) {
                        // The minus sign goes in just before the first digit written.
                        if(isNegative && !leadingZeros) {
                           output.setCharAt(writePos++, '-');
                        }

                        leadingZeros = true;
                        output.setCharAt(writePos++, (char)(48 + digit));
                     }

                     val -= digit * digitPlace;
                  }
               }

               output.setLength(writePos);
               pos = output.length();
            }

            escaped = false;
         } else if(c == 92) {
            escaped = true;
         } else {
            output.setCharAt(pos++, c);
         }
      }

      output.setLength(pos);
   }

   public final void resetCache() {
      cachedType = -1;
   }

   /**
    * width and height are right and bottom edges, not sizes. The page table is rebuilt only when
    * type differs from the cached one, and resetCache forces a rebuild.
    */
   public final void drawWrapped(int x, int y, int width, int height, int type) {
      TextBuffer wrapText;
      if(cachedType != type) {
         int areaHeight = height - y;
         int areaWidth = width - x;
         wrapText = this.obtainBuffer(type);
         if(type == 38) {
            wrapText = wrapText.substitute(GameCanvas.getInstance().getVersion());
         }

         if(type == 44) {
            // Joining with "||" puts a separator line between the two texts.
            String v1 = this.obtainBuffer(38).substitute(GameCanvas.getInstance().getVersion()).toString();
            wrapText = toBuffer(this.obtainBuffer(44).toString() + "||" + v1);
         }

         System.out.println(wrapText);
         int totalLines = this.splitLines(wrapText, 2, areaWidth);
         // If the area is shorter than measureArg(2), this divides by zero.
         int linesPerPage = areaHeight / this.measureArg(2);
         // Skipped separator lines can only lower the page count, so this size is enough. For
         // example, 10 lines at 4 per page need 3 entries.
         lineStarts = new int[totalLines / linesPerPage + 1];
         lineLengths = new int[totalLines / linesPerPage + 1];
         int filled = 0;
         int page = 0;

         for(int line = 1; line < totalLines + 1; ++line) {
            if(filled == 0) {
               // a page never starts on a '|' separator line
               if(this.currentText.charAt(this.charOffsets[line]) == 124) {
                  continue;
               }

               // Stored zero-based; the +1 when drawing skips the count in charOffsets[0].
               lineStarts[page] = line - 1;
            }

            if(++filled == linesPerPage) {
               lineLengths[page] = filled;
               page++;
               filled = 0;
            }
         }

         if(filled != 0) {
            lineLengths[page] = filled + 1;
            page++;
         }

         this.lineCount = page;
         this.currentLine = 0;
         this.cachedType = type;
      } else {
         wrapText = this.obtainBuffer(cachedType);
         if(cachedType == 38) {
            wrapText = wrapText.substitute(GameCanvas.getInstance().getVersion());
         }

         if(cachedType == 44) {
            String v1 = this.obtainBuffer(38).substitute(GameCanvas.getInstance().getVersion()).toString();
            wrapText = toBuffer(this.obtainBuffer(44).toString() + "||" + v1);
         }

         // This runs again because any other splitLines call replaces currentText and charOffsets,
         // which the cached page table indexes into.
         this.splitLines(wrapText, 2, width - x);
      }

      int start = this.lineStarts[this.currentLine];
      int length = this.lineLengths[this.currentLine];
      SpriteSheet.select(this.args[2]);
      // The page length is capped by the lines that remain after start.
      int count = Math.min(this.charOffsets[0] - start, length);
      SpriteSheet.drawChars(this.currentText, this.charOffsets, start + 1, count, x, y, 20);
   }

   public static TextBuffer toBuffer(String str) {
      char[] chars = str.toCharArray();
      return new TextBuffer(chars, 0, chars.length);
   }

   /**
    * When lineCount is 0, this ends at -1.
    */
   public final void scrollLines(int delta) {
      currentLine += delta;
      if(currentLine < 0) {
         currentLine = 0;
      }

      if(currentLine >= lineCount) {
         currentLine = lineCount - 1;
      }

   }

   public final boolean canScroll(int delta) {
      int result;
      return (result = currentLine + delta) >= 0 && result < lineCount;
   }

   public final TextBuffer formatPageInfo(TextBuffer buf) {
      // This must be released after formatTemplate, because the template reads vals. Page numbers
      // are shown starting from 1.
      int[] vals = ArrayPool.getInstance().obtain(2);
      vals[0] = currentLine + 1;
      vals[1] = lineCount;
      this.formatTemplate(buf, this.obtainBuffer(7), vals);
      ArrayPool.getInstance().release();
      return buf;
   }
}
