/**
 * Runs one play session from static state. startGame reads tuning values from settings by short
 * keys, lays out the target slots and the spawn order, and resets the three sprite lists.
 * updateFrame then advances those lists each tick, applies drag gestures recorded by
 * handlePointer, and returns 2 when the round ends or 0 otherwise. renderFrame draws the same
 * state. loadState restores saved entries into the children of worldMap and sets playState, and
 * startGame reads playState, where 0 selects the intro setup and placement. Most fields are shared
 * between these methods, so changing one field affects the start, update and render paths
 * together.
 */
public final class GameSession implements Handler {
    /**
     * Drag endpoints: row 0 is the press position and row 1 the current end, each stored as {x,
     * y}; a press copies the same point into both rows, so a new drag starts with zero length.
     */
    public static int[][] touchPoints = new int[2][2];
    public static int[][] guides = new int[2][2];
    /**
     * Set on a press of pointer 17 while the active id is 1, and cleared when updateFrame sees
     * that pointer released; renderFrame draws the drag only while it is set.
     */
    static boolean touchHeld;
    public static NamedAsset worldMap;
    public static ConfigReader settings;
    /**
     * Reset by startGame, advanced by updateFrame and drawn by renderFrame after the unit
     * and effect lists, so popups appear on top; its channel selects the entities walked in
     * updateFrame and showDialog.
     */
    public static SpriteManager popupList = new SpriteManager(3);
    public static SpriteManager effectList = new SpriteManager(1);
    public static SpriteManager unitList = new SpriteManager(2);
    public static boolean gravityOn;
    public static boolean flowOn;
    public static int flowStrength;
    public static boolean gameReady = false;
    public static float speedScale = 1.0F;
    /**
     * Square of the value MapRenderer.identity returns for the "ms" setting, set in startGame.
     */
    public static float sqrSpeed;
    public static float moveFactor = 0.0F;
    public static long elapsedTicks = 0L;
    public static int spawnedCount = 0;
    public static int openingSpawnsLeft = 0;
    public static long lastStartTick = 0L;
    public static boolean abilityOn = false;
    public static int timedUnitLife = 0;
    public static int activeTimer = 0;
    public static long frameStartTime;
    public static int totalSlots = 0;
    public static int remainingSlots = 0;
    public static int maxActive = 0;
    public static int maxCharges = 0;
    public static int startingCount = 0;
    public static int controlMode = 0;
    public static int controlType = 1;
    /**
     * startGame sets only 0 or 2; updateFrame uses the totalSlots finish test for 0 and 2 and the
     * remainingSlots test for any other value, and 2 also ignores the early loss checks.
     */
    public static int targetBoxMode = 0;
    public static boolean hasSpawnOffset = false;
    /**
     * When "so" is positive it is stored reduced by one, for example 3 becomes 2, and
     * hasSpawnOffset is set; updateFrame counts marked units only when this equals 1.
     */
    public static int spawnOffset = 0;
    public static float gravity = 50.0F;
    public static float turnRate = 5.0F;
    public static int tickCounter = 0;
    public static int maxTimeMs = 5000;
    public static int bonusCount = 0;
    public static boolean controlHeld;
    public static int lineLimit = 0;
    public static int timeLimit = 0;
    public static int playState = 0;
    public static boolean roundWon;
    /**
     * Kind index for each spawn position, with length totalSlots; buildSpawnOrder fills it, -1
     * marks a free place, and nextSpawnSlot reads it in order.
     */
    private static int[] spawnOrder;
    private static int spawnIndex;
    private static boolean randomSpawn = false;
    /**
     * All 17 entries are reset to 1.0 on each start, and only the first six are then read from
     * settings in tenths, so a value of 15 gives 1.5.
     */
    public static float[] weights = new float[17];
    public static String statusMessage;
    private static long lastStepTick = 0L;
    /**
     * Intro step counter that cycles through 0..17; on even steps label panel frameIndex / 2
     * (0..8) is shown, which matches the nine panels made by initLabelPanels.
     */
    private static int frameIndex = 0;
    /**
     * Rectangle {x, y, width, height} written on even intro steps; y is 211200 divided by the
     * screen height, so a height of 640 gives 330.
     */
    private static int[] textArea = new int[4];
    public static float drag = 0.1F;
    private static int frameCount = 0;
    private static TextLayout menuPanel = new TextLayout();
    /**
     * Ten places, of which initLabelPanels fills the first nine.
     */
    private static TextLayout[] labelPanels = new TextLayout[10];
    /**
     * Set when pointer 52 is released in updateFrame, which hides the intro menu in renderFrame
     * until startGame clears it.
     */
    private static boolean menuHidden;
    /**
     * Delays between the intro steps.
     */
    private static int[] stepDelays = ResourceLoader.getInts(12);

