/**
 * The class is the screen controller that the host framework calls back for each screen lifecycle
 * step, for input and for drawing, always passing a screen id that every method switches on.
 * Start, menu-action and size callbacks set up each screen. Key and pointer handlers turn raw
 * events into command codes, mostly through MainMenuScreen helpers, and pass them to
 * handleCommand, which switches screens, starts levels and changes the volume. A level runs
 * through startLevel, which sets the stage and switches to screen 3; screen 3 then routes to
 * screen 16 or 17, and the update loop later moves play on to screens 18, 6, 7 or 13. Shared
 * static state ties the callbacks together: currentLevel, volumeLevel with soundEnabled,
 * pendingSound, the four sound channel handles, keyRepeatTime and laneSet. Progress, settings,
 * hints and puzzle state are written by saveGame and read back in the same order when the menu
 * action for screen 0 runs.
 */
public final class GameScreen extends ScreenInfo implements ResourceHandler, Renderable {
    /**
     * Set by the constructor; onScreenStart uses it to render screen 7 into the cached image for
     * screens 8 and 14.
     */
    public static GameScreen instance;
    /**
     * Grows by 20 on every onUpdate and is passed to KeyState.tick, so it acts as the clock the
     * key state runs on.
     */
    public static int tickCounter;
    /**
     * Holds the reader that screen 15's start fills through StateLoader with data block 2 before
     * parsing the level entries.
     */
    public static DataReader savedData;
    /**
     * Three x,y pairs for the intro actors, scaled from a 360 by 640 layout when the menu action
     * for screen 0 runs.
     */
    private int[] introPositions;
    /**
     * Set just before screen 20 is opened; screen 20's start opens it as a link and then goes
     * back.
     */
    private String pendingUrl;
    private Panel panel;
    /**
     * Shared by two features: the screen 9 key auto-repeat uses it as the time the next step is
     * due, and screens 8, 14 and 21 use it as the time buttons 1 or 2 last reported state 3.
     */
    private static int keyRepeatTime = 0;
    /**
     * Always derived from volumeLevel: false exactly when volumeLevel is 0.
     */
    public static boolean soundEnabled = true;
    /**
     * Cycles 1, 2, 3, 0 through command 3 and is saved and loaded as the sound setting.
     */
    public static int volumeLevel = 1;
    /**
     * Track id of the last looping playTrack call, or 0 after a one-shot track; playPendingSound
     * replays it.
     */
    private static int pendingSound;
    /**
     * The four channel fields hold handles from SoundMixer.allocate, set in initSoundChannels; the
     * ambient handle is also reallocated when the volume changes on screen 13.
     */
    private static int soundChannel;
    private static int musicChannel;
    private static int jingleChannel;
    private static int ambientChannel;
    /**
     * Level number used for starting and advancing levels; loading a save sets it from the stored
     * highestCell.
     */
    private static int currentLevel = 1;
    /**
     * The curves below are built in the constructor from the float tables of the same names, which
     * the static block fills first.
     */
    public static Curve speedCurve;
    public static Curve tileCurve;
    public static Curve distanceCurve;
    public static Curve delayCurve;
    public static Curve fadeCurve;
    private static Curve repeatDelayCurve;
    private static float[] speedTable;
    private static float[] tileTable;
    private static float[] distanceTable;
    private static float[] delayTable;
    private static float[] fadeTable;
    private static float[] repeatDelayTable;
    public static int[] levelIds;
    public static int[] menuCodes;
    private static LaneSet laneSet;
    /**
     * Progress bar endpoints as startX, y, endX, y; all zero until the menu action for screen 0
     * fills them.
     */
    private static int[] progressBarEnds;
    /**
     * Set true by onKey for any positive key action and cleared at the end of every onPointer
     * call.
     */
    public static boolean inputSeen;
    /**
     * Maps a position in the comma-separated "languages" property to a string-table slot from 0 to
     * 11.
     */
    public static int[] languageIndexes;
    /**
     * The last language whose table was loaded; -1 forces selectLanguage to load.
     */
    private static int appliedLanguage;
    /**
     * -1 means no language has been picked yet; selectLanguage overwrites it with each chosen
     * slot.
     */
    private static int selectedLanguage;
    /**
     * Filled from the final int of a loaded save and -1 until then.
     */
    public static int selectedLevel;
    
    public GameScreen() {
        introPositions = new int[6];
        panel = new Panel();
        // Stored before anything else runs so static code can reach this screen, such as the
        // cached render for screens 8 and 14.
        instance = this;
        TimeSource.setPeriod(10000);
        Startup.init();
        App.state = new AppState();
        SudokuGame.allocateLevelArrays();
        // The static initializer has already filled these tables, so each Curve gets its data
        // before any GameScreen exists.
        speedCurve = new Curve(GameScreen.speedTable);
        tileCurve = new Curve(GameScreen.tileTable);
        distanceCurve = new Curve(GameScreen.distanceTable);
        delayCurve = new Curve(GameScreen.delayTable);
        fadeCurve = new Curve(GameScreen.fadeTable);
        repeatDelayCurve = new Curve(GameScreen.repeatDelayTable);
        // Both highestCell and currentLevel start at 1; a save loaded in the menu action for
        // screen 0 replaces them.
        SudokuGame.highestCell = 1;
        GameScreen.currentLevel = 1;
        SudokuGame.resetLevelArrays();
        // Starts with capacity 101; loading a save grows the store only when the saved capacity is
        // larger.
        Hints.hintStore = new HintStore(101);
        SudokuGame.fillPuzzleCells();
    }
    
    /**
     * Sends id to the sound channel, sets its loop flag and plays it, but only when sound is on.
     */
    private static void playTrack(final int id, final boolean loop) {
        if (GameScreen.soundEnabled) {
            SoundMixer.setVolume(GameScreen.soundChannel, id);
            SoundMixer.setLoop(GameScreen.soundChannel, loop);
            SoundMixer.play(GameScreen.soundChannel);
        }
        // The pending loop is recorded even while muted, so a later unmute followed by
        // playPendingSound resumes the right track; a one-shot, such as playTrack(3, false), sets
        // it to 0 so nothing is replayed.
        GameScreen.pendingSound = (loop ? id : 0);
    }
    
    private static void playMusicChannel() {
        if (GameScreen.soundEnabled) {
            SoundMixer.play(GameScreen.musicChannel);
        }
    }
    
    /**
     * Resumes the recorded loop on the sound channel; it runs when screen 13 is hidden and on
     * leave event 18, and does nothing when pendingSound is 0 or sound is off.
     */
    private static void playPendingSound() {
        if (GameScreen.soundEnabled && GameScreen.pendingSound > 0) {
            SoundMixer.setVolume(GameScreen.soundChannel, GameScreen.pendingSound);
            SoundMixer.setLoop(GameScreen.soundChannel, true);
            SoundMixer.play(GameScreen.soundChannel);
        }
    }
    
    /**
     * true plays the jingle channel and false the ambient channel; the isPlaying checks keep
     * repeated calls from restarting a channel that is already sounding.
     */
    public static void setMusicState(final boolean jingle) {
        if (!GameScreen.soundEnabled) {
            return;
        }
        if (jingle) {
            if (!SoundMixer.isPlaying(GameScreen.jingleChannel)) {
                SoundMixer.play(GameScreen.jingleChannel);
            }
        }
        else if (!SoundMixer.isPlaying(GameScreen.ambientChannel)) {
            SoundMixer.play(GameScreen.ambientChannel);
        }
    }
    
    /**
     * Allocates fresh handles for all four channels, so screen 3's start releases the old four
     * before calling this again; the last three get their loop flag cleared.
     */
    private static void initSoundChannels() {
        SoundMixer.setVolume(GameScreen.soundChannel = SoundMixer.allocate(), 3);
        SoundMixer.setVolume(GameScreen.musicChannel = SoundMixer.allocate(), 7);
        SoundMixer.setLoop(GameScreen.musicChannel, false);
        SoundMixer.setVolume(GameScreen.jingleChannel = SoundMixer.allocate(), 2);
        SoundMixer.setLoop(GameScreen.jingleChannel, false);
        SoundMixer.setVolume(GameScreen.ambientChannel = SoundMixer.allocate(), 1);
        SoundMixer.setLoop(GameScreen.ambientChannel, false);
        // When sound is on, the music channel's value and loop flag are set once more after
        // allocation.
        if (GameScreen.soundEnabled) {
            SoundMixer.setVolume(GameScreen.musicChannel, 7);
            SoundMixer.setLoop(GameScreen.musicChannel, false);
        }
    }
    
