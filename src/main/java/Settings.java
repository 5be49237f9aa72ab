/**
 * Holds the shared static state of one play session and drives its load, update and draw steps.
 * loadEntries reads saved entries for the current level from GameScreen.loadStream and stores its
 * index in state, and loadSettings then turns values read from config into these fields.
 * loadSettings also lays out collision boxes through loadTables, fills the slotOwners order with
 * buildSlots and builds the arena. Each frame, handleTouch feeds pointer events into Input and
 * touchPoints, update ticks the effect systems and returns 2 once a finish condition has saved the
 * game or 0 otherwise, and drawFrame renders everything from the same fields. state picks between
 * two behaviours: 0 spawns units up front and cycles the ruleBoxes panels, while above 0 shows
 * timers and sets bonusAmount instead.
 */
public final class Settings implements GameModule
{
 
  /**
   * Drag points as {x, y}: [0] is where the current drag began and [1] its latest point;
   * handleTouch sets both on the first press and afterwards moves only [1].
   */
  public static int[][] touchPoints = new int[2][2];

  public static Level level;
  /**
   * Source of every tunable read by string key in loadSettings, buildSlots and bindConfigKeys; it
   * must be set before any of them runs.
   */
  public static MathHelper config;

  public static EffectSystem explosions;
  public static EffectSystem flashes;
  public static EffectSystem lasers;

  public static float difficulty;

  /**
   * The three systems are built once per class load; loadSettings only resets them, so their pools
   * and ids persist across sessions.
   */
  static 
  {
    explosions = new EffectSystem(3);
    flashes = new EffectSystem(1);
    lasers = new EffectSystem(2);
    difficulty = 1.0f;
  }
 
  /**
   * Starts true when "gr" is positive; power mode 1 toggles it and mode 2 makes it follow the held
   * state of input 56.
   */
  public static boolean gravityOn;
  public static boolean flowOn;
  /**
   * Half of "th" in integer maths, for example th 30 gives 1500 / 100 = 15; flowOn starts
   * true only when the result is positive.
   */
  public static int flowStrength;
  public static boolean ready = false;
  /**
   * Square of the value HudRenderer.setColor returns for "ms".
   */
  public static float radiusSq;
  public static float spawnFactor = 0.0f;
  public static long totalTicks = 0L;
  public static int pendingBonus = 0;
  /**
   * Added to the pool-2 effect count in totalSpawned; loadSettings sets it to sizeLimit when state
   * is above 0 and to 0 otherwise.
   */
  public static int bonusAmount = 0;
  public static long startTime = 0L;
  public static boolean abEnabled = false;
  public static int acCount = 0;
  public static int atCount = 0;
  public static long savedTime;
  /**
   * Number of slots built by buildSlots; update compares it with Progress.subtotal to detect that
   * every slot has been used.
   */
  public static int totalCount = 0;
  /**
   * Snapshot of totalCount taken in loadSettings right after buildSlots.
   */
  public static int startCount = 0;
  public static int maxAmount = 0;
  public static int mcCount = 0;
  /**
   * From "SS"; when zero, buildSlots replaces it with maxAmount, or with the whole pool when
   * maxAmount is also zero, and state 0 spawns this many units at load.
   */
  public static int sizeLimit = 0;
  /**
   * From "pp": modes 1 and 3 toggle a flag on input 56, modes 2, 4 and 5 follow its held state,
   * and those three also get powerLevel 2.
   */
  public static int powerMode = 0;
  public static int powerLevel = 1;
  /**
   * 2 when "wm" is 1 and 0 otherwise; 0 makes loadTables discard the boxes it built, and 0 or 2
   * finish the session once subtotal reaches totalCount.
   */
  public static int targetBoxMode = 0;
  public static boolean seqEnabled = false;
  /**
   * "so" minus one when "so" is positive, so seqEnabled records whether it was set at all; update
   * counts pool-2 effects only when this equals 1.
   */
  public static int sequence = 0;
  public static float gravity = 50.0f;
  public static float minSpacing = 5.0f;
  public static int lastFrame = 0;
  public static int timeoutMillis = 5000;
  public static int pendingCount = 0;
  public static boolean keyDown;
  /**
   * "LC" scaled by 1.2 and rounded; LC 7 gives 8.4 + 0.5 = 8.9, truncated to 8. Zero disables the
   * line limit in update.
   */
  public static int lineLimit = 0;
  /**
   * "TL" times 3000, compared with Progress.elapsedTime; TL 10 gives 30000, and zero disables the
   * check.
   */
  public static int timeBudget = 0;
  /**
   * The index last passed to loadEntries; 0 and positive values select different load, update and
   * draw paths.
   */
  public static int state = 0;
  /**
   * Set true on every load and cleared by update when the session ends early or runs out before
   * subtotal reaches totalCount.
   */
  public static boolean roundWon;
  /**
   * Type index for each slot in hand-out order, with -1 marking a slot not yet filled; nextSlot
   * reads it from slotIndex onward.
   */
  private static int[] slotOwners;
  private static int slotIndex;
  /**
   * All 17 entries reset to 1 on load; only the first six are then taken from "wr1" to "ws2"
   * divided by 10.
   */
  public static float[] weights = new float[17];
  public static String message;
  /**
   * Replaced on load by "DR" / 100000, so DR 10000 gives 0.1.
   */
  public static float drag = 0.1f;

