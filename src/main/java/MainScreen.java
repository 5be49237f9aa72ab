/**
 * Acts as the host's central screen handler: the host calls onBegin, onStep and onEnd as numbered
 * screen states change, onKey and onPointer for input, onUpdate each tick, and onRender or
 * drawLoading to draw. Input handlers turn raw events into action codes, either through
 * MainMenuScreen and SudokuGame or through PointerState virtual buttons, and handleActions maps
 * those codes to screen changes made with CommandRunner push, replace and pop. Static fields hold
 * the state these callbacks share: the current level, volume and sound flag, the remembered
 * looping track and four sound slots, which onBegin state 0 allocates before anything plays.
 * Progress is written by saveProgress and read back in onStep state 0, which must use the same
 * field order.
 */
public final class MainScreen extends CommandRunner implements DataRegistry2, Handler {
    /**
     * Set by the constructor; onBegin states 8 and 14 use it to render the main-menu state into an
     * off-screen image.
     */
    public static MainScreen instance;
    /**
     * Grows by 20 on each onUpdate call and is handed to PointerState.setFrame, so frame values
     * read through PointerState advance in steps of 20.
     */
    public static int tickCounter;
    /**
     * Filled from resource 2 in onBegin state 15 and then parsed into the LevelData behind
     * GameSession.settings.
     */
    public static DataStream levelStream;
    /**
     * Three x,y pairs for the intro entities, scaled in onStep state 0 from a 360 by 640 reference
     * layout.
     */
    private int[] introPositions = new int[6];
    /**
     * Set from string 86 or 87 just before screen 20 is pushed; onBegin state 20 opens it and pops
     * back, so it must be assigned before the push.
     */
    private String pendingUrl;
    /**
     * Laid out in onBegin states 1 and 2 with the text for that state, then centred and drawn in
     * onRender for the same states.
     */
    private TextLayout messageBox = new TextLayout();
    /**
     * Shared by two states: in 8 and 14 it holds the frame at which a direction key last reset the
     * scroll boost; in 9 it holds the frame after which the next repeated selection step may fire.
     */
    private static int keyRepeatTime = 0;
    /**
     * Kept equal to volumeLevel != 0 both on load and whenever the volume is cycled, so the two
     * fields change together.
     */
    public static boolean soundOn = true;
    /**
     * Ranges over 0 to 3. Volume code 3 steps it as 1, 2, 3, 0, 1; applyVolume scales each step to
     * a fraction of 65536.
     */
    public static int volumeLevel = 1;
    /**
     * Sound id of the last looping track started through playTrack, or 0 after a one-shot track or
     * when states 7 and 13 stop the music before restarting it.
     */
    private static int loopingTrack;
    /**
     * Slot handles from SoundPlayer.allocateSlot in onBegin state 0. A carries the music, B the
     * round-end sound 7, C sound 2 and D sound 1. Nothing should play through them before that
     * state has run.
     */
    private static int channelA;
    private static int channelB;
    private static int channelC;
    private static int channelD;
    /**
     * Level replayed by retry and advanced by advanceLevel; starts at 1 and is set to
     * highestUnlocked when saved progress loads.
     */
    private static int currentLevel = 1;
    /**
     * Built from the tables below in the constructor; only delayCurve is evaluated in the shown
     * code, by onUpdate state 9.
     */
    public static SampledCurve difficultyCurve;
    public static SampledCurve speedCurve;
    public static SampledCurve spawnCurve;
    public static SampledCurve damageCurve;
    public static SampledCurve pulseCurve;
    private static SampledCurve delayCurve;
    private static float[] difficultyTable = new float[]{0.0F, 20000.0F, 15000.0F, 10000.0F, 8000.0F, 4000.0F, 2000.0F, 0.0F};
    private static float[] speedTable = new float[]{0.0F, 10.0F, 10.0F, 10.0F, 9.0F, 8.0F, 7.0F, 6.0F, 3.0F, 1.0F, 0.0F};
    private static float[] spawnTable = new float[]{10.0F, 5.0F, 0.0F, 5.0F, 10.0F, 10.0F, 20.0F, 100.0F};
    private static float[] damageTable = new float[]{10.0F, 5.0F, 10.0F, 12.0F, 15.0F, 20.0F, 100.0F, 100.0F};
    private static float[] pulseTable = new float[]{1.0F, 1.0F, 1.0F, 1.0F, 0.9F, 0.6F, 0.3F,
            0.2F, 0.2F, 0.2F, 0.2F, 0.3F, 0.6F, 0.9F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
            0.9F, 0.6F, 0.3F, 0.2F, 0.2F, 0.2F, 0.2F, 0.3F, 0.6F, 0.9F, 1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Values fall from 200 to 30 along the table; state 9 evaluates this curve with the press
     * frame and the press frame plus 1000 as its range and uses the result as the wait before the
     * next repeated step.
     */
    private static float[] delayTable = new float[]{200.0F, 200.0F, 200.0F, 200.0F, 200.0F, 100.0F, 100.0F, 100.0F, 100.0F, 30.0F};
    public static int[] textFonts = new int[]{5, 6};
    public static int[] colorCodes = new int[]{0x52, 0x76, 0x7C, 0x5E};
    /**
     * Starts as SpriteManager(2) for the intro and is replaced in onBegin state 15 by
     * SpriteManager(1) that holds the copied intro entities; drawLoading and onUpdate state 15
     * advance it.
     */
    private static SpriteManager gridManager = new SpriteManager(2);
    /**
     * Start x, start y, end x and end y of the loading bar, filled in onStep state 0 in portrait
     * or flipped coordinates.
     */
    private static int[] progressBarEnds = new int[4];
    /**
     * Set true at the end of onKey and false at the end of onPointer, so it records which kind of
     * input came last.
     */
    public static boolean lastInputWasKey = false;

    /**
     * Sets up global state before any screen runs: the instance reference, flow field, page
     * factory and level arrays first, then the six curves, then default progress (highest unlocked
     * level 1, a 101-bit shown-message set, filled puzzle cells), which onStep state 0 may later
     * overwrite from saved data.
     */
    public MainScreen() {
        instance = this;
        SystemUtil.nextRandom(10000);
        FlowField.initialize();
        DataRegistry.instance = new PageFactory();
        SudokuGame.allocateLevelArrays();
        difficultyCurve = new SampledCurve(difficultyTable);
        speedCurve = new SampledCurve(speedTable);
        spawnCurve = new SampledCurve(spawnTable);
        damageCurve = new SampledCurve(damageTable);
        pulseCurve = new SampledCurve(pulseTable);
        delayCurve = new SampledCurve(delayTable);
        // Defaults for a fresh install; when a matching save record loads, onStep state 0 replaces
        // both levels and re-resets the arrays.
        SudokuGame.highestUnlocked = 1;
        currentLevel = 1;
        SudokuGame.resetLevelArrays();
        // 101 bits to start; loading grows the array only when the saved bit count is larger and
        // never shrinks it.
        PopupManager2.shownMessages = new BitArray(101);
        SudokuGame.fillPuzzleCells();
    }

    /**
     * Loads the sound into channelA on each call, so a new track replaces whatever channelA held.
     * With sound off nothing plays, yet a looping id is still remembered, and replayLoopingTrack
     * will not play it until soundOn is true again.
     */
    private static void playTrack(int sound, boolean loop) {
        if (soundOn) {
            SoundPlayer.loadSound(channelA, sound);
            SoundPlayer.setLoop(channelA, loop);
            SoundPlayer.playSound(channelA);
        }
        // Only looping sounds are remembered, so replayLoopingTrack can replay them later; a one-shot
        // clears the memory.
        loopingTrack = loop ? sound : 0;
    }

    /**
     * Plays whatever channelB holds, which onBegin state 0 loads as non-looping sound 7.
     */
    private static void playRoundEndSound() {
        if (soundOn) SoundPlayer.playSound(channelB);
    }

    /**
     * Replays the remembered sound, which is always a looping one, as a loop again.
     */
    private static void replayLoopingTrack() {
        if (soundOn && loopingTrack > 0) {
            SoundPlayer.loadSound(channelA, loopingTrack);
            SoundPlayer.setLoop(channelA, true);
            SoundPlayer.playSound(channelA);
        }
    }

    /**
     * True selects channelC (sound 2), false channelD (sound 1); nothing happens while sound is
     * off.
     */
    public static void playChannel(boolean first) {
        if (!soundOn) return;
        if (first) SoundPlayer.playSound(channelC);
        else SoundPlayer.playSound(channelD);
    }

    /**
     * Converts the 0 to 3 level to a fixed-point volume: 1 gives (int)(1/3 * 65536) = 21845, 2
     * gives 43690, 3 gives 65536, and 0 gives 0. All four slots get the same value.
     */
    private static void applyVolume() {
        SoundPlayer.setVolume(channelA, (int)(volumeLevel / 3.0f * 65536.0f));
        SoundPlayer.setVolume(channelB, (int)(volumeLevel / 3.0f * 65536.0f));
        SoundPlayer.setVolume(channelC, (int)(volumeLevel / 3.0f * 65536.0f));
        SoundPlayer.setVolume(channelD, (int)(volumeLevel / 3.0f * 65536.0f));
    }

    /**
     * Used when the app is interrupted (events 18 and 24) and when the volume is cycled to 0;
     * loopingTrack is left as it was.
     */
    private static void stopChannels() {
        SoundPlayer.stopSound(channelA);
        SoundPlayer.stopSound(channelB);
        SoundPlayer.stopSound(channelC);
        SoundPlayer.stopSound(channelD);
    }

    /**
     * Called on a state change. The 12-to-13 transition is handled first and returns, so the
     * switch below never runs for it. Every state except 20 then marks its resources in use at the
     * end.
     */
    public final int onStep(int state, int fromState, int event) {
        // Each transition first points drawing at the screen, resets pointer tracking, clears
        // resource use and marks owner 1 and the first font, before any state-specific work.
        ScreenGraphics.setTarget(0);
        PointerTracker.reset();
        clearResourceUse();
        useResources(1);
        useFirstFont();
        // The pause state 13 regained from dialog 12: event 4 pops and replaces with the main-menu
        // state 7, while event 7 pops, clears roundWon and restarts currentLevel.
        if (fromState == 12 && state == 13) {
            if (event == 4) {
                CommandRunner.popScreen(0);
                CommandRunner.replaceScreen(7);
            }
            if (event == 7) {
                CommandRunner.popScreen(0);
                GameSession.roundWon = false;
                enterLevel(currentLevel);
            }
            return 0;
        }
        // States 0, 1 and 2 return inside the switch, so like 20 they skip the resource marking
        // after it.
        switch (state) {
            case 0: {
                // A landscape target switches the renderer to the flipped layout, which uses its
                // own progress bar coordinates below.
                if (ScreenGraphics.getTargetWidth() > ScreenGraphics.getTargetHeight()) {
                    MapRenderer.flipped = true;
                } else {
                    MapRenderer.flipped = false;
                }
                // Portrait bar ends come from MapRenderer scaling of 52,485 and 310,485; the
                // flipped branch below replaces them with values from a 320 by 240 reference.
                progressBarEnds[0] = MapRenderer.scaleByWidth(52);
                progressBarEnds[1] = MapRenderer.scaleByHeight(485);
                progressBarEnds[2] = MapRenderer.scaleByWidth(310);
                progressBarEnds[3] = MapRenderer.scaleByHeight(485);
                // Multiplication comes before the integer division: on a 360 by 640 target the
                // pairs are exactly 190,447, 270,447 and 230,525, and on a 720-wide target the
                // first x becomes 190 * 720 / 360 = 380.
                this.introPositions[0] = 190 * ScreenGraphics.getTargetWidth() / 360;
                this.introPositions[1] = 447 * ScreenGraphics.getTargetHeight() / 640;
                this.introPositions[2] = 270 * ScreenGraphics.getTargetWidth() / 360;
                this.introPositions[3] = 447 * ScreenGraphics.getTargetHeight() / 640;
                this.introPositions[4] = 230 * ScreenGraphics.getTargetWidth() / 360;
                this.introPositions[5] = 525 * ScreenGraphics.getTargetHeight() / 640;
                if (MapRenderer.getFlipped()) {
                    // Example for a 480 by 320 flipped target: start x is 77 * 480 / 320 = 115 and
                    // y is 178 * 320 / 240 = 237.
                    progressBarEnds[0] = 77 * ScreenGraphics.getTargetWidth() / 320;
                    progressBarEnds[1] = 178 * ScreenGraphics.getTargetHeight() / 240;
                    progressBarEnds[2] = 245 * ScreenGraphics.getTargetWidth() / 320;
                    progressBarEnds[3] = 178 * ScreenGraphics.getTargetHeight() / 240;
                }
                gridManager.reset();
                // The three intro entities go into pool list 2, which drawProgressBar and onBegin
                // state 15 walk; intData[0] is set to 0, 0 and 2.
                Entity firstEntity = EntityPool.create(1, 2);
                firstEntity.position[0] = this.introPositions[0];
                firstEntity.position[1] = this.introPositions[1];
                firstEntity.intData[0] = 0;
                // A negative age probably delays when the three intro entities appear; the values
                // above give their positions from introPositions.
                firstEntity.age = -800;
                firstEntity.state = 1;
                Entity secondEntity = EntityPool.create(1, 2);
                secondEntity.position[0] = this.introPositions[2];
                secondEntity.position[1] = this.introPositions[3];
                secondEntity.intData[0] = 0;
                secondEntity.age = -800;
                secondEntity.state = 1;
                Entity thirdEntity = EntityPool.create(1, 2);
                thirdEntity.position[0] = this.introPositions[4];
                thirdEntity.position[1] = this.introPositions[5];
                thirdEntity.intData[0] = 2;
                thirdEntity.age = -800;
                thirdEntity.state = 1;
                MainMenuScreen.stepWave();
                // Restore saved progress; a missing record or another version gets written anew
                int loaded;
                DataStream dataStream;
                // loadState fills the stream; a false result or any version tag other than the one
                // saveProgress writes leaves loaded at 0. saveProgress writes the tag as a var-int
                // length and var-int characters, so readString must consume exactly that form for
                // the ints after it to line up.
                if (!Countdown.loadState(dataStream = new DataStream((byte) 0))) {
                    loaded = 0;
                } else if ("Exclusion_1.0.3_81".compareTo(dataStream.readString()) != 0) {
                    loaded = 0;
                } else {
                    SudokuGame.resetLevelArrays();
                    SudokuGame.highestUnlocked = dataStream.readInt();
                    // Play resumes at the highest unlocked level, not at whatever level was
                    // current before the save.
                    currentLevel = SudokuGame.highestUnlocked;
                    SudokuGame.pictureCellsShown = dataStream.readInt();
                    SudokuGame.pictureCellsEarned = dataStream.readInt();
                    volumeLevel = dataStream.readInt();
                    if (volumeLevel == 0) soundOn = false;
                    else soundOn = true;
                    int cell = 0;
                    // 81 levels with seven ints each, 567 ints in all, in the same order
                    // saveProgress writes them.
                    while (cell < 81) {
                        SudokuGame.levelMinCorrect[cell] = dataStream.readInt();
                        SudokuGame.levelMinWrong[cell] = dataStream.readInt();
                        SudokuGame.levelMaxPoints[cell] = dataStream.readInt();
                        SudokuGame.levelBestTimes[cell] = dataStream.readInt();
                        SudokuGame.levelScores[cell] = dataStream.readInt();
                        SudokuGame.levelMaxInitial[cell] = dataStream.readInt();
                        SudokuGame.levelRecords[cell] = dataStream.readInt();
                        ++cell;
                    }
                    BitArray bitArray = PopupManager2.shownMessages;
                    // Each of the three trailing counts defaults to 0 when fewer than 4 bytes
                    // remain, so a record that ends after the level data leaves no messages marked
                    // and an empty puzzle state.
                    int size = dataStream.remaining() >= 4 ? dataStream.readInt() : 0;
                    if (size > bitArray.length) {
                        bitArray.resize(size);
                    }
                    // Cleared after any resize and before the words load, so bits past the saved
                    // words stay 0.
                    bitArray.clearAll();
                    int wordCount = dataStream.remaining() >= 4 ? dataStream.readInt() : 0;
                    int word = 0;
                    // Words are read without checking remaining(), so the saved word count must
                    // not exceed what the array holds.
                    while (word < wordCount) {
                        bitArray.words[word] = dataStream.readInt();
                        ++word;
                    }
                    IntList intList = SudokuGame.puzzleState;
                    intList.clear();
                    int listSize = dataStream.remaining() >= 4 ? dataStream.readInt() : 0;
                    int entry = 0;
                    // Stops at the stored count or when fewer than 4 bytes remain, whichever comes
                    // first, so a cut-off list loads shorter instead of failing.
                    while (entry < listSize && dataStream.remaining() >= 4) {
                        intList.add(dataStream.readInt());
                        ++entry;
                    }
                    loaded = 1;
                }
                // With no usable record the in-memory defaults are written at once, so the next
                // start finds a record with the current tag.
                if (loaded == 0) {
                    MainScreen.saveProgress();
                }
                return 0;
            }
            // Nothing to set up on a transition into states 1 and 2; onBegin prepares their text.
            case 1: 
            case 2: {
                return 0;
            }
            // enterLevel replaces the screen with 3, so this state only resets the view and
            // steering and routes on: the tutorial stage goes straight to 17, every other stage to
            // 16, whose onBegin shows the stage intro text.
            case 3: {
                MainScreen.resetView();
                Steering.reset();
                if (MainScreen.isTutorialStage()) {
                    CommandRunner.replaceScreen(17);
                    break;
                }
                CommandRunner.replaceScreen(16);
                break;
            }
            // On the tutorial stage the result screen moves on immediately through restoreLevel to
            // the highest unlocked level.
            case 6: {
                if (MainScreen.isTutorialStage()) {
                    restoreLevel();
                }
                break;
            }
            case 7: {
                // Progress is saved before the exit request so nothing made during this session is
                // lost.
                if (event == 6) {
                    MainScreen.saveProgress();
                    SystemUtil.requestExit();
                    break;
                }
                // pendingUrl must be set before pushing 20 because onBegin state 20 reads it.
                if (event == 7) {
                    this.pendingUrl = ResourceLoader.getString(86);
                    CommandRunner.pushScreen(20);
                }
                break;
            }
            case 10: {
                if (event == 7) {
                    this.pendingUrl = ResourceLoader.getString(87);
                    CommandRunner.pushScreen(20);
                }
                break;
            }
            case 17: {
                // Setup runs only when play begins from the intro state 16 or on the tutorial
                // stage; for example, returning to 17 from pause 13 on stage 5 breaks here and
                // keeps the running session.
                if (fromState != 16 && !MainScreen.isTutorialStage()) break;
                // A result still pending from the previous level is committed before the next
                // level opens.
                if (SudokuGame.pendingRecord) SudokuGame.commitLevel(false);
                SudokuGame.openLevel(GameSession.playState);
                SpriteUtil.resetSprites();
                PopupManager.INSTANCE.updateMessages(0);
                // Stage 0 shows none of the hints below.
                if (GameSession.playState == 0) break;
                // Each hint is gated by markShown on its message id. The first message points at
                // the first list-2 entity; the second sits at the midpoint of the first two.
                if (GameSession.playState == 1 && PopupManager2.markShown(214)) {
                    int[][] points = new int[2][2];
                    Entity entity = null;
                    int index = 0;
                    while (index < 2) {
                        // If fewer than two list-2 entities exist, the missing slot keeps 0,0 and
                        // the midpoint below is pulled toward the origin.
                        if ((entity = EntityPool.nextInList(entity, 2)) != null) {
                            int axis = 0;
                            while (axis < 2) {
                                points[index][axis] = (int)entity.position[axis];
                                ++axis;
                            }
                        }
                        ++index;
                    }
                    PopupManager2.addMessage(points[0][0], points[0][1], 214, 3500, 1000);
                    SudokuGame.setMessageTime(3500, 1000);
                    // Addition binds tighter than >>, so each coordinate is (a + b) / 2: entities
                    // at x 100 and 300 put the message at x 200.
                    PopupManager2.addMessage(points[0][0] + points[1][0] >> 1, points[0][1] + points[1][1] >> 1, 215, 7000, 4000);
                }
                // Each later hint in this block clears the message queue first, so when more than
                // one qualifies on the same entry, only the last one added here stays queued.
                if (GameSession.playState >= 5) {
                    int messageY = MapRenderer.layoutOffsets[4];
                    if (PopupManager2.markShown(205)) {
                        PopupManager2.clearMessages();
                        PopupManager2.addMessage(MapRenderer.layoutOffsets[2], messageY, 205, 7500, 1000);
                        SudokuGame.setMessageTime(7500, 1000);
                    }
                    if (GameSession.timeLimit > 0 && PopupManager2.markShown(207)) {
                        PopupManager2.clearMessages();
                        PopupManager2.addMessage(MapRenderer.layoutOffsets[0], messageY, 207, 7500, 1000);
                        SudokuGame.setMessageTime(7500, 1000);
                    }
                    if (GameSession.lineLimit > 0 && PopupManager2.markShown(206)) {
                        PopupManager2.clearMessages();
                        PopupManager2.addMessage(MapRenderer.layoutOffsets[1], messageY, 206, 7500, 1000);
                        SudokuGame.setMessageTime(7500, 1000);
                    }
                }
                if (GameSession.targetBoxMode == 2 && PopupManager2.markShown(232)) {
                    PopupManager2.clearMessages();
                    int slot = 0;
                    // Scans all 17 slots and places the hint at the centre of the first active
                    // one, bounds being x, y, width, height: bounds 40,60,100,50 give 40 + 50 = 90
                    // and 60 + 25 = 85.
                    while (slot < 17) {
                        if (SlotTable2.slots[slot].active) {
                            PopupManager2.addMessage(SlotTable2.slots[slot].bounds[0] + (SlotTable2.slots[slot].bounds[2] >> 1), SlotTable2.slots[slot].bounds[1] + (SlotTable2.slots[slot].bounds[3] >> 1), 232, 8000, 0);
                            break;
                        }
                        ++slot;
                    }
                }
                // The control hint sits at the centre of MapRenderer.rectBounds, computed the same
                // way as the slot centre above.
                if (GameSession.controlMode > 0 && PopupManager2.markShown(230)) {
                    PopupManager2.addMessage(MapRenderer.rectBounds[0] + (MapRenderer.rectBounds[2] >> 1), MapRenderer.rectBounds[1] + (MapRenderer.rectBounds[3] >> 1), 230, 7500, 0);
                }
                break;
            }
            case 18: {
                PopupManager2.clearMessages();
                // A win shows the stage's own text 237 + playState, or string 318 when that text
                // is empty; each lasts 75 per character, capped at 3000. A 30-character text lasts
                // 2250, a 50-character one 3000. A loss shows the status message for 4000.
                if (GameSession.roundWon) {
                    if (ResourceLoader.getString(237 + GameSession.playState).length() != 0) {
                        int duration = MathUtil.min(3000, ResourceLoader.getString(237 + GameSession.playState).length() * 75);
                        GameSession.showDialog(20, ResourceLoader.getString(237 + GameSession.playState), 500, duration, 0);
                    } else {
                        int duration = MathUtil.min(3000, ResourceLoader.getString(318).length() * 75);
                        GameSession.showDialog(20, ResourceLoader.getString(318), 500, duration, 0);
                    }
                    if (SudokuGame.initialCount > 0) playRoundEndSound();
                    else playRoundEndSound();
                } else GameSession.showDialog(20, GameSession.statusMessage, 500, 4000, 0);
                // A longer hold threshold than the 600 set on entering state 16.
                PointerState.setHoldThreshold(1200);
                break;
            }
            case 20: {
                // Releases the same resource owners that the other states use below, so leaving
                // through 20 frees them.
                ResourcePool.release(14);
                ResourcePool.release(15);
                ResourcePool.release(6);
                ResourcePool.release(2);
                ResourcePool.release(3);
                ResourcePool.release(13);
                ResourcePool.release(5);
                ResourcePool.release(9);
                ResourcePool.release(10);
                ResourcePool.release(11);
                ResourcePool.release(12);
                ResourcePool.release(7);
                ResourcePool.release(8);
                ResourcePool.release(4);
                return 0;
            }
            default:
                break;
        }
        if (state != 20) {
            useResources(14);
            useResources(15);
            useResources(6);
            // In state 15, owners 2 and 3 are used twice, once here and once just after.
            if (state == 15) {
                useResources(2);
                useResources(3);
            }
            useResources(13);
            useResources(2);
            useResources(3);
            useResources(5);
            useResources(9);
            useResources(10);
            useResources(11);
            useResources(12);
            useResources(7);
            useResources(8);
            useResources(4);
        }
        return 0;
    }

    /**
     * Cleanup run as a state ends; only states 8, 10, 13 and 14 do anything.
     */
    public final void onEnd(int state) {
        switch (state) {
            case 0: {
                return;
            }
            case 8: 
            case 14: {
                // In the flipped layout the image onBegin created for this screen is released and
                // the handle zeroed so updateMap rebuilds the map; in portrait the handle is kept.
                if (MapRenderer.getFlipped()) {
                    ScreenGraphics.releaseImage(MapRenderer.mapHandle);
                    MapRenderer.mapHandle = 0;
                    MapRenderer.updateMap();
                    return;
                }
                break;
            }
            case 10: {
                // The handle is released only when one exists, and is zeroed and the map rebuilt
                // either way.
                if (MapRenderer.mapHandle != 0) {
                    ScreenGraphics.releaseImage(MapRenderer.mapHandle);
                }
                ScreenGraphics.setTarget(0);
                MapRenderer.mapHandle = 0;
                MapRenderer.updateMap();
                return;
            }
            case 13: {
                // Leaving pause discards a pending pointer release, marks the game not ready and
                // resumes the remembered looping track; onAppEvent does the same on resume events
                // 19 and 23.
                PointerState.consumeReleased();
                GameSession.gameReady = false;
                MainScreen.replayLoopingTrack();
                break;
            }
            default:
                break;
        }
    }

    public final void onBegin(int state) {
        // The slot cache is cleared on every state entry, before the state-specific setup.
        SlotCache.clearCache();
        switch (state) {
            case 0: {
                // The four sound slots are allocated once here, on entry to the first state; every
                // later play, stop or volume call uses these handles.
                channelA = SoundPlayer.allocateSlot();
                SoundPlayer.loadSound(channelA, 3);
                channelB = SoundPlayer.allocateSlot();
                SoundPlayer.loadSound(channelB, 7);
                SoundPlayer.setLoop(channelB, false);
                channelC = SoundPlayer.allocateSlot();
                SoundPlayer.loadSound(channelC, 2);
                SoundPlayer.setLoop(channelC, false);
                channelD = SoundPlayer.allocateSlot();
                SoundPlayer.loadSound(channelD, 1);
                SoundPlayer.setLoop(channelD, false);
                if (soundOn) {
                    SoundPlayer.loadSound(channelB, 7);
                    SoundPlayer.setLoop(channelB, false);
                }
                MapRenderer.initialize();
                // Pushes the loading intro, state 15, which parses level data and after 2000
                // elapsed enters the tutorial stage.
                CommandRunner.pushScreen(15);
                return;
            }
            case 1: 
            case 2: {
                this.messageBox.reset();
                this.messageBox.setFont(1);
                // State 1 shows text 81 and state 2 text 83, laid out at four fifths of the target
                // width: (360 << 2) / 5 = 288 for a 360-wide target.
                int textId = state == 1 ? 81 : 83;
                DialogRenderer.parseMarkupWithImages(this.messageBox, ResourceLoader.getString(textId), null, null);
                this.messageBox.layout((ScreenGraphics.getTargetWidth() << 2) / 5, false);
                return;
            }
            case 3: {
                MainScreen.resetView();
                return;
            }
            case 6: {
                // A lost round sets MainMenuScreen.resultSlot to 1 before the result layout is
                // built.
                if (!GameSession.roundWon) MainMenuScreen.resultSlot = 1;
                MainScreen.playTrack(4, true);
                SudokuGame.buildLayout();
                break;
            }
            case 7: 
            case 13: {
                PointerState.consumeReleased();
                MainMenuScreen.startMenu();
                // Music restarts only when track 4 is not already the looping track, so moving
                // between menu and pause keeps the same loop running; otherwise channels A and B
                // stop and track 4 starts as a loop.
                if (loopingTrack != 4) {
                    SoundPlayer.stopSound(MainScreen.channelA);
                    SoundPlayer.stopSound(MainScreen.channelB);
                    loopingTrack = 0;
                    MainScreen.playTrack(4, true);
                }
                return;
            }
            case 8: {
                // Both 8 and 14 render the main-menu state 7 into MapRenderer.mapHandle as a
                // backdrop; in the flipped layout a fresh image sized to the target replaces the
                // old one first.
                MainMenuScreen.initScreen(84);
                if (MapRenderer.getFlipped()) {
                    ScreenGraphics.releaseImage(MapRenderer.mapHandle);
                    MapRenderer.mapHandle = ScreenGraphics.createImage(ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
                }
                // Drawing goes to the backdrop image until resetState; onEnd for these states
                // releases the flipped image.
                ScreenGraphics.setTarget(MapRenderer.mapHandle);
                MainScreen.instance.onRender(7);
                MapRenderer.endFrame();
                ScreenGraphics.resetState();
                return;
            }
            case 9: {
                // The level wheel opens scrolled to the current level.
                MainMenuScreen.setScrollPosition(currentLevel);
                MainMenuScreen.startMenu();
                return;
            }
            case 10: {
                MainMenuScreen.startMenu();
                MainMenuScreen.enterGame();
                MainScreen.playTrack(5, true);
                return;
            }
            case 14: {
                MainMenuScreen.initScreen(85);
                if (MapRenderer.getFlipped()) {
                    ScreenGraphics.releaseImage(MapRenderer.mapHandle);
                    MapRenderer.mapHandle = ScreenGraphics.createImage(ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
                }
                ScreenGraphics.setTarget(MapRenderer.mapHandle);
                MainScreen.instance.onRender(7);
                MapRenderer.endFrame();
                ScreenGraphics.resetState();
                return;
            }
            case 15: {
                // Keep copies of the intro entities; they are re-added after the map loads
                Entity[] entities = new Entity[EntityPool.countList(2)];
                Entity entity = null;
                int entityCount = 0;
                ParticleSystem.init();
                while ((entity = EntityPool.nextInList(entity, 2)) != null) {
                    entities[entityCount] = new Entity();
                    entities[entityCount].intData[0] = entity.intData[0];
                    entities[entityCount].position[0] = entity.position[0];
                    entities[entityCount].position[1] = entity.position[1];
                    ++entityCount;
                }
                // Resource 2 is loaded into levelStream, which this state reads directly as the
                // level data.
                BitMask.writeResource(levelStream = new DataStream((byte) 0), 2);
                DataStream dataStream = levelStream;
                LevelData levelData = new LevelData();
                levelData.allocate(0);
                // After the opening marker come a section count and, per section, name, title, an
                // int and an entry count; each entry holds key, label, int, a type byte, a length
                // byte and a payload chosen by the type.
                if (dataStream.readInt() == 679562) {
                    int sectionCount = dataStream.readInt();
                    levelData.allocate(sectionCount);
                    int section = 0;
                    while (section < sectionCount) {
                        String name = dataStream.readString();
                        String title = dataStream.readString();
                        int count = dataStream.readInt();
                        int entryCount = dataStream.readInt();
                        levelData.names[section] = name;
                        levelData.values[section] = title;
                        levelData.codes[section] = count;
                        levelData.keyStrings[section] = new String[entryCount];
                        levelData.stringTable[section] = new String[entryCount];
                        levelData.byteData[section] = new byte[entryCount];
                        levelData.objectData[section] = new Object[entryCount];
                        levelData.intData[section] = new int[entryCount];
                        int entry = 0;
                        while (entry < entryCount) {
                            String key = dataStream.readString();
                            String label = dataStream.readString();
                            int value = dataStream.readInt();
                            levelData.keyStrings[section][entry] = key;
                            levelData.stringTable[section][entry] = label;
                            levelData.intData[section][entry] = value;
                            // Type and length are signed bytes, so a payload can hold at most 127
                            // items; types other than 1, 2 and 3 carry no payload and leave
                            // objectData null for that entry.
                            byte type = dataStream.readByte();
                            byte length = dataStream.readByte();
                            levelData.byteData[section][entry] = type;
                            if (type == 1) {
                                int[] ints = new int[length];
                                int k = 0;
                                while (k < length) {
                                    ints[k] = dataStream.readInt();
                                    ++k;
                                }
                                levelData.objectData[section][entry] = ints;
                            } else if (type == 2) {
                                float[] floats = new float[length];
                                int k = 0;
                                while (k < length) {
                                    // Floats are stored as their raw IEEE bit patterns, so
                                    // 0x3F800000 reads back as 1.0.
                                    floats[k] = Float.intBitsToFloat(dataStream.readInt());
                                    ++k;
                                }
                                levelData.objectData[section][entry] = floats;
                            } else if (type == 3) {
                                String[] strings = new String[length];
                                int k = 0;
                                while (k < length) {
                                    strings[k] = dataStream.readString();
                                    ++k;
                                }
                                levelData.objectData[section][entry] = strings;
                            }
                            ++entry;
                        }
                        ++section;
                    }
                }
                // Data without the closing marker is discarded
                if (dataStream.readInt() != 15537926) {
                    levelData.allocate(0);
                }
                // Settings are built even when parsing produced zero sections; register later
                // hands this object to the ConfigData named cfg.
                GameSession.settings = new ConfigReader(levelData);
                GameSession.worldMap = new NamedAsset("map");
                new SlotTable2();
                MainScreen.resetView();
                // Copies are tagged with intData[0] = 3 and given to the new manager, while the
                // originals stay in pool list 2.
                gridManager = new SpriteManager(1);
                int[][] anchors = new int[2][2];
                anchors[0][0] = 52;
                anchors[0][1] = 485;
                anchors[1][0] = 310;
                anchors[1][1] = 485;
                int index = 0;
                while (index < entityCount) {
                    Entity copy = entities[index];
                    copy.intData[0] = 3;
                    gridManager.add(copy);
                    // Adding 0.5 before the cast rounds non-negative coordinates to the nearest
                    // pixel.
                    int burstX = (int)(copy.position[0] + 0.5);
                    int burstY = (int)(copy.position[1] + 0.5);
                    // In the flipped layout with flipping enabled the point is rotated: y becomes
                    // x and x becomes target height minus y, so on a 360-high target 100,50
                    // becomes 310,100.
                    if (MapRenderer.getFlipped() && MapRenderer.flipEnabled) {
                        int oldY = burstY;
                        burstY = burstX;
                        burstX = ScreenGraphics.getTargetHeight() - oldY;
                    }
                    ParticleSystem.spawnBurst(burstX, burstY, ParticleSystem.colors[SpriteUtil.getType(copy)]);
                    ++index;
                }
                // The saved volume is applied here, after the slots from state 0 exist.
                MainScreen.applyVolume();
                return;
            }
            case 16: {
                MainScreen.resetView();
                // Unlike state 18 the duration is not capped: 75 per character of text 124 +
                // playState.
                int duration = ResourceLoader.getString(124 + GameSession.playState).length() * 75;
                GameSession.showDialog(1, ResourceLoader.getString(124 + GameSession.playState), 0, duration, 200);
                PointerState.setHoldThreshold(600);
                if (!MainScreen.isTutorialStage()) {
                    // Regular stages start looping track 6; the tutorial stage breaks out without
                    // changing the music.
                    MainScreen.playTrack(6, true);
                    return;
                }
                break;
            }
            case 17: {
                if (MainScreen.isTutorialStage()) {
                    MainScreen.resetView();
                    // A one-shot track, so loopingTrack becomes 0 and a later resume replays
                    // nothing.
                    MainScreen.playTrack(3, false);
                    return;
                }
                break;
            }
            case 20: {
                // The URL is opened and screen 20 popped at once, so it is never drawn.
                SystemUtil.openUrl(this.pendingUrl);
                CommandRunner.popScreen();
                return;
            }
            default:
                break;
        }
    }

    public final void onAppEvent(int state, int event) {
        // Events 18 and 24 silence all channels and, during play states 16, 17 and 19, push pause
        // 13; events 19 and 23 resume as leaving pause does.
        switch (event) {
            case 18:
            case 24: {
                MainScreen.stopChannels();
                switch (state) {
                    case 16: 
                    case 17: 
                    case 19: {
                        CommandRunner.pushScreen(13);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 19: 
            case 23: {
                PointerState.consumeReleased();
                GameSession.gameReady = false;
                MainScreen.replayLoopingTrack();
                break;
            }
            default:
                break;
        }
    }

    public final void onSizeChanged(int state) {
        // Orientation is rechecked and the map renderer reinitialised before each state relays its
        // own layout.
        ScreenGraphics.setTarget(0);
        if (ScreenGraphics.getTargetWidth() > ScreenGraphics.getTargetHeight()) {
            MapRenderer.flipped = true;
        } else {
            MapRenderer.flipped = false;
        }
        MapRenderer.initialize();
        switch (state) {
            case 4: {
                // State 4 stays while the target is wider than tall and pops with 1 otherwise; a
                // landscape target can never be 360 by 640, so the second test does not change the
                // result.
                if (ScreenGraphics.getTargetWidth() > ScreenGraphics.getTargetHeight() && (ScreenGraphics.getTargetWidth() != 360 || ScreenGraphics.getTargetHeight() != 640)) {
                    break;
                }
                CommandRunner.popScreen(1);
                break;
            }
            case 6: {
                // The result layout is rebuilt for the new size.
                SudokuGame.buildLayout();
                break;
            }
            case 7: 
            case 9: 
            case 13: {
                MainMenuScreen.startMenu();
                break;
            }
            case 8: {
                MainMenuScreen.initScreen(84);
                break;
            }
            case 10: {
                MainMenuScreen.startMenu();
                MainMenuScreen.loadBackground();
                break;
            }
            case 12: {
                MainMenuScreen.layoutDialog();
                break;
            }
            case 14: {
                MainMenuScreen.initScreen(85);
                break;
            }
            case 16: 
            case 17: 
            case 19: {
                GameSession.refreshTargets();
                break;
            }
            default:
                break;
        }
        // Drawing target and pointer tracking are reset last, after every relayout.
        ScreenGraphics.setTarget(0);
        PointerTracker.reset();
    }

    public final void onKey(int state, int event, int action) {
        int selectPressed = 0;
        // Select counts as pressed only for event 48 with action 5 or 10; states 1 and 2 exit on
        // it.
        if (event == 48) {
            if (action == 5 || action == 10) {
                selectPressed = 1;
            }
        }
        // Events 50 and 51 return before KeyState is updated, so they reach no state and leave
        // lastInputWasKey unchanged.
        if (event == 50) {
            return;
        }
        if (event == 51) {
            return;
        }
        // Key state is updated first, so the isDown checks below already see this event.
        KeyState.setKeyState(event, action);
        switch (state) {
            case 1: 
            case 2: {
                if (selectPressed != 0) {
                    SystemUtil.requestExit();
                }
                break;
            }
            case 6: {
                MainScreen.handleActions(state, MainMenuScreen.handleResultKey(event, action));
                break;
            }
            case 7: {
                MainScreen.handleActions(state, MainMenuScreen.handleMainMenuKey(event, action));
                break;
            }
            case 8: 
            case 14: {
                MainScreen.handleActions(state, MainMenuScreen.getPageKeyAction());
                break;
            }
            case 9: {
                MainScreen.handleActions(state, MainMenuScreen.getWheelKeyAction());
                break;
            }
            case 10: {
                MainScreen.handleActions(state, MainMenuScreen.handlePictureKey(event, action));
                break;
            }
            case 12: {
                MainScreen.handleActions(state, MainMenuScreen.getConfirmKeyAction());
                break;
            }
            case 13: {
                MainScreen.handleActions(state, MainMenuScreen.handlePauseKey(event, action));
                break;
            }
            case 16: 
            case 17: 
            case 19: {
                if (state == 16) {
                    // In the intro state a virtual button 51 is held while key 5 or 10 is down;
                    // its release stamps lastStartTick and starts play in 17.
                    PointerState.onPointerSimple(51, 2, KeyState.isDown(5) || KeyState.isDown(10));
                    if (PointerState.getReleasedId() == 51) {
                        GameSession.lastStartTick = GameSession.elapsedTicks;
                        CommandRunner.replaceScreen(17);
                    }
                }
                // While a popup is shown, keys drive only button 52 and none of the buttons after
                // this.
                if (SudokuGame.isPopupShown()) {
                    PointerState.onPointerSimple(52, 2, KeyState.isDown(5) || KeyState.isDown(10) || KeyState.isDown(11));
                    break;
                }
                // On the tutorial stage keys 10 and 11 both feed button 7, whose release returns
                // to the menu state 7.
                if (MainScreen.isTutorialStage()) {
                    PointerState.onPointerSimple(7, 4, KeyState.isDown(10));
                    PointerState.onPointerSimple(7, 8, KeyState.isDown(11));
                    if (PointerState.getReleasedId() == 7) {
                        CommandRunner.replaceScreen(7);
                    }
                    break;
                }
                // Elsewhere key 10 feeds button 56 and key 11 button 13; releasing 13 pushes pause
                // 13.
                PointerState.onPointerSimple(56, 4, KeyState.isDown(10));
                PointerState.onPointerSimple(13, 8, KeyState.isDown(11));
                if (PointerState.getReleasedId() == 13) {
                    CommandRunner.pushScreen(13);
                }
                break;
            }
            case 18: {
                // Keys 5, 10 or 11 feed button 51 in the round-end state; its release replaces it
                // with result state 6.
                PointerState.onPointerSimple(51, 2, KeyState.isDown(5) || KeyState.isDown(10) || KeyState.isDown(11));
                if (PointerState.getReleasedId() == 51) {
                    CommandRunner.replaceScreen(6);
                }
                break;
            }
            default:
                break;
        }
        lastInputWasKey = true;
    }

    /**
     * Turns an action code from an input handler into screen changes for the given state; codes
     * not listed for a state do nothing, including -1 in dialog state 12.
     */
    private static void handleActions(int state, int code) {
        // Result screen: 1 advances and plays the next level, 2 retries the same one, 53 returns
        // to the menu after advancing only on a win, and 4 pushes state 10.
        if (state == 6) {
            if (code == 1) {
                advanceLevel();
                enterLevel(currentLevel);
            }
            if (code == 2) {
                GameSession.roundWon = false;
                enterLevel(currentLevel);
            }
            if (code == 53) {
                if (GameSession.roundWon) {
                    advanceLevel();
                }
                CommandRunner.replaceScreen(7);
            }
            if (code == 4) {
                CommandRunner.pushScreen(10);
            }
        }
        if (state == 13) {
            // In pause, 2 and 54 open dialog 12 with different texts; the dialog's pop code comes
            // back through the 12-to-13 branch of onStep.
            if (code == 1) CommandRunner.popScreen(5);
            if (code == 2) {
                MainMenuScreen.showDialog(ResourceLoader.getString(108), 7);
                CommandRunner.pushScreen(12);
            }
            if (code == 3) {
                // Prefix increment then modulo: level 3 becomes 4 % 4 = 0, which turns sound off
                // and stops all channels; level 0 becomes 1, which turns it back on, applies the
                // volume and restarts track 4.
                volumeLevel = ++volumeLevel % 4;
                if (volumeLevel == 0) {
                    soundOn = false;
                } else soundOn = true;
                if (soundOn) {
                    applyVolume();
                    playTrack(4, true);
                } else stopChannels();
            }
            if (code == 54) {
                MainMenuScreen.showDialog(ResourceLoader.getString(105), 4);
                CommandRunner.pushScreen(12);
            }
        }
        if (state == 7) {
            // Main menu: 1 continues at the highest unlocked level, 2 opens the level wheel 9, and
            // 5 and 9 open the two scroll pages 8 and 14.
            if (code == 1) {
                restoreLevel();
            }
            if (code == 2) {
                CommandRunner.replaceScreen(9);
            }
            if (code == 3) {
                volumeLevel = ++volumeLevel % 4;
                if (volumeLevel == 0) {
                    soundOn = false;
                } else soundOn = true;
                if (soundOn) {
                    applyVolume();
                    playTrack(4, true);
                } else stopChannels();
            }
            if (code == 8) {
                CommandRunner.pushScreen(10);
            }
            if (code == 5) {
                CommandRunner.replaceScreen(8);
            }
            if (code == 9) {
                CommandRunner.replaceScreen(14);
            }
            if (code == 7) {
                MainMenuScreen.showDialog(ResourceLoader.getString(106), 7);
                CommandRunner.pushScreen(12);
            }
            if (code == 54) {
                MainMenuScreen.showDialog(ResourceLoader.getString(104), 6);
                CommandRunner.pushScreen(12);
            }
            // Starts the tutorial stage 0 as the loading state does, without changing
            // currentLevel.
            if (code == 53) {
                GameSession.initLabelPanels();
                enterLevel(0);
            }
        }
        if (state == 8 || state == 14) {
            if (code == 54) {
                CommandRunner.replaceScreen(7);
            }
        }
        if (state == 12) {
            // Dialog state 12 pops with the chosen code, handing it back to the screen below.
            if (code != -1) {
                CommandRunner.popScreen(code);
            }
        }
        if (state == 10) {
            if (code == 2) CommandRunner.popScreen();
            if (code == 6) {
                MainMenuScreen.showDialog(ResourceLoader.getString(107), 7);
                CommandRunner.pushScreen(12);
            }
        }
        if (state == 9) {
            if (code == 1) {
                // The wheel index is zero-based, so index 0 selects level 1; the choice also
                // becomes currentLevel.
                int index = MainMenuScreen.getSelectedIndex() + 1;
                currentLevel = index;
                enterLevel(index);
            }
            if (code == 54) {
                CommandRunner.replaceScreen(7);
            }
        }
    }

    public final void onPointer(int state, int type, int x, int y) {
        // Every pointer event goes to PointerTracker first, then to the handler for the current
        // state.
        PointerTracker.handleEvent(type, x, y);
        if (state == 6) {
            MainScreen.handleActions(state, SudokuGame.handleInput(type, x, y));
        }
        if (state == 13) {
            MainScreen.handleActions(state, MainMenuScreen.handleTouchPanel(type, x, y));
        }
        if (state == 7) {
            MainScreen.handleActions(state, MainMenuScreen.handleTouchMenu(type, x, y));
        }
        // Pointer types 64 and 67 both hold button 51; its release moves to result state 6.
        if (state == 18) {
            PointerState.onPointerSimple(51, 1, type == 64 || type == 67);
            if (PointerState.getReleasedId() == 51) {
                CommandRunner.replaceScreen(6);
            }
        }
        if (state == 8 || state == 14) {
            MainScreen.handleActions(state, MainMenuScreen.handleDragMain(type, x, y));
        }
        if (state == 12) {
            MainScreen.handleActions(state, MainMenuScreen.handleTouchTwoRects(type, x, y));
        }
        if (state == 10) {
            MainScreen.handleActions(state, MainMenuScreen.handleTouchEntries(type, x, y));
        }
        if (state == 9) {
            MainScreen.handleActions(state, MainMenuScreen.handleScrollDrag(type, x, y));
        }
        switch (state) {
            case 1: 
            case 2: {
                if (type == 64) {
                    SystemUtil.requestExit();
                }
                break;
            }
            case 16: 
            case 17: {
                if (MainScreen.isTutorialStage()) {
                    // The tutorial exit button is 330 by 101, centred horizontally: on a 360-wide
                    // target it spans x 15 to 345. Its top is scaled 130 up from the bottom, or
                    // 101 up when flipped so it touches the bottom edge.
                    int top = ScreenGraphics.getTargetHeight() - MapRenderer.scaleByHeight(130);
                    if (MapRenderer.getFlipped()) {
                        top = ScreenGraphics.getTargetHeight() - 101;
                    }
                    int bottom = top + 101;
                    int left = (ScreenGraphics.getTargetWidth() - 330) / 2;
                    int right = left + 330;
                    PointerState.onPointerRegion(7, 1, type == 64 || type == 67, x, y, left, top, right, bottom);
                } else {
                    // Outside the tutorial stage a 45 by 45 pause area sits at the bottom-right
                    // corner, x 315 to 360 and y 595 to 640 on a 360 by 640 target; its release
                    // pushes pause and skips the rest.
                    PointerState.onPointerRegion(13, 1, type == 64 || type == 67, x, y, ScreenGraphics.getTargetWidth() - 15 - 30, ScreenGraphics.getTargetHeight() - 15 - 30, ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
                    if (PointerState.getReleasedId() == 13) {
                        CommandRunner.pushScreen(13);
                        break;
                    }
                }
                // As with keys, button 51 starts play from the intro state, here on any press of
                // type 64 or 67.
                if (state == 16) {
                    PointerState.onPointerSimple(51, 1, type == 64 || type == 67);
                    if (PointerState.getReleasedId() == 51) {
                        GameSession.lastStartTick = GameSession.elapsedTicks;
                        CommandRunner.replaceScreen(17);
                    }
                }
                // An open popup takes the press and the game gets nothing; otherwise GameSession
                // handles it.
                if (SudokuGame.isPopupShown()) {
                    PointerState.onPointerSimple(52, 1, type == 64 || type == 67);
                    break;
                }
                GameSession.handlePointer(type, x, y);
                break;
            }
            default:
                break;
        }
        lastInputWasKey = false;
    }

    public final void onUpdate(int state) {
        // Runs before the state logic, while PointerState still holds last tick's frame until
        // setFrame near the end.
        tickCounter += 20;
        switch (state) {
            case 10: {
                MainMenuScreen.tickTimers();
            }
            // falls through to the shared frame update
            case 6: 
            case 7: 
            case 13: {
                MainMenuScreen.decayFlash();
                break;
            }
            case 8: 
            case 14: {
                MainMenuScreen.updateMainScroll();
                MainMenuScreen.decayFlash();
                // Key state 3 of key 1 or key 2 restarts the boost timer.
                if (KeyState.getKeyState(1) == 3 || KeyState.getKeyState(2) == 3) {
                    keyRepeatTime = PointerState.getCurrentFrame();
                }
                float velocity = MainMenuScreen.scrollVelocity;
                float axis = KeyState.getVerticalAxis();
                // Boost grows with frames since that reset and is capped at 2: after 125 it is 125
                // / 250 * 2 = 1.0, so the axis adds at twice its value, and from 250 on at three
                // times.
                float boost = Math.min((PointerState.getCurrentFrame() - keyRepeatTime) / 250.0f * 2.0f, 2.0f);
                MainMenuScreen.scrollVelocity = velocity + axis * (1.0f + boost);
                break;
            }
            case 9: {
                MainMenuScreen.tickScroll();
                MainMenuScreen.decayFlash();
                if (PointerState.isFocusedPointer(3)) {
                    // Pointers 3 and 4 step the wheel selection down and up. Zeroing the timer on
                    // a fresh press lets the first step fire at once; later steps wait for the
                    // delayCurve value.
                    if (PointerState.isPressedThisFrame(3)) {
                        keyRepeatTime = 0;
                    }
                    if (PointerState.getCurrentFrame() > keyRepeatTime) {
                        keyRepeatTime = PointerState.getCurrentFrame() + (int)MainScreen.delayCurve.evaluate(PointerState.getCurrentFrame(), PointerState.getPressFrame(), PointerState.getPressFrame() + 1000);
                        MainMenuScreen.selectedIndex--;
                        MainMenuScreen.snapped = true;
                    }
                }
                if (PointerState.isFocusedPointer(4))  {
                    if (PointerState.isPressedThisFrame(4)) {
                        keyRepeatTime = 0;
                    }
                    if (PointerState.getCurrentFrame() > keyRepeatTime) {
                        keyRepeatTime = PointerState.getCurrentFrame() + (int)MainScreen.delayCurve.evaluate(PointerState.getCurrentFrame(), PointerState.getPressFrame(), PointerState.getPressFrame() + 1000);
                        MainMenuScreen.selectedIndex++;
                        MainMenuScreen.snapped = true;
                    }
                }
                break;
            }
            case 15: {
                gridManager.advance();
                ParticleSystem.update();
                // After 2000 elapsed the loading state starts the tutorial stage.
                if (CommandRunner.getElapsed() > 2000) {
                    GameSession.initLabelPanels();
                    enterLevel(0);
                }
                break;
            }
            case 16: 
            case 17: 
            case 19: {
                int phase;
                Steering.update();
                Steering.apply(state);
                // The intro state passes to play once no popups remain.
                if (state == 16 && PopupManager.INSTANCE.getCount() == 0) {
                    CommandRunner.replaceScreen(17);
                }
                // The menu button is checked before the frame update, so a tick on which it is
                // released does not advance the game.
                if (PointerState.getReleasedId() == 7) {
                    CommandRunner.replaceScreen(7);
                    break;
                }
                // Phase 2 ends the round into state 18; phase 4 pushes the menu on the tutorial
                // stage and the pause state elsewhere.
                if ((phase = GameSession.updateFrame()) == 2) {
                    CommandRunner.replaceScreen(18);
                    break;
                }
                if (phase == 4) {
                    if (MainScreen.isTutorialStage()) {
                        CommandRunner.pushScreen(7);
                        break;
                    }
                    CommandRunner.pushScreen(13);
                }
                break;
            }
            case 18: {
                GameSession.updateFrame();
                // The round-end state keeps the game updating until its popups are gone, then
                // shows the result.
                if (PopupManager.INSTANCE.getCount() == 0) {
                    CommandRunner.replaceScreen(6);
                }
                break;
            }
            default:
                break;
        }
        // Frame and key edges are committed after all state logic, so handlers in this tick saw
        // the previous frame value and this tick's key changes.
        PointerState.setFrame(tickCounter);
        KeyState.endFrame();
    }

    public final void onRender(int state) {
        GraphicsUtil.resetClip();
        switch (state) {
            case 1: 
            case 2: {
                ScreenGraphics.setRgb(0);
                GraphicsUtil.fillScreen();
                ScreenGraphics.setRgb(0xFFFFFF);
                GraphicsUtil.fillScreen();
                // The text box is centred with 50 kept for the button below: a 200-high box on a
                // 640-high target gets y = (640 - 50 - 200) / 2 = 195.
                int boxX = (ScreenGraphics.getTargetWidth() - this.messageBox.getWidth()) / 2;
                int boxY = (ScreenGraphics.getTargetHeight() - 50 - this.messageBox.getHeight()) / 2;
                this.messageBox.drawAll(boxX, boxY);
                // The button is the text size plus 10 each way, centred horizontally one font
                // height below the box, with its text inset 5.
                int buttonWidth = ScreenGraphics.getStringWidth(1, ResourceLoader.getString(82)) + 10;
                int buttonHeight = ScreenGraphics.getFontHeight(1) + 10;
                int buttonX = (ScreenGraphics.getTargetWidth() - buttonWidth) / 2;
                int buttonY = boxY + this.messageBox.getHeight() + ScreenGraphics.getFontHeight(1);
                ScreenGraphics.drawRect(buttonX, buttonY, buttonWidth, buttonHeight);
                ScreenGraphics.drawString(1, ResourceLoader.getString(82), buttonX + 5, buttonY + 5);
                break;
            }
            case 4: {
                GraphicsUtil.resetClip();
                ScreenGraphics.setRgb(16711680);
                GraphicsUtil.fillScreen();
                break;
            }
            case 6: {
                SudokuGame.drawResultScreen();
                break;
            }
            case 7: {
                MainMenuScreen.paintMainMenu();
                break;
            }
            case 8: 
            case 14: {
                MainMenuScreen.paintScrollView();
                break;
            }
            case 9: {
                MainMenuScreen.paintWheel();
                break;
            }
            case 10: {
                MainMenuScreen.paintGameBoard();
                break;
            }
            case 12: {
                MainMenuScreen.paintDialog();
                break;
            }
            case 13: {
                MainMenuScreen.paintPauseMenu();
                break;
            }
            case 15: {
                // A full bar (1 of 1) is drawn behind the loading particles and sprites.
                MainScreen.drawProgressBar(1, 1);
                ParticleSystem.render();
                gridManager.render();
                break;
            }
            case 16: 
            case 17: 
            case 19: {
                GameSession.renderFrame();
                break;
            }
            case 18: {
                GameSession.renderFrame();
                break;
            }
            default:
                break;
        }
        GraphicsUtil.resetClip();
    }

    public final void drawLoading(int state, int progress, int total) {
        ScreenGraphics.setRgb(14277340);
        GraphicsUtil.fillScreen();
        // States 0 and 2 get only the fill; other states also advance the grid sprites and draw
        // the bar.
        if (state != 0 && state != 2) {
            gridManager.advance();
            MainScreen.drawProgressBar(progress, total);
            return;
        }
    }

    private static void drawProgressBar(int progress, int total) {
        if (MapRenderer.getFlipped()) ScreenGraphics.drawImage(2, 0, 0);
        else ScreenGraphics.drawImage(1, 0, 0);
        int startX = progressBarEnds[0];
        int barY = progressBarEnds[1];
        int endX = progressBarEnds[2];
        // Multiplies before dividing, so progress 3 of 6 between x 52 and 310 gives 52 + 258 * 3 /
        // 6 = 181; total must not be 0.
        int currentX = startX + (endX - startX) * progress / total;
        MapRenderer.drawStroke(startX, barY, currentX, barY, true);
        // Image 5 marks both ends of the drawn stroke, offset 8 up and left of each point.
        ScreenGraphics.drawImage(5, startX - 8, barY - 8);
        ScreenGraphics.drawImage(5, currentX - 8, barY - 8);
        Entity entity = null;
        // List-2 entities are drawn only while loading is incomplete; type 0 uses image 3 and
        // other types image 4, offset 25 up and left.
        if (progress < total) while ((entity = EntityPool.nextInList(entity, 2)) != null) {
            if (SpriteUtil.getType(entity) == 0) ScreenGraphics.drawImage(3, (int)(entity.position[0] - 25.0f), (int)(entity.position[1] - 25.0f));
            else ScreenGraphics.drawImage(4, (int)(entity.position[0] - 25.0f), (int)(entity.position[1] - 25.0f));
        }
    }

    private static void restoreLevel() {
        // Sets currentLevel to the highest unlocked level before entering it.
        enterLevel(currentLevel = SudokuGame.highestUnlocked);
    }

    private static void advanceLevel() {
        // Level 80 jumps to 10; every other level moves up one, but not past highestUnlocked.
        if (currentLevel == 80) {
            currentLevel = 10;
            return;
        }
        // Current 12 with highest 20 gives 13; current 20 with highest 20 stays 20.
        currentLevel = MathUtil.min(currentLevel + 1, SudokuGame.highestUnlocked);
    }

    private static void enterLevel(int level) {
        // playState is set before loadState so the session loads that level's data.
        GameSession.playState = level;
        GameSession.loadState(GameSession.playState);
        // Cleared after loading, so a new level starts unwon; keys and messages are reset before
        // the move to state 3, which routes to 16 or 17.
        GameSession.roundWon = false;
        KeyState.clearKeys();
        PopupManager.INSTANCE.updateMessages(-1);
        // Level entry always goes through state 3, which resets the view and routes on.
        CommandRunner.replaceScreen(3);
    }

    private static void resetView() {
        // The target is set to 0 both before and after, so later drawing goes to the screen
        // whatever target the session and map calls leave set.
        ScreenGraphics.setTarget(0);
        GameSession.startGame();
        MapRenderer.initialize();
        GameSession.refreshTargets();
        ScreenGraphics.setTarget(0);
        PointerTracker.reset();
    }

    public final ChunkData createData(String type, String name) {
        // FFData chunks get a FrameData with the default reference size and an 18 by 32 grid;
        // every other type is created by DataFactory.
        if (type.equals("FFData")) {
            FrameData frameData = new FrameData(name);
            frameData.setDefaultReferenceSize();
            frameData.setGridSize(18, 32);
            return frameData;
        }
        return DataFactory.createData2(type, name);
    }

    public final void register(ChunkData chunkData) {
        // Only a ConfigData named cfg receives GameSession.settings, so it gets whatever settings
        // exist at registration; onBegin state 15 builds them. The constant-first equals also
        // copes with a null name.
        if (chunkData instanceof ConfigData) {
            ConfigData configData = (ConfigData)chunkData;
            if ("cfg".equals(configData.name)) {
                configData.config = GameSession.settings;
            }
        }
    }

    /**
     * Tests whether the stage is 0, the tutorial stage.
     */
    public static boolean isTutorialStage() {
        return GameSession.playState == 0;
    }

    /**
     * Writes all saved progress: version tag, four header ints, seven ints per level for 81 levels,
     * the bit-array size and words, then the puzzle-state list. The field order
     * must match the reader in onStep state 0 exactly, or every later field is read shifted.
     */
    public static void saveProgress() {
        DataStream dataStream;
        (dataStream = new DataStream((byte) 0)).clear();
        String version = "Exclusion_1.0.3_81";
        // The tag is written as var-ints, its length then each character code, unlike the fixed
        // ints that follow.
        dataStream.writeVarInt(version.length());
        int charIndex = 0;
        while (charIndex < version.length()) {
            dataStream.writeVarInt(version.charAt(charIndex));
            ++charIndex;
        }
        dataStream.writeInt(SudokuGame.highestUnlocked);
        dataStream.writeInt(SudokuGame.pictureCellsShown);
        dataStream.writeInt(SudokuGame.pictureCellsEarned);
        dataStream.writeInt(volumeLevel);
        int cell = 0;
        while (cell < 81) {
            dataStream.writeInt(SudokuGame.levelMinCorrect[cell]);
            dataStream.writeInt(SudokuGame.levelMinWrong[cell]);
            dataStream.writeInt(SudokuGame.levelMaxPoints[cell]);
            dataStream.writeInt(SudokuGame.levelBestTimes[cell]);
            dataStream.writeInt(SudokuGame.levelScores[cell]);
            dataStream.writeInt(SudokuGame.levelMaxInitial[cell]);
            dataStream.writeInt(SudokuGame.levelRecords[cell]);
            ++cell;
        }
        BitArray bitArray = PopupManager2.shownMessages;
        // The bit count is written first, then the word count, which
        // is the array length.
        dataStream.writeInt(bitArray.length);
        int wordCount = bitArray.words.length;
        dataStream.writeInt(wordCount);
        int word = 0;
        while (word < wordCount) {
            dataStream.writeInt(bitArray.words[word]);
            ++word;
        }
        IntList intList = SudokuGame.puzzleState;
        int listSize = intList.size();
        dataStream.writeInt(listSize);
        int entry = 0;
        while (entry < listSize) {
            dataStream.writeInt(intList.get(entry));
            ++entry;
        }
        // flip marks the written bytes for reading before Countdown.saveState stores the stream.
        dataStream.flip();
        Countdown.saveState(dataStream);
    }

    public final boolean onError(int command, String text) {
        // Command 1 is handled by switching to state 1 and reporting success; any other command
        // goes to the superclass.
        if (command == 1) {
            CommandRunner.replaceScreen(1);
            return true;
        }
        return super.onError(command, text);
    }
}
