/*
 * Draws and measures text through SpriteSheet, using fonts that loadFonts loads into numbered
 * slots, so loadFonts must run before any draw or measure call. obtainBuffer fills a ring of ten
 * scratch buffers, and nextBuffer with the append methods builds strings in a ring of 25 buffers.
 * splitLines stores a text snapshot in currentText and a line table in lineOffsets, which
 * drawLines and drawWrapped then read. Any later splitLines call replaces both. drawWrapped builds
 * a page table over those lines, and scrollPages, canScroll and formatPageInfo read it.
 */
package unnamed;

public final class TextRenderer implements TextConstants, GameAssets {
   private Object[] fonts;
   /**
    * Entry 0 holds the line count written by layoutChars, and entries from 1 hold each line's
    * start offset in currentText.
    */
   private short[] lineOffsets;
   private TextBuffer currentText;
   /**
    * Next slot to hand out from scratchBuffers, wrapping modulo 10.
    */
   private int scratchIndex;
   private TextBuffer[] scratchBuffers;
   private TextBuffer activeBuffer;
   private TextBuffer[] textBuffers;
   /**
    * Index of the buffer last handed out; it starts at 0, so the first nextBuffer call returns
    * textBuffers[1].
    */
   private int textBufferIndex;
   /**
    * Id whose page table is built, or -1 for none; drawWrapped compares against it.
    */
   private int cachedTextId = -1;
   private int pageCount;
   private int currentPage;
   /**
    * Zero-based line index of each page's first line, with pageLengths holding each page's line
    * count.
    */
   private int[] pageStarts;
   private int[] pageLengths;

   public TextRenderer() {
      if(scratchBuffers == null) {
         scratchBuffers = new TextBuffer[10];

         for(int i = 0; i < 10; ++i) {
            scratchBuffers[i] = new TextBuffer();
         }
      }

      // Ring used by nextBuffer; each buffer is created with 200 as its constructor argument.
      textBuffers = new TextBuffer[25];

      for(int i = 0; i < 25; ++i) {
         textBuffers[i] = new TextBuffer(200);
      }

      allocateLineOffsets();
   }

   /**
    * Returns true when no font matches the current language index; slot 0 is then used instead.
    * The language index is switched only around the SpriteSheet setup and is restored to its entry
    * value before returning.
    */
   public final boolean loadFonts() {
      GameCanvas canvas;
      ResourceBundle bundle = (canvas = GameCanvas.getInstance()).getResources();
      SpriteSheet.loadLanguageList(bundle.getString(190));
      boolean missing = false;
      // Saved so the language can be restored after fontIndex is set temporarily for SpriteSheet.
      int language = 0 + canvas.getLanguage();
      int fontIndex = SpriteSheet.checkLanguage(language);
      if(fontIndex < 0) {
         missing = true;
         fontIndex = 0;
      }

      // fonts holds one font per fontDescriptorIds entry, so every slot passed to the draw and
      // measure methods must be below its length.
      this.fonts = new Object[FontResources.fontDescriptorIds.length];

      for(int i = 0; i < fonts.length; ++i) {
         fonts[i] = SpriteSheet.load(ResourceBundle.getPath(FontResources.fontImageIds[i]), bundle.getString(FontResources.fontDescriptorIds[i]));
      }

      GameCanvas.getInstance().setLanguage(fontIndex);
      SpriteSheet.setCurrent(fontIndex);
      SpriteSheet.setMode(1);
      SpriteSheet.setMode(2);
      // Drops any laid-out text, so splitLines must run again before drawLines.
      this.currentText = null;
      canvas.setLanguage(language);
      return missing;
   }

   public final void drawTextById(int id, int slot, int x, int y, int flags) {
      if(id != -1) {
         TextBuffer text = this.obtainBuffer(id);
         SpriteSheet.select(fonts[slot]);
         this.drawText(text, slot, x, y, flags);
      }
   }

   public final void drawText(TextBuffer text, int slot, int x, int y, int flags) {
      if (text != null) {
         SpriteSheet.select(fonts[slot]);
         // Flag bit 2 shifts x left by half of width minus height (subtraction binds before the
         // shift), then is cleared before paintText. Width 10 and height 6 give x -= 2.
         if ((flags & 2) != 0) {
            x -= SpriteSheet.getWidth() - SpriteSheet.getHeight() >> 1;
            flags &= ~2;
         }

         SpriteSheet.paintText(text, x, y, flags);
      }
   }

   /**
    * drawWrapped divides the area height by this value to get lines per page.
    */
   public final int getFontWidth(int index) {
      SpriteSheet.select(fonts[index]);
      return SpriteSheet.getWidth();
   }