  /**
   * Reads saved entries for the current level from the shared load stream and always ends by
   * storing index in state. Unless index is negative, it first skips index + 3 on the stream. The
   * stream then holds a level name followed by key pairs, each followed by that entry's own data;
   * nothing past the name is read when the name does not match.
   */
  public static void loadEntries(int index)
  {
    if (index >= 0)
    {
      StreamUtil.skip(GameScreen.loadStream, index + 3);
    }

    DataReader stream = GameScreen.loadStream;
    EntryLoader loader = GameScreen.instance;

    Level levelRef = Settings.level;
    String levelName = stream.readString();

    if (levelRef.name.equals(levelName))
    {
      boolean hasMore;

      do
      {
        // When the stream runs out, the method returns here, so level.entries keeps its cached
        // entries and is not cleared as it is at the end of the loop.
        if (stream.remaining() <= 0)
        {
          Settings.state = index;
          return;
        }

        String name = stream.readString();
        String typeName = stream.readString();

        Entry entry = null;

        // An entry already cached on the level with both keys equal is reused rather than loaded
        // again.
        if (levelRef.entries != null)
        {
          for (int i = 0; i < levelRef.entries.length; i += 1)
          {
            if (levelRef.entries[i] != null
                && levelRef.entries[i].key1.equals(name)
                && levelRef.entries[i].key2.equals(typeName))
            {
              entry = levelRef.entries[i];
              break;
            }
          }
        }

        if (entry == null)
        {
          if (loader != null)
          {
            // The loader is called with typeName first and name second; with no loader, an unknown
            // pair ends the loop.
            entry = loader.load(typeName, name);
          }

          if (entry != null)
          {
            // Put the entry into the first free slot, growing the array in steps of 5
            for (boolean added = false; !added;)
            {
              int entryCount = levelRef.entries != null ? levelRef.entries.length : 0;

              for (int j = 0; j < entryCount; j++)
              {
                if (levelRef.entries[j] == null)
                {
                  levelRef.entries[j] = entry;
                  added = true;
                  break;
                }
              }

              if (!added)
              {
                // newSize becomes the smallest multiple of 5 that is at least entryCount + 1: with
                // 5 full slots it is 10, with no array it is 5. The outer loop then runs again and
                // finds a null slot in the grown array.
                int newSize = 5;
                while (newSize < entryCount + 1)
                {
                  newSize += 5;
                }

                Entry[] newArray = new Entry[newSize];

                if (levelRef.entries != null)
                {
                  // Existing entries keep their indices, and the new tail starts as nulls.
                  Util.copy(levelRef.entries, 0, newArray, 0, entryCount);
                }

                levelRef.entries = newArray;
              }
            }
          }
        }

        if (entry != null)
        {
          if (loader != null)
          {
            // Every entry read in this pass, cached or new, is handed to the loader.
            loader.add(entry);
          }

          // The entry consumes its own data from the stream here, which must happen before the
          // next key pair is read or the stream would be misaligned.
          entry.read(stream);
          hasMore = true;
        }
        else
        {
          // A key pair that matches nothing and cannot be loaded stops the loop, leaving the rest
          // of the stream unread.
          hasMore = false;
        }
      }
      while (hasMore);

      // Reached only after an unmatched pair; the per-level cache is dropped so the next load
      // starts empty.
      levelRef.entries = null;
    }

    Settings.state = index;
  }

  /**
   * Rebuilds all session state from config and the level, in an order later steps depend on: plain
   * values first, then loadTables, the state-0 overrides, buildSlots, the arena, the HUD, and
   * finally spawning or bonus setup.
   */
  public static void loadSettings()
  {
    float speed;
    int cellSize;

    // Effects, drag state and frame counters from a previous session are cleared before any new
    // values are read.
    Settings.touchActive = false;
    Settings.flashes.reset();
    Settings.explosions.reset();
    Settings.lasers.reset();
    Settings.lastFrame = 0;
    Settings.bonusAmount = 0;
    
    Settings.gravity = Settings.config.get("gr") * 100 / 100;
    Settings.gravityOn = Settings.gravity > 0.0f;
    Settings.config.get("mr");
    Settings.mcCount = Settings.config.get("mc");
    Settings.maxAmount = Settings.config.get("ma");
    Settings.sizeLimit = Settings.config.get("SS");
    Settings.flowStrength = (Settings.config.get("th") * 50) / 100;
    Settings.flowOn = Settings.flowStrength > 0;
    Settings.keyDown = false;

    Settings.ready = true;

    Settings.spawnFactor = (Settings.config.get("mf"));
    // "da" is in tenths: da 15 gives a difficulty of 1.5.
    Settings.difficulty = Settings.config.get("da") / 10.0f;
    Settings.abEnabled = Settings.config.get("ab") > 0;
    Settings.acCount = Settings.config.get("ac");
    Settings.atCount = Settings.config.get("at");

    if (Settings.config.get("wm") == 1)
    {
      Settings.targetBoxMode = 2;
    }
    else
    {
      Settings.targetBoxMode = 0;
    }

    Settings.powerMode = Settings.config.get("pp");

    // Modes 2, 4 and 5 follow the held state of input 56 in update; all others use level 1.
    switch (Settings.powerMode)
    {
      case 2:
      case 4:
      case 5:
        Settings.powerLevel = 2;
        break;
      default:
        Settings.powerLevel = 1;
        break;
    }

    speed = HudRenderer.setColor(Settings.config.get("ms"));
    // Kept squared so it can be compared with squared distances.
    Settings.radiusSq = speed * speed;
    Settings.drag = Settings.config.get("DR") / 100000.0f;

    for (int i = 0; i < 17; i++)
    {
      Settings.weights[i] = 1.0f;
    }
    Settings.weights[0] = Settings.config.get("wr1") / 10.0f;
    Settings.weights[1] = Settings.config.get("wr2") / 10.0f;
    Settings.weights[2] = Settings.config.get("wr3") / 10.0f;
    Settings.weights[3] = Settings.config.get("wr4") / 10.0f;
    Settings.weights[4] = Settings.config.get("ws1") / 10.0f;
    Settings.weights[5] = Settings.config.get("ws2") / 10.0f;

    Settings.sequence = Settings.config.get("so");
    
    Settings.seqEnabled = Settings.sequence > 0;

    // For example, so 3 gives seqEnabled true and sequence 2, while so 0 leaves both off.
    if (Settings.seqEnabled)
    {
      Settings.sequence--;
    }

    HudRenderer.baseWidth = 64 + Settings.config.get("BG1");
    HudRenderer.baseHeight = 155 + Settings.config.get("BG2");

    // Values outside 64..70 fall back to 64, so BG1 8 gives 72 and becomes 64; the height below is
    // likewise held to 155..159.
    if (HudRenderer.baseWidth < 64 || HudRenderer.baseWidth > 70)
    {
      HudRenderer.baseWidth = 64;
    }

    if (HudRenderer.baseHeight < 155 || HudRenderer.baseHeight > 159)
    {
      HudRenderer.baseHeight = 155;
    }

    HudRenderer.layoutData = Strings.newArray(11);
    HudRenderer.cachedCoords = Strings.newArray(10);

    Settings.lineLimit = (int) (Settings.config.get("LC") * 1.2f + 0.5);
    // The 0.5 rounds before the int cast, and the result is compared with Progress.elapsedTime in
    // update.
    Settings.timeBudget = (int) (Settings.config.get("TL") * 1000 * 3 + 0.5);

    // loadTables reads targetBoxMode as set from "wm" above; the state-0 overrides below take
    // effect only after the boxes are built.
    loadTables();
       
    // State 0 forces fixed HUD sizes, the flow on with strength 25 and target box mode 0,
    // whatever config says.
    if (Settings.state == 0)
    {
       Settings.ready = true;
        FlowField.applyFlow(Settings.level);
        HudRenderer.baseWidth = 69;
        HudRenderer.baseHeight = 157;
        Settings.flowOn = true;
        Settings.flowStrength = 25;
        Settings.targetBoxMode = 0;
    }

    Settings.randomPlacement = 
        (Settings.config.get("TG") <= 0);

    // Needs sizeLimit, maxAmount and randomPlacement from above; it also sets totalCount, which the
    // snapshot below copies.
    buildSlots();

    cellSize = 20;

    // Small screens use half the cell size when the arena is built.
    if (HudRenderer.isSmallScreen())
    {
      cellSize = 10;
    }

    Arena.build(Settings.level, Graphics.widthOf(HudRenderer.bufferHandle),
        Graphics.heightOf(HudRenderer.bufferHandle), cellSize);

    Hud.init();
    Progress.reset();
    redrawHud();
    
    Settings.startCount = Settings.totalCount;
    
    // State 0 spawns sizeLimit units right away; other states spawn none and instead record the
    // start tick and grant sizeLimit as bonusAmount.
    if (Settings.state == 0)
    {
      for (int i = 0; i < Settings.sizeLimit; i++)
      {
        Units.spawn();
      }
    }
    else
    {
       Settings.startTime = Settings.totalTicks;
       Settings.bonusAmount = Settings.sizeLimit;
       Settings.pendingBonus = 0;
    }

    Settings.roundWon = true;

    // The HUD is shown only when state is above 0 and either the flow or gravity is on.
    if ((Settings.flowOn && Settings.flowStrength > 0) || Settings.gravityOn)
    {
      if (Settings.state > 0)
      {
        Hud.show();
      }
    }

    Settings.lastFrame = 0;
    
    // Restarts the timing drawFrame uses to advance frameIndex.
    Settings.lastFrameTime = Settings.totalTicks;
    
    Graphics.clear(0);
     
    Settings.menuHidden = false;
     
  }