    /**
     * Reads the saved entries into the children of the world map and sets the play state.
     * @param index the index of the saved record, or a negative value to read the current data.
     */
    public static void loadState(int index) {
        // A non-negative index passes levelStream with index + 3 to BitMask.writeResource
        // before reading, so index 0 uses resource 3; a negative index reads whatever levelStream
        // already holds.
        if (index >= 0) {
            BitMask.writeResource(MainScreen.levelStream, index + 3);
        }
        DataStream reader = MainScreen.levelStream;
        NamedAsset root = worldMap;
        DataRegistry2 registry = MainScreen.instance;

        // The stream must begin with the root's name; if the header differs, no entries are read
        // and only playState is updated.
        String header = reader.readString();
        if (root.name.equals(header)) {
            int keepReading;
            do {
                // Entries follow as name and type string pairs until the reader is exhausted,
                // which is the only path that keeps the children that were loaded.
                if (reader.remaining() <= 0) {
                    // Normal termination.
                    playState = index;
                    return;
                }
                String name = reader.readString();
                String typeName = reader.readString();
                ChunkData found;
                findChild: {
                    // Matches an existing child by both name and type, skipping null places; the
                    // first match is reused and loads over its current data.
                    if (root.children != null) {
                        for (int i = 0; i < root.children.length; i++) {
                            if ((root.children[i] != null)
                                && (root.children[i].name.equals(name))
                                && (root.children[i].typeName.equals(
                                typeName))) {
                                found = root.children[i];
                                break findChild;
                            }
                        }
                    }
                    found = null;
                }
                ChunkData child = found;
                // When nothing matches, the registry creates the entry; without a registry, or if
                // creation returns null, child stays null and the loop stops.
                if (found == null) {
                    if (registry != null) {
                        child = registry.createData(typeName, name);
                    }
                    if (child != null) {
                        // Store the new entry in the first free place, growing the array by 5 when full.
                        store: while (true) {
                            int count = root.children == null
                                ? 0
                                : root.children.length;
                            for (int j = 0; j < count; j++) {
                                if (root.children[j]
                                    == null) {
                                    root.children[j] = child;
                                    break store;
                                }
                            }
                            int grow;
                            // The new size is the smallest multiple of 5 that holds count + 1, so
                            // 0 grows to 5 and 5 grows to 10; the while loop then runs again and
                            // stores the entry at index count.
                            for (grow = 5;
                                 count + 1 > grow;
                                 grow += 5) {
                            }
                            ChunkData[] grown = new ChunkData[grow];
                            if (root.children != null) {
                                SystemUtil.copy(root.children, 0,
                                    grown, 0,
                                    count);
                            }
                            root.children = grown;
                        }
                    }
                }
                // Zero here means an entry could be neither matched nor created, which ends the
                // loop and leads to the children being dropped below.
                keepReading = child != null ? 1 : 0;
                if (keepReading != 0) {
                    if (registry != null) {
                        registry.register(child);
                    }
                    // The child reads its own data from the shared reader, so the next name and
                    // type pair starts right after it; register runs first so the entry is known
                    // to the registry before it loads.
                    child.load(reader);
                }
            } while (keepReading != 0);
            // Reached only when an entry could not be matched or created: the children list is
            // dropped before playState is set.
            root.children = null;
        }
        playState = index;
    }

    public static void startGame() {
        // Game starting process.
        touchHeld = false;
        effectList.reset();
        popupList.reset();
        unitList.reset();
        // First, set the parameters.
        tickCounter = 0;
        openingSpawnsLeft = 0;
        // gravityOn is on whenever the stored gravity value is positive.
        gravityOn = (gravity = settings.readValue("gr") * 100 / 100) > 0.0F;
        // Value read but not used.
        settings.readValue("mr");
        maxCharges = settings.readValue("mc");
        maxActive = settings.readValue("ma");
        startingCount = settings.readValue("SS");
        // Half of "th" with integer division, so 5 gives 2; the flow is on only when the result
        // is positive, so a value of 1 gives 0 and leaves the flow off.
        flowOn = (flowStrength = settings.readValue("th") * 50 / 100)
            > 0;
        controlHeld = false;
        gameReady = true;
        moveFactor = settings.readValue("mf");
        // "da" is given in tenths, so 15 gives 1.5.
        speedScale = settings.readValue("da") / 10.0F;
        abilityOn = settings.readValue("ab") > 0;
        timedUnitLife = settings.readValue("ac");
        activeTimer = settings.readValue("at");
        // A "wm" value of 1 maps to targetBoxMode 2, and any other value maps to 0.
        if (settings.readValue("wm") == 1) {
            targetBoxMode = 2;
        } else {
            targetBoxMode = 0;
        }
        // Modes 2, 4 and 5 set controlType to 2 and every other mode sets 1; updateFrame,
        // getControlIconId and placeControlIcon switch on the same controlMode.
        switch (controlMode = settings.readValue("pp")) {
            case 2:
            case 4:
            case 5:
                controlType = 2;
                break;
            default:
                controlType = 1;
                break;
        }
        float maxSpeed = MapRenderer.identity(settings.readValue("ms"));
        sqrSpeed = maxSpeed * maxSpeed;
        // "DR" is scaled by 1/100000, so 10000 gives 0.1, the same value as the field's default.
        drag = settings.readValue("DR") / 100000.0F;
        for (int idx = 0; idx < 17; idx++) {
            weights[idx] = 1.0F;
        }
        weights[0] = settings.readValue("wr1") / 10.0F;
        weights[1] = settings.readValue("wr2") / 10.0F;
        weights[2] = settings.readValue("wr3") / 10.0F;
        weights[3] = settings.readValue("wr4") / 10.0F;
        weights[4] = settings.readValue("ws1") / 10.0F;
        weights[5] = settings.readValue("ws2") / 10.0F;
        if (hasSpawnOffset = (spawnOffset = settings.readValue("so"))
            > 0) {
            spawnOffset--;
        }
        // Each id is an offset from a base and is reset to the base when out of range; BG1 = 9
        // gives 79, which falls back to 70.
        MapRenderer.backgroundId = 70 + settings.readValue("BG1");
        MapRenderer.tileId = 226 + settings.readValue("BG2");
        if (MapRenderer.backgroundId < 70
            || MapRenderer.backgroundId > 76) {
            MapRenderer.backgroundId = 70;
        }
        if (MapRenderer.tileId < 226 || MapRenderer.tileId > 230) {
            MapRenderer.tileId = 226;
        }
        // Load the gradient stops.
        MapRenderer.gradientStops = ResourceLoader.getInts(10);
        // lineLimit and timeLimit are rounded to the nearest whole number, and timeLimit is "TL"
        // scaled by 1000, so 2 gives 2000 for the comparison with SudokuGame.elapsedTicks.
        lineLimit = (int) (settings.readValue("LC") + 0.5);
        timeLimit = (int) (settings.readValue("TL") * 1000 + 0.5);
        // Runs after targetBoxMode is set, because refreshTargets clears the slots again when
        // targetBoxMode is 0.
        refreshTargets();
        // Intro settings
        if (playState == 0) {
            gameReady = true;
            FlowField.applyFlow(worldMap);
            MapRenderer.backgroundId = 75;
            MapRenderer.tileId = 228;
            flowOn = true;
            flowStrength = 25;
            targetBoxMode = 0;
        }
        randomSpawn = settings.readValue("TG") <= 0;
        // Must follow the reads of startingCount, maxActive and randomSpawn, because
        // buildSpawnOrder places kind 3 by randomSpawn, fills in startingCount when it is 0 and
        // sets totalSlots.
        buildSpawnOrder();
        // Initialize the wave field to the size of the map image.
        WaveField.initWaves(worldMap,
            ScreenGraphics.getImageWidth(MapRenderer.mapHandle),
            ScreenGraphics.getImageHeight(MapRenderer.mapHandle));
        ParticleSystem.reset();
        SudokuGame.resetCounters();
        redrawMap();
        // totalSlots was just set by buildSpawnOrder, so every slot starts out as remaining.
        remainingSlots = totalSlots;
        // The intro spawns startingCount targets at once; a play start instead records the start
        // tick and counts startingCount in openingSpawnsLeft, which getUnitCount adds.
        if (playState
            == 0) {
            // Place the initial targets.
            for (int idx = 0; idx < startingCount; idx++) {
                SpriteUtil.spawnOne();
            }
        } else {
            lastStartTick = elapsedTicks;
            openingSpawnsLeft = startingCount;
            spawnedCount = 0;
        }
        roundWon = true;
        if ((flowOn && flowStrength > 0)
            || gravityOn) {
            if (playState > 0) {
                ParticleSystem.spawnSparks();
            }
        }
        tickCounter = 0;
        lastStepTick = elapsedTicks;
        ScreenGraphics.setTarget(0);
        menuHidden = false;
    }