   /**
    * A negative id returns a new empty buffer and leaves the ring untouched. Ids 0 and 1 are
    * formatted from the default font, and every other id is looked up.
    */
   public final TextBuffer obtainBuffer( int textId) {
      if(textId >= 0) {
         // The slot is reused after ten more calls with a non-negative id, so a caller keeping the
         // text longer must copy it.
         TextBuffer buffer = scratchBuffers[scratchIndex];
         scratchIndex = (scratchIndex + 1) % 10;
         if (textId <= 1) {
            TextBuffer fontChars = SpriteSheet.getDefaultFontChars();
            return SpriteSheet.formatText(fontChars, textId, buffer);
         }

         return SpriteSheet.textFor(textId, buffer);
      }
      return new TextBuffer("");
   }

   /**
    * Measures text id 286 in font slot 1.
    */
   public final int measureBufferWidth() {
      SpriteSheet.select(fonts[1]);
      return SpriteSheet.measureWidth(obtainBuffer(286));
   }

   public final int measureText( TextBuffer text, int slot) {
      SpriteSheet.select(fonts[slot]);
      return SpriteSheet.measureWidth(text);
   }

   public final TextBuffer createBuffer( String str) {
      return toBuffer(str);
   }

   public final TextBuffer nextBuffer() {
      int idx;
      // Wraps after the last buffer, so index 24 is followed by 0.
      if((idx = textBufferIndex + 1) >= 25) idx = 0;
      activeBuffer = textBuffers[idx];
      activeBuffer.setLength(0);
      textBufferIndex = idx;
      return activeBuffer;
   }

   /**
    * nextBuffer must be called first, because activeBuffer starts null.
    */
   public final void appendFromBuffer( int textId) {
      activeBuffer.append(obtainBuffer(textId));
   }

   public final void appendBuffer( TextBuffer buf) {
      activeBuffer.append(buf);
   }

   /**
    * Grows the length by s's length, then copies s into the new tail.
    */
   public final void appendString( String s) {
      TextBuffer buf = activeBuffer;
      int len = s.length();
      int off = buf.length();
      buf.setLength(off + len);

      for(int i = 0; i != len; ++i) {
         buf.setCharAt(off + i, s.charAt(i));
      }

   }

   public final void appendInt(int value) {
      TextBuffer buf;
      int pos = (buf = activeBuffer).length();
      int v;
      // Zero is handled apart because the digit loop writes nothing until it meets a nonzero
      // digit.
      if((v = value) == 0) {
         buf.setLength(pos + 1);
         buf.setCharAt(pos, '0');
      } else {
         if(v < 0) {
            buf.setLength(pos + 1);
            buf.setCharAt(pos++, '-');
            v = -v;
         }

         boolean digitWritten = false;

         // Places from 10^9 down cover every int magnitude. For 305, leading zeros are skipped,
         // then 3, 0 and 5 are written.
         for(int digitPlace = 1000000000; digitPlace > 0; digitPlace /= 10) {
            int digit = v / digitPlace;

            if(digit != 0 || digitWritten) {
               digitWritten = true;
               buf.setLength(pos + 1);
               buf.setCharAt(pos++, (char)(48 + digit));
            }

            v -= digit * digitPlace;
         }
      }

   }

   public final void allocateLineOffsets() {
      lineOffsets = new short[512];
      lineOffsets[0] = 0;
   }

   public final int splitLines( TextBuffer text, int slot, int maxWidth) {
      SpriteSheet.select(fonts[slot]);
      currentText = text.snapshot();
      // 124 is the '|' character, passed as the separator for layout.
      SpriteSheet.layoutChars(currentText, lineOffsets, maxWidth, (short) 124);
      return lineOffsets[0];
   }

   public final void drawLines(int slot, int srcOffset, int dstOffset, int count) {
      SpriteSheet.select(fonts[slot]);
      // Draws every laid-out line starting at entry 1. It passes srcOffset, dstOffset and count
      // where drawWrapped passes x, y and 20.
      SpriteSheet.drawChars(currentText, lineOffsets, 1, lineOffsets[0], srcOffset, dstOffset, count);
   }

   public final Object[] getFonts() {
      return fonts;
   }