  /**
   * Resets the title panel with string 88, clears units and collision, then turns each node in the
   * level's "ta" table into a collision box scaled to the current buffer size.
   */
  public static void loadTables()
  {
    TableEntry table;
    Segment segment;

    Settings.titleBox.reset();
    Settings.titleBox.setLines(5);
    TextLayout.fill(Settings.titleBox, Strings.get(88), null, null);
    Settings.titleBox.setText(Graphics.width(), false);
    Units.clear();
    Collision.reset();
        
    table = 
        (TableEntry)Settings.level.get("ta");

    if (table != null)
    {
      for (int i = 0; i < table.pool.count; i++)
      {
        int remaining = i;

        int node;
        int prev;

        node = table.pool.head;

        // Walk the linked pool to the i-th node
        while (remaining > 0 && table.pool.contains(node))
        {
          remaining--;

          prev = node;
          
          // A node that is not in the pool yields -1, which ends the walk.
          node = table.pool.contains(prev)
              ? table.pool.next[prev]
                  : -1;
        }

        segment = (BoxSegment)(table.pool.isSet(node)
            ? table.pool.nodes[node]
                : null);

        // Layout values are given for a 360x640 reference screen
        int x = segment.values[0]
            - (segment.values[2] * segment.scales[0] >> 13);
        // For example, values 180 and 100 with scale 4096 give 180 - (409600 >> 13) = 180 - 50 =
        // 130, which becomes 260 on a 720-pixel-wide buffer. The shift applies to the product, so
        // each scale is a fraction of 8192.
        x = (x * Graphics.widthOf(HudRenderer.bufferHandle)) / 360;

        int y = segment.values[1]
            - (segment.values[3] * segment.scales[1] >> 13);
        y = (y * Graphics.heightOf(HudRenderer.bufferHandle))
            / 640;

        int width = (segment.values[2] * Graphics
            .widthOf(HudRenderer.bufferHandle)) / 360;
        int height = (segment.values[3] * Graphics
            .heightOf(HudRenderer.bufferHandle)) / 640;

        // ids[0] chooses which Collision box is filled; its bounds are x, y, width and height in
        // buffer pixels.
        int index = segment.ids[0];

        Collision.boxes[index].enabled = true;
        Collision.boxes[index].bounds[0] = x;
        Collision.boxes[index].bounds[1] = y;
        Collision.boxes[index].bounds[2] = width;
        Collision.boxes[index].bounds[3] = height;
        Collision.boxes[index].index = index;
        
      }
    }

    // With target box mode 0, the boxes just built are discarded again.
    if (Settings.targetBoxMode == 0)
    {
      Collision.reset();
    }

    redrawHud();
  }

  /**
   * Maps one pointer event into Input and the drag points. Event types 0x40 and 0x43 count as
   * pressed, both for button 17 and for region 56, and region 56 is registered only when
   * anchorCoords has a positive width. The region spans from (anchorCoords[0], anchorCoords[1]) to
   * that point plus width and height.
   */
  public static void handleTouch(int eventType, int x, int y)
  {
    if (HudRenderer.anchorCoords[2] > 0)
    {
      Input.setRegion(56, 1, eventType == 0x40
          || eventType == 0x43, x, y, HudRenderer.anchorCoords[0],
          HudRenderer.anchorCoords[1], HudRenderer.anchorCoords[0]
              + HudRenderer.anchorCoords[2],
          HudRenderer.anchorCoords[1] + HudRenderer.anchorCoords[3]);
    }

    Input.setButton(17, 1, eventType == 0x40
        || eventType == 0x43);

    if (eventType == 0x40)
    {
      // A fresh single press of 17 on event 0x40 starts a drag with both points at the touch
      // position.
      if (Input.isDown(17) && Input.clickCount() == 1)
      {
        Settings.touchActive = true;
        Settings.touchPoints[0][0] = Settings.touchPoints[1][0] = x;
        Settings.touchPoints[0][1] = Settings.touchPoints[1][1] = y;
      }
    }

    // While 17 is down, or was the last key, each single-click event moves only the end point, so
    // the start stays put.
    if (Input.isDown(17) || Input.lastKey() == 17)
    {
      if (Input.clickCount() == 1)
      {
        Settings.touchPoints[1][0] = x;
        Settings.touchPoints[1][1] = y;
      }
    }
    

  }
  