    public static void refreshTargets() {
        // The menu text is string 88 in font 5, laid out to the screen width, and renderFrame
        // draws it during the intro.
        menuPanel.reset();
        menuPanel.setFont(5);
        DialogRenderer.parseMarkupWithImages(menuPanel,
            ResourceLoader.getString(88),
            null, null);
        menuPanel.layout(ScreenGraphics.getTargetWidth(), false);
        SpriteUtil.clampPositions();
        SlotTable2.resetSlots();
        CanvasDataLoader targetTable;
        // Without a "ta" entry in the world map, every slot stays in the reset state.
        if ((targetTable = (CanvasDataLoader) GameSession.worldMap.findByName(
            "ta")) != null) {
            for (int i = 0; i < targetTable.entryTable.count; i++) {
                int steps = i;
                int index;
                DataFactory data;
                SortedList table;
                int prevIndex;
                // Walk the linked entries to the i-th one.
                for (index = targetTable.entryTable.head; steps > 0
                    && targetTable.entryTable.isUsed(
                    index); index = table.isUsed(prevIndex)
                    ? table.next[prevIndex]
                    : -1) {
                    steps--;
                    table = targetTable.entryTable;
                    prevIndex = index;
                }
                SortedList entries = targetTable.entryTable;
                data = (DataFactory) (entries.isUsed(index)
                    ? entries.values[index]
                    : null);
                // Design coordinates assume a 360 x 640 layout and are scaled to the map image.
                // offsets is fixed point with 8192 equal to 1.0 and moves the anchor: bounds[0] =
                // 100, bounds[2] = 40 and offsets[0] = 4096 give 100 - 20 = 80, and a 720-wide
                // image makes that 160.
                int x = (data
                    .bounds[0]
                    - (data
                    .bounds[2]
                    * data
                    .offsets[0]
                    >> 13))
                    * ScreenGraphics.getImageWidth(MapRenderer.mapHandle) / 360;
                int y = (data.bounds[1] - (data.bounds[3] * data.offsets[1]
                    >> 13)) * ScreenGraphics
                    .getImageHeight(MapRenderer.mapHandle) / 640;
                int w = data.bounds[2]
                    * ScreenGraphics.getImageWidth(MapRenderer.mapHandle) / 360;
                int h = data.bounds[3]
                    * ScreenGraphics.getImageHeight(MapRenderer.mapHandle)
                    / 640;
                int group = data.indices[0];
                // indices[0] picks the slot, so a later entry with the same group overwrites an
                // earlier one.
                SlotTable2.slots[group].active = true;
                SlotTable2.slots[group].bounds[0] = x;
                SlotTable2.slots[group].bounds[1] = y;
                SlotTable2.slots[group].bounds[2] = w;
                SlotTable2.slots[group].bounds[3] = h;
                SlotTable2.slots[group]
                    .type = group;
            }
        }
        // With targetBoxMode 0 the slots just filled are cleared again, so slot targets survive only in
        // the other modes.
        if (targetBoxMode == 0) {
            SlotTable2.resetSlots();
        }
        redrawMap();
    }

