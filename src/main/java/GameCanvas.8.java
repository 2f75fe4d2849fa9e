import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Главный холст игры: обновление кадра, отбор спрайтов для отрисовки,
// выполнение сценариев, ввод с клавиатуры и геометрические помощники.
public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {

    static Player2 player;
    public static int[] cameraBounds;
    // спрайт, выбранный рядом с игроком; сбрасывается, когда игрок от него отходит
    static GameSprite animLoader;
    public static int gameState;
    public static int zoneHeight;
    public static Effect2 activeActor;
    public static GameSprite activeLayer;
    public static CommandHandler[] actionTable;
    public static boolean musicPlaying;
    public static int currentMusicId;
    public static int menuIndex;
    private static boolean hasMenuItems;
    private static boolean dialogOpen;
    private static int[] tileFlags;
    private static boolean autoPlay;
    public static int frameCounter4;
    private static String currentLabel;
    private static byte[] dataBlob;
    public static boolean hasSave2;
    private static BitmapFont popup;
    private static boolean[] saveFlags;
    private static Button[] buttons;
    public static Unit[] entities;
    public static int cursorX;
    public static int cursorY;
    private static Button[] buttons2;
    private static long lastTime;
    private static boolean anyKeyHeld;
    public static int currentLevel;
    private static boolean cheatGolden;
    public static int[] mapCells;
    private static BitmapFont[] layers;
    // тип клетки по номеру тайла
    private static byte[] fontBytes;
    public static int cameraHomeX;
    public static int cameraHomeY;
    public static int[] bulletX;
    private static int[] blockTiles;
    public static int[] bootTiles;
    static boolean isRunning;
    public static final int[] cameraOffsetsX;

    public static boolean isDebugMode() {
        return false;
    }

    public static int actorCount;
    public static GameSprite[] actors;
    private static int particleCount;
    // очередь отрисовки, отсортированная по приоритету и по Y
    private static GameSprite[] pool;
    public static int bulletTotal;
    // спрайты, обновляемые в этом кадре
    public static GameSprite[] decorations;
    static boolean isFullscreenMode;
    public static boolean isSoundOn;

    // состояние клавиш (битовые маски действий)
    static int prevKeys;
    private static int inputPressed;
    private static int frameFlags;
    private static int keysNow;
    static int inputHeld;
    private static int inputReleased;

    private static boolean hasBoss;
    private static int layoutPass;

    public static boolean cheatShowPhy;
    // отладка: рамки спрайтов
    private static boolean cuProtocol1;
    // отладка: координаты игрока
    private static boolean cheatFlagA;

    public static short[] shortBuffer;
    public static byte[][][] collisionData;
    static SpeechBubble dialog;
    private static Story[] dialogues;
    private static int dialogueIndex;
    public static boolean isDialogueOpen;
    public static boolean dirtyFlag;
    public static boolean isLoadingScreen;

    public static Graphics graphics = null;

    // Обновление одного кадра: игрок, отбор спрайтов, сценарии и катсцена.
    private static void updateFrame() {

        if (player != null) {
            player.updateHitBox(0);
            player.updateHitBox(1);
            player.updateHitBox(2);

            if (player.shielded) {
                player.rank += 4;
                if (player.rank > 100) player.rank = 100;
            } else {
                player.rank -= 4;
                if (player.rank < 0) player.rank = 0;
            }

            if (animLoader != null && (cheatShowPhy || GameSprite.hasBits(animLoader.flags, 0x48020) || !rectsIntersect(player.targetBox, animLoader.hitBox))) {
                        animLoader.clearFlags(4);
                        animLoader = null;
                  clearRect(bootTiles);
            }
        }

        particleCount   = 0;
        bulletTotal = 0;
        int maX = 40, maY = 60;

        // убираем удалённые объекты и уплотняем массив
        if (isSoundOn) {
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].hasFlag(0x8000) && !actors[i].hasFlag(0x40000)) {
                    actors[i].addFlags(0x40000);
                    if (actors[i].uniqueId == -1 || actors[i].uniqueId == 5002 || actors[i].uniqueId == 5005) {
                        actors[i].reset();
                        actors[i] = null;
                        continue;
                    }
                }
                if (kept != i) {
                    actors[kept] = actors[i];
                    actors[i] = null;
                }
                kept++;
            }
            actorCount = kept;
        }

        isSoundOn = false;
        dirtyFlag     = false;
        autoPlay      = false;

        {
            for (int i = 0; i < actorCount; i++) {
                GameSprite ge;
                ge = actors[i];

                // некоторые спрайты расширяют зону видимости
                if (ge.type == 5) {
                    if (ge.params[0] == 5 && ge.getAnimId() == 89) maY = 90;
                    if (ge.params[0] == 35 && ge.getAnimId() == 35) maY = 90;
                }
                if (ge.type == 13 || (ge.params != null && ge.params[0] == 77)) {
                    maX += 100;
                }

                // спрайты в зоне видимости и типы, которые активны всегда
                if (ge.isOnScreen(maX, maY)
                    || ge.type == 1   || ge.type == 19
                    || ge.type == 100 || ge.type == 101 || ge.type == 102
                    || ge.type == 103 || ge.type == 104
                    || (ge.type == 4 && ge.isLocked())
                    || ge.type == 150 || ge.type == 154
                    || (ge.type == 16 && gameState == 20)
                    || gameState == 20) {

                    ge.updateHitBox(3);

                    // отбор в очередь отрисовки
                    {
                        boolean autoRun = (!cuProtocol1)
                            && (ge.type == 100 || ge.type == 101 || ge.type == 102
                             || ge.type == 103 || ge.type == 104
                             || ge.type == 19 || ge.type == 22 || ge.type == 198);

                        if (!ge.hasFlag(0x48010)
                            && !autoRun
                            && ((gameState == 20
                                    && (ge.flags & 0x200) != 0)
                                || (gameState != 20
                                    && !((ge.flags & 0x200) != 0)
                                    && ((ge.flags & 0x8) != 0
                                        || (!ge.hasPowerUp()
                                            && rectsIntersect(ge.hitBox, bulletX))
                                        || (ge.hasPowerUp()
                                            && rectsIntersect(ge.hitBox, blockTiles)))))) {
                            ge.paused |= rectsIntersect(ge.hitBox, bulletX);
                            if (particleCount < 199) {
                                int idx = particleCount;
                                for (int q = 0; q < particleCount; q++) {
                                    GameSprite eq = pool[q];
                                    if (ge.getPriority() < eq.getPriority()
                                        || (ge.getPriority() == eq.getPriority()
                                            && ge.posY < eq.posY)) {
                                        idx = q;
                                        break;
                                    }
                                }
                                insertElement(pool, ge, idx, particleCount);
                                particleCount++;
                            }
                        }
                    }

                    if (isVisible(ge)) {

                        if (!GameSprite.isTargetable(ge)
                            && (ge.type == 32
                                || (ge.type == 4
                                    && ge.params[0] == 17
                                    && frameCounter4 == 0
                                    && ge.params[1] == 2))
                            && gameState == 14) {
                            autoPlay = true;
                        }

                        if (!dirtyFlag
                            && ((ge.type == 4 && !ge.isLocked())
                             || ge.type == 8
                             || ge.type == 26
                             || (ge.type == 32 && ge.params[19] != 1)
                             || ge.type == 17)) {
                                  dirtyFlag = true;
                        }

                        if (bulletTotal < 299) {
                            insertElement(decorations, ge, bulletTotal, bulletTotal);
                            bulletTotal++;
                        }
                    }
                }
            }
        }

        // убираем завершённые сценарии и уплотняем массив
        if (isDialogueOpen) {
            {
                int kept = 0;
                for (int i = 0; i < dialogueIndex; i++) {
                    if (dialogues[i] != null
                        && (dialogues[i].flags & 0x8000) != 0) {
                        dialogues[i].release();
                        dialogues[i] = null;
                    } else {
                        if (kept != i) {
                            dialogues[kept] = dialogues[i];
                            dialogues[i] = null;
                        }
                        kept++;
                    }
                }
                dialogueIndex = kept;
            }
        }
        isDialogueOpen = false;

        // сценарии выполняются, пока катсцена не занята своим шагом
        { if (activeActor != null) { isLoadingScreen = true; }
            if (activeActor == null || (activeActor != null && !activeActor.isFinished())) { {
                    for (int di = 0; di < dialogueIndex; di++) {
                        if (dialogues[di] != null) {
                            Story de = dialogues[di];
                            if (dialog == null || GameSprite.hasBits(de.flags, 0x4000)) {
                                switch (de.state) {
                                    case 0: // шаг скрипта
                                        if (de.script != null) {
                                            if (de.script.bank >= 0 && de.script.pc >= 0) {
                                                CommandHandler sc = de.script;
                                                boolean allDead = true;
                                                short btype = sc.pc;
                                                byte[][] sb = collisionData[sc.bank];
                                                sc.running = true;
                                                sc.delay = 0;
                                                if (sc.mode == 1) sc.delay = 3;
                                                for (int si = 0; si < sb.length; si++) {
                                                    byte[] buf = sb[si];
                                                    if (sc.offsets[si] >= buf.length - 2) continue;
                                                    int cp = sc.offsets[si];
                                                    short block = (short) ((buf[cp] & 0xFF) + ((buf[cp + 1] & 0xFF) << 8));
                                                    cp += 2;
                                                    byte cmds = buf[cp++];
                                                    for (int ci = 0; ci < cmds; ci++) {
                                                        byte cmd = buf[cp++];
                                                        if (cmd >= 100) {
                                                            cp += sc.executeOp(cmd, buf, cp, btype, block);
                                                        } else switch (cmd) {
                                                            case 37: case 38: case 39: {
                                                                int pc = cmd - 34;
                                                                int pl = pc % 3 + 1;
                                                                int pa = -1, pb = -1, pc2 = -1;
                                                                if (pl >= 1) { pa = (buf[cp++] & 0xFF); pa |= ((buf[cp++] & 0xFF) << 8); }
                                                                if (pl >= 2) { pb = (buf[cp++] & 0xFF); pb |= ((buf[cp++] & 0xFF) << 8); }
                                                                if (pl >= 3) { pc2 = (buf[cp++] & 0xFF); pc2 |= ((buf[cp++] & 0xFF) << 8); }
                                                                if (block == btype) {
                                                                    Effect2.spawn(pa, pb, pc2, pl, null, sc);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (sc.pc == -2) continue;
                                                    if (sc.running) {
                                                        if (block == btype) {
                                                            sc.offsets[si] = cp;
                                                        } else if (block < btype) {
                                                            sc.offsets[si] = cp;
                                                        }
                                                    }
                                                    if (sc.offsets[si] < buf.length - 2) allDead = false;
                                                }
                                                if (sc.running) sc.pc++;
                                                if (allDead) sc.reset();
                                            } else if (de.script.bank < 0 || de.script.pc == -2) {
                                                if (actionTable[de.data[1]] == de.script) actionTable[de.data[1]] = null;
                                                de.script = null;
                                                de.finish();
                                            }
                                        } else { de.finish(); }
                                        break;
                                    default: break;
                                    case 1: switch (de.data[1]) {
                                        case 0:
                                            if (containsSlot(de.data[2]) || actionTable[de.data[0]] == null) {
                                                de.finish();
                                                break;
                                            }
                                            if (de.data[3] == currentLevel && actionTable[de.data[0]].type == de.data[2] && isTileOpen(de.data[3], de.data[4])) {
                                                setTile(de.data[3], de.data[4], 1);
                                                setTile(de.data[3], de.data[4] + 1, 0);
                                                musicPlaying = true;
                                            }
                                            if (actionTable[de.data[0]].type != de.data[2] && !containsSlot(de.data[2])) {
                                                setTile(de.data[3], de.data[4], 0);
                                                setTile(de.data[3], de.data[4] + 1, 1);
                                                musicPlaying = true;
                                                de.finish();
                                            }
                                            break;
                                        default: break;
                                    } break;
                                }
                            }
                        }
                    }
                } }
        }

        { isFullscreenMode = false; { if (activeActor != null) { if (activeActor.isFinished()) { activeActor.advance(); isFullscreenMode = true; } if (activeActor.isComplete()) { isRunning = true; activeActor = null; clearInputFlags(16416); clearInputFlags(32768); clearInputFlags(65536); } else { if (activeActor.fastForward) { int _posBefore = activeActor.position; boolean _dOpen = dialogOpen; boolean _mOpen = hasMenuItems; dialogOpen = false; hasMenuItems = false; while (!activeActor.isComplete() && _posBefore == activeActor.position) { activeActor.advance(); } dialogOpen = _dOpen; hasMenuItems = _mOpen; if (player != null) { if (player.hudItem != null) { player.hudItem = null; } } if (activeActor.isComplete()) { activeActor = null; } clearInputFlags(16416); clearInputFlags(32768); clearInputFlags(65536); } } } } }

        // обновление отобранных спрайтов
        for (int di = 0; di < bulletTotal; di++) {
            decorations[di].update(isFullscreenMode);
        }

        if (player != null) {
            player.update(isFullscreenMode);
        }

        if (musicPlaying && activeLayer != null) {
            activeLayer.runEffect();
        }
    }

    // Рисует очередь спрайтов; в отладке ещё их рамки и координаты игрока.
    private static void paintDebugOverlay() {
        // исходная область отсечения
        final int cx = graphics.getClipX(), cy = graphics.getClipY();
        final int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();

        for (int i = 0; i < particleCount; i++) {
            if (pool[i] != null) {
                setClipRect(cx, cy, cw, ch);
                try { pool[i].render(graphics); } catch (Exception e) { }
            }

            if (cuProtocol1) {
                pool[i].updateHitBox(3);
                int hx = toScreenX(pool[i].hitBox[0]);
                int hy = toScreenY(pool[i].hitBox[1]);
                graphics.setColor(0xFFFFFF);
                fillRect(hx, hy - 10, 20, 10);
                graphics.setColor(0x000000);
                drawText(Integer.toString(pool[i].uniqueId), hx, hy, 0x24);

                drawBox(pool[i].hitBox, 0xFF);

                pool[i].updateHitBox(0);
                drawBox(pool[i].attackBox, 0xFF00);

                pool[i].updateHitBox(1);
                drawBox(pool[i].targetBox, 0xFF0000);

                pool[i].updateHitBox(2);
                if (pool[i].sweepBox[0] != pool[i].sweepBox[2])
                    drawBox(pool[i].sweepBox, 0xFFFFFF);

                graphics.setColor(0xFF0000);
                graphics.drawRect(pool[i].screenX, pool[i].screenY, 1, 1);
            }
        }

        if (cheatFlagA) {
            graphics.setColor(0x000000);
            fillRect(0, 200, 120, 20);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("X:" + (player != null ? player.posX >> 8 : 0) +
                         ",Y:" + (player != null ? player.posY >> 8 : 0), 20, 215, 0x24);
        }
    }

    private static void drawBox(int[] box, int color) {
        graphics.setColor(color);
        int sx = toScreenX(box[0]);
        int sy = toScreenY(box[1]);
        int w = (box[2] - box[0]) >> 8;
        int h = (box[3] - box[1]) >> 8;
        graphics.drawRect(sx, sy, w, h);
    }

    private static void clearEntities() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].reset();
            actors[i] = null;
        }
        actorCount = 0;
    }

    static void addEntity(GameSprite e) {
        if (actorCount < 800) {
            actors[actorCount] = e;
            actorCount++;
        }
    }

    private static void sortEntities(int test) {
        for (int i = 0; i < actorCount - 1; i++)
            for (int j = i; j < actorCount; j++) {
                if (actors[i].uniqueId > actors[j].uniqueId
                    || actors[i].uniqueId == -1) {
                    GameSprite tmp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = tmp;
                }
            }
    }

    // код клавиши -> битовая маска действия
    private static int keyCodeToFlag(int kc) {
        if (kc < 0) kc = -kc;
        switch (kc) {
            case 1: return 1024;
            case 2: return 2048;
            case 3: return 4096;
            case 4: return 8192;
            case 5: return 16384;
            case 6: return 32768;
            case 7: return 65536;
            case Canvas.KEY_POUND: return 524288;
            case Canvas.KEY_STAR: return 262144;
            case Canvas.KEY_NUM0: return 1;
            case Canvas.KEY_NUM1: return 2;
            case Canvas.KEY_NUM2: return 4;
            case Canvas.KEY_NUM3: return 8;
            case Canvas.KEY_NUM4: return 16;
            case Canvas.KEY_NUM5: return 32;
            case Canvas.KEY_NUM6: return 64;
            case Canvas.KEY_NUM7: return 128;
            case Canvas.KEY_NUM8: return 256;
            case Canvas.KEY_NUM9: return 512;
            case 99: return 131072;
        }
        return 0;
    }

    protected final void keyPressed(int kc) {
        inputPressed |= keyCodeToFlag(kc);
        inputHeld |= inputPressed;
        keysNow |= inputPressed;
        frameFlags = keysNow;
    }

    protected final void keyReleased(int kc) {
        inputReleased |= keyCodeToFlag(kc);
        keysNow &= ~inputReleased;
    }

    public static boolean isActionHeld(int a) {
        return((inputHeld & a)!=0);
    }

    public static boolean isActionActive(int a){
        if((prevKeys & a)!=0 || (frameFlags & a)!=0) return true;
        return false;
    }

    public static void resetInput() {
        keysNow = 0;
        inputHeld = 0;
        prevKeys = 0;
        inputPressed = 0;
        inputReleased = 0;
        frameFlags = 0;
    }

    public static void clearInputFlags(int flags) {
        inputHeld &= ~flags;
        prevKeys &= ~flags;
        inputPressed &= ~flags;
    }

    public static void clearRect(int[] r) {
        r[0] = 0; r[1] = 0; r[2] = 0; r[3] = 0;
    }

    // мировая координата (с 8 дробными битами) -> экранная
    public static int toScreenX(int threadX) {
        return (threadX >> 8) - Button.getScrollX(0);
    }

    // то же по Y, со сдвигом на 30 пикселей вниз
    public static int toScreenY(int threadY) {
        return (threadY >> 8) - Button.getScrollY(0) + 30;
    }

    public static int clamp(int val, int lo, int hi) {
        return Math.min(Math.max(val, lo), hi);
    }

    private static boolean inRange(int x, int ta, int tb) {
        if (ta < tb) return x >= ta && x <= tb;
        return x >= tb && x <= ta;
    }

    // проверяет фиксированную область экрана; x1..y2 не используются
    public static boolean isInsideArea(int px, int py, int x1, int y1, int x2, int y2) {
        return inRange(px, 80, 176) && inRange(py, 0, 220);
    }

    public static boolean pointInRect(int px, int py, int[] r) {
        return inRange(px, r[0], r[2]) && inRange(py, r[1], r[3]);
    }

    // нулевой прямоугольник ни с чем не пересекается
    public static boolean rectsIntersect(int[] a, int[] b) {
        if (a == null || b == null) return false;
        if ((a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0)) return false;
        if ((b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0)) return false;
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
                                int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    // true, если inner целиком лежит внутри outer
    public static boolean rectContains(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1]
            && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    // приближённое расстояние без извлечения корня
    public static int distanceApprox(int ax, int ay, int bx, int by) {
        int dx = (bx - ax) >> 8;
        int dy = (by - ay) >> 8;
        if (dx == 0 && dy == 0) return 0;
        int ax1 = dx, ay1 = dy;
        if (ax1 < 0) ax1 = -ax1;
        if (ay1 < 0) ay1 = -ay1;
        int m = (ax1 > ay1) ? ay1 : ax1;
        return ax1 + ay1 - (m >> 1) - (m >> 2) + (m >> 3);
    }

    public static int distanceBetween(GameSprite a, GameSprite b) {
        return distanceApprox(a.posX, a.posY, b.posX, b.posY);
    }

    // тип клетки карты по таблице; за пределами карты — 69
    public static int getTileType(int col, int row) {
        if (col < 0 || col >= mapCells[0] - 1 || row < 0 || row >= mapCells[1] - 1) {
            return 69;
        }
        int ti = Button.getTileAt(0, col, row) & 0xFF;
        if (ti == 0xFF) return 0;
        switch (fontBytes[ti]) {
            case 16:  return 1;
            case 32:  return 2;
            case 48:  return 3;
            case 64:  return 68;
            case 80:  return 69;
            case 96:  return 70;
            case 112: return 71;
        }
        return 69;
    }

    // рисует тайлы типов 2 и 3 в видимом прямоугольнике
    public static void drawTiles(Graphics g, int left, int top, int right, int bottom) {
        int c0 = left / 15, r0 = top / 15;
        int c1 = right / 15, r1 = bottom / 15;
        if (c0 < 0) c0 = 0;
        if (c1 >= mapCells[0]) c1 = mapCells[0] - 1;
        if (r0 < 0) r0 = 0;
        if (r1 >= mapCells[1]) r1 = mapCells[1] - 1;

        for (int c = c0; c <= c1; c++)
            for (int r = r0; r <= r1; r++) {
                int tt = getTileType(c, r);
                if (tt != 2 && tt != 3) continue;
                int ti = Button.getTileAt(0, c, r);
                int fl = Button.getTileFlag(0, c, r);
                int sx = c * 15 - cameraHomeX;
                int sy = r * 15 - cameraHomeY + 30;
                if ((fl & 1) != 0) sx += 15;
                if ((fl & 2) != 0) sy += 15;
                layers[0].drawTile(g, ti, sx, sy, fl);
            }
    }

    public static void resetTimer() {
        hasBoss = false;
        layoutPass = 0;
    }

    public static int getTimerValue() {
        return layoutPass >= 1 ? layoutPass : 1;
    }

    // границы камеры по размерам карты
    public static void resetCamera() {
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = mapCells[2];
        cameraBounds[3] = mapCells[3];
    }

}