  /**
   * Turns the drag points into a line and passes it to Trail and Units. Drags shorter than
   * ringRadius are ignored unless GameScreen.needsRepaint is set, in which case the points are
   * rebuilt from the cursor first.
   */
  private static void updateTouchLine(int[][] pts)
  {
    int dist;
        
    dist = Level.distance(pts[0], pts[1]);
    
    if (dist < HudRenderer.ringRadius && !GameScreen.needsRepaint)
    {
      return;
    }
    
    float anchorY;
    float offsetY;
    float offsetX;
    int centerY;
    int centerX;
    float anchorX;
    
    if (GameScreen.needsRepaint)
    {
      centerX = Graphics.width() / 2;
      
      centerY = Graphics.height() / 2;
      
      anchorX = Cursor.anchor[0];

      anchorY = Cursor.anchor[1];
      
      // The cursor vector is (offsetX, offsetY) = position - anchor, and the two ends are
      // position + (offsetY, -offsetX) and position + (-offsetY, offsetX), both shifted to
      // screen centre. With position (10, 0) and anchor (0, 0), the ends are (10, -10) and (10,
      // 10) plus the centre.
      offsetY = Cursor.position[1] - anchorY;
      
      offsetX = Cursor.position[0] - anchorX;
      
      pts[0][0] = (int) (Cursor.position[0] + offsetY + centerX + 0.5);
      
      pts[0][1] = (int) ((Cursor.position[1] - offsetX + centerY) + 0.5);
      
      pts[1][0] = (int)( Cursor.position[0] - offsetY + centerX + 0.5);
      
      pts[1][1] = (int) ((Cursor.position[1] + offsetX + centerY) + 0.5);
    }

    // Flipped layouts swap the axes: the new x is buffer width minus the old y, and the new y is
    // the old x.
    if (HudRenderer.isFlipped() && HudRenderer.flipEnabled) 
    {
      int temp = pts[0][0];
      
      pts[0][0] = Graphics.widthOf(HudRenderer.bufferHandle) - pts[0][1];
      
      pts[0][1] = temp;
      
      temp = pts[1][0];
      
      pts[1][0] = Graphics.widthOf(HudRenderer.bufferHandle) - pts[1][1];
      
      pts[1][1] = temp;
    }

    Trail.setLine(pts[0][0], pts[0][1], pts[1][0], pts[1][1]);

    Units
        .updateLine(pts);
  }

  /**
   * Advances one frame and returns 2 once a finish condition has called Progress.finishCell and
   * GameScreen.saveGame, or 0 otherwise. An early 0 also comes while the best-value fade is still
   * running and whenever Progress.needsRecord is false.
   */
  public static int update()
  {
    boolean lost;
    boolean pressed;

    Settings.explosions.tick();
    MessageBoard.instance.update();

    int amount;
    
    // On input 52, the first started type-8 explosion gets its remaining life cut to 250 ticks,
    // and the same shift is applied to every type-8 effect. With duration 1000 and elapsed 300,
    // amount is 450, so elapsed becomes 750 and 250 remain.
    if (Input.lastKey() == 52)
    {
      Progress.bestValue = 0;
      
      amount = 0;

      EffectSystem sys = Settings.explosions;
      
      for (Effect e = null; (e = EffectPool.nextIn(e,
          sys.poolId)) != null;)
      {
        int elapsed = sys.timer - e.startTick;

        if (e.type == 8 && elapsed > 0)
        {
          amount = MathUtil.max(0, e.duration - elapsed - 250);
          break;
        }
      }

      if (amount > 0)
      {
        for (Effect e = null; (e = EffectPool.nextIn(e,
            sys.poolId)) != null;)
        {
          if (e.type == 8)
          {
            e.startTick -= amount;
          }
        }
      }

      // menuHidden hides the sidebar in drawFrame until the next loadSettings.
      Settings.menuHidden = true;
    }

    if (Progress.hasBest())
    {
      // fadeDelay counts down by 20 per call; only then do bestValue and displayValue drop by 20
      // per call, and while hasBest still holds the rest of the frame is skipped.
      if (Progress.fadeDelay > 0)
      {
        if ((Progress.fadeDelay -= 20) <= 0)
        {
          Progress.fadeDelay = 0;
        }
      }

      if (Progress.fadeDelay == 0)
      {
        if (Progress.bestValue > 0)
        {
          Progress.bestValue = MathUtil.max(Progress.bestValue - 20, 0);

          Progress.displayValue = MathUtil
              .max(Progress.displayValue - 20, 0);
        }

        if (Progress.hasBest())
        {
          return 0;
        }
      }
    }

    // A single click of 17 ends the drag and applies the line once, while a held 17 with click
    // count 2 reapplies it every frame.
    if (Input.lastKey() == 17)
    {
      if (Input.clickCount() == 1)
      {
        Settings.touchActive = false;

        updateTouchLine(Settings.touchPoints);
      }
    }

    if (Input.isHeld(17))
    {
      if (Input.clickCount() == 2)
      {
        updateTouchLine(Settings.touchPoints);
      }
    }

    Hud.update();

    Settings.flashes.tick();

    amount = 0;

    // Power toggles are ignored while a best value is shown.
    if (Settings.powerMode > 0 && !Progress.hasBest())
    {
      switch (Settings.powerMode)
      {
          case 1:
            if (Input.lastKey() == 56)
            {
              Settings.gravityOn = !Settings.gravityOn;
            }
            break;
          case 3:
            if (Input.lastKey() == 56)
            {
              Settings.flowOn = !Settings.flowOn;
            }
            break;
          default:
            break;
      }

      pressed = Input.isDown(56);

      if (Settings.powerMode == 4)
      {
        Settings.flowOn = pressed;
        Settings.keyDown = pressed;
      }
      else if (Settings.powerMode == 2)
      {
        Settings.gravityOn = pressed;
        Settings.keyDown = pressed;
      }
      else if (Settings.powerMode == 5)
      {
        Settings.keyDown = pressed;
      }
    }

    Units
        .setFlags(Settings.gravityOn, Settings.flowOn);
    
    // amount is reused here as a count of pool-2 effects whose params[2] is 1, counted only when
    // sequence is 1; the window-mode check below uses it.
    for(Effect e = null; (e = EffectPool.nextIn(e, 2)) != null; )
    {
      if(e.params[2] == 1 && Settings.sequence == 1)
      {
       amount++;
      }
    }
    
    Settings.lasers.tick();

    if (!Progress.needsRecord)
    {
      return 0;
    }

    // Modes 0 and 2 finish successfully once subtotal equals totalCount; any other mode finishes
    // when startCount is below amount + 1 and totalCount is positive.
    if (Settings.targetBoxMode == 0 || Settings.targetBoxMode == 2)
    {
      if (Progress.subtotal == Settings.totalCount)
      {

        Progress.finishCell(true);

        GameScreen.saveGame();

        return 2;
      }
    }
    else if (Settings.startCount < amount + 1
        && Settings.totalCount > 0)
    {
      Progress.finishCell(true);
      
      GameScreen.saveGame();

      return 2;
    }
    
    lost = false;

    if (Progress.needsRecord)
    {
      
      // Types 13 to 16 are checked against types 8 to 11: one present without its partner, with
      // startCount zero and pool 1 empty, sets message 321.
      for(int i = 0; i < 4; i++)
      {
      
        if(Units.count(i + 13) > 0 && Units.count(i + 13 - 5) == 0 && Settings.startCount == 0 && EffectPool.countIn(1) == 0)
        {
          Settings.message = Strings.get(321);
          
         lost = true;
          
         break;
        }
      }
      if(!lost)
      {

        // Messages 320 and 319 are considered only when no 321 case matched, and both require
        // atCount 0, abEnabled false and mcCount 0.
        if (Settings.pendingBonus != 0 && EffectPool.countIn(2) == 0
            && EffectPool.countIn(1) == 0 && Settings.atCount == 0
            && !Settings.abEnabled && Settings.mcCount == 0
            && Progress.subtotal < Settings.totalCount)
        {
          Settings.message = Strings.get(320);
          
          lost = true;
        }
        else if ((EffectPool.countIn(2) + EffectPool.countIn(1)) == Units
              .count(12)
            && Settings.atCount == 0 && !Settings.abEnabled
            && Settings.mcCount == 0 && Units.count(12) > 0)
        {
          Settings.message = Strings.get(319);

          lost = true;
        }
      }
    }

    // In target box mode 2 the message is still set, but play goes on instead of finishing.
    if (lost && Settings.targetBoxMode != 2) 
    {

      Progress.finishCell(false);

      Settings.roundWon = false;

      GameScreen.saveGame();

      return 2;
    }

    // The line limit and the time budget end the session the same way: the score stops counting if
    // slots remain, and a message is set before saving.
    if (Progress.tickCount >= Settings.lineLimit
        && Settings.lineLimit > 0)
    {
      if (Progress.subtotal < Settings.totalCount)
      {
        Settings.roundWon = false;
      }

      Progress.finishCell(false);

      Settings.message = Strings.get(322);
      
      GameScreen.saveGame();
      
      return 2;
    }

    if (Settings.timeBudget > 0
        && Progress.elapsedTime > Settings.timeBudget)
    {
      if (Progress.subtotal < Settings.totalCount)
      {
        Settings.roundWon = false;
      }

      Progress.finishCell(false);

      Settings.message = Strings.get(323);
      
     GameScreen.saveGame();
     
      return 2;

    }

    return 0;
  }

