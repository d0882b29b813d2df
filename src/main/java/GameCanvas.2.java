import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int dataLength = GameCanvas.resourceData.length;

    // ─── Input ────────────────────────────────────────────────────────────────
    public static int lastKey;
    public static int lastKeyTicks;

    // ─── Sprites ──────────────────────────────────────────────────────────────
    public static Sprite[] sprites;
    public static Sprite   font;
    public static Sprite   softKeyFont;

    public static int subState;
    public static boolean initialized = false;
    public static int currentSound = -1;
    public static boolean exitRequested = false;
    public static boolean repaintPending;
    public static int loadProgress = 0;
    private static long startTime = 0L;
    private static long finishTime = -1L;

    // ─── Rendering ────────────────────────────────────────────────────────────
    public static Graphics screenGraphics;     // back buffer
    public static Graphics paintGraphics;      // graphics passed to paint()

    public static int tick;
    public static int screenTicks;
    public static int screen;

    // ─── Menus ────────────────────────────────────────────────────────────────
    // Layout: [title, items..., right soft key action, left soft key action]
    public static int[] mainMenu    = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static int[] levelMenu   = {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
    public static int[] optionsMenu = {3, 7, 9, 11, 14, 53, 54};
    public static int[] pauseMenu   = {60, 30, 40, 7, 9, 15, 0, 5, 53, 54};
    public static int scrollOffset;
    public static int[] difficultyMenu;
    public static int[] currentMenu;
    public static int menuSelection;
    public static byte[] lineOffsets;
    public static byte totalLines;
    public static int visibleItems;
    public static int selectableItems;
    public static int cursorLock;
    public static int[] screenStack;
    public static int[][] menuStack;
    public static int[] selectionStack;
    public static int stackTop;
    public static boolean inBattle;
    public static int badgeY;
    public static boolean extraVisited;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static boolean cameFromGame;
    public static int cursorX;
    public static int cursorY;
    public static boolean suppressMenuMusic;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameDelay;

    // ─── Game state ───────────────────────────────────────────────────────────
    public static boolean[] levelCompleted;
    public static Sprite2[] actors;
    public static short[] levelScores;
    public static int enemyCount;
    public static final int[] aboutLines;
    public static int lives;
    public static int score;
    public static int difficulty;
    public static int labelVariant;
    public static int unlockedLevels;
    public static int selectedLevel;
    public static int overlayColor;
    public static final int[] cheatSequence;
    public static int cheatIndex;
    public static int cheatTimeout;
    public static int overlayY;
    public static int overlayHeight;
    public static final int[] levelIds;
    public static boolean showIntro;
    public static boolean introDone;
    public static int pendingLevel;
    public static int highlightIndex;
    public static boolean shopOpen;
    public static boolean continuing;
    public static int selectedUpgrade;
    public static final int[][] upgradeTable;
    public static byte[] upgradeLevels;
    public static int shopTicks;
    public static byte savedLevel;
    public static boolean musicOn;
    public static boolean soundOn;
    public static int keysPressed;
    public static int money;
    public static short retryCount;

    // ─── Rendering ────────────────────────────────────────────────────────────
    public final synchronized void paint(Graphics graphics) {
        // A paint runs only when a repaint was requested, and the request is cleared before
        // drawing.
        if (!repaintPending) return;
        repaintPending = false;
        paintGraphics = graphics;
        try {
            switch (screen) {
                case 0:   drawLoading2(graphics);    break;
                case 100: drawLoading(graphics);     break;
                case 101: drawSplash(graphics);      break;

                case 10:  drawLevelIntro(graphics);  break;

                case 1:   drawIntro(graphics);       break;
                case 5:   drawMenu(graphics);        break;

                case 11:  drawIdleScreen(graphics);  break;

                case 23:  paintMenu(graphics);       break;
                case 24:  drawPreview(graphics);     break;
                case 25:  drawResults(graphics);     break;
                case 13:  paintGame(graphics);       break;
                case 14:  {
                    paintFrame(graphics);
                    break;
                }

                case 6:
                case 2:
                    paintFrame(graphics);
                    break;

                case 12:  paintLoadProgress(graphics); break;

                case 21:  Menu.paint(graphics); break;

                case 4: {
                    renderScreen(graphics);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {}

        paintGraphics = null;
    }

    /**
     * setScreen sets screenTicks to -1, while push, pop and resetStack set it to 0.
     */
    private static void setScreen(int newScreen) { screen = newScreen; screenTicks = -1; }
    private static int getScreen() { return screen; }

    /**
     * The stack grows upward from stackTop = -1 (empty, see resetStack). The array sizes bound the
     * depth. A pushed menu starts at item 1.
     */
    private static void pushMenu() {
        stackTop++;
        screenStack[stackTop]    = screen;
        menuStack[stackTop]      = currentMenu;
        selectionStack[stackTop] = menuSelection;
        menuSelection = 1;
        screenTicks   = 0;
    }

    /**
     * The screen is restored before loadMenu, and stackTop drops only afterwards, so the battle
     * scan still sees the entry being popped.
     */
    private static void popMenu() {
        screen = screenStack[stackTop];
        loadMenu(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
        screenTicks = 0;
    }

    private static void resetStack() { stackTop = -1; screenTicks = 0; }

    private static void openMenu(int[] id) { pushMenu(); loadMenu(id, 1); }

    /**
     * Searches only the item slots, skipping the title and the two soft-key entries. Only the low
     * 16 bits are compared, so flags do not affect a match.
     */
    private static int indexOfItem(int[] items, int target) {
        for (int i = 1; i < items.length - 2; i++)
            if ((items[i] & 0xFFFF) == target) return i;
        return -1;
    }

    // Item flags: 0x10000 disabled, 0x20000 hidden, 0x80000 not selectable.
    private static void loadMenu(int[] itemIds, int selectedIdx) {
        cheatIndex = 0; cheatTimeout = 0; inBattle = false;

        // inBattle is true when any screen on the stack, including the entry popMenu is restoring,
        // is screen 4.
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == 4) {
                inBattle = true;
                cameFromGame = true;
                break;
            }
        }

        if (itemIds == optionsMenu) {
            int idx = indexOfItem(itemIds, 14);
            if (idx == -1 || unlockedLevels >= 2) itemIds[idx] &= ~0x90000;
            else itemIds[idx] |= 0x90000;
        }

        // Item 2 shows only when a saved level exists. A caller asking for the default selection 1
        // gets the cursor moved onto it instead. Item 59 follows the same rule, except it also
        // shows once more than one level is unlocked.
        if (itemIds == mainMenu) {
            int idx = indexOfItem(itemIds, 2);
            if (idx != -1) {
                if (savedLevel == -1) itemIds[idx] |= 0x20000;
                else { itemIds[idx] &= ~0x20000; if (selectedIdx == 1) selectedIdx = idx; }
            }
            idx = indexOfItem(itemIds, 77);
            if (idx != -1) {
                // 0x90000 marks the item both disabled and unselectable until at least two levels
                // are unlocked.
                if (unlockedLevels >= 2) itemIds[idx] &= ~0x90000;
                else itemIds[idx] |= 0x90000;
            }
            idx = indexOfItem(itemIds, 59);
            if (idx != -1) {
                if (savedLevel == -1 && unlockedLevels == 1) itemIds[idx] |= 0x20000;
                else { itemIds[idx] &= ~0x20000; if (selectedIdx == 1) selectedIdx = idx; }
            }
        }

        // lineOffsets[i] is the running count of extra wrapped lines up to item i, and
        // lineOffsets[0] stays 0 as the base. For example, items that wrap to 1, 2 and 1 lines
        // give offsets 0, 1, 1.
        for (int i = 0; i < lineOffsets.length; i++) lineOffsets[i] = 0;
        totalLines = 0;

        int[] pixelWidths = new int[40];
        currentMenu     = itemIds;
        menuSelection   = selectedIdx;
        visibleItems    = 0;
        selectableItems = 0;

        for (int i = 1; i <= currentMenu.length - 3; i++) {
            int id = currentMenu[i];
            // Hidden item 61 is skipped before its label is loaded.
            if ((currentMenu[i] & 0x20000) != 0 && (id & 0xFFFF) == 61) continue;
            byte[] label = loadLabel(id & 0xFFFF);
            lineOffsets[i] = (byte)(lineOffsets[i - 1] + (Sprite.wrapText(label, 0, label.length, 10, pixelWidths) - 1));
            if ((currentMenu[i] & 0x20000) == 0) {
                visibleItems++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    selectableItems++;
                    // totalLines ends as the line offset of the last visible, selectable item.
                    totalLines = lineOffsets[i];
                }
            }
        }

        // Skips hidden or unselectable items (0xA0000), wrapping back to 1. The selectableItems
        // guard keeps this loop from spinning forever on a menu with nothing to select.
        if (selectableItems > 0)
            while ((currentMenu[menuSelection] & 0xA0000) != 0)
                if (++menuSelection > currentMenu.length - 3) menuSelection = 1;

        // The last two entries of every menu array are the soft-key actions.
        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey  = currentMenu[currentMenu.length - 1];
    }

    private static void paintFooter(Graphics graphics) {
        graphics.setClip(0, 196, 208, 12);
        if (inBattle) {
            graphics.setColor(overlayColor);
            graphics.fillRect(0, 208, 208, 0);
        } else {
            sprites[42].setPalette(0);
            sprites[42].drawFrame(graphics, 0, 104, 104, 0);
            font.setPalette(0);
            font.drawText(screenGraphics, getDataBlob(75), 104, 192, 33);
        }
    }

    private static void paintSoftKeys(Graphics graphics, int rightKey, int leftKey) {
        // A key id of 60 means no label is drawn for that side.
        if (leftKey != 60) {
            softKeyFont.setPalette(0);
            if ((screen == 2 || screen == 23) && !inBattle || (screen == 14 && currentMenu == difficultyMenu))
                softKeyFont.setPalette(4);
            softKeyFont.drawText(graphics, getDataBlob(leftKey), 3, 205, 36);
        }
        if (rightKey != 60) {
            softKeyFont.setPalette(0);
            if ((screen == 2 || screen == 23) && !inBattle || (screen == 14 && currentMenu == difficultyMenu))
                softKeyFont.setPalette(4);
            softKeyFont.drawText(graphics, getDataBlob(rightKey), 205, 205, 40);
        }
        softKeyFont.setPalette(0);
    }

    private static void paintMenuItems(Graphics graphics) {
        if (currentMenu == mainMenu)
            sprites[8].drawFrame(graphics, 19, 104, 104, 0);

        font.lineGap = 1;
        // Each visible item after the first adds 12 px, and each extra wrapped line adds one line
        // height. For example, 4 visible items, totalLines 1 and a glyph height of 10 with lineGap
        // 1 give 36 + 11 = 47, so y = 102 - 23 - 12 = 67.
        int totalHeight = (visibleItems - 1) * 12 + totalLines * (font.lineGap + (font.glyphInfo[0] & 0xFF));
        int y = 102 - (totalHeight / 2) - 12;
        if (inBattle)
            y = overlayY + (overlayHeight / 2) - (totalHeight / 2) - 12;

        // The main and pause menus have no banner. A title id of 60 means no title line.
        if (currentMenu != mainMenu && currentMenu != pauseMenu) {
            if ((currentMenu[0] & 0xFFFF) != 60) {
                drawBanner(graphics, y - 32, 30, -3004672, -181746, 16777215);
                font.setPalette(0);
                font.drawText(graphics, loadLabel(currentMenu[0] & 0xFFFF), 104, y - 16, 3);
            }
            drawBanner(graphics, y, totalHeight + 24, -847151431, -843467302, 16777215);
        }

        int count = currentMenu.length - 3;
        int globalRow = 1;
        for (int i = 1; i <= count; i++) {
            int id;
            if (((id = currentMenu[i]) & 0x20000) != 0) continue;
            int style = 0;
            if ((id & 0x10000) != 0) style = 2;
            else if ((id & 0xFFFF) == 61) style = 3;
            font.setPalette(style);
            int rowSpan = lineOffsets[i] - lineOffsets[i - 1];
            // Single-line items are drawn at their row. Wrapped items are centred vertically on
            // their block.
            if (rowSpan == 0) {
                font.drawText(graphics, loadLabel(id & 0xFFFF), 104,
                        y + globalRow * 12 + lineOffsets[i] * (font.lineGap + font.glyphInfo[0] & 0xFF), 3);
                graphics.setClip(0, 0, 208, 208);
            } else {
                font.drawTextBlock(graphics, loadLabel(id & 0xFFFF), 104,
                        y + globalRow * 12 + lineOffsets[i - 1] * (font.lineGap + font.glyphInfo[0] & 0xFF)
                                + rowSpan * (font.lineGap + font.glyphInfo[0] & 0xFF) / 2, 3);
            }
            // Records where item 61 was drawn so paintCursor can place the blinking news badge
            // beside it.
            if (id == 61) badgeY = y + globalRow * 12 + lineOffsets[i - 1] * (font.lineGap + font.glyphInfo[0] & 0xFF) + rowSpan * (font.lineGap + font.glyphInfo[0] & 0xFF) / 2;
            globalRow++;
        }
    }

    private static void paintCursor(Graphics graphics) {
        if (selectableItems <= 0) return;

        font.lineGap = 1;
        int totalMenuHeight = (visibleItems - 1) * 12 + totalLines * (font.lineGap + font.glyphInfo[0] & 0xFF);
        int startY = 102 - (totalMenuHeight / 2) - 12;
        if (inBattle)
            startY = overlayY + (overlayHeight / 2) - (totalMenuHeight / 2) - 12;

        int selectedItemId = currentMenu[menuSelection];
        int cursorRow = menuSelection;
        // The span is read before cursorRow is adjusted. Hidden items above the selection are then
        // subtracted so the row matches globalRow in paintMenuItems.
        int selectedRowSpan = lineOffsets[cursorRow] - lineOffsets[cursorRow - 1];
        // hidden items take no row
        for (int i = 1; i < menuSelection; i++)
            if ((currentMenu[i] & 0x20000) != 0)
                cursorRow--;

        int labelY;
        if (selectedRowSpan > 0)
            labelY = startY + cursorRow * 12 + lineOffsets[menuSelection - 1] * (font.lineGap + font.glyphInfo[0] & 0xFF)
                    + selectedRowSpan * (font.lineGap + font.glyphInfo[0] & 0xFF) / 2;
        else
            labelY = startY + cursorRow * 12 + lineOffsets[menuSelection] * (font.lineGap + font.glyphInfo[0] & 0xFF);

        byte[] labelBytes = loadLabel(selectedItemId & 0xFFFF);
        font.measure(labelBytes);

        int style = 1;
        // While cursorLock is positive, the selection is drawn in the disabled style. Item 61
        // keeps the highlight style even when flagged disabled.
        if (cursorLock > 0) style = 2;
        else if ((selectedItemId & 0xFFFF) != 61 && (selectedItemId & 0x10000) != 0) style = 2;
        font.setPalette(style);

        if (selectedRowSpan > 0)
            font.drawTextBlock(graphics, labelBytes, 104, labelY, 3);
        else
            font.drawText(graphics, labelBytes, 104, labelY, 3);

        // The badge shows on 4 of every 8 ticks.
        if (currentMenu == mainMenu && (tick % 8) < 4 && !extraVisited && Menu.hasNews()) {
            font.measure(loadLabel(61));
            sprites[45].drawFrame(graphics, 0, 104 + Sprite.measuredWidth / 2, badgeY, 0);
        }

        if (currentMenu == difficultyMenu) {
            drawBanner(graphics, 163, 20, -847151431, -843467302, 16777215);
            font.setPalette(0);
            // The description for the highlighted difficulty scrolls left 3 px per paint and
            // restarts at x = 218 once past -416.
            font.drawText(graphics, getDataBlob(426 + menuSelection - 1), scrollOffset, 173, 6);
            if ((scrollOffset -= 3) < -416) scrollOffset = 218;
        }
    }

    /**
     * Toggle labels use id for "on" and id + 1 for "off". Item 11 picks among 11, 12 and 13 by
     * difficulty 0 to 2. Item 61 picks its text from Menu.getStatus.
     */
    private static byte[] loadLabel(int id) {
        if (id == 7)  return getDataBlob(musicOn ? id : id + 1);
        if (id == 9)  return getDataBlob(soundOn ? id : id + 1);
        if (id == 61) {
            int btnState;
            if ((btnState = Menu.getStatus()) == 2) return getDataBlob(61);
            if (btnState == 1)                      return getDataBlob(527);
            return getDataBlob(526);
        }
        if (id == 11) return getDataBlob(id + difficulty);
        if (id == 47) return getDataBlob(id + labelVariant);
        return getDataBlob(id);
    }

    private static void paintScreen(Graphics graphics) {
        // When the selected item is disabled, soft key 54, which re-dispatches the selected item,
        // is shown as blank (60).
        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey  = currentMenu[currentMenu.length - 1];
        if ((currentMenu[menuSelection] & 0x10000) != 0) {
            if (rightSoftKey == 54) rightSoftKey = 60;
            if (leftSoftKey == 54)  leftSoftKey = 60;
        }
        paintFooter(graphics);
        paintSoftKeys(graphics, rightSoftKey, leftSoftKey);
    }

    // ─── Input processing ─────────────────────────────────────────────────────
    private static void handleInput() {
        // entering the full key sequence unlocks all levels and upgrades
        if ((keysPressed & cheatSequence[cheatIndex]) != 0) {
            if (++cheatIndex == cheatSequence.length) {
                cheatTimeout = 20; cheatIndex = 0;
                unlockedLevels = 15; money = 100000;
                for (int i = 0; i < upgradeTable.length; i++) upgradeLevels[i] = 1;
                savedLevel = 0;
                loadMenu(currentMenu, menuSelection);
                lastKey = -1; lastKeyTicks = -1;
            }
            // A matching key refreshes the timeout and returns early, so the same key press is
            // never also used for menu navigation.
            cheatTimeout = 20;
            return;
        }
        if (--cheatTimeout <= 0) { cheatTimeout = 20; cheatIndex = 0; }

        if (selectableItems > 0) {
            int moved = 0;
            // Moving the selection skips hidden and unselectable items with wrap-around. It also
            // resets scrollOffset so the difficulty text scrolls in from the right again.
            if ((keysPressed & 0x404) != 0) {
                playSoundOnce(13); lastKey = -1;
                do {
                    scrollOffset = 218;
                    if (--menuSelection <= 0)
                        menuSelection = currentMenu.length - 3;
                } while ((currentMenu[menuSelection] & 0xA0000) != 0);
            } else if ((keysPressed & 0x900) != 0) {
                playSoundOnce(13); lastKey = -1;
                do {
                    scrollOffset = 218;
                    if (++menuSelection > currentMenu.length - 3)
                        menuSelection = 1;
                } while ((currentMenu[menuSelection] & 0xA0000) != 0);
            }
        }

        // Only one of right soft key, left soft key or select is handled per frame, checked in
        // that order.
        if ((keysPressed & 0x408000) != 0) {
            lastKey = -1;
            if (rightSoftKey != 60) { handleAction(rightSoftKey); }
        } else if ((keysPressed & 0x810000) != 0) {
            lastKey = -1;
            if (leftSoftKey != 60) { handleAction(leftSoftKey); }
        } else if ((keysPressed & 0x4020) != 0) {
            lastKey = -1;
            if ((currentMenu[menuSelection] & 0x10000) == 0 && selectableItems > 0)
                handleAction(currentMenu[menuSelection]);
        }
    }

    private static void handleAction(int action) {
        // Disabled actions are ignored.
        if ((action & 0x10000) != 0) return;
        int id;

        // Ids 78 to 86 map to levelIds[0..8]. With no saved game the level starts at once.
        // Otherwise a confirmation opens, where 28 switches level and 29 pops back.
        if ((id = action & 0xFFFF) >= 78 && id <= 86) {
            pendingLevel = levelIds[id - 78];
            if (savedLevel == -1) { switchLevel(levelIds[id - 78]); saveState(); return; }
            // For each selectOptions call here, the handler of the second id pops back and the
            // third carries out the action.
            selectOptions(27, 29, 28);
            return;
        }

        switch (id) {
            case 0: case 55:
                selectOptions(34, 36, 35); return;
            case 22: case 33: case 53:
                // Options are stored when leaving the options menu.
                if (currentMenu == optionsMenu) storeRecord(true);
                resetInputState(2); popMenu(); lastKey = -1; lastKeyTicks = -1; return;
            case 40: selectOptions(41, 43, 42); return;
            case 3: openMenu(optionsMenu); return;
            case 32: exitRequested = true; return;
            case 1:
                if (savedLevel == -1) {
                    pushMenu(); loadMenu(difficultyMenu, difficulty + 1);
                    scrollOffset = 218; setScreen(14);
                } else selectOptions(24, 26, 25); return;
            case 25:
                unlockedLevels = 1; savedLevel = -1;
                for (int i = 0; i < levelScores.length; i++) levelScores[i] = 0;
                money = 0;
                for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
                storeRecord(true); loadMenu(difficultyMenu, difficulty + 1);
                scrollOffset = 218; setScreen(14); return;
            case 30: resetInputState(0); popMenu(); lastKey = -1; lastKeyTicks = -1; return;
            case 26: case 29: case 36: case 43:
                popMenu(); lastKey = -1; lastKeyTicks = -1; resetInputState(0); return;
            case 28: switchLevel(pendingLevel); saveState(); return;
            case 35: initIdleScreen(); setScreen(11); pushMenu(); return;
            case 77:
                // Level slots 1 to unlockedLevels are shown and the rest hidden. For example,
                // unlockedLevels 3 leaves items 1 to 3 visible.
                for (int i = 1; i < levelMenu.length - 2; i++) {
                    if (i < unlockedLevels + 1) levelMenu[i] &= ~0x20000;
                    else levelMenu[i] |= 0x20000;
                }
                openMenu(levelMenu); return;
            case 384:
                // Column 10 of upgradeTable is the price.
                if (money >= upgradeTable[selectedUpgrade][10]) {
                    money -= upgradeTable[selectedUpgrade][10];
                    upgradeLevels[selectedUpgrade]++;
                    if (selectedUpgrade == 0 || selectedUpgrade == 4) { Sprite2.maxHealth += 15; Sprite2.health = Sprite2.maxHealth; }
                    if (selectedUpgrade == 1 || selectedUpgrade == 8) Sprite2.power += 10;
                    if (selectedUpgrade == 2 && Sprite2.armorLevel < 1) Sprite2.armorLevel = 1;
                    applyUpgrades(); storeRecord(true);
                }
                popMenu(); shopTicks = 0; shopOpen = false; return;
            case 385: popMenu(); shopTicks = 0; shopOpen = false; return;
            case 21: {
                unlockedLevels = 1; savedLevel = -1;
                for (int i = 0; i < levelScores.length; i++) levelScores[i] = 0;
                money = 0;
                for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
                storeRecord(true); resetInputState(10); popMenu();
                openMessage(23, true); return;
            }
            case 14: stopSound(); selectOptions(20, 22, 21); return;
            case 11:
                // Difficulty cycles 0, 1, 2, 0.
                if (++difficulty > 2) difficulty = 0;
                screenTicks = 0; storeRecord(true); return;
            case 15: openTextScreen(0, aboutLines.length, 15); return;
            case 17: difficulty = 0; resetGame(); return;
            case 18: difficulty = 1; resetGame(); return;
            case 19: difficulty = 2; resetGame(); return;
            case 2:
                pushMenu();
                selectedLevel = savedLevel;
                showIntro = true; introDone = false;
                loadLevelBitmap();
                highlightIndex = -1;
                setScreen(10);
                lastKey = -1; lastKeyTicks = -1; return;
            case 59:
                selectedLevel = savedLevel;
                if (selectedLevel == -1) selectedLevel = 3;
                loadLevelBitmap();
                continuing = true;
                setScreen(12);
                break;
            case 61:
                stopSound(); pushMenu(); setScreen(21);
                lastKey = -1; lastKeyTicks = -1;
                byte[] msg = getDataBlob(70);
                if (id == 61) { extraVisited = true; storeRecord(true); Menu.open(bytesToString(msg, 0, msg.length), 0); }
                return;
            case 4:   openTextScreen(1, 0, 4); return;
            case 7: case 9:
                if (id == 7) { musicOn = !musicOn;
                    if (musicOn) { if (currentMenu == optionsMenu) playSoundOnce(22); else playSoundOnce(3); }
                    else stopSound();
                } else { soundOn = !soundOn; if (soundOn) playSoundOnce(-2); }
                screenTicks = 0; return;
            case 5:
                stopSound(); selectOptions(31, 33, 32); return;
            case 39:
                musicOn = false; storeRecord(true); resetStack(); setScreen(1); return;
            case 38:
                musicOn = true; storeRecord(true); resetStack(); setScreen(1); return;
            case 42:
                // Pops two stack levels before restarting the level.
                popMenu(); popMenu();
                retryCount++; showIntro = true; introDone = false;
                loadLevelBitmap();
                highlightIndex = -1;
                setScreen(10); screenTicks = 0; lastKey = -1; lastKeyTicks = -1; return;
            case 54:
                // Re-dispatches the selected item when there is one to select.
                if (selectableItems > 0) { handleAction(currentMenu[menuSelection]); return; }
                break;
            default:
                break;
        }
    }

    private static void paintBackground() {
        screenGraphics.setClip(0, 0, 208, 208);
        // Falls back to a black fill when sprite 42 is not loaded.
        if (sprites[42] != null) {
            sprites[42].setPalette(0);
            sprites[42].drawFrame(screenGraphics, 0, 104, 104, 0);
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 208);
    }

    private static void handleMainMenuInput() {
        // restart the menu music on the first frame after returning from the game
        if (screenTicks == 1 && currentMenu == mainMenu) {
            if (!suppressMenuMusic && cameFromGame) playSoundOnce(22);
            suppressMenuMusic = false;
            cameFromGame = false;
        }
        handleInput();
    }

    private static void handleMenuInput() {
        handleInput();
    }
}