    /**
     * Gives all four channels the same fixed-point gain; it runs after screen 15 finishes loading
     * and after each volume change that leaves sound on.
     */
    private static void applySoundVolumes() {
        // volumeLevel / 3 as 16.16 fixed point: level 1 gives 21845, 2 gives 43690, 3 gives 65536,
        // and level 0 gives 0.
        SoundMixer.setVolumeFixed(GameScreen.soundChannel, (int)(GameScreen.volumeLevel / 3.0f * 65536.0f));
        SoundMixer.setVolumeFixed(GameScreen.musicChannel, (int)(GameScreen.volumeLevel / 3.0f * 65536.0f));
        SoundMixer.setVolumeFixed(GameScreen.jingleChannel, (int)(GameScreen.volumeLevel / 3.0f * 65536.0f));
        SoundMixer.setVolumeFixed(GameScreen.ambientChannel, (int)(GameScreen.volumeLevel / 3.0f * 65536.0f));
    }
    
    /**
     * Stops playback but keeps the handles and pendingSound, so a later playPendingSound can
     * resume the loop on the same channel.
     */
    private static void clearSoundChannels() {
        SoundMixer.stop(GameScreen.soundChannel);
        SoundMixer.stop(GameScreen.musicChannel);
        SoundMixer.stop(GameScreen.jingleChannel);
        SoundMixer.stop(GameScreen.ambientChannel);
    }
    