  /**
   * Returns an id that computeLayout passes to Graphics.widthOf and heightOf, chosen by power mode
   * and the flag that mode controls; it is 0 when no power mode is set.
   */
  public static int controlIconId()
  {
    switch (Settings.powerMode)
    {
        case 1:
          return Settings.gravityOn ? 286 : 287;
        case 2:
        case 4:
        case 5:
          return Settings.keyDown ? 284 : 285;
        case 3:
          return Settings.flowOn ? 286 : 287;
        default:
          return 0;
    }
  }

  /**
   * Fills dest with x, y, width and height for the power-mode image, using anchors in 1/8192 units
   * where 8192 is the full size and 4096 half. Modes 1 and 3 put its right edge at screen width
   * and its middle at 500/640 of the height. Modes 2, 4 and 5 centre it horizontally with its
   * bottom at screen height. A 100-wide image in mode 2 on a 360-wide screen gets x = 180 -
   * (409600 >> 13) = 130.
   */
  public static void computeLayout(int[] dest)
  {
    int imageId;
    int baseX;
    int baseY;
    int anchorX;
    int anchorY;
    
    imageId = controlIconId();

    switch (Settings.powerMode)
    {
        case 1:
        case 3:
          baseX = Graphics.width();
          baseY = 500 * Graphics.height() / 640;
          anchorX = 8192;
          anchorY = 4096;
          break;
        case 2:
        case 4:
        case 5:
          baseX = Graphics.width() / 2;
          baseY = Graphics.height();
          anchorX = 4096;
          anchorY = 8192;
          break;
        default:
          Placement.setDefault(dest, -1);
          return;
    }

    dest[2] = Graphics.widthOf(imageId);
    
    dest[3] = Graphics.heightOf(imageId);
    
    dest[0] = (baseX - (anchorX * dest[2] >> 13));

    dest[1] = (baseY - (anchorY * dest[3] >> 13));
  }

  /**
   * Builds ruleBoxes 0 to 8 from strings 115 to 123, each prefixed with "{ac}" before layout and
   * wrapped to screen width in five lines; drawFrame picks among them with frameIndex / 2.
   */
  public static void createPanels()
  {
    for (int i = 0; i < 9; i++)
    {
      String str = Strings.get(i + 115);

      Settings.ruleBoxes[i] = new Panel();

      Settings.ruleBoxes[i].reset();

      Settings.ruleBoxes[i].setLines(5);

      TextLayout.fill(Settings.ruleBoxes[i], new StringBuffer().append("{ac}")
          .append(str).toString(), null);

      Settings.ruleBoxes[i].setText(Graphics.width(), false);
    }
  }