    public static void handlePointer(int key, int x, int y) {
        // Region 56 is registered only while the rectangle has a positive width; its pressed flag,
        // like the one for pointer 17, is true for key 64 or 67.
        if (MapRenderer.rectBounds[2] > 0) {
            PointerState.onPointerRegion(56, 1,
                key == 64 || key == 67, x, y,
                MapRenderer.rectBounds[0],
                MapRenderer.rectBounds[1],
                MapRenderer.rectBounds[0]
                    + MapRenderer.rectBounds[2],
                MapRenderer.rectBounds[1]
                    + MapRenderer.rectBounds[3]);
        }
        PointerState.onPointerSimple(17, 1,
            key == 64 || key == 67);
        // Key 64 on focused pointer 17 with active id 1 starts a drag with both ends at the press
        // point.
        if (key == 64) {
            if (PointerState.isFocusedPointer(17)) {
                if (PointerState.getActiveId() == 1) {
                    touchHeld = true;
                    touchPoints[0][0] = touchPoints[1][0] = x;
                    touchPoints[0][1] = touchPoints[1][1] = y;
                }
            }
        }
        // While pointer 17 is focused or has just been released, the end point follows the
        // pointer, so the release position is the final end.
        if (PointerState.isFocusedPointer(
            17) || PointerState.getReleasedId() == 17) {
            if (PointerState.getActiveId()
                == 1) {
                // The end point follows the pointer.
                touchPoints[1][0] = x;
                touchPoints[1][1] = y;
            }
        }
    }

    /**
     * Responds to pointers in the map area.
     */
    private static void processTouch(int[][] points) {
        // A drag is applied only if its squared length reaches MapRenderer.minDragLengthSq, which
        // filters taps; when MainScreen.lastInputWasKey is set, the points are instead rebuilt from
        // Steering whatever their length.
        if (NamedAsset.distanceSquared(points[0],
            points[1]) >= MapRenderer.minDragLengthSq
            || MainScreen.lastInputWasKey) {
            int halfW;
            int halfH;
            float targetX;
            float targetY;
            float offX;
            float offY;
            // The two points are placed on either side of the steering position along the
            // perpendicular to its target offset and shifted to the screen centre. With position
            // (10, 0) and target (0, 0), offX = 0 and offY = 10, giving (10 + halfW, halfH - 10)
            // and (10 + halfW, halfH + 10); adding 0.5 rounds them.
            if (MainScreen.lastInputWasKey) {
                halfW = ScreenGraphics.getTargetWidth() / 2;
                halfH = ScreenGraphics.getTargetHeight() / 2;
                targetX = Steering.target[0];
                targetY = Steering.target[1];
                offX = Steering.position[1] - targetY;
                offY = Steering.position[0] - targetX;
                points[0][0] = (int) (Steering.position[0]
                    +
                    offX + halfW
                    + 0.5);
                points[0][1] = (int) (Steering.position[1]
                    -
                    offY + halfH
                    + 0.5);
                points[1][0] = (int) (Steering.position[0]
                    -
                    offX + halfW
                    + 0.5);
                points[1][1] = (int) (Steering.position[1]
                    +
                    offY + halfH
                    + 0.5);
            }
            // Rotates the coordinates for the flipped map.
            if (MapRenderer.getFlipped() && MapRenderer.flipEnabled) {
                int t1 = points[0][0];
                points[0][0] =
                    ScreenGraphics.getImageWidth(MapRenderer.mapHandle)
                        - points[0][1];
                points[0][1] = t1;
                int t2 = points[1][0];
                points[1][0] =
                    ScreenGraphics.getImageWidth(MapRenderer.mapHandle)
                        - points[1][1];
                points[1][1] = t2;
            }
            // The route is computed from the final screen points, and resolveRound then receives
            // the same array.
            PathPlanner.computeRoute(points[0][0], points[0][1],
                points[1][0],
                points[1][1]);
            SpriteUtil.resolveRound(points);
        }
    }

