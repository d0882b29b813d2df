import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Each byte is masked to 0..255 and becomes one char, so bytes above 127 keep their unsigned
   * value instead of turning negative; length is reused as the end index.
   */
  private static String bytesToString(byte[] data, int offset, int length) {
    StringBuffer buffer = new StringBuffer(length);
    length += offset;

    while (offset < length) {
      buffer.append((char) (data[offset++] & 255));
    }

    return buffer.toString();
  }

  // Draws one frame of the shared block data, limited to the byte range of that frame.
  private static void drawFrame(Sprite sprite, Graphics graphics, int frame, int x, int y, int anchor) {
    if (blockData[0] == null) {
      return;
    } else if (frame < 0 || frame >= blockOffsets[0].length) {
      return;
    } else {
      short start = blockOffsets[0][frame];
      int length = blockOffsets[0][frame + 1] - blockOffsets[0][frame];

      if (length == 0) {
        return;
      } else {
        // The paint is limited to this byte range only while frameStart and frameEnd are set; they
        // go back to -1 so later paints are not limited.
        Sprite.frameStart = start;
        Sprite.frameEnd = start + length;
        sprite.paint(graphics, blockData[0], x, y, anchor);
        Sprite.frameStart = -1;
        Sprite.frameEnd = -1;
      }
    }
  }


  /**
   * Returns false if the stream cannot be opened or read; the previous resource is already cleared
   * by then, so a failed load leaves nothing loaded.
   */
  private static boolean loadResource(String path, boolean preload) {
    clearResources();
    currentResource = path;

    try {
      System.gc();
      InputStream in = "a".getClass().getResourceAsStream(path);
      System.gc();
      // The header starts with a 2-byte little-endian entry count; for example, bytes 3, 0 give 3.
      resourceCount = (in.read() & 255) + ((in.read() & 255) << 8);
      resourceOffsets = new int[resourceCount];

      int index;
      for (index = 0; index < resourceCount; ++index) {
        // Each offset is 4 bytes little-endian, measured from the end of the header (2 +
        // resourceCount * 4 bytes).
        resourceOffsets[index] = (in.read() & 255)
            + ((in.read() & 255) << 8)
            + ((in.read() & 255) << 16)
            + ((in.read() & 255) << 24);
      }

      if (preload) {
        resourceCache = new byte[resourceCount][];

        // The last offset has no following offset to give a size, so only resourceCount - 1
        // entries are read; preloading consumes the stream in entry order.
        for (index = 0; index < resourceCount - 1; ++index) {
          int size = resourceOffsets[index + 1] - resourceOffsets[index];

          if (size > 0) {
            resourceCache[index] = new byte[size];
            in.read(resourceCache[index]);
          }
        }
      }

      in.close();
      System.gc();
      return true;
    } catch (Exception e) {

    }
    return false;
  }

  /**
   * With resourceCount at 0, readResource returns null for every index until the next load.
   */
  private static void clearResources() {
    currentResource = null;
    resourceOffsets = null;
    resourceCache = null;
    resourceCount = 0;
    System.gc();
  }

  // Returns an entry from the preloaded cache, or reads it from the resource file.
  private static byte[] readResource(int index) {
    if (index >= 0 && index < resourceCount - 1) {
      byte[] data = null;
      int size = resourceOffsets[index + 1] - resourceOffsets[index];

      if (size == 0) {
        return null;
      } else if (resourceCache != null) {
        return resourceCache[index];
      } else {
        try {
          InputStream in = null;
          in = "a".getClass().getResourceAsStream(currentResource);
          in.skip((long) (2 + resourceCount * 4 + resourceOffsets[index]));
          data = new byte[size];
          in.read(data);
          in.close();
        } catch (Exception e) {

        }

        System.gc();
        return data;

      }
    } else {
      return null;
    }
  }

  /**
   * The clip keeps the repaint to the current text row. States 6 and 7 follow rows that advance
   * textY by 26, so they get a 25-pixel band starting 11 above textY instead of 17 starting 7
   * above.
   */
  private static void drawBackground(Graphics graphics) {
    if (state == 6 || state == 7) {
      graphics.setClip(0, textY - 8 - 3, 208, 25);
    } else {
      graphics.setClip(0, textY - 4 - 3, 208, 17);
    }
    int bgColor = 16711680;
    graphics.setColor(bgColor);
    if (sprites[42] != null) {
      sprites[42].setFrame(0);
      sprites[42].paint(graphics, 0, 104, 104, 0);
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
      graphics.setColor(bgColor);
    }
    drawBanner(screenGraphics, hoverY + 35, 200, -847151431, -843467302, 16777215);
  }

  // Results screen: each state adds one line of the score tally.
  private static void drawResults(Graphics graphics) {
    // Once the tally is done (state 20 or more), key bit 256 or 2048 replays it in mode 1,
    // starting again at state 0 with the rows lower by hoverY.
    if (state >= 20 && ((keyState & 256) != 0 || (keyState & 2048) != 0) && mode != 1) {
      mode = 1;
      state = 0;
      textY = 58 + hoverY;
    }
    if (state < 20) {
      Sprite.prepare(screenGraphics);
      screenGraphics.setClip(0, 0, 208, 208);
      if (state == 15 && mode == 0) {
        sprites[8].paint(screenGraphics, 16, 104, 198, 0);
      }
      // Mode 0 skips every step above 7 by counting through them; mode 1 skips the item rows 2 to
      // 7.
      if (mode == 0) {
        if (state > 7) {
          state++;
          return;
        }
      } else if (state > 1 && state <= 7) {
        state++;
        return;
      }
      // There is no case 11, so state jumps from 11 straight to 12.
      if (state == 11) {
        state++;
      }
      switch (state) {
        case -1: {
          screenGraphics.setClip(0, 0, 208, 208);
          if (sprites[42] != null) {
            sprites[42].setFrame(0);
            sprites[42].paint(screenGraphics, 0, 104, 104, 0);
          } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 208, 208);
          }
          textY = 9;
          font.setFrame(0);
          boolean first = true;
          // Lists each gameDataTable entry for the current gameMode whose upgradeLevels slot is
          // still 0, and sets it to 1 so it is listed only once; upgradeLevels must be at least as
          // long as gameDataTable.
          for (int i = 0; i < gameDataTable.length; ++i) {
            if (upgradeLevels[i] == 0 && gameDataTable[i][3] == gameMode) {
              upgradeLevels[i] = 1;
              if (first) {
                drawBanner(screenGraphics, textY - 9 + 1, 15, -3004672, -181746, 16777215);
                drawBanner(screenGraphics, textY + 9, 39, -847151431, -843467302, 16777215);
                font.setFrame(1);
                font.drawText(getDataBlob(374), 208 / 2, textY - 0, 3);
                textY += 10;
                first = false;
              }
              font.setFrame(0);
              font.drawText(getDataBlob(gameDataTable[i][0]), 208 / 2, textY, 1);
              textY += 13;
              // Anything listed pushes the summary below by 32 pixels.
              hoverY = 32;
            }
          }
          if (!hovering) {
            break;
          }
          ++state;
        }
        case 0: {
          textY = 45 + hoverY;
          screenGraphics.setClip(0, 0, 208, 208);
          drawBanner(screenGraphics, hoverY + 17 + 1, 15, -3004672, -181746, 16777215);
          drawBanner(screenGraphics, hoverY + 35, 200, -847151431, -843467302, 16777215);
          font.setFrame(1);
          font.drawText(getDataBlob(359), 208 / 2, hoverY + 26 - 0, 3);

          hoverX = baseX;
          if (!hovering) {
            break;
          }
          ++state;
        }
        case 1: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          font.setFrame(0);
          font.drawText(getDataBlob(360), 0, textY, 2);
          textY += 13;
          hoverX = baseX;
          if (!hovering) {
            break;
          }
          ++state;
        }
        case 2: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text = getDataBlob(361);
          // startTime is in milliseconds; for example, 185000 gives "3:05" and, being under 240
          // seconds, a bonus of 1000.
          int totalSeconds = startTime / 1000;
          int minutes = totalSeconds / 60;
          int seconds = totalSeconds % 60;
          String timeText = " ".concat(String.valueOf(minutes)).concat(":");
          if (seconds < 10) {
            timeText = timeText.concat("0");
          }
          timeText = timeText.concat(String.valueOf(seconds));
          short timeBonus;
          if (startTime / 1000 < 240) {
            timeBonus = 1000;
          } else {
            timeBonus = 500;
          }

          if (hoverX > 0) {
            font.drawText(appendString(text, timeText), hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {
            font.drawText(appendString(text, timeText), 0, textY, 2);

            score += timeBonus;
            font.drawText("".concat(String.valueOf(timeBonus)), 208, textY, 10);
            textY += 13;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 3: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(362);
          if (hoverX > 0) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 0, textY, 2);
            textY += 13;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 4: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(363);
          if (hoverX > 5) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 5, textY, 2);
            // The product is cut to 16 bits, so results above 32767 wrap before being added to
            // score.
            short points = (short) (countA * scaleA[currentLevel]);
            score += points;
            font.drawText(
                "".concat(String.valueOf(countA)).concat(" X ").concat(String.valueOf(scaleA[currentLevel])),
                208, textY, 10);
            textY += 13;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 5: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(364);
          if (hoverX > 5) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 5, textY, 2);
            short points = (short) (countB * scaleB[currentLevel]);
            score += points;
            font.drawText(
                "".concat(String.valueOf(countB)).concat(" X ")
                    .concat(String.valueOf(scaleB[currentLevel])),
                208, textY, 10);
            textY += 26;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 6: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(365);
          if (hoverX > 5) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 5, textY, 2);
            short points = (short) (countD * scaleD[currentLevel]);
            score += points;
            font.drawText(
                "".concat(String.valueOf(countD)).concat(" X ").concat(String.valueOf(scaleD[currentLevel])),
                208, textY, 10);
            textY += 26;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 7: {

          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(366);
          if (hoverX > 5) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 5, textY, 2);
            short points = (short) (countC * scaleC[currentLevel]);
            score += points;
            font.drawText(
                "".concat(String.valueOf(countC)).concat(" X ").concat(String.valueOf(scaleC[currentLevel])),
                208, textY, 10);
            textY += 26;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 8: {

          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(367);
          if (hoverX > 0) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 0, textY, 2);
            short points = (short) (coins2 * scaleE[currentLevel]);
            score += points;
            font.drawText(
                "".concat(String.valueOf(coins2)).concat(" X ").concat(String.valueOf(scaleE[currentLevel])),
                208, textY, 10);
            textY += 13;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 9: {

          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(368);
          if (hoverX > 0) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 0, textY, 2);
            // Attempts above 4 all use column 5, so each levelTable2 row needs at least 6 entries.
            int points = levelTable2[currentLevel][attempts > 4 ? 5 : attempts];
            score += points;
            font.drawText("".concat(String.valueOf(points)), 208, textY, 10);
            textY += 13;
            hoverX = baseX;
            if (!hovering) {
              break;
            }

            ++state;
          }
        }
        case 10: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          byte[] text;
          text = getDataBlob(369);
          if (hoverX > 0) {
            font.drawText(text, hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 0, textY, 2);
            short points = baseBonus;
            score += points;
            font.drawText("".concat(String.valueOf(points)), 208, textY, 10);
            textY += 13;
            hoverX = baseX;
            if (!hovering) {
              break;
            }

            ++state;
          }
        }
        case 12: {
          graphics.drawImage(background, 0, 0, 0);
          textY += 4;
          hoverX = baseX;
          if (!hovering) {
            break;
          }
          ++state;
        }
        case 13: {
          drawBackground(screenGraphics);
          hoverX -= 20;
          font.setFrame(0);
          if (hoverX > 0) {
            font.drawText(getDataBlob(371), hoverX, textY, 2);
            Sprite.prepare(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(background, 0, 0, 0);
            return;
          } else {
            font.drawText(getDataBlob(371), 0, textY, 2);
            font.drawText("".concat(String.valueOf(score)), 208, textY, 10);
            // bonusCount keeps the running total across results screens, while score is the total
            // for this one.
            bonusCount += score;
            textY += 12;
            hoverX = baseX;
            if (!hovering) {
              break;
            }
            ++state;
          }
        }
        case 14: {
          screenGraphics.setColor(12874550);
          screenGraphics.setClip(0, 0, 208, 208);
          font.setFrame(1);
          textY += 13;
          font.drawText(getDataBlob(373), 0, textY, 2);
          font.drawText("".concat(String.valueOf(bonusCount)), 208, textY, 10);
          textY += 13;
          font.drawText(getDataBlob(372), 0, textY, 2);
          // Grade limits: above 1800 is A, above 1000 is B, anything else C.
          if (score > 1800) {
            font.drawText("A", 208, textY - 0, 10);
          } else if (score > 1000) {
            font.drawText("B", 208, textY - 0, 10);
          } else {
            font.drawText("C", 208, textY - 0, 10);
          }
          textY += 13;
          if (!hovering) {
            break;
          }
          ++state;
        }
        case 15: {
          // Step 15 resets the level state and stores the record before the replay keys are
          // accepted.
          editMode = (byte) levelIndex;
          clearAllSprites();
          initState();
          storeRecord(true);
        }
        default:
          break;
      }
      ++state;
      Sprite.prepare(graphics);
      // needsRedraw, set by resetScore, causes one extra record store after the step advances.
      if (needsRedraw) {
        storeRecord(true);
        needsRedraw = false;
      }
    }

    graphics.setClip(0, 0, 208, 208);
    graphics.drawImage(background, 0, 0, 0);
    // Until step 15 both soft keys show label 60; after that they show only in mode 1.
    if (gameMode == 0) {
      if (state < 15) {
        paintSoftKeys(graphics, 60, 60);
        return;
      }

      if (mode != 0) {
        paintSoftKeys(graphics, 60, 59);
      }
    } else {
      if (state < 15) {
        paintSoftKeys(graphics, 60, 60);

        return;
      }

      if (mode != 0) {
        paintSoftKeys(graphics, 57, 59);
      }
    }
  }

  /**
   * Input counts only after the tally reaches step 15 and the replay mode is active. The first
   * branch sets mode to 0, so the second cannot also fire in the same call.
   */
  private static void updateState() {
    if ((keyState & 4227072) != 0 && gameMode != 0 && state >= 15 && mode != 0) {
      resetCounters();
      if (backRequested == true) {
        // backRequested picks screen 100 over screen 10.
        setScreen(100);
      } else {
        setScreen(10);
      }
      mode = 0;
    }
    if (((keyState & 16416) != 0 || (keyState & 8454144) != 0) && state >= 15 && mode != 0) {
      if (state < 15) {
        editMode = (byte) levelIndex;
        clearAllSprites();
        initState();
        storeRecord(true);
      }

      resetCounters();
      setScreen(12);
      mode = 0;
    }
  }

  private static void resetScore() {
    score = 0;
    if (score < 0) {
      score = 0;
    }

    needsRedraw = true;
  }

  /**
   * Field-for-field mirror of restoreState; a counter added to one must be added to the other.
   * score, attempts and baseBonus are not saved.
   */
  private static void saveState() {
    bonusJ = bonusCount;
    bestScoreSaved = startTime;
    counterHSaved = countA;
    counterISaved = countB;
    counterJSaved = countC;
    counterKSaved = countD;
    counterLSaved = coins2;
    counterMSaved = bonus;
  }

  private static void restoreState() {
    bonusCount = bonusJ;
    startTime = bestScoreSaved;
    countA = counterHSaved;
    countB = counterISaved;
    countC = counterJSaved;
    countD = counterKSaved;
    coins2 = counterLSaved;
    bonus = counterMSaved;
  }

  public static int status;
  public static Sprite[] sprites;
  public static Sprite font;
  public static GameCanvas instance;
  public static int currentScreen = -1;
  public static Image background;
  public static Graphics screenGraphics;
  public static byte[] resourceBuffer;
  public static boolean[] flags;
  public static GameObject[] objects;
  public static int scrollX;
  public static int scrollY;
  public static int currentLevel;
  public static final int[] scaleA;
  public static final int[] scaleB;
  public static final int[] scaleC;
  public static final int[] scaleD;
  public static final int[] scaleE;
  public static final int[][] levelTable2;
  public static int levelIndex;
  public static int gameMode;
  public static int animStep;
  public static int frameCount;
  public static int comboPos;
  public static int comboTimeout;
  public static int fillColor;
  public static int scoreValue;
  public static final int[][] gameDataTable;
  public static byte[] upgradeLevels;
  public static byte editMode;
  public static int keyState;
  public static byte[][] blockData;
  public static short[][] blockOffsets;
  public static String currentResource;
  public static int[] resourceOffsets;
  public static int resourceCount;
  public static byte[][] resourceCache;
  public static int startTime;
  public static int bestScoreSaved;
  public static boolean backRequested;
  public static int score;
  public static boolean needsRedraw;
  public static int bonusCount;
  public static int bonusJ;
  public static short countA;
  public static short countB;
  public static short countC;
  public static short countD;
  public static short coins2;
  public static short attempts;
  public static short bonus;
  public static short counterHSaved;
  public static short counterISaved;
  public static short counterJSaved;
  public static short counterKSaved;
  public static short counterLSaved;
  public static short counterMSaved;
  public static short baseBonus;
  public static short state;
  public static int hoverX;
  public static int textY;
  public static int hoverY;
  public static boolean hovering;
  public static int baseX;
  public static int mode;
}