  /**
   * Draws one frame from bottom to top: buffer and title sprite, HUD, lasers, drag frame, flashes,
   * anchor, timers, state-0 panels and sidebar, cursor guides, explosions, then messages. It also
   * advances the panel animation.
   */
  public static void drawFrame()
  {
    if (Settings.state == 0)
    {
      HudRenderer.drawBuffer();

      if (!HudRenderer.isFlipped())
      {
        // The title sprite is centred as if it were 224 pixels wide.
        Graphics.drawSprite(220, (Graphics.width() - 224) / 2,
            HudRenderer.scaleY(50));
      }
      else
      {
        Graphics.drawSprite(220, (Graphics.width() - 224) / 2, 0);
      }
    }
    else
    {
      HudRenderer.drawBuffer();
    }

    Hud.draw();
    
    Settings.lasers.render();

    if (Settings.touchActive)
    {
      // The drag frame appears only once the drag reaches ringRadius, the same length
      // updateTouchLine requires.
      if (Level.distance(Settings.touchPoints[0], Settings.touchPoints[1]) >= HudRenderer.ringRadius)
      {
        HudRenderer.drawFrame(Settings.touchPoints[0][0], Settings.touchPoints[0][1],
            Settings.touchPoints[1][0],Settings.touchPoints[1][1]);
      }
    }

    Settings.flashes.render();

    HudRenderer.drawAnchor();

    if (Settings.state > 0)
    {
      HudRenderer.drawTimers();
    }

    int yOffset = 0;

    int boxWidth = 0;
    
    if (Settings.state == 0 && Progress.needsRecord)
    {
      Settings.animTicks++;

      // frameIndex advances when the ticks since the last change exceed that frame's duration,
      // then wraps after 17; even frames reposition the panel frameIndex / 2 centred vertically.
      if (((Settings.totalTicks - Settings.lastFrameTime)) > Settings.frameDurations[Settings.frameIndex])
      {
        Settings.lastFrameTime = Settings.totalTicks;

        Settings.frameIndex = ++Settings.frameIndex % 18;
      }

      if (Settings.frameIndex % 2 == 0)
      {
        Settings.viewport[0] = 0;
        Settings.viewport[1] = 211200 / Graphics.height();
        Settings.viewport[2] = Graphics.width();
        Settings.viewport[3] = Graphics.height() / 2;
        Settings.ruleBoxes[Settings.frameIndex / 2].setPosition(0, Graphics
            .height() / 2 - Settings.ruleBoxes[Settings.frameIndex / 2].height() / 2);
      }

     
      if (!Progress.hasBest() && !Settings.menuHidden)
      {
        // The sidebar is 330 wide, or 150 on small screens, and sits scaleY(130) above the bottom,
        // or 57 when flipped; the title panel is centred on yOffset + 28.
        boxWidth = 330;
        yOffset = Graphics.height() - HudRenderer.scaleY(130);

        if (HudRenderer.isSmallScreen())
        {
          boxWidth = 150;        
        }

        if (HudRenderer.isFlipped())
        {
          yOffset = Graphics.height() - 57;
        }

        Progress.drawSideBar((Graphics.width() - boxWidth) / 2,
            yOffset, boxWidth);
        
        if(Input.isDown(7))
        {
          Graphics.drawSprite(225, (Graphics.width() - 134) >> 1, yOffset + 12);
        }

        Settings.titleBox.setPosition(0, yOffset + 28
            - Graphics.textHeight(5) / 2);
      }
    }

    if (GameScreen.needsRepaint)
    {
      float offsetX;
      float offsetY;
      int centerX, centerY;
      float anchorX;
      float anchorY;

      centerX = Graphics.width() / 2;
      centerY = Graphics.height() / 2;

      anchorX = Cursor.anchor[0];
      anchorY = Cursor.anchor[1];

      int angle;

      offsetY = Cursor.position[1] - anchorY;

      offsetX = Cursor.position[0] - anchorX;
      
      // Two guide strips run from 1 to 25 times the perpendicular vector on both sides of the
      // cursor, using the same geometry as updateTouchLine.
      HudRenderer.drawPolygon((int) (Cursor.position[0] + offsetY) + centerX,
          (int) (Cursor.position[1] - offsetX) + centerY,
          (int) (Cursor.position[0] + offsetY * 25.0f) + centerX,
          (int) (Cursor.position[1] - offsetX * 25.0f) + centerY,
          HudRenderer.spriteTable[4], 1.0f);

      HudRenderer.drawPolygon((int) (Cursor.position[0] - offsetY) + centerX,
          (int) (Cursor.position[1] + offsetX) + centerY,
          (int) (Cursor.position[0] - offsetY * 25.0f) + centerX,
          (int) (Cursor.position[1] + offsetX * 25.0f) + centerY,
          HudRenderer.spriteTable[4], 1.0f);

      Graphics.setColor(0x00FFFFFF);
      
      int px = (int) (Cursor.position[0] + 0.5) + centerX;
      int py = (int) (Cursor.position[1] + 0.5) + centerY;
      int value;
      
      float radians = Angles.angle(-offsetX, offsetY);
      
      // Map the angle to one of 80 direction frames
      value = (int)(((radians + (float) Math.PI) * 40.0 / (float) Math.PI) + 0.5);
      
      // An angle of 0 gives 40 and an angle of π gives 80, which the final % 80 folds to 0;
      // negative results are moved up by 80.
      if((angle = value) < 0)
      {
        angle = value + 80;
      }

      while (angle < 0)
      {
        angle += 80;
      }
      
      HudRenderer.drawNumber(angle % 80, px, py);
  
    }

    Settings.explosions.render();
    
    MessageBoard.instance.draw();
    
  }

  /**
   * Refreshes the buffer and clears the trail before rendering, so stale trail lines never reach
   * the new buffer; the render flag is true only for states above 0.
   */
  private static void redrawHud()
  {
    HudRenderer.updateBuffer();
    Trail.reset();
    HudRenderer.redrawBuffer();

    if (Settings.state > 0)
    {
      HudRenderer.render(true);
    }
    else
    {
      HudRenderer.render(false);
    }
  }

  /**
   * Binds four fixed ids under category 2, whatever config says.
   */
  public static void bindDefaultKeys()
  {
    GameScreen.instance.bind(2, 71);

    GameScreen.instance.bind(2, 77);
    GameScreen.instance.bind(2, 78);
    GameScreen.instance.bind(2, 73);
  }