    public static int updateFrame() {
        elapsedTicks += 20;
        popupList.advance();
        PopupManager.INSTANCE.advanceTime();
        // Releasing pointer 52 shortens every group-8 entity. shift is the remaining lifetime of
        // the first aged one minus 250; with lifetime 1000 and 300 elapsed, shift is 450, so that
        // entity has 250 left. next is read before each step of the walk.
        if (PointerState.getReleasedId() == 52) {
            SudokuGame.messageTimeLeft = 0;
            int shift = 0;
            Entity next;
            for (Entity entity = EntityPool.nextInList(null, popupList.channel);
                 entity != null; entity = next) {
                next = EntityPool.nextInList(entity, popupList.channel);
                int elapsedSince = popupList.elapsed
                    - entity.age;
                if (entity.group == 8) {
                    if (elapsedSince > 0) {
                        shift = MathUtil.max(0, entity.lifetime - elapsedSince
                            - 250);
                        break;
                    }
                }
            }
            if (shift > 0) {
                Entity next2;
                for (Entity entity2 = EntityPool.nextInList(null,
                    popupList.channel); entity2 != null; entity2 = next2) {
                    next2 = EntityPool.nextInList(entity2, popupList.channel);
                    if (entity2
                        .group == 8) {
                        entity2.age -= shift;
                    }
                }
            }
            // Hides the intro menu until the next startGame.
            menuHidden = true;
        }
        // messageDelay falls by 20 per frame to 0, and only then do messageTimeLeft and messageTimer
        // fall by 20 each. While the popup is still shown, the frame ends here, skipping input,
        // units and the end checks.
        if (SudokuGame.isPopupShown()) {
            if (SudokuGame.messageDelay > 0) {
                if ((SudokuGame.messageDelay -= 20) <= 0) {
                    SudokuGame.messageDelay = 0;
                }
            }
            if (SudokuGame.messageDelay == 0) {
                if (SudokuGame.messageTimeLeft > 0) {
                    SudokuGame.messageTimeLeft = MathUtil
                        .max(SudokuGame.messageTimeLeft - 20, 0);
                    SudokuGame.messageTimer = MathUtil
                        .max(SudokuGame.messageTimer - 20, 0);
                }
                if (SudokuGame.isPopupShown()) {
                    return 0;
                }
            }
        }
        // The play clock runs once the level's intro text (command 16) is over.
        if (SudokuGame.pendingRecord && CommandRunner.currentScreen() != 16) {
            SudokuGame.elapsedTicks += 20;
        }
        // A release with active id 1 ends the drag and applies it once; with active id 2, a held
        // pointer applies the current drag every frame.
        if (PointerState.getReleasedId() == 17) {
            if (PointerState.getActiveId() == 1) {
                touchHeld = false;
                processTouch(touchPoints);
            }
        }
        if (PointerState.isPressedThisFrame(17)) {
            if (PointerState.getActiveId() == 2) {
                processTouch(touchPoints);
            }
        }
        ParticleSystem.update();
        effectList.advance();
        int markedCount = 0;
        // Modes 1 and 3 toggle gravityOn or flowOn on each release of pointer 56. Modes 2, 4 and 5
        // instead follow whether the pointer is held, so the value drops when it is let go.
        if (controlMode > 0
            && !SudokuGame
            .isPopupShown()) {
            // Mode-specific processes.
            switch (controlMode) {
                case 1:
                    if (PointerState.getReleasedId() == 56) {
                        gravityOn = !gravityOn;
                    }
                    break;
                case 3:
                    if (PointerState.getReleasedId() == 56) {
                        flowOn = !flowOn;
                    }
                    break;
                default:
                    break;
            }
            boolean held = PointerState.isFocusedPointer(56);
            if (controlMode == 4) {
                flowOn = held;
                controlHeld = held;
            } else if (controlMode == 2) {
                gravityOn = held;
                controlHeld = held;
            } else if (controlMode == 5) {
                controlHeld = held;
            }
        }
        SpriteUtil.update(gravityOn, flowOn);
        Entity next;
        // Counts list-2 entities whose intData[2] is 1, but only when spawnOffset is 1; otherwise
        // markedCount stays 0 for the remainingSlots test below.
        for (Entity entity = EntityPool.nextInList(null,
            2); entity != null; entity = next) {
            next = EntityPool.nextInList(entity, 2);
            if (entity.intData[2] == 1) {
                if (spawnOffset == 1) {
                    markedCount++;
                }
            }
        }
        unitList.advance();
        // The finish and loss checks run only while a cell is active.
        if (!SudokuGame.pendingRecord) {
            return 0;
        }
        // Returning 2 ends the round after committing the cell as finished and pausing the screen.
        if (targetBoxMode == 0 || targetBoxMode == 2) {
            if (SudokuGame.stepCount == totalSlots) {
                SudokuGame.commitLevel(true);
                MainScreen.saveProgress();
                return 2;
            }
        } else {
            if (remainingSlots < markedCount + 1 && totalSlots > 0) {
                SudokuGame.commitLevel(true);
                MainScreen.saveProgress();
                return 2;
            }
        }
        boolean lost;
        lossCheck:
        {
            // Three loss checks run in order, and the first match picks status string 321, 320 or
            // 319. The first needs some type i + 13 present with type i + 8 absent, for example 13
            // without 8, plus no remaining slots and an empty list 1.
            if (SudokuGame.pendingRecord) {
                for (int i = 0; i < 4; i++) {
                    if (SpriteUtil.countType(i + 13) > 0) {
                        if (SpriteUtil
                            .countType(i + 13 - 5)
                            == 0) {
                            if (remainingSlots == 0
                                && EntityPool
                                .countList(
                                    1) == 0) {
                                statusMessage = ResourceLoader
                                    .getString(321);
                                lost = true;
                                break lossCheck;
                            }
                        }
                    }
                }
                // Applies only after something is pending: both lists are empty, no timer,
                // ability or charge can help, and not every slot has been stepped.
                if (spawnedCount != 0) {
                    if (EntityPool
                        .countList(2) == 0
                        && EntityPool
                        .countList(1) == 0) {
                        if (activeTimer == 0 && !abilityOn) {
                            if (maxCharges
                                == 0
                                && SudokuGame.stepCount < totalSlots) {
                                statusMessage = ResourceLoader
                                    .getString(320);
                                lost = true;
                                break lossCheck;
                            }
                        }
                    }
                }
                // Applies when every entity in lists 1 and 2 is of type 12, at least one exists,
                // and no timer, ability or charge remains.
                if (EntityPool.countList(2)
                    + EntityPool.countList(1)
                    == SpriteUtil.countType(12)) {
                    if (activeTimer == 0 && !abilityOn && maxCharges == 0) {
                        if (SpriteUtil
                            .countType(12)
                            > 0) {
                            statusMessage = ResourceLoader
                                .getString(319);
                            lost = true;
                            break lossCheck;
                        }
                    }
                }
            }
            lost = false;
        }
        // targetBoxMode 2 ignores the loss checks, and the round goes on to the level and time tests.
        if (lost && targetBoxMode != 2) {
            // The round ends at once.
            SudokuGame.commitLevel(false);
            roundWon = false;
            MainScreen.saveProgress();
            return 2;
        }
        // Reaching lineLimit ends the round, but roundWon is cleared only if some slots are
        // still unstepped; a lineLimit of 0 turns this test off.
        if (SudokuGame.correctCount >= lineLimit && lineLimit > 0) {
            if (SudokuGame.stepCount < totalSlots) {
                roundWon = false;
            }
            SudokuGame.commitLevel(false);
            statusMessage = ResourceLoader.getString(322);
            MainScreen.saveProgress();
            return 2;
        }
        // A timeLimit of 0 turns the time test off.
        if (timeLimit > 0 && SudokuGame.elapsedTicks > timeLimit) {
            if (SudokuGame.stepCount < totalSlots) {
                roundWon = false;
            }
            SudokuGame.commitLevel(false);
            statusMessage = ResourceLoader.getString(323);
            MainScreen.saveProgress();
            return 2;
        }
        return 0;
    }

