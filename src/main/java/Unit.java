/**
 * Unit config class.
 */
public final class Unit {

    /** Unit type id. */
    int id;
    /** Unit specific sub type id. */
    int subtype;
    /** Default message, used as unit title */
    private String text;
    /** General array for all optional parameters */
    private int params[];
    /** Registry of all loaded units */
    private static Unit ent[] = new Unit[50];
    /** All registered units */
    private static int total = 0;

    /**
     * Load all units from byte array
     * @param buffer byte[] the unit data
     */
    final public static void load(byte[] buffer) {
        /** offset of this units data */
        short offset = 0;
        /** number of parameter values of this unit */
        int len;
        /** parameter values of this unit */
        short[] arr;
        /** type id of this unit */
        short subtype;
        /** unit object */
        Unit u;

        // Reloading starts over at entry 0. Any exception, including more than 50 units or a
        // truncated buffer, stops loading and keeps the entries read so far.
        try {
            total = 0;
            // offset is a short, so data past 32767 bytes is never reached.
            while (offset < buffer.length) {
                len = buffer[offset++] & 255;
                subtype = GameCanvas.getShort(buffer, offset);
                offset += 2;
                // skip header bytes that are not read here
                offset += 2 + 4;

                // A record reads its length byte minus 4 shorts. For example, a length of 10 reads
                // 6 shorts (12 bytes). A length below 4 throws and ends loading.
                len -= 4;

                // construct param object short array
                arr = new short[len];

                for (int j = 0; j < len; j++) {
                    // Little-endian 16-bit value.
                    arr[j] = (short) ((buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8));
                    offset += 2;
                }
                u = makeUnit(subtype, arr);
                if (u != null) {
                    ent[total++] = u;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * config[0] is the subtype, and config[1] is a string index (negative means no text).
     * Parameters are copied from config[2] onward, so config needs at least params.length + 2
     * entries.
     */
    private final static Unit makeUnit(short id, short[] config) {
        Unit u = new Unit();
        u.id = id;
        u.subtype = config[0];
        if (config[1] >= 0) {
            u.text = GameCanvas.lookupString(config[1]);
        }

        switch (u.id) {
            case 201:
            case 203:
            case 204:
            case 205:
                // Types 201, 203, 204 and 205 carry 21 parameters, type 202 carries 5, and all
                // others carry none.
                u.params = new int[16 + 5];
                break;
            case 202:
                u.params = new int[5];
                break;
            default:
                u.params = new int[0];
                break;
        }
        for (int i = 0; i < u.params.length; i++) {
            u.params[i] = config[i + 1 + 1];
        }
        return u;
    }

    /**
     * Get parameter
     * @param i byte parameter index
     *
     * @return parameter value
     */
    final public int getParam(int i) {
        // Throws for an index outside this type's parameter count.
        return params[i];
    }

    /**
     * Overwrites parameter 6
     * @param level unused
     * @param p the new value
     */
    final public void setCost(int level, int p) {
        // Only types with at least 7 parameters (201, 203, 204, 205) can take this call.
        params[6] = p;
    }

    /**
     * Find an unit with a specific subtype of given an ID
     * 
     * @param type the type id
     * @param subType the sub type descriptor
     * @return Reference to the Unit Type
     */
    final public static Unit find(int type, int subType) {
        // The first match wins, so a later duplicate id and subtype pair is never returned.
        for (int i = 0; i < total; i++) {
            if (type == ent[i].id && subType == ent[i].subtype) {
                return ent[i];
            }
        }
        return null;
    }

    /**
     * Spawn an unit
     * @param x x position
     * @param y y position
     * @param focus passed on to the spawned sprite
     * @param team passed on to the spawned sprite
     * @param lastObj passed on to the spawned sprite
     * @param init passed on to the spawned sprite
     */
    final public void spawn(int x, int y, int focus, int team, int lastObj, int init) {
        spawnEntity(x, y, focus, team, lastObj, init);
    }

    /**
     * Spawn an unit
     * 
     * @param x x position
     * @param y y position
     * @param focus passed on to the spawned sprite
     * @param team passed on to the spawned sprite
     * @param lastObj passed on to the spawned sprite
     * @param init passed on to the spawned sprite
     */
    final public void spawnEntity(int x, int y, int focus, int team, int lastObj, int init) {
        int count;
        GameSprite sprite;

        // Only types 201, 203, 204 and 205 spawn anything. Others do nothing.
        switch (id) {
            case 201:
            case 203:
            case 204:
            case 205:
                // A count of zero or less spawns one.
                if ((count = params[0]) <= 0) {
                    count = 1;
                }
                sprite = GameSprite.createSpawnedSprite(x,
                        y,
                        params[3],
                        -1,
                        params[4],
                        -1,
                        focus,
                        team,
                        count,
                        params[2],
                        lastObj,
                        init,
                        params[18],
                        params[19],
                        params[20],
                        this.id == 205 ? 1 : 0);
                sprite.actionUnit = this;
                // Type 205 gets -1 here because getCost excludes it.
                sprite.setParam(3, this.getCost());
                break;
        }
    }

    /**
     * Spawn an part of an unit
     * @param x x position
     * @param y y position
     * @param mainObj passed on to the created projectile
     */
    final public void spawnAt(int x, int y, int mainObj) {
        int typ;
        GameSprite temp2;

        switch (id) {
            case 201:
            case 204:
            case 205:
                typ = params[5];

                // Type 204 with subtype 10 creates a full sprite drawn at z-order 100 instead of
                // an effect.
                if (this.id == 204 && this.subtype == 10) {
                    temp2 = GameSprite.createSpawnedSprite(x, y, params[3], -1, typ, -1, 0, 1, params[0], 0, 0, 0, -1, -1, -1, 8);
                    temp2.setAnim(temp2.getAnimId(), 1);
                    temp2.zOrder = 100;
                    temp2.actionUnit = this;
                    temp2.setParam(3, getCost());
                } else {
                    GameSprite.createEffect(x, y, params[3], -1, typ, 103, mainObj);
                }
                break;
        }
    }

    /**
     * @return parameter 6 for unit types 201, 203 and 204, else -1
     */
    final int getCost() {
        switch (this.id) {
            case 201:
            case 203:
            case 204:
                return this.params[6];
        }
        return -1;
    }

    /**
     * @return parameter 1 for unit types 201, 203, 204 and 205, else 0
     */
    final public int getDamage() {
        switch (id) {
            case 201:
            case 203:
            case 204:
            case 205:
                return params[1];
        }
        return 0;
    }

    /**
     * Attach a speech bubble with a randomly chosen sentence
     *
     * @param le object to attach the bubble to
     * @param speechid1 first sentence
     * @param speechid2 number of sentences to choose from
     */
    final public static void attachSpeech(GameSprite le, int speechid1, int speechid2) {
        // A sprite that already has a bubble keeps it. At least one sentence is assumed. The
        // bubble shows a single sentence and advances a page every 16 updates.
        if (le.overlay == null) {
            speechid2 = GameCanvas.maxValue(1, speechid2);
            speechid1 += GameCanvas.randomRange(0, speechid2);
            le.overlay = new SpeechBubble();
            le.overlay.start(le, GameCanvas.fonts[1], false, speechid1, speechid1, 16);
        }
    }

    final public void attachLabel(GameSprite le) {
        le.floatingLabel = Widget2.create(le, GameCanvas.fonts[1], true, text, 8 + 8);
    }

    static void spawnWave(int speechid1) {
        Unit unit = Unit.find(201, 20);

        // Centre of the view rectangle.
        int x = (GameCanvas.viewRect[0] + GameCanvas.viewRect[2]) / 2;
        int y = (GameCanvas.viewRect[1] + GameCanvas.viewRect[3]) / 2;
        int x2, y2;
        int len = 1;
        int rot, len2;
        for (int i = 0; i < len; i++) {
            rot = GameCanvas.randomRange(0, GameCanvas.ANGLE_360);
            len2 = GameCanvas.randomRange(0, 176);
            x2 = x + GameCanvas.sine(rot) * len2;
            y2 = y + GameCanvas.cosine(rot) * len2;

            // When clipLine returns 2, the unit spawns at the first clipped point instead of the
            // random point.
            if (GameCanvas.clipLine(x, y, x2, y2,
                                    GameCanvas.viewRect[0],
                                    GameCanvas.viewRect[1],
                                    GameCanvas.viewRect[2] - GameCanvas.viewRect[0],
                                    GameCanvas.viewRect[3] - GameCanvas.viewRect[1]) == 2) {
                unit.spawn(GameCanvas.clipPoints[0][0],
                        GameCanvas.clipPoints[0][1],
                        GameSprite.getAngleTo(x2,
                            y2,
                            GameCanvas.player),
                        3, 0, 0);
            } else {
                unit.spawn(x2,
                        y2,
                        GameSprite.getAngleTo(x2,
                            y2,
                            GameCanvas.player),
                        3, 0, 0);
            }
        }
    }

    boolean isGroup() {
        // Subtypes 3 to 10 inclusive count as a group. Below 3 counts as single (see isSingle).
        if (id == 201 && subtype >= 3 && subtype <= 10) {
            return true;
	}
	return false;
    }

    boolean isSingle() {
        if (id == 201 && subtype < 3) {
            return true;
        }
        return false;
    }

    /**
     * Type 205 is not listed here, although spawnEntity handles it.
     */
    boolean isSpawnable() {
        switch (id) {
            case 201:
            case 203:
            case 204:
                return true;
        }
        return false;
    }
}