  /**
   * Binds ids under category 2 according to config: each of r1 to r8 and rs1 to rs4 that is
   * positive binds 70 plus its position in that list. Group counts r9, r10, r11 and s1 bind four
   * consecutive ids from 83, 87, 91 and 95, each also binding 0x8c to 0x8f.
   */
  public static void bindConfigKeys()
  {
    GameScreen.instance.bind(12);

    if (Settings.config.get("r1") > 0)
    {
      GameScreen.instance.bind(2, 70);
    }

    if (Settings.config.get("r2") > 0)
    {
      GameScreen.instance.bind(2, 71);
    }

    if (Settings.config.get("r3") > 0)
    {
      GameScreen.instance.bind(2, 72);
    }

    if (Settings.config.get("r4") > 0)
    {
      GameScreen.instance.bind(2, 73);
    }

    if (Settings.config.get("r5") > 0)
    {
      GameScreen.instance.bind(2, 74);
    }

    if (Settings.config.get("r6") > 0)
    {
      GameScreen.instance.bind(2, 75);
    }

    if (Settings.config.get("r7") > 0)
    {
      GameScreen.instance.bind(2, 76);
    }

    if (Settings.config.get("r8") > 0)
    {
      GameScreen.instance.bind(2, 77);
    }

    if (Settings.config.get("rs1") > 0)
    {
      GameScreen.instance.bind(2, 78);
    }

    if (Settings.config.get("rs2") > 0)
    {
      GameScreen.instance.bind(2, 79);
    }

    if (Settings.config.get("rs3") > 0)
    {
      GameScreen.instance.bind(2, 80);
    }

    if (Settings.config.get("rs4") > 0)
    {
      GameScreen.instance.bind(2, 81);
    }

    if (Settings.config.get("s2") > 0)
    {
      GameScreen.instance.bind(2, 82);

      GameScreen.instance.bind(2, 0x8c);
    }

    if (Settings.config.get("r9") > 0)
    {
      for (int i = 0; i < 4; i++)
      {
        GameScreen.instance.bind(2, (i + 83));

        GameScreen.instance.bind(2, (i + 0x8c));
      }
    }

    if (Settings.config.get("r10") > 0)
    {
      for (int i = 0; i < 4; i++)
      {
        GameScreen.instance.bind(2, (i + 87));

        GameScreen.instance.bind(2, (i + 0x8c));
      }
    }

    if (Settings.config.get("r11") > 0)
    {
      for (int i = 0; i < 4; i++)
      {
        GameScreen.instance.bind(2, (i + 91));

        GameScreen.instance.bind(2, (i + 0x8c));
      }
    }

    if (Settings.config.get("s1") > 0)
    {
      for (int i = 0; i < 4; i++)
      {
        GameScreen.instance.bind(2, (i + 95));

        GameScreen.instance.bind(2, (i + 0x8c));
      }
    }

    // BC1 and BC4 offset the 141 and 145 ranges, while BC2 and BC3 offset the 149 and 152 ranges.
    GameScreen.instance.bind(2, (141 + Settings.config
        .get("BC1")));

    GameScreen.instance.bind(2, (145 + Settings.config
        .get("BC1")));

    GameScreen.instance.bind(2, (149 + Settings.config
        .get("BC2")));

    GameScreen.instance.bind(2, (152 + Settings.config
        .get("BC2")));

    GameScreen.instance.bind(2, (149 + Settings.config
        .get("BC3")));

    GameScreen.instance.bind(2, (152 + Settings.config
        .get("BC3")));

    GameScreen.instance.bind(2, (141 + Settings.config
        .get("BC4")));

    GameScreen.instance.bind(2, (145 + Settings.config
        .get("BC4")));

    int variant;

    // BL1 to BT1 store a choice plus one, so 0 binds nothing; small screens remap one variant per
    // group, for example BL1 2 becomes variant 3.
    if ((variant = Settings.config.get("BL1")) > 0)
    {
      variant--;

      if (HudRenderer.isSmallScreen())
      {
        if (variant == 1)
        {
          variant = 3;
        }
      }

      GameScreen.instance.bind(2, (variant + 260));

      GameScreen.instance.bind(2, (variant + 266));
    }

    if ((variant = Settings.config.get("BB1")) > 0)
    {
      variant--;

      if (HudRenderer.isSmallScreen())
      {
        if (variant == 0)
        {
          variant = 1;
        }
      }

      GameScreen.instance.bind(2, (variant + 278));

      GameScreen.instance.bind(2, (variant + 281));
    }

    if ((variant = Settings.config.get("BR1")) > 0)
    {
      variant--;

      if (HudRenderer.isSmallScreen())
      {
        if (variant == 1)
        {
          variant = 3;
        }
      }

      GameScreen.instance.bind(2, (variant + 260));

      GameScreen.instance.bind(2, (variant + 266));
    }

    if ((variant = Settings.config.get("BT1")) > 0)
    {
      variant--;

      if (HudRenderer.isSmallScreen())
      {
        if (variant == 2)
        {
          variant = 1;
        }
      }

      GameScreen.instance.bind(2, (variant + 272));

      GameScreen.instance.bind(2, (variant + 275));
    }
    
    if (Settings.config.get("wm") == 1)
    {
      GameScreen.instance.bind(2, 139);

      GameScreen.instance.bind(5);
    }

  }

  /**
   * Fills slotOwners with one type per unit in hand-out order. counts1 holds regular types 0 to
   * 11, with r4 kept out as type3Count for type 3, while counts2 holds the special types 13 to 16
   * and s2 becomes type12Count for type 12. Regular types go first, then type 12 from slot 0,
   * specials at random, and type 3 last.
   */
  private static void buildSlots()
  {
    int[] counts1;
    int[] counts2;
    int pool;

    int regularCount;
    int remaining;
    int count;
    int type3Count;
    int type12Count;
    int specialTotal;

    counts1 = new int[]{Settings.config.get("r1"),
        Settings.config.get("r2"), Settings.config.get("r3"), 0,
        Settings.config.get("r5"), Settings.config.get("r6"),
        Settings.config.get("r7"), Settings.config.get("r8"),
        Settings.config.get("rs1"), Settings.config.get("rs2"),
        Settings.config.get("rs3"), Settings.config.get("rs4"), 0,
        0, 0, 0, 0};

    counts2 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        Settings.config.get("r9"),
        Settings.config.get("r10"), Settings.config.get("r11"),
        Settings.config.get("s1")};

    type3Count = Settings.config.get("r4");
    
    type12Count = Settings.config.get("s2");
    
    pool = Settings.config.get("tc");

    regularCount = 0;

    specialTotal = 0;
    
    for (int i = 0; i < counts1.length; i++)
    {
      regularCount += counts1[i];
      
      specialTotal += counts2[i];
    }

    // With "tc" at 0, or no regular units to resize, the pool is the sum of all counts; otherwise
    // the regular count becomes the remainder. For example, r1 4, r2 2, r9 1, r4 1 and s2 1 give a
    // pool of 9, and tc 12 would raise the regular count from 6 to 9.
    if (pool == 0 || regularCount == 0)
    {
      pool = regularCount + specialTotal + type3Count + type12Count;
    }
    else
    {
      regularCount = pool - specialTotal - type3Count - type12Count;
    }

