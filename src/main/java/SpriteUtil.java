/** The unit rules of play: spawning, moving and counting the units, and what a drawn line does. */
public final class SpriteUtil {
    /** Edge band within which a wrapping unit is drawn again on the opposite side. */
    public static int spawnMargin = 25;
    // A unit is a group-1 entity of list 2: intData[0] kind, [3]/[6] life left/full in seconds
    // (kinds 13 to 16), [4] animation direction, [7] wander heading, [9] marker time.
    private static int clock;
    private static float[] force = new float[2];
    /** Sides of the last line that held units and resolved none of them. */
    private static int sidesLeft;

    public static int getType(Entity entity) {
        return entity.intData[0];
    }

    /** Restarts the clock of the unit lives when play begins. */
    public static void resetSprites() {
        clock = 0;
    }

    /** Brings the next unit of the spawn order onto a free place of the map. */
    public static void spawnOne() {
        int kind = GameSession.nextSpawnSlot();
        GameSession.remainingSlots--;
        GameSession.spawnedCount++;
        if (GameSession.openingSpawnsLeft > 0) {
            GameSession.openingSpawnsLeft--;
        }
        Entity unit = EntityPool.create(1, GameSession.unitList.channel);
        unit.intData[0] = kind;
        unit.intData[4] = 1;
        unit.intData[7] = SystemUtil.nextRandom(360);
        unit.state = 1;
        unit.age = GameSession.unitList.elapsed;
        if (kind >= 13) {
            unit.intData[6] = unit.intData[3] = GameSession.timedUnitLife > 0 ? GameSession.timedUnitLife : 30;
        }
        int w = ScreenGraphics.getImageWidth(MapRenderer.mapHandle);
        int h = ScreenGraphics.getImageHeight(MapRenderer.mapHandle);
        // A few random tries for a place off the frame; the last try is kept anyway.
        for (int i = 0; i < 20; i++) {
            unit.position[0] = spawnMargin + SystemUtil.nextRandom(MathUtil.max(1, w - 2 * spawnMargin));
            unit.position[1] = spawnMargin + SystemUtil.nextRandom(MathUtil.max(1, h - 2 * spawnMargin));
            if (MapRenderer.getMapPixel((int) unit.position[0], (int) unit.position[1]) == 0) {
                break;
            }
        }
        GameSession.effectList.add(unit);
    }

    /** Keeps every unit inside the map image, after a new level or a change of screen size. */
    public static void clampPositions() {
        // The map image is read only when there are units, as a new level has no image yet.
        Entity unit = null;
        while ((unit = EntityPool.nextInList(unit, GameSession.unitList.channel)) != null) {
            unit.position[0] = ConfigReader.clamp(unit.position[0], 1.0F,
                ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - 2);
            unit.position[1] = ConfigReader.clamp(unit.position[1], 1.0F,
                ScreenGraphics.getImageHeight(MapRenderer.mapHandle) - 2);
        }
    }

    /** One 20 ms step: spawning while a level is played, then moving every unit. */
    public static void update(boolean gravityOn, boolean flowOn) {
        clock += 20;
        // The opening units enter together behind the level's intro text; later ones refill the
        // map up to "ma", or to the opening count when "ma" is 0.
        if (GameSession.playState > 0) {
            int limit = GameSession.maxActive > 0 ? GameSession.maxActive : GameSession.startingCount;
            while (GameSession.remainingSlots > 0
                && (GameSession.openingSpawnsLeft > 0 || EntityPool.countList(GameSession.unitList.channel) < limit)) {
                spawnOne();
            }
        }
        int w = ScreenGraphics.getImageWidth(MapRenderer.mapHandle);
        int h = ScreenGraphics.getImageHeight(MapRenderer.mapHandle);
        Entity next;
        for (Entity unit = EntityPool.nextInList(null, GameSession.unitList.channel); unit != null; unit = next) {
            next = EntityPool.nextInList(unit, GameSession.unitList.channel);
            if (unit.group != 1) {
                continue;
            }
            int kind = unit.intData[0];
            if (unit.intData[9] > 0) {
                unit.intData[9] -= 20;
            }
            if (kind >= 13 && playing() && clock % 1000 == 0 && --unit.intData[3] <= 0) {
                GameSession.effectList.addRing(unit);
                EntityPool.destroy(unit.index);
                continue;
            }
            float fx = 0.0F;
            float fy = 0.0F;
            if (flowOn) {
                WaveField.sampleWave(force, unit.position[0], unit.position[1]);
                fx += force[0] * GameSession.flowStrength / 100.0F;
                fy += force[1] * GameSession.flowStrength / 100.0F;
            }
            if (gravityOn) {
                fy += GameSession.gravity / 10.0F * GameSession.weights[kind];
            }
            if (GameSession.moveFactor > 0.0F) {
                unit.intData[7] += SystemUtil.nextRandom(2 * (int) GameSession.turnRate + 1) - (int) GameSession.turnRate;
                float heading = unit.intData[7] * 3.1415927F / 180.0F;
                fx += (float) Math.cos(heading) * GameSession.moveFactor / 10.0F;
                fy += (float) Math.sin(heading) * GameSession.moveFactor / 10.0F;
            }
            float[] v = unit.velocity;
            v[0] = (v[0] + fx * GameSession.speedScale) * (1.0F - GameSession.drag);
            v[1] = (v[1] + fy * GameSession.speedScale) * (1.0F - GameSession.drag);
            float speedSq = v[0] * v[0] + v[1] * v[1];
            // An "ms" of 0 sets no top speed.
            if (GameSession.sqrSpeed > 0.0F && speedSq > GameSession.sqrSpeed) {
                float scale = (float) Math.sqrt(GameSession.sqrSpeed / speedSq);
                v[0] *= scale;
                v[1] *= scale;
            }
            // Speeds are in pixels per 10 frames, so the default "ms" of 6 gives 30 pixels a second.
            float x = unit.position[0] + MapRenderer.identity(v[0]) * 0.1F;
            float y = unit.position[1] + MapRenderer.identity(v[1]) * 0.1F;
            if (kind >= 13) {
                x = x < 0.0F ? x + w : x >= w ? x - w : x;
                y = y < 0.0F ? y + h : y >= h ? y - h : y;
            } else {
                // The frame and anything else drawn into the map turn a unit back.
                if (x < 1.0F || x > w - 2 || MapRenderer.getMapPixel((int) x, (int) unit.position[1]) != 0) {
                    v[0] = -v[0] * 0.5F;
                    x = unit.position[0];
                }
                if (y < 1.0F || y > h - 2 || MapRenderer.getMapPixel((int) x, (int) y) != 0) {
                    v[1] = -v[1] * 0.5F;
                    y = unit.position[1];
                }
            }
            unit.position[0] = x;
            unit.position[1] = y;
            unit.intData[4] = speedSq < 1.0F ? 0 : v[0] < 0.0F ? -1 : 1;
        }
    }