    /**
     * Runs when the framework performs a menu action for a screen; fromScreen and data describe
     * where it came from and what was picked, and the method always returns 0.
     */
    public final int onMenuAction(final int screenId, final int fromScreen, final int data) {
        Gfx.setBank(0);
        InputTracker.reset();
        // Groups 2, 15, 17 and 7 are registered on every call, before any screen-specific
        // handling.
        beginGroups();
        addGroup(2);
        addGroup(15);
        addGroup(17);
        addGroup(7);
        endGroups();
        // From screen 12 into 13: data 4 returns to screen 0 and then shows screen 7, and data 7
        // restarts currentLevel with canContinue cleared. The early return skips the per-screen
        // groups.
        if (fromScreen == 12 && screenId == 13) {
            if (data == 4) {
                ScreenInfo.returnToScreen(0);
                ScreenInfo.switchScreen(7);
            }
            if (data == 7) {
                ScreenInfo.returnToScreen(0);
                GameState.canContinue = false;
                startLevel(GameScreen.currentLevel);
            }
            return 0;
        }
        // After the switch, any screen except 20 adds the common groups below; cases 0, 1, 2, 20
        // and 21 return early and skip them.
        switch (screenId) {
            case 0: {
                // A landscape target turns on mirrored layout, and portrait or square turns it
                // off; onSizeChanged applies the same rule.
                if (Gfx.getTargetWidth() > Gfx.getTargetHeight()) {
                    HudRenderer.mirrored = true;
                }
                else {
                    HudRenderer.mirrored = false;
                }
                DataReader dr = new DataReader();
                boolean ok = false;
                // the save is only used when its version tag matches
                if (SaveStore.load(dr) && "Exclusion_1.4.3_81".compareTo(dr.readString()) == 0) {
                    SudokuGame.resetLevelArrays();
                    // The first stored int becomes both highestCell and currentLevel, so play
                    // resumes at the furthest level reached.
                    GameScreen.currentLevel = (SudokuGame.highestCell = dr.readInt());
                    SudokuGame.pictureCellsShown = dr.readInt();
                    SudokuGame.pictureCellsEarned = dr.readInt();
                    // volumeLevel doubles as the sound setting: 0 mutes, and 1 to 3 pick the volume
                    // step.
                    GameScreen.volumeLevel = dr.readInt();
                    if (GameScreen.volumeLevel == 0) {
                        GameScreen.soundEnabled = false;
                    }
                    else {
                        GameScreen.soundEnabled = true;
                    }
                    // 81 levels of seven ints each, read in the same field order saveGame writes
                    // them.
                    for (int i = 0; i < 81; ++i) {
                        SudokuGame.levelMinCorrect[i] = dr.readInt();
                        SudokuGame.levelMinWrong[i] = dr.readInt();
                        SudokuGame.levelMaxPoints[i] = dr.readInt();
                        SudokuGame.levelBestTimes[i] = dr.readInt();
                        SudokuGame.levelScores[i] = dr.readInt();
                        SudokuGame.levelMaxInitial[i] = dr.readInt();
                        SudokuGame.levelRecords[i] = dr.readInt();
                    }
                    final HintStore store = Hints.hintStore;
                    // Each trailing section is read only when at least four bytes remain, so a
                    // shorter save gives 0 for that count instead of reading past the end.
                    int cap = (dr.available() >= 4) ? dr.readInt() : 0;
                    // The store only grows here; a saved capacity smaller than the current one
                    // leaves it as is.
                    if (cap > store.capacity) {
                        store.resize(cap);
                    }
                    // Cleared after any resize and before the used entries are copied in, so old
                    // entries do not remain.
                    store.clear();
                    cap = ((dr.available() >= 4) ? dr.readInt() : 0);
                    for (int j = 0; j < cap; ++j) {
                        store.used[j] = dr.readInt();
                    }
                    final PuzzleState state = SudokuGame.puzzleState;
                    state.clear();
                    cap = ((dr.available() >= 4) ? dr.readInt() : 0);
                    // This loop also stops as soon as fewer than four bytes remain, so a cut-off
                    // save yields a shorter puzzle state.
                    for (int j = 0; j < cap && dr.available() >= 4; ++j) {
                        state.add(dr.readInt());
                    }
                    // This last int is the one saveGame writes from appliedLanguage.
                    GameScreen.selectedLevel = dr.readInt();
                    ok = true;
                }
                // A failed load or a version tag mismatch writes a new save from the current
                // in-memory defaults, replacing what was stored.
                if (!ok) {
                    saveGame();
                }
                // Language setup runs only for data 0.
                if (data == 0) {
                    // The property holds the language codes separated by commas; each code gets a
                    // slot in languageIndexes.
                    final String[] languageCodes = StringUtil.split((String)TimeSource.getProperty("languages"), ",");
                    GameScreen.languageIndexes = new int[languageCodes.length];
                    Scheduler.clear();
                    for (int j = 0; j < languageCodes.length; ++j) {
                        final String lang = languageCodes[j];
                        // Each code is compared with strings 81 to 92, and the first equal one
                        // gives its slot; a code with no match keeps the array default of 0.
                        for (int i = 0; i < 12; ++i) {
                            if (lang.equals(TableLoader.getString(i + 81))) {
                                GameScreen.languageIndexes[j] = i;
                                break;
                            }
                        }
                    }
                    Scheduler.schedule(1);
                    GameScreen.selectedLanguage = -1;
                    // pick the language sharing the longest prefix (at least two chars) with the locale
                    final String locale = TimeSource.getLocale();
                    int bestLangIndex = -1;
                    if (locale != null) {
                        final int localeLength = locale.length();
                        // Starting at 1 means a candidate needs at least two matching leading
                        // characters. For locale "de_DE", "de" matches 2 and wins, while "en"
                        // matches 0.
                        int bestMatch = 1;
                        int index = languageCodes.length;
                        // The scan runs from the last code back to the first, and the strict >
                        // keeps the first best hit, so on a tie the code later in the list wins.
                        while (index-- > 0) {
                            final String candidate = languageCodes[index];
                            final int limit = MathUtil.min(localeLength, candidate.length());
                            int matched;
                            for (matched = 0; matched < limit && locale.charAt(matched) == candidate.charAt(matched); ++matched) {}
                            if (matched > bestMatch) {
                                bestMatch = matched;
                                bestLangIndex = index;
                            }
                        }
                    }
                    // bestLangIndex is a position in the property list and is turned into a
                    // string-table slot here.
                    if (bestLangIndex >= 0) {
                        GameScreen.selectedLanguage = GameScreen.languageIndexes[bestLangIndex];
                    }
                    // Clearing appliedLanguage makes the following selectLanguage load the table even if
                    // the same language was applied before.
                    GameScreen.appliedLanguage = -1;
                    // If the locale matched nothing and only one language exists, it is used;
                    // otherwise screen 21 opens to let the user choose.
                    if (GameScreen.selectedLanguage >= 0) {
                        selectLanguage(GameScreen.selectedLanguage);
                    }
                    else if (GameScreen.languageIndexes.length == 1) {
                        selectLanguage(GameScreen.languageIndexes[0]);
                    }
                    else {
                        ScreenInfo.openScreen(21);
                    }
                }
                // Bar endpoints come from the 52 to 310 span at height 485 of the reference
                // layout, scaled to the target; the spawn points on screen 15 use the same
                // coordinates.
                GameScreen.progressBarEnds[0] = HudRenderer.scaleX(52);
                GameScreen.progressBarEnds[1] = HudRenderer.scaleY(485);
                GameScreen.progressBarEnds[2] = HudRenderer.scaleX(310);
                GameScreen.progressBarEnds[3] = HudRenderer.scaleY(485);
                // Each value is a fraction of a 360 by 640 layout; a 720-wide target gives 190 *
                // 720 / 360 = 380 for the first x.
                this.introPositions[0] = 190 * Gfx.getTargetWidth() / 360;
                this.introPositions[1] = 447 * Gfx.getTargetHeight() / 640;
                this.introPositions[2] = 270 * Gfx.getTargetWidth() / 360;
                this.introPositions[3] = 447 * Gfx.getTargetHeight() / 640;
                this.introPositions[4] = 230 * Gfx.getTargetWidth() / 360;
                this.introPositions[5] = 525 * Gfx.getTargetHeight() / 640;
                // Mirrored layout replaces only the bar ends, using fractions of a 320 by 240
                // layout; the intro positions keep their portrait values.
                if (HudRenderer.isMirrored()) {
                    GameScreen.progressBarEnds[0] = 77 * Gfx.getTargetWidth() / 320;
                    GameScreen.progressBarEnds[1] = 178 * Gfx.getTargetHeight() / 240;
                    GameScreen.progressBarEnds[2] = 245 * Gfx.getTargetWidth() / 320;
                    GameScreen.progressBarEnds[3] = 178 * Gfx.getTargetHeight() / 240;
                }
                // The lane set is emptied before three new intro actors are created at the
                // computed positions; the first two get type 0 and the third type 2.
                GameScreen.laneSet.reset();
                Actor firstActor = ActorList.create(1, 2);
                firstActor.pos[0] = this.introPositions[0];
                firstActor.pos[1] = this.introPositions[1];
                firstActor.types[0] = 0;
                firstActor.depth = -800;
                firstActor.state = 1;
                Actor secondActor = ActorList.create(1, 2);
                secondActor.pos[0] = this.introPositions[2];
                secondActor.pos[1] = this.introPositions[3];
                secondActor.types[0] = 0;
                secondActor.depth = -800;
                secondActor.state = 1;
                Actor thirdActor = ActorList.create(1, 2);
                thirdActor.pos[0] = this.introPositions[4];
                thirdActor.pos[1] = this.introPositions[5];
                thirdActor.types[0] = 2;
                thirdActor.depth = -800;
                thirdActor.state = 1;
                MainMenuScreen.stepWave();
                return 0;
            }
            case 20: {
                // Screen 20 queues the same groups the other screens add, but through the
                // Scheduler, and returns before the common group list.
                Scheduler.schedule(15);
                Scheduler.schedule(17);
                Scheduler.schedule(7);
                Scheduler.schedule(3);
                Scheduler.schedule(4);
                Scheduler.schedule(14);
                Scheduler.schedule(6);
                Scheduler.schedule(10);
                Scheduler.schedule(11);
                Scheduler.schedule(12);
                Scheduler.schedule(13);
                Scheduler.schedule(8);
                Scheduler.schedule(9);
                Scheduler.schedule(5);
                Scheduler.schedule(18);
                return 0;
            }
            case 21: {
                // The language list screen takes its bounds from array 12 and adds group 19 only.
                HudRenderer.screenBounds = TableLoader.getArray(12);
                addGroup(19);
                return 0;
            }
            case 1:
            case 2: {
                return 0;
            }
            case 3: {
                // Each level start passes through here: the state is reset, then stage 0 goes
                // straight to screen 17 and every other stage to screen 16 first.
                resetScreen();
                Effects.reset();
                if (isFirstLevel()) {
                    ScreenInfo.switchScreen(17);
                    break;
                }
                ScreenInfo.switchScreen(16);
                break;
            }
            case 17: {
                // The level is opened only when coming from the intro screen 16 or on stage 0, so
                // other routes into 17 keep the level already loaded.
                if (fromScreen == 16 || isFirstLevel()) {
                    if (SudokuGame.pendingRecord) {
                        SudokuGame.saveCellRecord(false);
                    }
                    SudokuGame.openLevel(GameState.stage);
                    ActorRules.reset();
                    // A delay of 0 lets the screen 16 timer check in onUpdate pass at once;
                    // startLevel sets it to -1.
                    DelayTimer.timer.setDelay(0);
                    Hints.checkStateHints();
                    break;
                }
                break;
            }
            case 18: {
                Hints.clearHints();
                if (GameState.canContinue) {
                    // String stage + 249 is the per-stage message, with string 330 as the fallback
                    // when it is empty. It is shown for 75 ms per character but at least 3000 ms,
                    // so 60 characters give 4500 ms and 20 characters give 3000 ms.
                    if (TableLoader.getString(GameState.stage + 249).length() != 0) {
                        final int duration = MathUtil.max(3000, TableLoader.getString(GameState.stage + 249).length() * 75);
                        GameState.showMessage(20, TableLoader.getString(GameState.stage + 249), 500, duration, 0);
                    }
                    else {
                        final int duration = MathUtil.max(3000, TableLoader.getString(330).length() * 75);
                        GameState.showMessage(20, TableLoader.getString(330), 500, duration, 0);
                    }
                    // Both branches play the music channel.
                    if (SudokuGame.initialCount > 0) {
                        playMusicChannel();
                    }
                    else {
                        playMusicChannel();
                    }
                }
                else {
                    // When the level cannot be continued, the default message is shown for a fixed
                    // 4000 ms.
                    GameState.showMessage(20, GameState.defaultMessage, 500, 4000, 0);
                }
                // Key selections on this screen are held off for 1200 ms.
                KeyState.setDelay(1200);
                break;
            }
            case 6: {
                ButtonState.clearBuffer();
                // On stage 0 the result screen immediately restarts at the highest level reached.
                if (isFirstLevel()) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 10: {
                if (data == 7) {
                    // Sound stops before leaving for the link in string 99; screen 20 opens it and
                    // goes back.
                    clearSoundChannels();
                    this.pendingUrl = TableLoader.getString(99);
                    ScreenInfo.openScreen(20);
                    break;
                }
                break;
            }
            case 7: {
                // Data 6 saves progress and then quits; data 7 opens the link in string 98 the
                // same way screen 10 does.
                if (data == 6) {
                    saveGame();
                    TimeSource.quit();
                    break;
                }
                if (data == 7) {
                    clearSoundChannels();
                    this.pendingUrl = TableLoader.getString(98);
                    ScreenInfo.openScreen(20);
                    break;
                }
                break;
            }
        }
        if (screenId != 20) {
            // Screen 15 adds groups 3 and 4 once more before the common list.
            if (screenId == 15) {
                addGroup(3);
                addGroup(4);
            }
            addGroup(14);
            addGroup(3);
            addGroup(4);
            addGroup(6);
            addGroup(10);
            addGroup(11);
            addGroup(12);
            addGroup(13);
            addGroup(8);
            addGroup(9);
            addGroup(5);
            addGroup(18);
        }
        return 0;
    }
    
    /**
     * Runs when a screen is hidden behind another; cases 8, 14 and 10 give back the cached image.
     */
    public final void onScreenHidden(final int screenId) {
        switch (screenId) {
            case 0: {
                return;
            }
            case 8:
            case 14: {
                // Only mirrored layout frees the cached image here, matching screen start, which
                // creates a new buffer only when mirrored.
                if (HudRenderer.isMirrored()) {
                    Gfx.releaseBuffer(HudRenderer.cachedImageId);
                    HudRenderer.cachedImageId = 0;
                    HudRenderer.updateCache();
                    return;
                }
                break;
            }
            case 10: {
                // The cached image is freed only if one exists, then drawing returns to bank 0 and
                // the cache is rebuilt with id 0.
                if (HudRenderer.cachedImageId != 0) {
                    Gfx.releaseBuffer(HudRenderer.cachedImageId);
                }
                Gfx.setBank(0);
                HudRenderer.cachedImageId = 0;
                HudRenderer.updateCache();
                return;
            }
            case 13: {
                // Leaving the pause screen resets keys, ends the transition flag and resumes the
                // recorded loop.
                KeyState.reset();
                GameState.transitioning = false;
                playPendingSound();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs when a screen becomes active, after the frame is begun and the shared screen state is
     * reset.
     */
    public final void onScreenStart(final int screenId) {
        FrameControl.beginFrame();
        ScreenInfo.resetScreenState();
        switch (screenId) {
            case 0: {
                // The first screen sets up sound and layout and opens screen 15, whose start
                // parses the level data.
                initSoundChannels();
                HudRenderer.initLayout();
                ScreenInfo.openScreen(15);
                return;
            }
            case 1:
            case 2: {
                this.panel.clear();
                this.panel.setSpacing(1);
                // Screens 1 and 2 show a dialog titled with string 93 or 95; the width is four
                // fifths of the target, so a 360-wide target gives 288.
                final String titleString = TableLoader.getString((screenId == 1) ? 93 : 95);
                Dialogs.show(this.panel, titleString, null, null);
                this.panel.setWidth(Gfx.getTargetWidth() * 2 * 2 / 5, false);
                return;
            }
            case 3: {
                // The old four handles are released before initSoundChannels allocates new ones.
                SoundMixer.release(GameScreen.soundChannel);
                SoundMixer.release(GameScreen.musicChannel);
                SoundMixer.release(GameScreen.jingleChannel);
                SoundMixer.release(GameScreen.ambientChannel);
                initSoundChannels();
                resetScreen();
                return;
            }
            case 13 :{
                clearSoundChannels();
                // falls through to 7
            }
            case 7 : {
                KeyState.reset();
                MainMenuScreen.startMenu();
                // Screen 13 stops all sound, then shares the menu setup with screen 7; only screen
                // 7 restarts the menu loop.
                if (screenId == 7) {
                    // If loop 4 is already the pending track, it keeps playing; otherwise sound
                    // and music stop, pendingSound is cleared and loop 4 starts from the
                    // beginning.
                    if (GameScreen.pendingSound != 4) {
                        SoundMixer.stop(GameScreen.soundChannel);
                        SoundMixer.stop(GameScreen.musicChannel);
                        GameScreen.pendingSound = 0;
                        playTrack(4, true);
                    }
                    return;
                }
                break;
            }
            case 6 :{
                // When the level cannot be continued, result slot 1 is chosen before the panels
                // are drawn.
                if (!GameState.canContinue) {
                    MainMenuScreen.resultSlot = 1;
                }
                playTrack(4, true);
                SudokuGame.drawPanels();
                break;
            }
            case 9 :{
                // The level wheel opens scrolled to the current level.
                MainMenuScreen.setScrollPosition(GameScreen.currentLevel);
                MainMenuScreen.startMenu();
                return;
            }
            case 10 :{
                MainMenuScreen.startMenu();
                MainMenuScreen.enterGame();
                return;
            }
            case 8 :{
                MainMenuScreen.initScreen(96);
                // When mirrored, the cached image is replaced by a fresh one the size of the
                // target before drawing into it.
                if (HudRenderer.isMirrored()) {
                    Gfx.releaseBuffer(HudRenderer.cachedImageId);
                    HudRenderer.cachedImageId = Gfx.createBuffer(Gfx.getTargetWidth(), Gfx.getTargetHeight());
                }
                // Screen 7 is drawn into the cached image as the backdrop for this page, then
                // drawing state is reset so later frames draw to the screen again.
                Gfx.setBank(HudRenderer.cachedImageId);
                GameScreen.instance.onRender(7);
                HudRenderer.endFrame();
                Gfx.resetState();
                return;
            }
            case 14 :{
                MainMenuScreen.initScreen(97);
                if (HudRenderer.isMirrored()) {
                    Gfx.releaseBuffer(HudRenderer.cachedImageId);
                    HudRenderer.cachedImageId = Gfx.createBuffer(Gfx.getTargetWidth(), Gfx.getTargetHeight());
                }
                Gfx.setBank(HudRenderer.cachedImageId);
                GameScreen.instance.onRender(7);
                HudRenderer.endFrame();
                Gfx.resetState();
                return;
            }
            case  15:{
                // Type and position of each actor in list 2 are copied into new Actor objects
                // before the data is loaded and the screen reset. The array is sized by
                // ActorList.count(2), so that count must match what next() walks.
                final Actor[] enemies = new Actor[ActorList.count(2)];
                Actor actor = null;
                int actorCount = 0;
                SpriteSet.clear();
                while ((actor = ActorList.next(actor, 2)) != null) {
                    enemies[actorCount] = new Actor();
                    enemies[actorCount].types[0] = actor.types[0];
                    enemies[actorCount].pos[0] = actor.pos[0];
                    enemies[actorCount].pos[1] = actor.pos[1];
                    ++actorCount;
                }
                StateLoader.load(GameScreen.savedData = new DataReader(), 2);
                final DataReader dataReader = GameScreen.savedData;
                final LevelData levelDataInst = new LevelData();
                levelDataInst.setSize(0);
                // Entries are parsed only when the first int equals 679562. Each entry holds key,
                // title, flags and a field count; each field holds name, label, code, a type byte
                // and a length byte.
                if (dataReader.readInt() == 679562) {
                    final int entryCount = dataReader.readInt();
                    levelDataInst.setSize(entryCount);
                    for (int entry = 0; entry < entryCount; ++entry) {
                        final String key = dataReader.readString();
                        final String title = dataReader.readString();
                        final int flags = dataReader.readInt();
                        final int fieldCount = dataReader.readInt();
                        levelDataInst.keys[entry] = key;
                        levelDataInst.titles[entry] = title;
                        levelDataInst.flags[entry] = flags;
                        levelDataInst.names[entry] = new String[fieldCount];
                        levelDataInst.labels[entry] = new String[fieldCount];
                        levelDataInst.types[entry] = new byte[fieldCount];
                        levelDataInst.payloads[entry] = new Object[fieldCount];
                        levelDataInst.codes[entry] = new int[fieldCount];
                        for (int field = 0; field < fieldCount; ++field) {
                            final String name = dataReader.readString();
                            final String label = dataReader.readString();
                            final int code = dataReader.readInt();
                            levelDataInst.names[entry][field] = name;
                            levelDataInst.labels[entry][field] = label;
                            levelDataInst.codes[entry][field] = code;
                            final byte type = dataReader.readByte();
                            final byte length = dataReader.readByte();
                            levelDataInst.types[entry][field] = type;
                            // Type 1 reads length ints, type 2 reads length floats from their raw
                            // int bits, and type 3 reads length strings; any other type reads no
                            // payload and leaves that slot null.
                            if (type == 1) {
                                final int[] payload = new int[length];
                                for (int k = 0; k < length; ++k) {
                                    payload[k] = dataReader.readInt();
                                }
                                levelDataInst.payloads[entry][field] = payload;
                            }
                            else if (type == 2) {
                                final float[] floatPayload = new float[length];
                                for (int k = 0; k < length; ++k) {
                                    floatPayload[k] = Float.intBitsToFloat(dataReader.readInt());
                                }
                                levelDataInst.payloads[entry][field] = floatPayload;
                            }
                            else if (type == 3) {
                                final String[] stringPayload = new String[length];
                                for (int k = 0; k < length; ++k) {
                                    stringPayload[k] = dataReader.readString();
                                }
                                levelDataInst.payloads[entry][field] = stringPayload;
                            }
                        }
                    }
                }
                // A different closing int empties the entries, even ones already parsed, so the
                // map is built from no data.
                if (dataReader.readInt() != 15537926) {
                    levelDataInst.setSize(0);
                }
                GameState.levelMap = new SinTable(levelDataInst);
                GameState.mapLoader = new MapLoader("map");
                new SlotTable();
                resetScreen();
                // The lane set built by the static block is replaced with a new LaneSet(1) here.
                GameScreen.laneSet = new LaneSet(1);
                final int[][] spawnPoints = new int[2][2];
                spawnPoints[0][0] = 52;
                spawnPoints[0][1] = 485;
                spawnPoints[1][0] = 310;
                spawnPoints[1][1] = 485;
                // Each copied actor gets type 3, joins the lane set and places a sprite chosen by
                // its kind.
                for (int k = 0; k < actorCount; ++k) {
                    final Actor enemy = enemies[k];
                    enemy.types[0] = 3;
                    GameScreen.laneSet.add(enemy);
                    // Positions are rounded to the nearest pixel by adding 0.5 before truncating.
                    int x = (int)(enemy.pos[0] + 0.5);
                    int y = (int)(enemy.pos[1] + 0.5);
                    // When mirrored, x and y are swapped and y is flipped against the target
                    // height: with height 360, the point (100, 50) becomes (310, 100).
                    if (HudRenderer.isMirrored() && HudRenderer.mirrorAllowed) {
                        final int oldY = y;
                        y = x;
                        x = Gfx.getTargetHeight() - oldY;
                    }
                    SpriteSet.place(x, y, SpriteSet.sprites[ActorRules.kind(enemy)]);
                }
                applySoundVolumes();
                return;
            }
            case 16 :{
                resetScreen();
                // The intro message is string stage + 136, shown for 75 ms per character with no
                // minimum, so 40 characters give 3000 ms.
                final int duration = TableLoader.getString(GameState.stage + 136).length() * 75;
                GameState.showMessage(1, TableLoader.getString(GameState.stage + 136), 0, duration, 200);
                KeyState.setDelay(600);
                // Stages other than 0 start loop 6 here; stage 0 skips the intro music.
                if (!isFirstLevel()) {
                    playTrack(6, true);
                    return;
                }
                break;
            }
            case 17 :{
                // On stage 0, screen 17 plays track 3 once; because it is not a loop, pendingSound
                // becomes 0 and nothing resumes after a pause.
                if (isFirstLevel()) {
                    resetScreen();
                    playTrack(3, false);
                    return;
                }
                break;
            }
            case 21 :{
                MainMenuScreen.startMenu();
                return;
            }
            case 20 :{
                // The link is opened and the previous screen comes back at once.
                TimeSource.openLink(this.pendingUrl);
                ScreenInfo.goBack();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Events 18 and 19 change nothing on screen 21. Event 18 on any other screen replays the pending
     * loop, except on screen 13.
     */
    public final void onScreenLeave(final int screenId, final int event) {
        // Event 18 restores input and sound after an interruption; event 19 stops all sound.
        switch (event) {
            case 18: {
                if (screenId == 21) {
                    return;
                }
                KeyState.reset();
                GameState.transitioning = false;
                if (screenId != 13) {
                    playPendingSound();
                }
                break;
            }
            case 19 :{
                if (screenId == 21) {
                    return;
                }
                // pendingSound is kept, so a later event 18 can resume the loop.
                clearSoundChannels();
                // After all channels stop, event 19 on screen 16, 17 or 19 opens screen 13.
                switch (screenId) {
                    case 16:
                    case 17:
                    case 19: {
                        ScreenInfo.openScreen(13);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs when the target size changes; each screen redoes its layout, and drawing bank and input
     * are reset before and after.
     */
    public final void onSizeChanged(final int screenId) {
        Gfx.setBank(0);
        if (Gfx.getTargetWidth() > Gfx.getTargetHeight()) {
            HudRenderer.mirrored = true;
        }
        else {
            HudRenderer.mirrored = false;
        }
        HudRenderer.initLayout();
        switch (screenId) {
            case 14 :{
                MainMenuScreen.initScreen(97);
                break;
            }
            case 7 :case 13 :case 9 :{
                MainMenuScreen.startMenu();
                break;
            }
            case 6 :{
                SudokuGame.drawPanels();
                break;
            }
            case 8 :{
                MainMenuScreen.initScreen(96);
                break;
            }
            case 16 :case 17:
            case 19 :{
                GameState.updateScreen();
                break;
            }
            case 12 :{
                MainMenuScreen.layoutRects();
                break;
            }
            case 10 :{
                MainMenuScreen.startMenu();
                MainMenuScreen.loadBackground();
                break;
            }
            case 4: {
                // A landscape size keeps screen 4, and a portrait or square size returns to screen
                // 1.
                if (Gfx.getTargetWidth() > Gfx.getTargetHeight() && (Gfx.getTargetWidth() != 360 || Gfx.getTargetHeight() != 640)) {
                    break;
                }
                ScreenInfo.returnToScreen(1);
                break;
            }
            default: {
                break;
            }
        }
        Gfx.setBank(0);
        InputTracker.reset();
    }
    
    /**
     * Feeds key events to the button state and then turns held buttons into KeyState entries or
     * commands for the current screen.
     */
    public final void onKey(final int screenId, final int keyCode, final int keyAction) {
        // Key 48 counts as a quit only for actions 5 or 10, and only screens 1 and 2 act on it.
        final boolean quitKey = keyCode == 48 && (keyAction == 5 || keyAction == 10);
        // Keys 50 and 51 are dropped before ButtonState sees them, and they never set inputSeen.
        if (keyCode == 50) {
            return;
        }
        if (keyCode == 51) {
            return;
        }
        ButtonState.onKey(keyCode, keyAction);
        switch (screenId) {
            case 1:
            case 2: {
                if (quitKey) {
                    TimeSource.quit();
                    break;
                }
                break;
            }
            case 18: {
                // Buttons 5, 10 or 11 select entry 51, which moves to the result screen 6.
                KeyState.setEntry(51, 2, ButtonState.isHeld(5) || ButtonState.isHeld(10) || ButtonState.isHeld(11));
                if (KeyState.getSelected() == 51) {
                    ScreenInfo.switchScreen(6);
                    break;
                }
                break;
            }
            case 6: {
                handleCommand(screenId, MainMenuScreen.handleResultKey(keyCode, keyAction));
                break;
            }
            case 21: {
                handleCommand(screenId, MainMenuScreen.handlePictureKey(keyCode, keyAction));
                break;
            }
            case 10: {
                handleCommand(screenId, MainMenuScreen.pickKeyAction(keyCode, keyAction));
                break;
            }
            case 8:
            case 14: {
                handleCommand(screenId, MainMenuScreen.getPageKeyAction());
                break;
            }
            case 9: {
                handleCommand(screenId, MainMenuScreen.getWheelKeyAction());
                break;
            }
            case 12: {
                handleCommand(screenId, MainMenuScreen.getConfirmKeyAction());
                break;
            }
            case 7: {
                handleCommand(screenId, MainMenuScreen.handleMainMenuKey(keyCode, keyAction));
                break;
            }
            case 13: {
                handleCommand(screenId, MainMenuScreen.handlePauseKey(keyCode, keyAction));
                break;
            }
            case 16:
            case 17:
            case 19: {
                if (screenId == 16) {
                    // On the intro screen, buttons 5 or 10 skip to screen 17 and record the
                    // current mode as the previous one.
                    KeyState.setEntry(51, 2, ButtonState.isHeld(5) || ButtonState.isHeld(10));
                    if (KeyState.getSelected() == 51) {
                        GameState.previousMode = GameState.currentMode;
                        ScreenInfo.switchScreen(17);
                    }
                }
                // While a message is showing, only entry 52 is fed and the navigation entries
                // below are skipped.
                if (SudokuGame.hasMessage()) {
                    KeyState.setEntry(52, 2, ButtonState.isHeld(5) || ButtonState.isHeld(10) || ButtonState.isHeld(11));
                    break;
                }
                if (isFirstLevel()) {
                    // On stage 0, buttons 10 and 11 both feed entry 7, which returns to the main
                    // menu.
                    KeyState.setEntry(7, 4, ButtonState.isHeld(10));
                    KeyState.setEntry(7, 8, ButtonState.isHeld(11));
                    if (KeyState.getSelected() == 7) {
                        ScreenInfo.switchScreen(7);
                        break;
                    }
                    break;
                }
                else {
                    // On later stages, button 10 feeds entry 56 and button 11 feeds entry 13,
                    // which opens the pause screen.
                    KeyState.setEntry(56, 4, ButtonState.isHeld(10));
                    KeyState.setEntry(13, 8, ButtonState.isHeld(11));
                    if (KeyState.getSelected() == 13) {
                        ScreenInfo.openScreen(13);
                        break;
                    }
                    break;
                }
            }
        }
        // A positive action marks that key input has happened since the last pointer event.
        if (keyAction > 0) {
            GameScreen.inputSeen = true;
        }
    }
    
    /**
     * Reloads the string table only when the language differs from the last applied one. appliedLanguage
     * starts at -1, so the first call always loads. The loader is given slot plus one, e.g. slot 0
     * loads table 1.
     */
    private static void selectLanguage(final int language) {
        if (GameScreen.appliedLanguage != language) {
            GameScreen.selectedLanguage = language;
            TableLoader.setLanguage(language + 1);
            // Group 15 is scheduled again after the table changes.
            Scheduler.schedule(15);
        }
        GameScreen.appliedLanguage = language;
        GameScreen.selectedLanguage = language;
    }
    
    /**
     * Each screen block checks the command code on its own, so only blocks whose screenId matches
     * can act; a command with no matching code does nothing.
     */
    private static void handleCommand(final int screenId, final int command) {
        if (screenId == 6) {
            // On the result screen, 1 advances and starts the next level, 2 restarts the current
            // level with canContinue cleared, 53 returns to the menu and advances first if the
            // level can be continued, and 4 opens screen 10.
            if (command == 1) {
                advanceLevel();
                startLevel(GameScreen.currentLevel);
            }
            if (command == 2) {
                GameState.canContinue = false;
                startLevel(GameScreen.currentLevel);
            }
            if (command == 53) {
                if (GameState.canContinue) {
                    advanceLevel();
                }
                ScreenInfo.switchScreen(7);
            }
            if (command == 4) {
                ScreenInfo.openScreen(10);
            }
        }
        if (screenId == 13) {
            if (command == 1) {
                ScreenInfo.returnToScreen(5);
            }
            if (command == 2) {
                // Pause commands 2 and 54 open the confirm screen 12 with string 120 and code 7,
                // or with string 117 and code 4.
                MainMenuScreen.showDialog(TableLoader.getString(120), 7);
                ScreenInfo.openScreen(12);
            }
            if (command == 3) {
                // The level steps 1 to 2 to 3 to 0; from 3, (3 + 1) % 4 = 0 mutes.
                GameScreen.volumeLevel = ++GameScreen.volumeLevel % 4;
                if (GameScreen.volumeLevel == 0) {
                    GameScreen.soundEnabled = false;
                }
                else {
                    GameScreen.soundEnabled = true;
                }
                if (GameScreen.soundEnabled) {
                    applySoundVolumes();
                    // On the pause screen, the ambient handle is released and replaced with a new
                    // one before ambient playback restarts.
                    SoundMixer.release(GameScreen.ambientChannel);
                    SoundMixer.setVolume(GameScreen.ambientChannel = SoundMixer.allocate(), 1);
                    SoundMixer.setLoop(GameScreen.ambientChannel, false);
                    setMusicState(false);
                }
                else {
                    clearSoundChannels();
                }
            }
            if (command == 54) {
                MainMenuScreen.showDialog(TableLoader.getString(117), 4);
                ScreenInfo.openScreen(12);
            }
        }
        if (screenId == 7) {
            if (command == 1) {
                restartLevel();
            }
            if (command == 2) {
                ScreenInfo.switchScreen(9);
            }
            if (command == 3) {
                GameScreen.volumeLevel = ++GameScreen.volumeLevel % 4;
                if (GameScreen.volumeLevel == 0) {
                    GameScreen.soundEnabled = false;
                }
                else {
                    GameScreen.soundEnabled = true;
                }
                if (GameScreen.soundEnabled) {
                    applySoundVolumes();
                    // On the main menu, unmuting or changing the volume restarts loop 4 before the
                    // ambient channel.
                    playTrack(4, true);
                    setMusicState(false);
                }
                else {
                    clearSoundChannels();
                }
            }
            if (command == 8) {
                ScreenInfo.openScreen(10);
            }
            if (command == 5) {
                ScreenInfo.switchScreen(8);
            }
            if (command == 9) {
                ScreenInfo.switchScreen(14);
            }
            if (command == 7) {
                MainMenuScreen.showDialog(TableLoader.getString(118), 7);
                ScreenInfo.openScreen(12);
            }
            if (command == 54) {
                MainMenuScreen.showDialog(TableLoader.getString(116), 6);
                ScreenInfo.openScreen(12);
            }
            // Command 53 clears progress and starts stage 0.
            if (command == 53) {
                GameState.resetProgress();
                startLevel(0);
            }
        }
        if ((screenId == 8 || screenId == 14) && command == 54) {
            ScreenInfo.switchScreen(7);
        }
        // On the language list, any command other than -1 or 9 is taken as a language slot, which
        // is applied before returning to screen 1.
        if (screenId == 21 && command != -1 && command != 9) {
            selectLanguage(command);
            ScreenInfo.returnToScreen(1);
        }
        // The confirm screen's command is the screen to return to, and -1 means nothing was
        // chosen.
        if (screenId == 12 && command != -1) {
            ScreenInfo.returnToScreen(command);
        }
        if (screenId == 10) {
            if (command == 2) {
                ScreenInfo.goBack();
            }
            if (command == 6) {
                MainMenuScreen.showDialog(TableLoader.getString(119), 7);
                ScreenInfo.openScreen(12);
            }
        }
        if (screenId == 9) {
            if (command == 1) {
                // The wheel index is 0-based and levels are 1-based, so index 4 starts level 5.
                GameScreen.currentLevel = MainMenuScreen.getSelectedIndex() + 1;
                startLevel(GameScreen.currentLevel);
            }
            if (command == 54) {
                ScreenInfo.switchScreen(7);
            }
        }
    }
    
    /**
     * Records every pointer event, routes it to the current screen's hit tests and then clears
     * inputSeen.
     */
    public final void onPointer(final int screenId, final int action, final int x, final int y) {
        InputTracker.record(action, x, y);
        if (screenId == 6) {
            handleCommand(screenId, SudokuGame.handleInput(action, x, y));
        }
        if (screenId == 13) {
            handleCommand(screenId, MainMenuScreen.handleTouchPanel(action, x, y));
        }
        if (screenId == 7) {
            handleCommand(screenId, MainMenuScreen.handleTouchMenu(action, x, y));
        }
        if (screenId == 18) {
            // Actions 64 and 67 both count as a press for the KeyState entries on these screens.
            KeyState.setEntry(51, 1, action == 64 || action == 67);
            if (KeyState.getSelected() == 51) {
                ScreenInfo.switchScreen(6);
            }
        }
        if (screenId == 8 || screenId == 14) {
            handleCommand(screenId, MainMenuScreen.handleDragMain(action, x, y));
        }
        if (screenId == 21) {
            handleCommand(screenId, MainMenuScreen.handleDragList(action, x, y));
        }
        if (screenId == 12) {
            handleCommand(screenId, MainMenuScreen.handleTouchTwoRects(action, x, y));
        }
        if (screenId == 10) {
            handleCommand(screenId, MainMenuScreen.handleTouchEntries(action, x, y));
        }
        if (screenId == 9) {
            handleCommand(screenId, MainMenuScreen.handleScrollDrag(action, x, y));
        }
        switch (screenId) {
            case 1:
            case 2: {
                if (action == 64) {
                    TimeSource.quit();
                    break;
                }
                break;
            }
            case 16:
            case 17: {
                if (isFirstLevel()) {
                    // On stage 0, the menu button is a 330 by 101 area centered across the width,
                    // with its top scaleY(130) above the bottom, or 101 above it when mirrored. On
                    // a 360-wide target it spans x 15 to 345.
                    int yBase = Gfx.getTargetHeight() - HudRenderer.scaleY(130);
                    if (HudRenderer.isMirrored()) {
                        yBase = Gfx.getTargetHeight() - 101;
                    }
                    final int y2 = yBase + 101;
                    final int xBase = (Gfx.getTargetWidth() - 330) / 2;
                    final int x2 = xBase + 330;
                    KeyState.setEntryArea(7, 1, action == 64 || action == 67, x, y, xBase, yBase, x2, y2);
                }
                else {
                    // On later stages, the pause area runs from 45 pixels in from the right and
                    // bottom edges to the bottom-right corner.
                    KeyState.setEntryArea(13, 1, action == 64 || action == 67, x, y, Gfx.getTargetWidth() - 15 - 30, Gfx.getTargetHeight() - 15 - 30, Gfx.getTargetWidth(), Gfx.getTargetHeight());
                    if (KeyState.getSelected() == 13) {
                        ScreenInfo.openScreen(13);
                        break;
                    }
                }
                // Any press on the intro screen skips to screen 17 and records the current mode as
                // the previous one.
                if (screenId == 16) {
                    KeyState.setEntry(51, 1, action == 64 || action == 67);
                    if (KeyState.getSelected() == 51) {
                        GameState.previousMode = GameState.currentMode;
                        ScreenInfo.switchScreen(17);
                    }
                }
                // While a message is showing, the press only feeds entry 52 and does not reach
                // GameState.
                if (SudokuGame.hasMessage()) {
                    KeyState.setEntry(52, 1, action == 64 || action == 67);
                    break;
                }
                GameState.handlePointer(action, x, y);
                break;
            }
        }
        // inputSeen is cleared after every pointer event, so it stays true only after key input
        // with no later pointer event.
        GameScreen.inputSeen = false;
    }
    
    /**
     * Advances per-screen logic once per update; KeyState and ButtonState are stepped at the end
     * for every screen.
     */
    public final void onUpdate(final int screenId) {
        GameScreen.tickCounter += 20;
        switch (screenId) {
            case 9: {
                MainMenuScreen.tickScroll();
                MainMenuScreen.decayFlash();
                if (KeyState.isPressed(3)) {
                    if (KeyState.wasReleased(3)) {
                        GameScreen.keyRepeatTime = 0;
                    }
                    if (KeyState.getTime() > GameScreen.keyRepeatTime) {
                        // This is the auto-repeat while a direction is held. A fresh press resets
                        // keyRepeatTime, so the first step comes at once. Each later step waits
                        // for the delay repeatDelayCurve gives over the first 1000 ms of the hold.
                        GameScreen.keyRepeatTime = KeyState.getTime() + (int)GameScreen.repeatDelayCurve.evaluate(KeyState.getTime(), KeyState.getStartTime(), KeyState.getStartTime() + 1000);
                        MainMenuScreen.selectedIndex--;
                        MainMenuScreen.snapped = true;
                    }
                }
                if (KeyState.isPressed(4)) {
                    if (KeyState.wasReleased(4)) {
                        GameScreen.keyRepeatTime = 0;
                    }
                    if (KeyState.getTime() > GameScreen.keyRepeatTime) {
                        GameScreen.keyRepeatTime = KeyState.getTime() + (int)GameScreen.repeatDelayCurve.evaluate(KeyState.getTime(), KeyState.getStartTime(), KeyState.getStartTime() + 1000);
                        MainMenuScreen.selectedIndex++;
                        MainMenuScreen.snapped = true;
                    }
                }
                break;
            }
            case 10: {
                MainMenuScreen.tickTimers();
                // falls through
            }
            case 6:
            case 7:
            case 13: {
                MainMenuScreen.decayFlash();
                break;
            }
            case 21: {
                MainMenuScreen.updateLevelList();
                MainMenuScreen.decayFlash();
                // State 3 on buttons 1 or 2 sets keyRepeatTime to now, which starts the drag
                // multiplier over from 1.
                if (ButtonState.getState(1) == 3 || ButtonState.getState(2) == 3) {
                    GameScreen.keyRepeatTime = KeyState.getTime();
                }
                // The drag multiplier grows from 1 to a cap of 3 with the time since buttons 1 or
                // 2 last reported state 3. At 125 ms it is 1 + 1 = 2, and from 250 ms on it is 3.
                // keyRepeatTime is shared with the screen 9 key repeat.
                MainMenuScreen.scrollVelocity += HudRenderer.identity(ButtonState.getDelta() * (1.0f + Math.min((KeyState.getTime() - GameScreen.keyRepeatTime) / 250.0f * 2.0f, 2.0f)));
                break;
            }
            case 8:
            case 14: {
                MainMenuScreen.updateMainScroll();
                MainMenuScreen.decayFlash();
                if (ButtonState.getState(1) == 3 || ButtonState.getState(2) == 3) {
                    GameScreen.keyRepeatTime = KeyState.getTime();
                }
                // Same multiplier as screen 21, added directly without the identity call.
                MainMenuScreen.scrollVelocity += ButtonState.getDelta() * (1.0f + Math.min((KeyState.getTime() - GameScreen.keyRepeatTime) / 250.0f * 2.0f, 2.0f));
                break;
            }
            case 15: {
                GameScreen.laneSet.update();
                SpriteSet.step();
                // The loading screen starts stage 0 after progress is reset, once it has been
                // shown for more than 2000 ms.
                if (ScreenInfo.getScreenTime() > 2000) {
                    GameState.resetProgress();
                    startLevel(0);
                }
                break;
            }
            case 16:
            case 17:
            case 19: {
                Effects.step();
                Effects.setStage(screenId);
                // The intro screen moves on to 17 when the delay timer reaches 0.
                if (screenId == 16 && DelayTimer.timer.remaining() == 0) {
                    ScreenInfo.switchScreen(17);
                }
                if (KeyState.getSelected() == 7) {
                    ScreenInfo.switchScreen(7);
                    break;
                }
                // Phase 2 from GameState moves to screen 18; phase 4 opens the main menu on stage
                // 0 and the pause screen on later stages.
                final int phase = GameState.poll();
                if (phase == 2) {
                    ScreenInfo.switchScreen(18);
                    break;
                }
                if (phase == 4) {
                    if (isFirstLevel()) {
                        ScreenInfo.openScreen(7);
                        break;
                    }
                    ScreenInfo.openScreen(13);
                    break;
                }
                break;
            }
            case 18: {
                GameState.poll();
                // Screen 18 polls the game state until its delay runs out, then shows the result
                // screen.
                if (DelayTimer.timer.remaining() == 0) {
                    ScreenInfo.switchScreen(6);
                    break;
                }
                break;
            }
        }
        KeyState.tick(GameScreen.tickCounter);
        ButtonState.update();
    }
    
    /**
     * Draws one frame for the screen; the sprite batch is reset before and after so no batched
     * state carries over between frames.
     */
    public final void onRender(final int screenId) {
        SpriteBatch.reset();
        switch (screenId) {
            case 1:
            case 2: {
                Gfx.setColor(0);
                SpriteBatch.apply();
                Gfx.setColor(16777215);
                SpriteBatch.apply();
                // The panel is centered with 50 pixels kept free below it: on a 360-wide target
                // with a 288-wide panel, x is 36.
                final int x = (Gfx.getTargetWidth() - this.panel.width()) / 2;
                final int y = (Gfx.getTargetHeight() - 50 - this.panel.height()) / 2;
                this.panel.setPosition(x, y);
                // The button box fits string 94 with 5 pixels of padding on each side and sits one
                // font height below the panel.
                final int rectWidth = Gfx.stringWidth(1, TableLoader.getString(94)) + 10;
                final int rectHeight = Gfx.getFontHeight(1) + 10;
                final int rectX = (Gfx.getTargetWidth() - rectWidth) / 2;
                final int rectY = y + this.panel.height() + Gfx.getFontHeight(1);
                Gfx.drawRect(rectX, rectY, rectWidth, rectHeight);
                Gfx.drawString(1, TableLoader.getString(94), rectX + 5, rectY + 5);
                break;
            }
            case 4 :{
                SpriteBatch.reset();
                // Screen 4 only fills with 0xFF0000 red.
                Gfx.setColor(16711680);
                SpriteBatch.apply();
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
                drawProgress(1, 1);
                SpriteSet.draw();
                GameScreen.laneSet.draw();
                break;
            }
            case 16:
            case 17:
            case 19: {
                GameState.renderState();
                break;
            }
            case 18: {
                GameState.renderState();
                break;
            }
            case 21: {
                MainMenuScreen.paintLanguageList();
                break;
            }
            default: {
                break;
            }
        }
        SpriteBatch.reset();
    }
    
    /**
     * Draws the loading frame: a background fill, then, except on screens 0, 2 and 21, a lane-set
     * step and the progress bar.
     */
    public final void renderLoading(final int screenId, final int progress, final int maxProgress) {
        Gfx.setColor(14277340);
        SpriteBatch.apply();
        if (screenId == 0 || screenId == 2 || screenId == 21) {
            return;
        }
        GameScreen.laneSet.update();
        drawProgress(progress, maxProgress);
    }
    
    /**
     * Reads progressBarEnds, which onMenuAction fills for screen 0; until then all four entries are
     * 0.
     */
    private static void drawProgress(final int progress, final int maxProgress) {
        if (HudRenderer.isMirrored()) {
            Gfx.drawImage(2, 0, 0);
        }
        else {
            Gfx.drawImage(1, 0, 0);
        }
        final int startX = GameScreen.progressBarEnds[0];
        final int barY = GameScreen.progressBarEnds[1];
        // The end point moves from startX toward the far end in proportion, so maxProgress must be
        // nonzero. With ends 52 and 310, progress 1 of 2 gives 52 + 258 * 1 / 2 = 181.
        final int endX = startX + (GameScreen.progressBarEnds[2] - startX) * progress / maxProgress;
        HudRenderer.drawTrail(startX, barY, endX, barY, true);
        // Image 5 is drawn at both ends, offset by 8 pixels up and left of each point.
        Gfx.drawImage(5, startX - 8, barY - 8);
        Gfx.drawImage(5, endX - 8, barY - 8);
        // While loading is incomplete, actors of list 2 are drawn 25 pixels up and left of their
        // position, with image 3 for kind 0 and image 4 for any other kind.
        if (progress < maxProgress) {
            Actor actor = null;
            while ((actor = ActorList.next(actor, 2)) != null) {
                if (ActorRules.kind(actor) == 0) {
                    Gfx.drawImage(3, (int)(actor.pos[0] - 25.0f), (int)(actor.pos[1] - 25.0f));
                }
                else {
                    Gfx.drawImage(4, (int)(actor.pos[0] - 25.0f), (int)(actor.pos[1] - 25.0f));
                }
            }
        }
    }
    
    private static void restartLevel() {
        // Restarting always jumps to the highest level reached, not the level just played.
        GameScreen.currentLevel = SudokuGame.highestCell;
        startLevel(GameScreen.currentLevel);
    }
    
    private static void advanceLevel() {
        // Level 80 wraps to 10 whatever highestCell is; any other level moves up by one but never
        // past highestCell. Level 5 with highestCell 5 stays at 5, and with highestCell 9 it
        // becomes 6.
        if (GameScreen.currentLevel == 80) {
            GameScreen.currentLevel = 10;
        }
        else {
            GameScreen.currentLevel = MathUtil.min(GameScreen.currentLevel + 1, SudokuGame.highestCell);
        }
    }
    
    /**
     * Loads the stage and switches to screen 3, whose menu action resets the screen and routes to
     * 16 or 17.
     */
    private static void startLevel(final int stage) {
        GameState.stage = stage;
        GameState.loadStage(stage);
        GameState.canContinue = false;
        ButtonState.clearBuffer();
        // A delay of -1 is the value the next screen 17 menu action replaces with 0 when it opens
        // the level.
        DelayTimer.timer.setDelay(-1);
        ScreenInfo.switchScreen(3);
    }
    
    /**
     * Rebuilds game state and layout while drawing to bank 0, then resets bank and pointer
     * tracking again so the rebuild leaves no drawing target or input behind.
     */
    private static void resetScreen() {
        Gfx.setBank(0);
        GameState.initState();
        HudRenderer.initLayout();
        GameState.updateScreen();
        Gfx.setBank(0);
        InputTracker.reset();
    }
    
    public final Resource createResource(final String type, final String name) {
        // FFData resources are built, loaded and limited to the range 18 to 32 here; every other
        // type comes from ResourceFactory.
        if (type.equals("FFData")) {
            final FFDataResource ffDataResource = new FFDataResource(name);
            ffDataResource.load();
            ffDataResource.setRange(18, 32);
            return ffDataResource;
        }
        return ResourceFactory.create(type, name);
    }
    
    public final void onLoaded(final Resource resource) {
        if (resource instanceof ConfigResource) {
            final ConfigResource configResource = (ConfigResource)resource;
            // The config named "cfg" receives whatever GameState.levelMap holds, which screen 15's
            // start builds from the parsed level data.
            if ("cfg".equals(((Resource)configResource).name)) {
                configResource.value = GameState.levelMap;
            }
        }
    }
    
    public static boolean isFirstLevel() {
        // Stage 0 is the stage started by the loading screen and by command 53; many screens
        // branch on it.
        if (GameState.stage == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes the fields in the order the load branch in onMenuAction reads them back. The order
     * is: the version tag as a short length plus one short per char, then highestCell,
     * pictureCellsShown, pictureCellsEarned and volumeLevel. Next come seven ints for each of 81 levels,
     * then the hint store capacity, used count and entries, then the puzzle state size and
     * entries, and finally appliedLanguage. A field added here must be added at the same spot there, or
     * every later field shifts.
     */
    public static void saveGame() {
        final DataReader dr = new DataReader();
        dr.begin();
        final String version = "Exclusion_1.4.3_81";
        dr.writeShort(version.length());
        for (int i = 0; i < version.length(); ++i) {
            dr.writeShort(version.charAt(i));
        }
        dr.writeInt(SudokuGame.highestCell);
        dr.writeInt(SudokuGame.pictureCellsShown);
        dr.writeInt(SudokuGame.pictureCellsEarned);
        dr.writeInt(GameScreen.volumeLevel);
        for (int i = 0; i < 81; ++i) {
            dr.writeInt(SudokuGame.levelMinCorrect[i]);
            dr.writeInt(SudokuGame.levelMinWrong[i]);
            dr.writeInt(SudokuGame.levelMaxPoints[i]);
            dr.writeInt(SudokuGame.levelBestTimes[i]);
            dr.writeInt(SudokuGame.levelScores[i]);
            dr.writeInt(SudokuGame.levelMaxInitial[i]);
            dr.writeInt(SudokuGame.levelRecords[i]);
        }
        final HintStore store = Hints.hintStore;
        dr.writeInt(store.capacity);
        // The full length of the used array is written, not a count of filled entries, and the
        // load reads exactly that many ints back.
        final int length = store.used.length;
        dr.writeInt(length);
        for (int i = 0; i < length; ++i) {
            dr.writeInt(store.used[i]);
        }
        final PuzzleState state = SudokuGame.puzzleState;
        final int size = state.size();
        dr.writeInt(size);
        for (int i = 0; i < size; ++i) {
            dr.writeInt(state.get(i));
        }
        // Written last; the load reads this int into selectedLevel.
        dr.writeInt(GameScreen.appliedLanguage);
        dr.finish();
        SaveStore.save(dr);
    }
    
    /**
     * Command 1 switches to screen 1; every other command goes to the base class.
     */
    public final boolean onCommand(final int commandId, final String text) {
        if (commandId == 1) {
            ScreenInfo.switchScreen(1);
            return true;
        }
        return super.onCommand(commandId, text);
    }
    
    static {
        // The constructor wraps these tables in Curve objects; repeatDelayTable drives the screen
        // 9 key-repeat delay.
        GameScreen.speedTable = new float[] { 0.0f, 20000.0f, 15000.0f, 10000.0f, 8000.0f, 4000.0f, 2000.0f, 0.0f };
        GameScreen.tileTable = new float[] { 0.0f, 10.0f, 10.0f, 10.0f, 9.0f, 8.0f, 7.0f, 6.0f, 3.0f, 1.0f, 0.0f };
        GameScreen.distanceTable = new float[] { 10.0f, 5.0f, 0.0f, 5.0f, 10.0f, 10.0f, 20.0f, 100.0f };
        GameScreen.delayTable = new float[] { 10.0f, 5.0f, 10.0f, 12.0f, 15.0f, 20.0f, 100.0f, 100.0f };
        GameScreen.fadeTable = new float[] { 1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.6f, 0.3f, 0.2f, 0.2f, 0.2f, 0.2f, 0.3f, 0.6f, 0.9f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.6f, 0.3f, 0.2f, 0.2f, 0.2f, 0.2f, 0.3f, 0.6f, 0.9f, 1.0f, 1.0f, 1.0f, 1.0f };
        GameScreen.repeatDelayTable = new float[] { 200.0f, 200.0f, 200.0f, 200.0f, 200.0f, 100.0f, 100.0f, 100.0f, 100.0f, 30.0f };
        GameScreen.levelIds = new int[] { 2, 3 };
        GameScreen.menuCodes = new int[] { 82, 118, 124, 94 };
        // Replaced by a LaneSet(1) when screen 15 starts.
        GameScreen.laneSet = new LaneSet(2);
        GameScreen.progressBarEnds = new int[4];
        GameScreen.inputSeen = false;
        // -1 marks no language applied and no level selected, so the first selectLanguage call
        // always loads a table.
        GameScreen.appliedLanguage = -1;
        GameScreen.selectedLanguage = -1;
        GameScreen.selectedLevel = -1;
    }
}