   /**
    * Overwrites output from position 0. A backslash escapes the next character: "\\" writes one
    * backslash, and a backslash followed by a base-36 digit d writes values[d] in decimal.
    * Template "A\0B" with values {-42} yields "A-42B".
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
               // A character that is not a base-36 digit gives -1, and the values lookup then
               // throws ArrayIndexOutOfBoundsException.
               int placeholderIndex = Character.digit(c, 36);
               // Truncates to the text written so far, so writePos starts just after it.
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
                  boolean digitWritten = false;

                  for(int digitPlace = 1000000000; digitPlace > 0; digitPlace /= 10) {
                     int digit = val / digitPlace;

                     if(digit != 0 || digitWritten) {
                        // The minus sign is written just before the first nonzero digit, so it
                        // follows any skipped leading zeros.
                        if(isNegative && !digitWritten) {
                           output.setCharAt(writePos++, '-');
                        }

                        digitWritten = true;
                        output.setCharAt(writePos++, (char)(48 + digit));
                     }

                     val -= digit * digitPlace;
                  }
               }

               output.setLength(writePos);
               // Continues plain copying after the inserted number.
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
      cachedTextId = -1;
   }

   /**
    * right and bottom are edges, not sizes. The page table is rebuilt only when textId differs
    * from the cached one, and resetCache forces a rebuild.
    */
   public final void drawWrapped(int x, int y, int right, int bottom, int textId) {
      TextBuffer wrapText;
      if(cachedTextId != textId) {
         int areaHeight = bottom - y;
         int areaWidth = right - x;
         wrapText = this.obtainBuffer(textId);
         // Id 38 gets the version substituted. Id 44 becomes text 44, then "||", then that version
         // text.
         if(textId == 38) {
            wrapText = wrapText.substitute(GameCanvas.getInstance().getVersion());
         }

         if(textId == 44) {
            String versionText = this.obtainBuffer(38).substitute(GameCanvas.getInstance().getVersion()).toString();
            wrapText = toBuffer(this.obtainBuffer(44).toString() + "||" + versionText);
         }

         // Prints the text to standard output on each rebuild.
         System.out.println(wrapText);
         int totalLines = this.splitLines(wrapText, 2, areaWidth);
         // If the area is shorter than getFontWidth(2), this divides by zero.
         int linesPerPage = areaHeight / this.getFontWidth(2);
         // For 7 lines at 3 per page this sizes both tables to 3. Skipped separator lines can only
         // reduce the number of pages.
         pageStarts = new int[totalLines / linesPerPage + 1];
         pageLengths = new int[totalLines / linesPerPage + 1];
         int filled = 0;
         int page = 0;

         // A separator line is skipped only at the start of a page; elsewhere it counts toward the
         // page.
         for(int line = 1; line < totalLines + 1; ++line) {
            if(filled == 0) {
               // a page never starts on a '|' separator line
               if(this.currentText.charAt(this.lineOffsets[line]) == 124) {
                  continue;
               }

               // Stored zero-based; the +1 when drawing skips the count in lineOffsets[0].
               pageStarts[page] = line - 1;
            }

            if(++filled == linesPerPage) {
               pageLengths[page] = filled;
               page++;
               filled = 0;
            }
         }

         if(filled != 0) {
            // The last partial page gets one extra line, here 1 + 1 = 2. The min when drawing
            // clips it back to the lines that exist.
            pageLengths[page] = filled + 1;
            page++;
         }

         this.pageCount = page;
         this.currentPage = 0;
         this.cachedTextId = textId;
      } else {
         wrapText = this.obtainBuffer(cachedTextId);
         if(cachedTextId == 38) {
            wrapText = wrapText.substitute(GameCanvas.getInstance().getVersion());
         }

         if(cachedTextId == 44) {
            String versionText = this.obtainBuffer(38).substitute(GameCanvas.getInstance().getVersion()).toString();
            wrapText = toBuffer(this.obtainBuffer(44).toString() + "||" + versionText);
         }

         // This runs again because any other splitLines call replaces currentText and lineOffsets,
         // which the cached page table indexes into.
         this.splitLines(wrapText, 2, right - x);
      }

      int start = this.pageStarts[this.currentPage];
      int length = this.pageLengths[this.currentPage];
      SpriteSheet.select(this.fonts[2]);
      // For the last page above, min(7 - 6, 2) = 1 line is drawn.
      int count = Math.min(this.lineOffsets[0] - start, length);
      // start + 1 skips the count held in lineOffsets[0]; 20 is passed to drawChars as the anchor.
      SpriteSheet.drawChars(this.currentText, this.lineOffsets, start + 1, count, x, y, 20);
   }

   public static TextBuffer toBuffer(String str) {
      char[] chars = str.toCharArray();
      return new TextBuffer(chars, 0, chars.length);
   }

   /**
    * When pageCount is 0, this ends at -1.
    */
   public final void scrollPages(int delta) {
      // Clamps to the range 0 to pageCount - 1.
      currentPage += delta;
      if(currentPage < 0) {
         currentPage = 0;
      }

      if(currentPage >= pageCount) {
         currentPage = pageCount - 1;
      }

   }

   public final boolean canScroll(int delta) {
      int result;
      // True only when the target page lies in the range 0 to pageCount - 1.
      return (result = currentPage + delta) >= 0 && result < pageCount;
   }

   public final TextBuffer formatPageInfo(TextBuffer buf) {
      // The array is valid only until release, so formatTemplate must finish before the release
      // call.
      int[] vals = ArrayPool.getInstance().obtain(2);
      vals[0] = currentPage + 1;
      vals[1] = pageCount;
      // Template 7 gets the one-based current page as value 0 and the page count as value 1.
      this.formatTemplate(buf, this.obtainBuffer(7), vals);
      ArrayPool.getInstance().release();
      return buf;
   }
}