    /** Units of the kind, counted over the effect list and the unit list. */
    public static int countType(int kind) {
        int count = 0;
        for (int list = 1; list <= 2; list++) {
            Entity unit = null;
            while ((unit = EntityPool.nextInList(unit, list)) != null) {
                if (unit.group == 1 && unit.intData[0] == kind) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Applies a drawn line, whose route PathPlanner has just computed: the line splits the map in
     * two, and a side whose units are all of one kind is resolved (kind 12 goes with any kind,
     * kinds 13 to 16 only with a unit of their partner kind 8 to 11; with target boxes, a side
     * whose units are all in their boxes). Outside play it only shows the beam; in play each line
     * is counted, and a line that resolves nothing also counts as missed. Each counted line plays
     * its effect sound and brings up the hints for what it did: the units it resolved, and the
     * number of sides where units stayed.
     */
    public static void resolveRound(int[][] line) {
        GameSession.effectList.addBeam(line, PathPlanner.getPoint(0), PathPlanner.getPoint(1));
        if (!playing()) {
            return;
        }
        SudokuGame.recordAnswer(true);
        sidesLeft = 0;
        int resolved = resolveSide(true) + resolveSide(false);
        if (resolved == 0) {
            SudokuGame.recordAnswer(false);
        }
        MainScreen.playChannel(resolved > 0);
        PopupManager2.triggerMessages(line, resolved, sidesLeft);
    }

    /** True while a level is played, after its intro text (command 16) and before the end. */
    private static boolean playing() {
        return GameSession.playState > 0 && SudokuGame.pendingRecord && CommandRunner.currentScreen() != 16;
    }

    private static int resolveSide(boolean inside) {
        int kindClass = -1;
        int count = 0;
        boolean pure = true;
        boolean anchored = false;
        Entity unit = null;
        while ((unit = EntityPool.nextInList(unit, GameSession.unitList.channel)) != null) {
            int x = (int) unit.position[0];
            int y = (int) unit.position[1];
            if (unit.group != 1 || PathPlanner.containsPoint(x, y) != inside) {
                continue;
            }
            count++;
            int kind = unit.intData[0];
            if (GameSession.targetBoxMode == 2) {
                anchored = true;
                if (SlotTable2.isOutsideSlot(x, y, kind)) {
                    pure = false;
                }
            } else if (kind != 12) {
                int c = kind >= 13 ? kind - 5 : kind;
                if (kindClass == -1) {
                    kindClass = c;
                } else if (c != kindClass) {
                    pure = false;
                }
                if (kind < 13) {
                    anchored = true;
                }
            }
        }
        if (count == 0) {
            return 0;
        }
        Entity next;
        for (unit = EntityPool.nextInList(null, GameSession.unitList.channel); unit != null; unit = next) {
            next = EntityPool.nextInList(unit, GameSession.unitList.channel);
            int x = (int) unit.position[0];
            int y = (int) unit.position[1];
            if (unit.group != 1 || PathPlanner.containsPoint(x, y) != inside) {
                continue;
            }
            if (!pure || !anchored) {
                unit.intData[9] = 600;
                continue;
            }
            GameSession.effectList.add(unit);
            GameSession.effectList.addFloatingText(unit.intData[0], unit.position[0], unit.position[1]);
            ParticleSystem.spawnBurst(x, y, ParticleSystem.colors[unit.intData[0]]);
            EntityPool.destroy(unit.index);
        }
        if (!pure || !anchored) {
            sidesLeft++;
            return 0;
        }
        SudokuGame.addPoints(count);
        SudokuGame.addCurrentScore(count);
        return count;
    }
}
