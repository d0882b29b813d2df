import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int redrawFlags;
    public static int rebuildFlags;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite hintFont;
    public static int tickCount;
    public static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static String appName = "Chuk";
    public static GameCanvas instance;
    public static boolean paused = false;
    public static int currentLevel = -1;
    public static boolean debugMode = false;
    private static long startTime = 0L;
    private static long endTime = -1L;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int previousState;
    public static int nextState;
    public static int frameCount3;
    public static int[] mainMenuItems = {60, 30, 40, 7, 9, 15, 0, 5, 53, 54};
    public static int menuIndex;
    public static int menuCount;
    public static int[] savedScreens;
    public static int screenDepth;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int selectedItem;
    public static int itemCount;
    public static int itemOffset;
    public static int cellCount;
    public static short[] cellIds;
    public static byte[] cellSizes;
    public static int actorCount;
    public static boolean[] actorActive;
    public static byte[] actorFlags;
    public static Actor[] actors;
    public static int groupActorCount;
    public static int groupActorStart;
    public static boolean skippable;
    public static int frameIndex;
    public static Actor spawnActor;
    public static int letterboxSize;
    public static boolean busy;
    public static int transitionStep;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int pageIndex;
    public static int pageCount;
    public static int pageMode;
    public static final int[] helpTitleIds;
    public static boolean drawEnabled;
    public static int helpAnimFrame;
    public static Actor boundsActor;
    public static Actor cameraTarget;
    public static byte cameraMode;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static boolean cameraFollow;
    public static int followOffsetX;
    public static int followOffsetY;
    public static int cameraZoneX;
    public static int cameraZoneY;
    public static int gameState;
    public static int pendingState;
    public static int levelId;
    public static int levelIndex;
    public static Actor playerActor;
    public static Actor camera;
    public static int borderColor;
    public static int effectTime;
    public static int effectRadius;
    public static int effectRate;
    public static int effectX;
    public static int effectY;
    public static int banner;
    public static int letterboxOffset;
    public static int cameraDelay;
    public static byte shakeX;
    public static byte shakeY;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] levelScrollModes;
    public static int mapWidth;
    public static int mapHeight;
    public static Actor[] staticActors;
    public static int staticActorCount;
    public static Actor[] npcs;
    public static int npcCount;
    public static Actor[] triggers;
    public static int triggerCount;
    public static int keysPressed;

    /**
     * An active actor in range is activated when its flags have the 2 bit set and deactivated
     * otherwise. Actors out of range are left as they are.
     */
    private static void updateActorActivation() {
        for (int i = 0; i < actorCount; i++) {
            if (actorActive[i] && isActorInRange(i)) {
                if ((actorFlags[i] & 2) != 0) {
                    activateActor(i, true);
                } else {
                    deactivateActor(i);
                }
            }
        }
    }

    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                actor.draw(graphics);
            }
        }
    }

    private static void runLoading() {
        busy = true;
        // In each of the first 10 frames this loads up to 10 chunks while drawTransition closes
        // the bars one step. The level can start early in any of those frames.
        if (transitionStep < 10) {
            for (int i = 0; i < 10; i++) {
                if (loadNextChunk()) {
                    finishLoading();
                    startLevel();
                    busy = false;
                    playMusic(5);
                    return;
                }
            }
            transitionStep++;
            return;
        }
        // the closing transition is complete: load the rest at once
        while (!loadNextChunk()) {}
        finishLoading();
        startLevel();
        busy = false;
        playMusic(5);
    }

    private static void drawTransition(Graphics graphics) {
        int offsetX = -(savedCameraX >> 8);
        int offsetY;
        int imageY = -(offsetY = -(savedCameraY >> 8)) + (mapHeight * 16 - 208) + viewY;
        // The buffer is drawn twice, split at wrapX, so the scene wraps horizontally. % keeps the
        // sign of offsetX.
        int wrapX = offsetX % 208;
        graphics.setClip(viewX, viewY, 208 - wrapX, viewHeight);
        graphics.drawImage(bufferImage, -wrapX, imageY, 0);
        graphics.setClip(208 - wrapX, viewY, wrapX, viewHeight);
        graphics.drawImage(bufferImage, 208 - wrapX, imageY, 0);
        // barStep lets the bars reach the middle by step 10. With letterboxSize 16, barStep is 10
        // and the bars reach 116 px. With letterboxSize 0, barStep is 12 and they reach 120 px.
        int barStep = (208 - 2 * letterboxSize) / 20 + 2;
        graphics.setColor(0);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, letterboxSize + barStep * transitionStep);
        graphics.fillRect(0, 208 - (letterboxSize + barStep * transitionStep), 208, letterboxSize + barStep * transitionStep);
        // Once the bars cover the centre, the text is drawn there (anchor 3 is HCENTER|VCENTER).
        if (letterboxSize + barStep * transitionStep >= 104) {
            font.setPalette(0);
            font.drawText(getDataBlob(70), 104, 104, 3);
        }
    }

    private static void updateLetterbox() {
        busy = false;
        if (skippable && (keysPressed & 1) != 0) {
            transitionStep = 0;
            setGameState(112);
            // Saving the camera lets drawTransition place the buffer where the scene last was.
            savedCameraX = camera.x;
            savedCameraY = camera.y;
            return;
        }
        // The bars grow 2 px a frame up to 16 px (8 frames). camera.y moves by the same 2 px (512)
        // each time.
        if (letterboxSize < 16) {
            letterboxSize += 2;
            letterboxOffset += 12;
            viewY = 0 + letterboxSize;
            if (viewY < 0) {
                viewY = 0;
            }
            viewHeight = 208 - 2 * letterboxSize;
            camera.y -= 512;
        }
        // One chunk is loaded per frame while the letterbox plays.
        if (loadNextChunk()) {
            finishLoading();
        }
    }

    private static void drawScene(Graphics graphics) {
        drawMap(graphics);
        drawOverlays();
    }

    private static void drawCutscene(Graphics graphics) {
        drawScenery(graphics);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(borderColor);
        graphics.fillRect(0, 0, 208, viewY);
        graphics.fillRect(0, viewY + viewHeight, 208, 208 - viewY - viewHeight);
        graphics.setClip(0, viewY, 208, viewHeight);
        drawScene(graphics);
        graphics.setClip(0, 0, 208, 208);
        if (skippable && banner <= 0) {
            graphics.setClip(0, 0, 208, 208);
            hintFont.setPalette(0);
            // Anchor 17 is HCENTER|TOP. The hint shows only while the scene is skippable and no
            // banner is up.
            hintFont.drawTextOn(graphics, getDataBlob(76), 104, viewY + 181, 17);
        }
    }

    private static void handleScriptCommand(int command, int arg1, int arg2) {
        switch (command) {
            case -6:
                setShakeX((byte) arg1);
                setShakeY((byte) arg2);
                return;
            case -4:
                endScene(false);
                return;
            case -3:
                skipScene();
                return;
            case -1:
                loadLevel(false, false, 0, true);
                return;
            case 10:
                return;
            case 15:
                return;
            case 16:
                return;
            case 35:
                // switch the active actor group to the one with id arg1
                for (int i = 0; i < groupActorCount; i++) {
                    deactivateActor(groupActorStart + i);
                }
                // If no cell has the id, the old group stays deactivated and nothing is activated.
                // If the id occurs more than once, every match is activated and the last one
                // becomes the current group.
                for (int i = 0; i < cellCount; i++) {
                    if (cellIds[i] == arg1) {
                        // Groups are stored back to back, so a group starts at the sum of the
                        // sizes before it. Sizes {3, 5, 2} with a match at index 2 give start 8
                        // and count 2.
                        int start = 0;
                        for (int k = 0; k < i; k++) {
                            start += cellSizes[k];
                        }
                        groupActorStart = start;
                        groupActorCount = cellSizes[i];
                        for (int k = 0; k < groupActorCount; k++) {
                            activateActor(groupActorStart + k, false);
                        }
                    }
                }
                break;
            case 110:
                effectTime = 0;
                effectRadius = 4194304;
                effectRate = 262144;
                return;
            case 111:
                effectTime = 0;
                effectRadius = 4194304;
                effectRate = 524288;
                return;
            case 112:
                effectTime = 0;
                effectRadius = 0;
                effectRate = 0;
                effectX = -1;
                effectY = -1;
                return;
            case 113:
                effectTime = 0;
                effectRadius = 4194304;
                effectRate = 262144;
                // Arguments are pixels, stored in 8.8 fixed point like the camera.
                effectX = arg1 << 8;
                effectY = arg2 << 8;
                return;
            case 120:
                return;
            case 121:
                redrawFlags |= 4;
                return;
            case 122:
                redrawFlags |= 4;
                break;
            case 200:
                endGame();
                showMessage(getDataBlob(73), 20);
                return;
            default:
                break;
        }
    }

    private static void startLevel() {
        resetActors();
        letterboxSize = 0;
        letterboxOffset = 0;
        viewY = 0;
        viewHeight = 208;
        camera.y -= 4096;
        // -1 sets every redraw bit.
        redrawFlags = -1;
        cameraTarget = spawnActor;
        centerCameraOn(spawnActor);
        setGameState(0);
    }

    private static void drawLetterboxed(Graphics graphics) {
        drawScenery(graphics);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(borderColor);
        graphics.fillRect(0, 0, 208, viewY);
        graphics.fillRect(0, viewY + viewHeight, 208, 208 - viewY - viewHeight);
        graphics.setClip(0, viewY, 208, viewHeight);
        drawMap(graphics);
        drawOverlays();
    }

    private static void sendActorEvent(int id, int event, int param1, int param2) {
        // The search order is static actors, npcs, then triggers, and only the first actor with
        // the id gets the event. npcs below npcCount are not null-checked, so they must be set.
        for (int i = 0; i < staticActorCount; i++) {
            if (staticActors[i] != null && staticActors[i].id == id) {
                staticActors[i].handleEvent(event, param1, param2);
                return;
            }
        }
        for (int i = 0; i < npcCount; i++) {
            if (npcs[i].id == id) {
                npcs[i].handleEvent(event, param1, param2);
                return;
            }
        }
        for (int i = 0; i < triggerCount; i++) {
            if (triggers[i] != null && triggers[i].id == id) {
                triggers[i].handleEvent(event, param1, param2);
                return;
            }
        }
        for (int i = 0; i < Actor.removedCount; i++) {
            if (Actor.removedIds[i] == id) {
                return;
            }
        }
    }

    private static void openInfoScreen(int mode, int pages, int extra) {
        pushMenu();
        redrawFlags = -1;
        rebuildFlags = -1;
        setScreen(23);
        pageIndex = 0;
        pageCount = pages;
        pageMode = mode;
        if (mode == 1) {
            // pages of the about text are separated by lines holding a single '*'
            pageCount = 1;
            // pageCount is one more than the number of '*' lines among the 87 lines that start at
            // blob 437.
            for (int i = 0; i < 87; i++) {
                byte[] line;
                if ((line = getDataBlob(437 + i)) != null && line.length == 1 && line[0] == 42) {
                    pageCount++;
                }
            }
        }
    }

    private static void updateInfoScreen() {
        // These masks wrap the page index both ways; 0x408000 leaves the screen.
        if ((keysPressed & 0x1010) != 0) {
            redrawFlags = -1;
            rebuildFlags = -1;
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = pageCount - 1;
            }
        }
        if ((keysPressed & 0x2040) != 0) {
            redrawFlags = -1;
            rebuildFlags = -1;
            pageIndex++;
            if (pageIndex >= pageCount) {
                pageIndex = 0;
            }
        }
        if ((keysPressed & 0x408000) != 0) {
            redrawFlags = -1;
            rebuildFlags = -1;
            popMenu();
        }
        // Help pages redraw every frame so the animation on the page titled by id 355 keeps
        // moving.
        if (pageMode == 0) {
            redrawFlags = -1;
        }
    }

    private static void drawInfoScreen(Graphics screenGraphics) {
        // rebuildFlags composes the page into the buffer; redrawFlags only copies it out. Page
        // changes therefore set both.
        if (rebuildFlags != 0) {
            Graphics savedGraphics = bufferGraphics;
            // Over screen 6 the page is drawn straight onto the screen graphics and the buffer
            // copy below is skipped. bufferGraphics is put back afterwards.
            if (savedScreens[screenDepth] == 6) {
                bufferGraphics = screenGraphics;
            }
            rebuildFlags = 0;
            prepareBuffer();
            drawGradientBar(bufferGraphics, 0, 19, -3004672, -181746, 16777215);
            font.setPalette(0);
            font.drawTextOn(bufferGraphics, getDataBlob(pageMode == 0 ? 15 : 4), 104, 10, 3);
            drawGradientBar(bufferGraphics, 20, 176, -847151431, -843467302, 16777215);
            drawBackdrop(bufferGraphics, 53, 60);
            font.lineSpacing = 2;
            font.setPalette(0);
            switch (pageMode) {
                case 0:
                    drawHelpTopic();
                    break;
                case 1:
                    {
                        font.lineSpacing = 3;
                        int start = 0;
                        int lineIndex = 0;
                        int separators = 0;
                        if (pageIndex != 0) {
                            for (int i = 0; i < 87; i++) {
                                byte[] line;
                                if ((line = getDataBlob(437 + i)) != null && line.length == 1 && line[0] == 42) {
                                    separators++;
                                    if (separators == pageIndex) {
                                        start = i + 1;
                                        break;
                                    }
                                }
                            }
                        }
                        int end = 87;
                        for (int i = start + 1; i < 87; i++) {
                            byte[] line;
                            if ((line = getDataBlob(437 + i)) != null && line.length == 1 && line[0] == 42) {
                                end = i;
                                break;
                            }
                        }
                        String text = "";
                        byte[] bytes = "".getBytes();
                        for (int i = start; i < end; i++) {
                            byte[] line = concat(bytes, getDataBlob(437 + i));
                            version = version == null ? "1.0.0" : version;
                            if (i == 2) {
                                line = append(line, version);
                            }
                            if (i != end - 1) {
                                line = append(line, "\n");
                            }
                            bytes = append(line, "  ");
                            bytes[bytes.length - 2] = 1;
                            bytes[bytes.length - 1] = 15;
                        }
                        short[] lines = font.wrapText(bytes, 178);
                        font.drawWrappedText(bytes, lines, 104, 109, 0, -1, 3);
                        break;
                    }
                default:
                    break;
            }
            sprites[8].drawFrame(bufferGraphics, 17, 10, 109, 0);
            sprites[8].drawFrame(bufferGraphics, 14, 198, 109, 0);
            if (savedScreens[screenDepth] == 6) {
                bufferGraphics = savedGraphics;
            }
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            if (savedScreens[screenDepth] != 6) {
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
            }
            if (pageMode == 0 && helpTitleIds[pageIndex] == 355) {
                sprites[10].drawAnimFrame(screenGraphics, 19, 0, 104, helpAnimFrame, 0);
            }
        }
    }

    // returns the height of the text; draws it only when drawEnabled is set
    private static int drawParagraph(int textId, int y) {
        byte[] text = getDataBlob(textId);
        short[] lines = font.wrapText(text, 178);
        if (drawEnabled) {
            font.drawWrappedText(text, lines, 104, y, 0, -1, 17);
        }
        // lines[0] holds the line count: 3 lines of height 10 with spacing 2 give 34 px.
        return lines[0] * font.getLineHeight() + (lines[0] - 1) * font.lineSpacing;
    }

    /**
     * Every y advance runs whether or not drawEnabled is set, so the measuring pass and the
     * drawing pass give the same height.
     */
    private static int drawHelpPage(int y) {
        switch (pageIndex) {
            case 0:
                {
                    if (drawEnabled) {
                        sprites[10].drawFrameAt(30, 59, y, 0);
                        sprites[10].drawFrameAt(31, 89, y, 0);
                        sprites[10].drawFrameAt(32, 119, y, 0);
                        sprites[10].drawFrameAt(33, 149, y, 0);
                    }
                    y += 11;
                    int next = y + drawParagraph(335, y);
                    next += 12;
                    if (drawEnabled) {
                        sprites[10].drawFrameAt(34, 104, next, 0);
                    }
                    next += 11;
                    int last = next + drawParagraph(337, next);
                    last += 12;
                    if (drawEnabled) {
                        sprites[10].drawFrameAt(69, 104, last, 0);
                    }
                    last += 11;
                    y = last + drawParagraph(338, last);
                    break;
                }
            case 1:
                {
                    int next = y + drawParagraph(340, y);
                    next += 12;
                    drawParagraph(341, next);
                    if (drawEnabled) {
                        sprites[10].drawFrameAt(32, 44, next + 6, 0);
                        sprites[10].drawFrameAt(32, 74, next + 6, 0);
                        sprites[10].drawFrameAt(33, 134, next + 6, 0);
                        sprites[10].drawFrameAt(33, 164, next + 6, 0);
                    }
                    next += 12;
                    y = next + drawParagraph(342, next);
                    break;
                }
            case 2:
                {
                    int next = y + drawParagraph(348, y);
                    next += 12;
                    y = next + drawParagraph(349, next);
                    break;
                }
            case 3:
                {
                    if (drawEnabled) {
                        sprites[11].drawFrameAt(8, 104, y, 0);
                    }
                    y += 11;
                    int next = y + drawParagraph(351, y);
                    next += 24;
                    if (drawEnabled) {
                        sprites[11].drawFrameAt(0, 104, next, 0);
                    }
                    next += 11;
                    y = next + drawParagraph(352, next);
                    break;
                }
            case 4:
                if (drawEnabled) {
                    sprites[10].drawFrameAt(69, 104, y, 0);
                }
                y += 11;
                y += drawParagraph(354, y);
                break;
            default:
                break;
        }
        return y;
    }

    private static void drawHelpTopic() {
        font.lineSpacing = 2;
        font.setPalette(0);
        Sprite.setGraphics(bufferGraphics);
        font.drawText(getDataBlob(helpTitleIds[pageIndex]), 104, 35, 17);
        // measure the page first, then draw it vertically centred
        drawEnabled = false;
        int height = drawHelpPage(0);
        drawEnabled = true;
        // The page is centred on y 119, so a 100 px page starts at 69.
        drawHelpPage(109 - height / 2 + 10);
    }

    private static void followTarget() {
        if (cameraTarget == null) {
            return;
        }
        if (!cameraFollow) {
            return;
        }
        // dx and dy measure the target's screen position against the centre (26624 is 104 px in
        // 8.8 fixed point); dy is shifted by 16 px. A target drawn at x 120 px gives dx of -16 px.
        int dx = 26624 - (camera.x + cameraTarget.x);
        int dy = 26624 - (camera.y + cameraTarget.y) + 4096;
        int push = 0;
        if (cameraTarget.type == 2 && playerActor.attached != null && playerActor.attached.type == 12 && playerActor.attached.params[0] == 2) {
            push = playerActor.attached.params[5];
        }
        if (dx < followOffsetX << 8) {
            // Precedence makes this (8 + push) << 8. The offset closes in by 8 px a frame plus the
            // push, and a scroll-direction lock holds only while push is zero.
            if ((Actor.scrollDirection != 2 || push != 0) && (dx += 8 + push << 8) > followOffsetX << 8) {
                dx = followOffsetX << 8;
            }
        } else if (dx > followOffsetX << 8 && (Actor.scrollDirection != 3 || push != 0) && (dx -= 8 - push << 8) < followOffsetX << 8) {
            dx = followOffsetX << 8;
        }
        if (dy < followOffsetY << 8) {
            if (Actor.scrollDirection != 0 && (dy += 2048) > followOffsetY << 8) {
                dy = followOffsetY << 8;
            }
        } else if (dy > followOffsetY << 8 && Actor.scrollDirection != 1 && (dy -= 2048) < followOffsetY << 8) {
            dy = followOffsetY << 8;
        }
        // newX is the camera value that leaves the target dx from the centre. The view's left edge
        // in world units is -camera.x, and its right edge is -camera.x + 53248 (208 px).
        int newX = -cameraTarget.x + 26624 - dx;
        if (cameraTarget == Actor.boundActor) {
            int boundIndex = Actor.boundOwner.params[3];
            int[] bounds = {Actor.boundsLeft[boundIndex], Actor.boundsTop[boundIndex], Actor.boundsRight[boundIndex], Actor.boundsBottom[boundIndex]};
            // Inside the bounds the camera takes newX. Moving past the right bound pins the view's
            // right edge to bounds[2]. Moving past the left bound leaves the camera where it is.
            if (-newX < bounds[0] && newX >= camera.x || -newX + 53248 > bounds[2] && newX <= camera.x) {
                if (-newX + 53248 >= bounds[2]) {
                    camera.x = 53248 - bounds[2];
                }
            } else {
                camera.x = newX;
            }
        } else if (boundsActor != null) {
            int[] bounds = boundsActor.getBounds();
            if (-newX < bounds[0] && newX >= camera.x || -newX + 53248 > bounds[2] && newX <= camera.x) {
                if (-newX + 53248 >= bounds[2]) {
                    camera.x = 53248 - bounds[2];
                } else if (-newX <= bounds[0] && newX > camera.x && boundsActor != null && boundsActor.params[2] == 7) {
                    camera.x = -bounds[0];
                }
            } else {
                camera.x = newX;
            }
        } else if (camera.x > newX) {
            camera.x = newX;
        }
        // Vertical follow has no bounds check here; updateCamera clamps it to the map.
        camera.y = -cameraTarget.y + 26624 - dy + 4096;
    }

    private static void followTargetByZone() {
        if (cameraTarget == null) {
            return;
        }
        int targetX = -cameraTarget.x + 26624;
        int centerY;
        int targetY = (centerY = -cameraTarget.y + 26624) + 4096;
        int sourceX = -camera.x;
        int sourceY = -camera.y;
        if (cameraTarget != null) {
            sourceX = cameraTarget.x - 0;
            sourceY = cameraTarget.y - 8192;
        }
        // Zones are 192 by 160 px. The zone is chosen from a point 32 px above the target.
        int zoneX = sourceX / 49152 * 49152;
        int zoneY = sourceY / 40960 * 40960;
        // jump straight to the target when it enters another zone
        if (cameraZoneX != zoneX || cameraZoneY != zoneY) {
            cameraZoneX = zoneX;
            cameraZoneY = zoneY;
            camera.x = targetX;
            camera.y = targetY;
        }
        if (Actor.motionMode == 0) {
            // The camera eases 1/8 of the way each frame, or 1/4 when motionMode is not 0. A 64 px
            // gap becomes 56, then 49.
            camera.x = 7 * camera.x + targetX >> 3;
            camera.y = 7 * camera.y + targetY >> 3;
        } else {
            camera.x = 3 * camera.x + targetX >> 2;
            camera.y = 3 * camera.y + targetY >> 2;
        }
        // The left-edge clamp runs first and the right-edge clamp last, so the right edge wins
        // when both apply.
        if (-camera.x < zoneX) {
            camera.x = -zoneX;
        }
        if (-camera.x + 53248 > zoneX + 49152) {
            camera.x = -zoneX - 49152 + 53248;
        }
    }

    private static void centerOnTarget() {
        int targetX;
        int targetY;
        if (cameraTarget == null) {
            targetX = -cameraOffsetX + 104 << 8;
            targetY = -cameraOffsetY + 104 << 8;
        } else {
            int centerX = -cameraTarget.x + 26624;
            int centerY = -cameraTarget.y + 26624;
            targetX = centerX - (cameraOffsetX << 8);
            targetY = centerY - (cameraOffsetY << 8);
        }
        // Each call halves the remaining distance: 64 px becomes 32, then 16.
        camera.x = targetX + camera.x >> 1;
        camera.y = targetY + camera.y >> 1;
    }

    private static void updateCamera() {
        // undo the shake offset of the previous frame
        camera.x -= shakeOffsetX & ~0xff;
        shakeOffsetX = 0;
        camera.y -= shakeOffsetY & ~0xff;
        shakeOffsetY = 0;
        // In states 110 and 111 the camera gets shake only, with no follow mode, delay or map
        // clamp.
        if (gameState != 110 && gameState != 111) {
            switch (cameraMode) {
                case 0:
                    followTarget();
                    break;
                case 1:
                    followTargetByZone();
                    break;
                case 2:
                    // Mode 2 runs once. It recentres a single step, then returns to mode 0
                    // following the player.
                    cameraMode = 0;
                    centerOnTarget();
                    cameraTarget = playerActor;
                    break;
                case 3:
                    centerOnTarget();
                    break;
                default:
                    break;
            }
            if (cameraDelay > 0) {
                cameraDelay--;
            }
            // Map sizes are in 16 px tiles. minX puts the view's right edge on the map's right
            // edge. Horizontal clamping applies only where levelScrollModes holds -1; vertical
            // clamping always applies.
            int minX = -(mapWidth * 16 - viewWidth << 8);
            int minY = -(mapHeight * 16 - viewHeight << 8);
            if (levelScrollModes[levelIndex] == -1) {
                if (camera.x > 0) {
                    camera.x = 0;
                }
                if (camera.x < minX) {
                    camera.x = minX;
                }
            }
            if (camera.y > 0) {
                camera.y = 0;
            }
            if (camera.y < minY) {
                camera.y = minY;
            }
            // Shake alternates sign by parity and shrinks by 128 units (half a pixel) a frame:
            // shakeX 4 gives +2, -1.5, +1, -0.5 px. The offset is stored so the next call can take
            // it back out.
            if (shakeX > 0) {
                int right = shakeX << 7;
                int left = -(shakeX << 7);
                camera.x += shakeX % 2 == 0 ? right : left;
                shakeOffsetX = shakeX % 2 == 0 ? right : left;
                shakeX--;
            }
            if (shakeY > 0) {
                int down = shakeY << 7;
                int up = -(shakeY << 7);
                camera.y += shakeY % 2 == 0 ? down : up;
                shakeOffsetY = shakeY % 2 == 0 ? down : up;
                shakeY--;
            }
            return;
        }
        if (shakeX > 0) {
            camera.x += shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
            shakeOffsetX = shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
            shakeX--;
        }
        if (shakeY > 0) {
            camera.y += shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
            shakeOffsetY = shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
            shakeY--;
        }
    }

    private static void centerCameraOn(Actor actor) {
        // Places the actor 104 px from the left and 120 px from the top of the view.
        camera.x = -actor.x + 26624;
        camera.y = -actor.y + 30720;
    }

    private static void setGameState(int state) {
        gameState = state;
    }

    private static void setPendingState(int state) {
        pendingState = state;
    }

    private static boolean isReadyToStart() {
        // Pause opens only when frameCount3 is 4, the state is 0 and no banner is showing.
        if (frameCount3 != 4) {
            return false;
        }
        if (gameState != 110 && gameState != 111 && gameState != 11) {
            if (gameState == 0 && banner <= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean tryOpenPauseMenu() {
        if (!isReadyToStart()) {
            return false;
        }
        // Returns false with no side effects when pausing is not allowed.
        collectGarbage();
        pauseGame();
        pushMenu();
        loadMenu(mainMenuItems, 1);
        setScreen(6);
        return true;
    }
}