    public static int getControlIconId() {
        int iconId;
        // Toggle modes 1 and 3 use 362 when on and 363 when off; hold modes 2, 4 and 5 use 360
        // while held and 361 otherwise; other modes return 0.
        switch (controlMode) {
            case 1:
                if (gravityOn) {
                    iconId = 362;
                } else {
                    iconId = 363;
                }
                break;
            case 2:
            case 4:
                if (controlHeld) {
                    iconId = 360;
                } else {
                    iconId = 361;
                }
                break;
            case 3:
                if (flowOn) {
                    iconId = 362;
                } else {
                    iconId = 363;
                }
                break;
            case 5:
                if (controlHeld) {
                    iconId = 360;
                } else {
                    iconId = 361;
                }
                break;
            default:
                iconId = 0;
                break;
        }
        return iconId;
    }

    /**
     * Writes the control icon's rectangle into rect as {x, y, width, height}, so rect needs at
     * least four entries.
     */
    public static void placeControlIcon(int[] rect) {
        int iconId = getControlIconId();
        int originX;
        int originY;
        int scaleX;
        int scaleY;
        // Origins are fixed point with 8192 equal to 1.0. Modes 1 and 3 put the icon's right edge
        // at the screen edge and centre it on 500/640 of the height, so a 640-high screen and a 64
        // x 64 icon give y = 500 - 32 = 468. Modes 2, 4 and 5 centre the icon horizontally with
        // its bottom at the screen bottom.
        switch (controlMode) {
            case 1:
            case 3:
                originX = ScreenGraphics.getTargetWidth();
                originY = 500 * ScreenGraphics.getTargetHeight() / 640;
                scaleX = 8192;
                scaleY = 4096;
                break;
            case 2:
            case 4:
            case 5:
                originX = ScreenGraphics.getTargetWidth() / 2;
                originY = ScreenGraphics.getTargetHeight();
                scaleX = 4096;
                scaleY = 8192;
                break;
            default:
                // Any other mode has no control, and every field is set to -1.
                ArrayUtil.fillInt(rect, -1);
                return;
        }
        rect[2] = ScreenGraphics.getImageWidth(iconId);
        rect[3] = ScreenGraphics.getImageHeight(iconId);
        rect[0] = originX - (scaleX * rect[2] >> 13);
        rect[1] = originY - (scaleY * rect[3] >> 13);
    }

    /**
     * Initialize the intro.
     */
    public static void initLabelPanels() {
        // Builds panels from strings 115 to 123, each prefixed with the {ac} markup and laid out
        // to the screen width; renderFrame shows panel frameIndex / 2.
        for (int i = 0; i < 9; i++) {
            String s = ResourceLoader.getString(i + 115);
            labelPanels[i] = new TextLayout();
            labelPanels[i].reset();
            labelPanels[i].setFont(5);
            DialogRenderer.parseMarkup(labelPanels[i],
                new StringBuffer().append("{ac}").append(s).toString(),
                null);
            labelPanels[i].layout(ScreenGraphics.getTargetWidth(), false);
        }
    }

