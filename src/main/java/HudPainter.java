/*
 * Draws the game's interface on a fixed 240x320 screen: sprite layering, stat and progress bars,
 * beveled boxes, bitmap digits, bitmap glyph text, and two pop-up boxes. Most shapes are built
 * from fillBeveled, and most image pieces from drawImageClipped. Image drawing leaves a narrow
 * clip set, so the rectangle helpers call resetClip first. Mirrored images go through Nokia's
 * DirectGraphics and unmirrored ones through plain Graphics. The message and dialog state is
 * static: showMessage or showDialog arms it, and paintMessage or paintDialog must then run once
 * per frame to grow the box over four frames, draw it, and close it on a key press.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter {
   /**
    * One row per font index, which also indexes LevelScene.uiImages: source cell stride, glyph height,
    * pen advance.
    */
   public static final byte[][] glyphMetrics = new byte[][]{{40, 22, 0}, {13, 18, 11}, {6, 7, 5}};
   /**
    * Set by showMessage and cleared by paintMessage when a key is consumed; while true,
    * paintMessage draws the message box.
    */
   public static boolean messageActive = false;
   private static String messageText = "";
   private static int messageColor = 0;
   /**
    * Number of opening-animation frames already painted, from 0 to 4; at 4 the full box and text
    * are shown.
    */
   private static int messageFrame = 0;
   /**
    * Chooses the opening animation: 0 grows vertically, 1 grows horizontally, any other value
    * grows both ways.
    */
   private static int messageAnim = 0;
   /**
    * Same lifecycle as messageActive, driven by showDialog and paintDialog.
    */
   public static boolean dialogActive = false;
   private static String dialogLine1 = "";
   private static String dialogLine2 = "";
   private static int dialogColor1 = 0;
   private static int dialogColor2 = 0;
   private static int dialogFrame = 0;
   private static int dialogAnim = 0;

   /**
    * Paints sprites in spriteSlots order up to entryCount, and paints overlaySprite last in both
    * modes.
    */
   public static void renderEntities(Graphics graphics) {
      int index;
      // Lineup sprites are skipped in the first pass and painted after baseSprite, so they always sit
      // above it and above every other frame sprite.
      if (MainCanvas.flying) {
         for(index = 0; index < LevelScene.entryCount; ++index) {
            if (!isInLineup(LevelScene.spriteSlots[index])) {
               LevelScene.sprites[LevelScene.spriteSlots[index]].paint(graphics);
            }
         }

         LevelScene.baseSprite.paint(graphics);

         // lineupLast is the last valid index, not a count, hence <=.
         for(index = 0; index <= BattleManager.lineupLast; ++index) {
            LevelScene.sprites[BattleManager.lineup[index]].paint(graphics);
         }
      } else {
         for(index = 0; index < LevelScene.entryCount; ++index) {
            LevelScene.sprites[LevelScene.spriteSlots[index]].paint(graphics);
         }
      }

      LevelScene.overlaySprite.paint(graphics);
   }

   /**
    * Linear scan over lineup[0..lineupLast], run once per frame sprite while flying.
    */
   private static boolean isInLineup(int spriteId) {
      for(int index = 0; index <= BattleManager.lineupLast; ++index) {
         if (BattleManager.lineup[index] == spriteId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws a five-row black outline in which each row starts one pixel further left, giving a
    * slanted bar. The fill is three slanted rows, and a highlight line sits on the middle one.
    * Fill row 1 spans x to x+fillWidth-2, exactly the span of the highlight at y+2, so the
    * highlight replaces it.
    */
   public static void drawBar(Graphics graphics, int x, int y, int fillColor, int highlightColor, int fillWidth, int width) {
      resetClip(graphics);
      graphics.setColor(0);

      for(int row = 0; row < 5; ++row) {
         graphics.drawLine(x - row, y + row, x - row + width + 2, y + row);
      }

      // Keeps a fill of at least one pixel, so an empty value still shows a sliver of fill colour.
      if (fillWidth == 0) {
         fillWidth = 1;
      }

      graphics.setColor(fillColor);

      for(int row = 0; row < 3; ++row) {
         graphics.drawLine(x - row + 1, y + row + 1, x - row + fillWidth - 1, y + row + 1);
      }

      graphics.setColor(highlightColor);
      graphics.drawLine(x, y + 2, x + fillWidth - 2, y + 2);
   }

   public static void drawPanel(Graphics graphics, int x, int y, int height, int borderColor, int fillColor, int innerWidth, int outerWidth) {
      resetClip(graphics);
      fillBeveled(graphics, x, y, outerWidth + 2, height, 0);
      fillBeveled(graphics, x + 1, y + 1, innerWidth, height - 2, borderColor);
      graphics.setColor(fillColor);
      graphics.fillRect(x + 1, y + 2, innerWidth, height - 4);
   }

   /**
    * Shows a member's experience as a bar plus an "exp<sep>next" counter above it, where next is
    * expForLevel of the member's current level.
    */
   public static void drawExpBar(Graphics graphics, int x, int y, int member) {
      if (member < 0) {
         member = 0;
      }

      int exp = BattleManager.getExp(member);
      int nextExp = BattleManager.expForLevel(BattleManager.getLevel(member));
      resetClip(graphics);
      // The percentage becomes the fill width of a 100 px bar, so one pixel per percent: exp 30 of
      // 120 gives 25 px.
      int percent = exp * 100 / nextExp;
      if (percent < 0) {
         percent = 0;
      }

      drawBar(graphics, x, y - 5, 14130025, 16776960, percent, 100);
      // Cell 60 of the font-2 strip is the eleventh 6-px cell (digits take cells 0-9), drawn as a
      // separator between the two numbers.
      drawImageClipped(graphics, LevelScene.uiImages[2], 60, 0, 5, 7, 0, x + 2 + 50, y + 2 - 14);
      // Anchor 24 (TOP|RIGHT) ends exp at the separator; nextExp uses 20 (TOP|LEFT) and starts 5
      // px later, after the separator.
      drawNumber(graphics, exp, x + 2 + 50, y + 2 - 14, 2, 24);
      drawNumber(graphics, nextExp, x + 2 + 50 + 5, y + 2 - 14, 2, 20);
   }

   /**
    * Draws the same 14x11 image cell on both sides of the span x..x+width, gap pixels away, with
    * opposite horizontal flips so the pair mirrors.
    */
   public static void drawArrowPair(Graphics graphics, int x, int y, int width, int gap, boolean mirrored) {
      drawImageClipped(graphics, LevelScene.imageC, 0, 0, 14, 11, mirrored ? DirectGraphics.FLIP_HORIZONTAL : 0, x - 14 - gap, y);
      drawImageClipped(graphics, LevelScene.imageC, 0, 0, 14, 11, mirrored ? 0 : DirectGraphics.FLIP_HORIZONTAL, x + width + gap, y);
   }

   public static void drawBox(Graphics graphics, int x, int y, int width, int height, int style) {
      drawStyledBox(graphics, x, y, width, height, style);
   }

   /**
    * Lays out a framed box: a body fill, two-layer bands along the top, bottom and left, lines
    * down the right side, and one corner image at each corner, flipped to suit. Heights under 22
    * are raised to 22, which keeps the side bands (height-13) positive.
    */
   public static void drawStyledBox(Graphics graphics, int x, int y, int width, int height, int style) {
      resetClip(graphics);
      if (height < 22) {
         height = 22;
      }

      int color = 2653296;
      switch(style) {
      case 1:
         color = 1778311;
         break;
      case 2:
         color = 5774215;
         break;
      case 3:
         color = 12090875;
         break;
      case 4:
         color = 1860974;
         break;
      case 5:
         color = 1860974;
         break;
      case 6:
         color = 34997;
         break;
      default:
         break;
      }

      fillBeveled(graphics, x + 1, y + 2, width - 3, height - 5, color);
      fillBeveled(graphics, x + 5 + 1, y, width - 10, 2, 4067851);
      fillBeveled(graphics, x + 5 + 1, y, width - 10, 1, 14212432);
      fillBeveled(graphics, x + 5, y + height - 4, width - 10, 3, 4067851);
      fillBeveled(graphics, x + 5, y + height - 3, width - 10, 1, 14212432);
      fillBeveled(graphics, x + 1, y + 6, 3, height - 13, 4067851);
      fillBeveled(graphics, x + 1, y + 6, 1, height - 13, 14212432);
      fillBeveled(graphics, x + width - 4, y + 6, 1, height - 13, 0);
      fillBeveled(graphics, x + width - 2, y + 6, 1, height - 13, 4067851);
      fillBeveled(graphics, x + width - 2, y + 6, 1, height - 13, 14212432);
      // Anchor 40 is BOTTOM|RIGHT, so adding cornerWidth and cornerHeight puts the image's
      // top-left at (x, y); the other corners are placed the same way from their own edges.
      drawImageFlagged(graphics, Assets.cornerImage, DirectGraphics.FLIP_VERTICAL, x + Assets.cornerWidth, y + Assets.cornerHeight, 40);
      drawImageFlagged(graphics, Assets.cornerImage, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + width, y + Assets.cornerHeight, 40);
      drawImageFlagged(graphics, Assets.cornerImage, 0, x + Assets.cornerWidth, y + height - 1, 40);
      drawImageFlagged(graphics, Assets.cornerImage, DirectGraphics.FLIP_HORIZONTAL, x + width, y + height - 1, 40);
   }

   /**
    * Fills a rectangle with two-pixel chamfered corners by overlaying three rectangles: full width
    * with 2 rows cut top and bottom, then inset 1 on every side, then inset 2 left and right at
    * full height. For a 6x6 call the top row spans x+2..x+3 and the third row spans the full
    * width.
    */
   private static void fillBeveled(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y + 2, width, height - 4);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.fillRect(x + 2, y, width - 4, height);
   }

   /**
    * Draws a 6-px track and, when there are at least two entries, a thumb and a "position+1 /
    * total" counter below the track. A negative position draws nothing at all.
    */
   public static void drawScrollBar(Graphics graphics, int x, int y, int height, int total, int position) {
      if (total < 2) {
         drawBandedBox(graphics, x, y, 6, height, 0);
      } else {
         if (position < 0) {
            return;
         }

         drawBandedBox(graphics, x, y, 6, height, 0);
         // Thumb offset is height*position/total. For height 100, position 3 and total 10 it is
         // 30; it is capped at height-10 (90 here) so the thumb stays near the track.
         int thumbOffset = height * position * 100000 / total / 100000;
         // Thumb length is (height-6)/total+1, which is 10 px for the example above.
         drawBandedBox(graphics, x, y + 2 + (thumbOffset > height - 10 ? height - 10 : thumbOffset), 6, (height - 6) / total + 1, 5);
         drawNumber(graphics, position + 1, x, y + height, 2, 24);
         drawImageClipped(graphics, LevelScene.uiImages[2], 60, 0, 5, 7, 0, x, y + height);
         drawNumber(graphics, total, x + 5, y + height, 2, 20);
      }
   }

   /**
    * Paints four nested chamfered layers, each inset one pixel from the last, so a box needs at
    * least 8 px per side for the innermost layer. Style 0 and unknown styles use the default
    * colours; style 2 keeps them but gives the centre the outer colour.
    */
   private static void drawBandedBox(Graphics graphics, int x, int y, int width, int height, int style) {
      resetClip(graphics);
      int outerColor = 4007228;
      int secondColor = 7606918;
      int thirdColor = 10517406;
      int innerColor = 14732264;
      switch(style) {
      case 0:
      default:
         break;
      case 1:
         outerColor = 4268032;
         secondColor = 4053247;
         thirdColor = 11963924;
         innerColor = 15122709;
         break;
      case 2:
         innerColor = 4007228;
         break;
      case 3:
         outerColor = 4268032;
         secondColor = 4053247;
         thirdColor = 11963924;
         innerColor = 4268032;
         break;
      case 4:
         outerColor = 3881787;
         secondColor = 9473935;
         thirdColor = 6710886;
         innerColor = 3881787;
         break;
      case 5:
         outerColor = 38588;
         secondColor = 5622761;
         thirdColor = 10018801;
         innerColor = 11858175;
      }

      fillBeveled(graphics, x, y, width, height, outerColor);
      fillBeveled(graphics, x + 1, y + 1, width - 2, height - 2, secondColor);
      fillBeveled(graphics, x + 2, y + 2, width - 4, height - 4, thirdColor);
      fillBeveled(graphics, x + 3, y + 3, width - 6, height - 6, innerColor);
   }

   /**
    * Draws the width x height cell at (srcX, srcY) of image at (x, y). The clip is set to the
    * destination rectangle and the whole image is offset so that cell lands there; the clip stays
    * set afterwards.
    */
   public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      setClipRect(graphics, x, y, width, height);
      if (transform == 0) {
         graphics.drawImage(image, x - srcX, y - srcY, 0);
      } else {
         // A mirrored image places the cell at the mirrored source position. For a 100-px image
         // with srcX 10 and width 14, srcX becomes 76.
         if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            srcX = image.getWidth() - srcX - width;
         }

         if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
            srcY = image.getHeight() - srcY - height;
         }

         DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
      }
   }

   /**
    * Clamps value to the member's maximum for the stat (maxStats column 2+statIndex), then draws
    * the stat icon (11-px rows of statIcons), a bar and a "value<sep>max" counter centred over the
    * bar. The fill is value*barWidth/max: 30 of 120 on a 40-px bar gives 10 px. barColors holds
    * fill and highlight pairs at 2*statIndex.
    */
   public static void drawValueIcon(Graphics graphics, int x, int y, int member, int value, int barWidth, int statIndex) {
      if (value > BattleManager.maxStats[member][2 + statIndex]) {
         value = BattleManager.maxStats[member][2 + statIndex];
      }

      drawImageClipped(graphics, LevelScene.statIcons, 0, statIndex * 11, 11, 11, 0, x, y + 1);
      drawBar(graphics, x + 13, y, FontHolder.barColors[statIndex << 1], FontHolder.barColors[(statIndex << 1) + 1], value * barWidth / BattleManager.maxStats[member][2 + statIndex], barWidth);
      drawImageClipped(graphics, LevelScene.uiImages[2], 60, 0, 5, 7, 0, x + 13 + (barWidth >> 1) - 2, y + 2 - 9);
      drawNumber(graphics, value, x + 13 + (barWidth >> 1) - 2, y + 2 - 9, 2, 24);
      drawNumber(graphics, BattleManager.maxStats[member][2 + statIndex], x + 13 + (barWidth >> 1) - 2 + 5, y + 2 - 9, 2, 20);
   }

   /**
    * Draws bars and counters for stat columns 2 and 3 (rows 0 and 1), 12 px apart, taking current
    * values from curStats and maxima from maxStats. A negative member index is treated as member
    * 0.
    */
   public static void drawTwoStatRows(Graphics graphics, int x, int y, int member, int barWidth) {
      if (member < 0) {
         member = 0;
      }

      resetClip(graphics);

      for(int row = 0; row < 2; ++row) {
         drawBar(graphics, x + 13, y + 12 * row, FontHolder.barColors[row << 1], FontHolder.barColors[(row << 1) + 1], BattleManager.curStats[member][2 + row] * barWidth / BattleManager.maxStats[member][2 + row], barWidth);
         drawNumber(graphics, BattleManager.curStats[member][2 + row], x + 13 + (barWidth >> 1) - 2, y - 8 + 12 * row, 2, 24);
         drawImageClipped(graphics, LevelScene.uiImages[2], 60, 0, 5, 7, 0, x + 13 + (barWidth >> 1) - 2, y - 8 + 12 * row);
         drawNumber(graphics, BattleManager.maxStats[member][2 + row], x + 13 + (barWidth >> 1) - 2 + 5, y - 8 + 12 * row, 2, 20);
      }

   }

   // Draws the digits right to left from a digit strip image; returns the digit count.
   public static int drawNumber(Graphics graphics, int value, int x, int y, int font, int anchor) {
      // The count loop runs at least once, so 0 has one digit; 305 has 3.
      int remaining = value;

      int digits = 0;
      do {
         ++digits;
      } while((remaining /= 10) != 0);

      // These cases are the MIDP anchor combinations: 0 and 20 TOP|LEFT, 3 VCENTER|HCENTER, 6
      // VCENTER|LEFT, 10 VCENTER|RIGHT, 17 TOP|HCENTER, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 40
      // BOTTOM|RIGHT. Any other value, such as 24 TOP|RIGHT, makes x the right edge and y the top.
      // The advance is added to x because digits are drawn leftwards from the right edge.
      switch(anchor) {
      case 0:
      case 20:
         x += glyphMetrics[font][2] * digits;
         break;
      case 3:
         x += glyphMetrics[font][2] * digits >> 1;
         y -= glyphMetrics[font][1] >> 1;
         break;
      case 6:
         x += glyphMetrics[font][2] * digits;
         y -= glyphMetrics[font][1] >> 1;
         break;
      case 10:
         y -= glyphMetrics[font][1] >> 1;
         break;
      case 17:
         x += glyphMetrics[font][2] * digits >> 1;
         break;
      case 33:
         x += glyphMetrics[font][2] * digits >> 1;
         y -= glyphMetrics[font][1];
         break;
      case 36:
         x += glyphMetrics[font][2] * digits;
         y -= glyphMetrics[font][1];
         break;
      case 40:
         y -= glyphMetrics[font][1];
      }

      // Each pass steps left by the pen advance, clips to one stride-wide cell, and offsets the
      // strip so the cell for value%10 shows. For 305 in font 2 with anchor 20 at x=0, x starts at
      // 15, and 5, 0 and 3 land at 10, 5 and 0.
      do {
         x -= glyphMetrics[font][2];
         graphics.setClip(x, y, glyphMetrics[font][0], glyphMetrics[font][1]);
         graphics.drawImage(LevelScene.uiImages[font], x - value % 10 * glyphMetrics[font][0], y, 20);
      } while((value /= 10) != 0);

      return digits;
   }

   public static int getMirrorFlags(boolean flipX, boolean flipY) {
      if (flipX) {
         return flipY ? DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL;
      } else {
         return flipY ? DirectGraphics.FLIP_VERTICAL : 0;
      }
   }

   /**
    * Clip to the full 240x320 screen, undoing any cell clip left by image helpers.
    */
   public static void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
   }

   public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Intersects the rectangle with the screen before clipping: x=-5 with width 20 becomes x=0 with
    * width 15, and the same is done for y against 320.
    */
   private static void setClampedClip(Graphics graphics, int x, int y, int width, int height) {
      if (y < 0) {
         height += y;
         y = 0;
      }

      if (y + height > 320) {
         height = 320 - y;
      }

      if (x < 0) {
         width += x;
         x = 0;
      }

      if (x + width > 240) {
         width = 240 - x;
      }

      setClipRect(graphics, x, y, width, height);
   }

   public static void fillScreen(Graphics graphics, int color) {
      resetClip(graphics);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
      resetClip(graphics);
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Bit 2 is VCENTER, which MIDP drawString does not accept. The anchor is cleared with -3 and
    * BASELINE (32) is set.
    */
   public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
      // Vertical centering is emulated by shifting down and anchoring at the baseline.
      if ((anchor & 2) != 0) {
         y += FontHolder.fontHeight;
         anchor = anchor & -3 | 32;
      }

      graphics.setFont(FontHolder.font);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Shadow is drawn first at +1,+1 so the main text covers it.
    */
   public static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int color, int shadowColor) {
      graphics.setFont(FontHolder.font);
      graphics.setColor(shadowColor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Stamps the outline colour at all eight one-pixel neighbours, then the text colour at the
    * centre on top.
    */
   public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
      graphics.setFont(FontHolder.font);
      graphics.setColor(outlineColor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Clearing keys here keeps a key held at open time from being counted as the dismiss press; the
    * random pick selects the opening animation.
    */
   public static void showMessage(String text, int color) {
      messageActive = true;
      messageText = text;
      messageColor = color;
      MainCanvas.clearKeys();
      messageFrame = 0;
      messageAnim = Decoder.randomInRange(0, 2);
   }

   public static void paintMessage(Graphics graphics) {
      if (messageActive) {
         // Each call advances one frame. At frame 4 all variants reach about the final 156x40 box
         // at (42,140); variant 1 gives x=44 and width 156.
         if (messageFrame < 4) {
            ++messageFrame;
            switch(messageAnim) {
            case 0:
               drawBox(graphics, 42, 160 - messageFrame * 5, 156, messageFrame * 10, 6);
               break;
            case 1:
               drawBox(graphics, 120 - 19 * messageFrame, 140, 39 * messageFrame, 40, 6);
               break;
            default:
               drawBox(graphics, 120 - 19 * messageFrame, 160 - messageFrame * 5, 39 * messageFrame, messageFrame * 10, 6);
            }

         } else {
            drawBox(graphics, 42, 140, 156, 40, 6);
            // Top-centred (17) one font height above 160, so the line ends at the box's vertical
            // middle.
            drawText(graphics, messageText, 120, 160 - FontHolder.fontHeight, 17, messageColor);
            if (MainCanvas.consumeAnyKey()) {
               messageActive = false;
               MainCanvas.clearKeys();
               // Only when SMS is enabled and the text ends with that suffix does dismissing the
               // message open dialog -6.
               if (MainCanvas.smsEnabled && messageText.endsWith("金钱不足")) {
                  MainCanvas.openDialog(-6, true);
               }

            }
         }
      }
   }

   /**
    * Same arming sequence as showMessage, for a two-line box.
    */
   public static void showDialog(String line1, int color1, String line2, int color2) {
      dialogActive = true;
      dialogLine1 = line1;
      dialogColor1 = color1;
      dialogLine2 = line2;
      dialogColor2 = color2;
      MainCanvas.clearKeys();
      dialogFrame = 0;
      dialogAnim = Decoder.randomInRange(0, 2);
   }

   public static void paintDialog(Graphics graphics) {
      if (dialogActive) {
         // Final frame gives 166x80 at (37,120) for variant 0; variant 1 reaches x=40, width 164.
         if (dialogFrame < 4) {
            ++dialogFrame;
            switch(dialogAnim) {
            case 0:
               drawBox(graphics, 37, 160 - dialogFrame * 10, 166, dialogFrame * 20, 6);
               break;
            case 1:
               drawBox(graphics, 120 - 20 * dialogFrame, 120, 41 * dialogFrame, 80, 6);
               break;
            default:
               drawBox(graphics, 120 - 20 * dialogFrame, 160 - dialogFrame * 10, 41 * dialogFrame, dialogFrame * 20, 6);
            }

         } else {
            drawBox(graphics, 37, 120, 166, 80, 6);
            drawText(graphics, dialogLine1, 120, 158, 33, dialogColor1);
            drawText(graphics, dialogLine2, 120, 162, 17, dialogColor2);
            if (MainCanvas.consumeAnyKey()) {
               dialogActive = false;
               MainCanvas.clearKeys();
            }
         }
      }
   }

   public static void drawPanelBackground(Graphics graphics) {
      drawStyledBox(graphics, 32, 60, 176, 204, 6);
   }

   /**
    * Draws text from 12x12 bitmap glyphs, where each short is an index into glyphBitmaps. The
    * anchor cases use 12-px cells: 6 and 10 are VCENTER|LEFT and VCENTER|RIGHT, 24 is TOP|RIGHT,
    * and unlisted values such as 20 leave x and y as the top-left.
    */
   public static void drawPixelText(Graphics graphics, short[] chars, int x, int y, int color, int anchor) {
      int count = chars.length;

      switch(anchor) {
      case 3:
         x -= 12 * count >> 1;
         y -= 6;
         break;
      case 6:
         y -= 6;
         break;
      case 10:
         x -= 12 * count;
         y -= 6;
         break;
      case 17:
         x -= 12 * count >> 1;
         break;
      case 24:
         x -= 12 * count;
         break;
      case 33:
         x -= 12 * count >> 1;
         y -= 12;
         break;
      case 36:
         y -= 12;
         break;
      case 40:
         x -= 12 * count;
         y -= 12;
      }

      graphics.setColor(color);
      resetClip(graphics);
      byte[] glyph = new byte[24];

      for(int index = 0; index < count; ++index) {
         // Each glyph is 24 bytes in glyphBitmaps, so the character code times 24 is its offset. The
         // buffer is reused for every character.
         System.arraycopy(LevelScene.glyphBitmaps, chars[index] * 24, glyph, 0, 24);
         drawGlyph(graphics, glyph, x + index * 12, y);
      }

   }

   // Plots a 12-row bitmap glyph stored as two bytes per row.
   private static void drawGlyph(Graphics graphics, byte[] bits, int x, int y) {
      // The most significant bit is the leftmost pixel. Byte 0 of a row covers pixels 0-7 and byte
      // 1 covers 8-15, while glyphs advance 12 px, so bits 12-15 fall into the next glyph's cell.
      // Each set bit is plotted as a one-point line.
      for(int row = 0; row < 12; ++row) {
         for(int column = 0; column < 2; ++column) {
            for(int bit = 0; bit < 8; ++bit) {
               if ((bits[row * 2 + column] & 128 >> bit) != 0) {
                  graphics.drawLine(x + column * 8 + bit, y + row, x + column * 8 + bit, y + row);
               }
            }
         }
      }

   }

   /**
    * BOTTOM|LEFT (36) and BOTTOM|RIGHT (40) place the labels 2 px in from each lower screen
    * corner, matching drawSoftKeyIcons.
    */
   public static void drawSoftKeyLabels(Graphics graphics, String left, String right, int color) {
      drawText(graphics, left, 2, 318, 36, color);
      drawText(graphics, right, 238, 318, 40, color);
   }

   /**
    * An untransformed draw uses plain Graphics; any flip goes through DirectGraphics with the same
    * anchor.
    */
   public static void drawImageFlagged(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
      if (transform == 0) {
         graphics.drawImage(image, x, y, anchor);
      } else {
         DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform);
      }

   }

   /**
    * Same as drawImageClipped, except the clip is first cut to the screen so negative or
    * off-screen destinations do not give a clip outside 0..240 x 0..320.
    */
   public static void drawImageClamped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      setClampedClip(graphics, x, y, width, height);
      if (transform == 0) {
         graphics.drawImage(image, x - srcX, y - srcY, 0);
      } else {
         if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            srcX = image.getWidth() - srcX - width;
         }

         if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
            srcY = image.getHeight() - srcY - height;
         }

         DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
      }
   }

   public static void drawSoftKeyIcons(Graphics graphics, boolean showYes, boolean showNo) {
      resetClip(graphics);
      if (showYes) {
         drawImageFlagged(graphics, LevelScene.imageY, 0, 2, 318, 36);
      }

      if (showNo) {
         drawImageFlagged(graphics, LevelScene.imageN, 0, 238, 318, 40);
      }

   }

   /**
    * Like drawSoftKeyIcons, but anchored 4 px inside the lower corners of the given rectangle.
    */
   public static void drawSoftKeyIconsAt(Graphics graphics, boolean showYes, boolean showNo, int x, int y, int width, int height) {
      resetClip(graphics);
      if (showYes) {
         drawImageFlagged(graphics, LevelScene.imageY, 0, x + 4, y + height - 4, 36);
      }

      if (showNo) {
         drawImageFlagged(graphics, LevelScene.imageN, 0, x + width - 4, y + height - 4, 40);
      }

   }
}