    Settings.totalCount = pool;
    
    if (Settings.sizeLimit == 0)
    {
      if (Settings.maxAmount == 0)
      {
        Settings.sizeLimit = pool;
      }
      else
      {
        Settings.sizeLimit = Settings.maxAmount;
      }
    }

    Settings.slotOwners = new int[pool];

    for (int i = 0; i < pool; i++)
    {
      Settings.slotOwners[i] = -1;
    }

    // The first two slots take the first available regular types
    int pos = 0;

    // The first two slots get one each of the first two regular types with a nonzero count.
    for (int type = 0; regularCount > 0 && pos < 2 && type < counts1.length; type++)
    {
      if (regularCount > 0 && counts1[type] > 0)
      {
        claimSlot(type, pos++, Settings.slotOwners);

        regularCount--;
      }
    }

    int type = 0;
    int firstPlaced = 0;

    while (regularCount > 0)
    {
      count = counts1[type];

      // The firstPlaced < 2 deduction accounts for those two units already placed, so each is not
      // counted twice.
      if (count > 0 && firstPlaced < 2)
      {
        firstPlaced++;
        count--;
      }

      while (regularCount > 0 && count > 0)
      {
        // claimSlot moves whatever held the random slot into the first free slot, so later
        // placements shuffle earlier ones.
        claimSlot(type, pos + Util.nextInt(pool - pos),
            Settings.slotOwners);

        regularCount--;
        count--;
      }

      type++;

      if (type >= counts1.length)
      {
        type = 0;
      }
    }

    int orderPos = 0;
    for (int k = 0; k < type12Count; k++)
    {
      // Type 12 takes slots 0 upward, pushing earlier occupants into free slots.
      claimSlot(12, orderPos, Settings.slotOwners);

      orderPos++;
    }

    int specialType = 0;

    // Specials take random slots clear of the last ten; with ten or fewer slots after type 12, the
    // first of them.
    for (remaining = specialTotal; remaining > 0;)
    {
      int available = counts2[specialType];

      while (remaining > 0 && available > 0)
      {
        claimSlot(specialType, orderPos
            + Util.nextInt(MathUtil.max(1, pool - orderPos - 10)),
            Settings.slotOwners);

        remaining--;
        available--;
      }

      specialType++;

      if (specialType >= counts2.length)
      {
        specialType = 0;
      }
    }

    // In random mode, type 3 lands at or beyond min(sizeLimit, pool - type3Count), never on a slot
    // already holding type 3; otherwise it follows the type-12 slots in order.
    if (Settings.randomPlacement)
    {
      int randomStart = MathUtil.min(Settings.sizeLimit, pool - type3Count);

      for (int randCount = 0; randCount < type3Count; randCount++)
      {
        int slot;

        do
        {
          slot = randomStart + Util.nextInt(pool - randomStart);
        }
        while (Settings.slotOwners[slot] == 3);

        claimSlot(3, slot, Settings.slotOwners);
      }
    }
    else
    {
      for (int randCount = 0; randCount < type3Count; randCount++)
      {
        claimSlot(3, orderPos, Settings.slotOwners);
        orderPos++;
      }
    }

    Settings.slotIndex = 0;
  }

  // Stores the value at pos and moves the previous occupant to the first free (-1) slot
  private static int claimSlot(int value, int pos, int[] slots)
  {
    // Returns the index that received the displaced value, or -1 when no slot was free. When pos
    // itself was free, the displaced -1 lands in another free slot and changes nothing.
    int prev = slots[pos];

    slots[pos] = value;

    for (int i = 0; i < slots.length; i++)
    {
      if (slots[i] == -1)
      {
        slots[i] = prev;
        return i;
      }
    }

    return -1;
  }

  /**
   * Builds the slots on first use and wraps at the end, so the type sequence repeats after
   * totalCount calls.
   */
  public static int nextSlot()
  {
    if (Settings.slotOwners == null)
    {
      buildSlots();
    }

    if (Settings.slotIndex >= Settings.slotOwners.length)
    {
      Settings.slotIndex = 0;
    }

    return Settings.slotOwners[Settings.slotIndex++];
  }

  /**
   * Negative once subtotal exceeds totalCount.
   */
  public static int remainingCount()
  {
    return Settings.totalCount - Progress.subtotal;
  }

  public static int poolCount()
  {
    return EffectPool.countIn(2);
  }

  /**
   * bonusAmount covers the units granted at load when state is above 0.
   */
  public static int totalSpawned()
  {
    return EffectPool.countIn(2) + Settings.bonusAmount;
  }

  /**
   * Posts a message unless a stricter one is showing. When MessageBoard.limit is positive, or
   * while any type-8 explosion exists (which forces 10), group ids below that threshold are dropped
   * and accepted ones clear the board first.
   */
  public static void postMessage(int groupId, String text, int delayMs,
      int holdMs, int slideMode)
  {
    int threshold;
    boolean popupFound;

    threshold = 
        MessageBoard.instance.limit();

    EffectSystem system = Settings.explosions;
    Effect effect = null;

    // popupFound ends true when the first type-8 effect is found in the explosion pool.
    while (true)
    {
      effect = EffectPool.nextIn(effect,
          system.poolId);
      if (effect == null)
      {
        popupFound = false;
        break;
      }
      if (effect.type == 8)
      {
        popupFound = true;
        break;
      }
    }

    if (popupFound)
    {
      threshold = 10;
    }

    if (threshold > 0)
    {
      if (groupId < threshold)
      {
        return;
      }

      MessageBoard.instance.clear(0);
    }

    
    MessageBoard.instance.post(groupId, text, delayMs, holdMs, slideMode);

  }

  /**
   * Set from "TG" being at most 0, and read by buildSlots when placing type 3.
   */
  private static boolean randomPlacement = false;
  private static long lastFrameTime = 0L;
  private static int frameIndex = 0;
  /**
   * Written on even animation frames in drawFrame.
   */
  private static int[] viewport = new int[4];
  private static int animTicks = 0;
  private static Panel titleBox = new Panel();
  /**
   * Only indices 0 to 8 are filled, by createPanels.
   */
  private static Panel[] ruleBoxes = new Panel[10];
  /**
   * True from the start of a drag until update applies its line; drawFrame shows the drag frame
   * only while it is set.
   */
  static boolean touchActive;
  private static boolean menuHidden;
  private static int[] frameDurations = Strings.newArray(12);

}