    /**
     * Draws the current frame of the game.
     */
    public static void renderFrame() {
        boolean dragShown;
        int menuY;
        int frame;
        int x;
        int y;
        int cursorX;
        int cursorY;
        int angle;
        // The intro draws image 6 centred in a 360-wide column, then its top 60-pixel strip again
        // at the bottom of the screen.
        if (playState == 0) {
            MapRenderer.drawMapBackground();
            // 6: Intro background.
            ScreenGraphics.drawImage(6,
                (ScreenGraphics.getTargetWidth() - 360) / 2, 0);
            ScreenGraphics.drawImageRegion(6, 0, 0, 360, 60, 1,
                (ScreenGraphics.getTargetWidth() - 360) / 2,
                ScreenGraphics.getTargetHeight()
                    - 60);
            // Image 291 is lowered by the height-scaled value of 50 unless the map is flipped.
            if (!MapRenderer.getFlipped()) {
                ScreenGraphics.drawImage(291,
                    (ScreenGraphics.getTargetWidth() - 360)
                        / 2,
                    MapRenderer.scaleByHeight(50));
            } else {
                ScreenGraphics.drawImage(291,
                    (ScreenGraphics.getTargetWidth() - 360)
                        / 2, 0);
            }
        } else {
            MapRenderer.drawMapBackground();
        }
        // Drawing order sets the layering: particles, units, the drag line, effects, map
        // icon and HUD, then the intro overlay, pointer icons, objects and popups last.
        ParticleSystem.render();
        unitList.render();
        dragShown = false;
        // dragShown records whether the drag passed the length threshold, and the arrow and end
        // icons below are drawn only when it did.
        if (touchHeld) {
            if (dragShown = NamedAsset.distanceSquared(touchPoints[0],
                touchPoints[1]) >= MapRenderer.minDragLengthSq) {
                MapRenderer.drawStroke(touchPoints[0][0],
                    touchPoints[0][1],
                    touchPoints[1][0],
                    touchPoints[1][1]);
            }
        }
        effectList.render();
        MapRenderer.drawMapIcon();
        if (playState > 0) {
            MapRenderer.drawHud();
        }
        if (playState == 0) {
            if (SudokuGame.pendingRecord) {
                frameCount++;
                // Intro timing
                if (elapsedTicks - lastStepTick > stepDelays[frameIndex]) {
                    // Advance to the next intro step.
                    lastStepTick = elapsedTicks;
                    // Wraps after 18 steps; odd steps leave the text area empty.
                    frameIndex = ++frameIndex % 18;
                }
                if (frameIndex % 2 == 0) {
                    // Description text.
                    textArea[0] = 0;
                    textArea[1] = 211200
                        / ScreenGraphics.getTargetHeight();
                    textArea[2] = ScreenGraphics.getTargetWidth();
                    textArea[3] = ScreenGraphics.getTargetHeight() / 2;
                    // Centres the panel vertically, so a 100-high panel on a 640-high screen is
                    // drawn at y = 270.
                    labelPanels[frameIndex / 2]
                        .drawAll(0,
                            ScreenGraphics.getTargetHeight() / 2
                                - labelPanels[frameIndex / 2]
                                .getHeight()
                                / 2);
                }
                if (!SudokuGame.isPopupShown() && !menuHidden) {
                    // During the menu display period.
                    menuY = ScreenGraphics.getTargetHeight()
                        - MapRenderer.scaleByHeight(130);
                    if (MapRenderer.getFlipped()) {
                        menuY = ScreenGraphics.getTargetHeight() - 101;
                    }
                    SudokuGame.drawBottomBar(
                        (ScreenGraphics.getTargetWidth() - 330) / 2, menuY,
                        330);
                    if (PointerState.isFocusedPointer(7)) {
                        ScreenGraphics.drawImage(301,
                            ScreenGraphics.getTargetWidth() - 200
                                >> 1,
                            menuY + 25);
                    }
                    menuPanel
                        .drawAll(0,
                            menuY + 50
                                - ScreenGraphics
                                .getFontHeight(
                                    5)
                                / 2);
                }
            }
        }
        // A 24-frame cycle at 50 per frame, so an elapsed value of 1275 gives 25 % 24 = 1.
        frame = effectList.elapsed / 50 % 24;
        // Mirrors the points in processTouch: two lines run from each perpendicular offset point
        // out to 25 times that offset, centred on the screen.
        if (MainScreen.lastInputWasKey) {
            int halfW = ScreenGraphics.getTargetWidth() / 2;
            int halfH = ScreenGraphics.getTargetHeight() / 2;
            float targetX = Steering.target[0];
            float targetY = Steering.target[1];
            float offX = Steering.position[1] - targetY;
            float offY = Steering.position[0] - targetX;
            MapRenderer.drawPalettedLine((int) (Steering.position[0]
                    +
                    offX)
                    + halfW,
                (int) (Steering.position[1]
                    -
                    offY)
                    + halfH,
                (int) (Steering.position[0]
                    +
                    offX
                        *
                        25.0F)
                    + halfW,
                (int) (Steering.position[1]
                    -
                    offY
                        *
                        25.0F)
                    + halfH,
                MapRenderer.paletteSets[4]);
            MapRenderer.drawPalettedLine((int) (Steering.position[0]
                    -
                    offX)
                    + halfW,
                (int) (Steering.position[1]
                    +
                    offY)
                    + halfH,
                (int) (Steering.position[0]
                    -
                    offX
                        *
                        25.0F)
                    + halfW,
                (int) (Steering.position[1]
                    +
                    offY
                        *
                        25.0F)
                    + halfH,
                MapRenderer.paletteSets[4]);
            ScreenGraphics.setRgb(16777215);
            cursorX = (int) (Steering.position[0] + 0.5) + halfW;
            cursorY = (int) (Steering.position[1] + 0.5) + halfH;
            // Maps atan2 + pi, a range of 0 to 2 pi, onto 80 steps at 40/pi per radian with
            // rounding, so an angle of 0 gives step 40; the % 80 folds a result of 80 back to 0.
            if ((angle = (int) (
                (AngleMath.atan2(-offY, offX) + 3.1415927F)
                    *
                    40.0
                    / 3.1415927410125732
                    + 0.5)) < 0) {
                angle += 80;
            }
            for (; angle < 0; angle += 80) {
            }
            MapRenderer.drawNumberIcon(angle % 80, cursorX, cursorY);
        } else {
            if (touchHeld) {
                x = touchPoints[0][0];
                y = touchPoints[0][1];
                // The start icon animates in reverse, using 23 - frame.
                MapRenderer.drawRotatedIcon(51, 23 - frame, 6, x, y, true);
                if (dragShown) {
                    // The direction is counted in eighths of a turn: atan2 * 4/pi lies in -4..4,
                    // and adding 16.5 keeps it positive and rounds it before MathUtil.wrap with 8.
                    // A drag straight to the right gives 16.
                    MapRenderer.drawRotatedIcon(57, MathUtil.wrap((int) (
                            AngleMath.atan2(
                                touchPoints[1][1]
                                    - touchPoints[0][1],
                                touchPoints[1][0]
                                    - touchPoints[0][0])
                                *
                                4.0F
                                / 3.1415927F
                                +
                                16.5), 8),
                        2, x, y, false);
                    MapRenderer.drawRotatedIcon(294, frame, 6,
                        touchPoints[1][0],
                        touchPoints[1][1],
                        false);
                }
            }
        }
        popupList.render();
        PopupManager.INSTANCE.render();
    }

    private static void redrawMap() {
        // The map is rebuilt and the route is reset before rendering, and render receives true
        // only outside the intro.
        MapRenderer.updateMap();
        PathPlanner.init();
        MapRenderer.drawMapMask();
        if (playState > 0) {
            MapRenderer.render(true);
            return;
        }
        MapRenderer.render(false);
    }

    private static void buildSpawnOrder() {
        // Counts for the first group are indexed by kind. Kinds 3 and 12 to 16 are zero here
        // because kind 3 comes from "r4", kind 12 from "s2", and kinds 13 to 16 from the second
        // group.
        int[] counts1 = {
            settings.readValue("r1"),
            settings.readValue("r2"), settings.readValue("r3"), 0,
            settings.readValue("r5"), settings.readValue("r6"),
            settings.readValue("r7"),
            settings.readValue("r8"), settings.readValue("rs1"),
            settings.readValue("rs2"), settings.readValue("rs3"),
            settings.readValue("rs4"), 0, 0,
            0, 0, 0
        };
        int[] counts2 = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            settings.readValue("r9"), settings.readValue("r10"),
            settings.readValue("r11"),
            settings.readValue("s1")
        };
        int r4Slots = settings.readValue("r4");
        int s2Slots = settings.readValue("s2");
        int total = settings.readValue("tc");
        int left1 = 0;
        int left2 = 0;
        for (int k = 0; k < counts1.length; k++) {
            left1 += counts1[k];
            left2 += counts2[k];
        }
        // A "tc" of 0, or a first group with no units to resize, makes the total the sum of all
        // counts. Otherwise the first group is resized to fill what is left: tc = 20, a second
        // group of 3, r4 = 2 and s2 = 1 give 14 first-group places whatever the r values add up to.
        if (total == 0 || left1 == 0) {
            total = left1 + left2 + r4Slots + s2Slots;
        } else {
            left1 = total - left2 - r4Slots - s2Slots;
        }
        totalSlots = total;
        // startingCount defaults to maxActive, or to every slot when maxActive is also 0.
        if (startingCount == 0) {
            if (maxActive == 0) {
                startingCount = total;
            } else {
                startingCount = maxActive;
            }
        }
        // Prepare an empty table.
        spawnOrder = new int[total];
        for (int k = 0; k < total; k++) {
            spawnOrder[k] = -1;
        }
        int k = 0;
        // The first two places take the first kinds with a count.
        for (int g = 0; left1 > 0 && k < 2 && g < counts1.length; g++) {
            int cnt = counts1[g];
            if (left1 > 0 && cnt > 0) {
                assignSlot(g, k++, spawnOrder);
                left1--;
            }
        }
        int g = 0;
        int firstCount = 0;
        // Place the rest of the first group at random positions.
        while (left1 > 0) {
            int cnt;
            if ((cnt = counts1[g]) > 0 && firstCount < 2) {
                firstCount++;
                cnt--;
            }
            for (; left1 > 0 && cnt > 0; left1--, cnt--) {
                assignSlot(g, k + SystemUtil.nextRandom(total - k),
                    spawnOrder);
            }
            if (++g >= counts1.length) {
                g = 0;
            }
        }
        int pos = 0;
        // Place kind 12 from the start.
        for (int m = 0; m < s2Slots; m++) {
            assignSlot(12, pos, spawnOrder);
            pos++;
        }
        int g2 = 0;
        int rem = left2;
        // Place the second group at random positions clear of the last ten places; with ten or
        // fewer places after kind 12, at the first of them.
        while (rem > 0) {
            int cnt = counts2[g2];
            for (; rem > 0 && cnt > 0; rem--, cnt--) {
                assignSlot(g2, pos + SystemUtil.nextRandom(MathUtil.max(1, total - pos - 10)),
                    spawnOrder);
            }
            if (++g2 >= counts2.length) {
                g2 = 0;
            }
        }
        // With random placement, kind 3 lands at or after min(startingCount, total - r4) and
        // retries places already holding kind 3, so it avoids the opening spawns. Otherwise it
        // follows kind 12 in order.
        if (randomSpawn) {
            int start = MathUtil.min(startingCount, total - r4Slots);
            // Place kind 3 at random positions.
            for (int m = 0; m < r4Slots; m++) {
                int slot;
                do {
                    slot = start + SystemUtil.nextRandom(total - start);
                } while (spawnOrder[slot] == 3);
                assignSlot(3, slot, spawnOrder);
            }
        } else {
            // Place kind 3 in order.
            for (int m = 0; m < r4Slots; m++) {
                assignSlot(3, pos, spawnOrder);
                pos++;
            }
        }
        spawnIndex = 0;
    }

    /**
     * Place an element in the specified position; the value it replaces moves to the first free entry.
     */
    private static int assignSlot(int value, int index, int[] slots) {
        // If the overwritten value was -1, writing -1 into the first free place changes nothing.
        // The return value is the place the displaced value moved to.
        int old = slots[index];
        slots[index] = value;
        for (int j = 0; j < slots.length; j++) {
            if (slots[j] == -1) {
                slots[j] = old;
                return j;
            }
        }
        // No free entry.
        return -1;
    }

    /**
     * Returns the next entry of the spawn order.
     */
    public static int nextSpawnSlot() {
        // Builds the order on first use. After the last entry the index returns to 0, so the order
        // repeats.
        if (spawnOrder == null) {
            buildSpawnOrder();
        }
        if (spawnIndex >= spawnOrder.length) {
            spawnIndex = 0;
        }
        return spawnOrder[spawnIndex++];
    }

    public static int getRemainingTargets() {
        // Slots not yet stepped, the same count that the finish test in updateFrame compares with
        // totalSlots.
        return totalSlots - SudokuGame.stepCount;
    }

    public static int getPendingCount() {
        return EntityPool.countList(2);
    }

    public static int getUnitCount() {
        // Adds the start-time openingSpawnsLeft that startGame sets for a play start.
        return EntityPool.countList(2) + openingSpawnsLeft;
    }

    public static void showDialog(int groupId, String text, int delayMs, int holdMs, int slideMode) {
        // Messages are limited to those at or above PopupManager's maximum priority, or at or above
        // 10 while any group-8 object exists. With a positive limit, a lower groupId is dropped;
        // otherwise existing messages are updated with 0 before the new one is added. A limit of 0
        // or less always adds.
        int limit = PopupManager.INSTANCE.getMaxPriority();
        Entity entity = null;
        boolean found;
        while (true) {
            if ((entity = EntityPool.nextInList(entity, popupList.channel)
                ) == null) {
                found = false;
                break;
            }
            if (entity.group == 8) {
                found = true;
                break;
            }
        }
        if (found) {
            limit = 10;
        }
        if (limit > 0) {
            if (groupId < limit) {
                return;
            }
            PopupManager.INSTANCE.updateMessages(0);
        }
        PopupManager.INSTANCE.addMessage(groupId, text, delayMs, holdMs, slideMode);
    }

}
