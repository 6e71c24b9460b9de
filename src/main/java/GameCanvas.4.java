import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int[] fadeRange = { 0, 75 };

  private static int[] fireKeys = { 0, 76 };

  private static int[] hTable = { 0, 27 };

  private static int[] bitrateRange = { 0, 32 };

  private static int[] downKeys = { 0, 25 };

  private static String statusText;
  private static String messageText;
  private static int stateValue;
  private static boolean disabled = false;
  private static boolean soundOn;
  private static String lastName;
  private static byte loadStep;
  public static int lineHeight2;
  private static int tickCount;
  private static int animTick2;
  private static int frameIndex;
  private static int drawOffsetX;
  private static int drawOffsetY;
  private static byte[] glyphOriginX;
  private static byte[][][] tileData;
  private static short[][][] levelShorts;
  private static byte[][][] colorData;
  private static short[][] pageData;
  private static short[][] tileInfo;
  private static int resourceIndex = 0;
  private static int resourceCount;
  private static boolean canAutoPause;
  private static byte errorCode = 0;
  private static boolean isPausing;
  private static boolean isWaiting;
  private static int currentTrack;
  private static Player musicPlayer;
  private static boolean forcePlay;
  private static int loopRemaining;
  private static int pendingAction;
  private static boolean gcRequested;
  private static boolean loading;
  private static int horizontalDir;
  private static long heldKeys;
  private static long pressedKeys;
  private static long lastPressed;
  private static int keyCount;
  private static long[] keyBits;
  private static long repeatKeys;
  private static long releasedKeys;
  private static long clearedKeys;
  private static long lastTapTime;
  private static int popupTimer;
  private static boolean throttleFrames;
  private static long currentTime;
  private static long lastTime;
  private static int flags;
  public static int screenWidth;
  public static int screenHeight;
  public static short cameraOffset;
  private static int orientation;
  private static doodlefit midlet;
  private static boolean inMessage;
  public static Sprite[] sprites;
  public static int tick;
  private static int currentScreen;
  private static int previousScreen;
  private static int requestedScreen;
  static byte animPhase;
  static long[][] historyTimes;
  private static int cursorCol;
  static int currentWorld;
  private static int scrollPos;
  private static boolean selectionPending;
  private static int holdTicks;
  private static String[] playerNames;
  private static int historyLength;
  static int currentSlot;
  private static int listX;
  private static int listY;
  private static int listWidth;
  private static int listHeight;
  private static int itemCount;
  private static int columns;
  private static int rowHeight;
  static int cursorIndex;
  private static Animator compositeAnimator;
  private static boolean initFlag;
  public static int[] groupStart;
  public static int[] groupSize;
  private static int cachedColor;
  private static int menuCountdown;
  private static int currentSprite;
  private static int menuSubIndex;
  private static int[][] boardCells;
  private static byte[][] boardAttrs;
  private static int lastAction;
  private static int[] layoutSlots;
  private static int activeMask;
  private static int cursorCol2;
  private static int maxScroll;
  private static int maxRows;
  private static int rangeStart;
  private static boolean confirmPending;
  private static short[][] keyGlyphs;
  private static boolean shiftOn;
  private static boolean fallbackKeys;
  private static int lastTile;
  private static int cursorX;
  private static int cursorY;
  private static byte[] nameBuffer;
  private static byte nameLength;
  private static int keyboardState;
  private static int stage;

  public final void run()
  {
    while ((flags & 1) == 1)
    {
      tick += 1;
      try
      {
        if (disabled)
        {
          exit();
          return;
        }
        if ((flags & 2) == 2)
        {
          // While paused, the loop only repaints every 100 ms and skips input and updates.
          Thread.sleep(100L);
          repaint();
          serviceRepaints();
          continue;
        }
      } catch (Exception localException) {
      }
      currentTime = TimerUtil.millis;
      if (lastTime == 0L)
        lastTime = currentTime;
      long frameTime = currentTime - lastTime;
      // With a positive cameraOffset, a gap between frames longer than that many milliseconds
      // pauses the game. hideNotify pauses only when cameraOffset is not positive, so only one of
      // the two paths is active.
      if ((cameraOffset > 0) && ((flags & 0x4) == 4) && (frameTime > cameraOffset))
      {
        pauseGame();
      }

      if ((throttleFrames) && (frameTime < 50L))
      {
        try
        {
          // Frames shorter than 50 ms sleep off the rest, holding the loop to about 20 updates a
          // second while throttling is on.
          Thread.sleep(50L - frameTime);
        }
        catch (Exception localException1) {
        }
        long now = TimerUtil.millis;
        // If a second or more passed during the sleep, the time read before sleeping is kept, so
        // the jump does not reach frameTime.
        if (now - currentTime < 1000L)
          currentTime = now;
        frameTime = currentTime - lastTime;
      }
      // The cap keeps update from receiving one huge step after a stall.
      if (frameTime > 4000L) {
        frameTime = 4000L;
      }
      if ((pressedKeys != 0L) || (TimerUtil.millis - lastTapTime > 250L))
      {
        clearedKeys |= heldKeys;
        lastTapTime = TimerUtil.millis;
      }

      if (popupTimer > 0)
      {
        popupTimer -= 1;
        // While a popup counts down, all key input is discarded each frame, and the key state is
        // reset when it reaches zero.
        releasedKeys = (pressedKeys = heldKeys = 0L);
        if (popupTimer == 0) {
          resetKeyState();
        }
      }
      lastTime = currentTime;
      lastPressed = pressedKeys;
      pressedKeys = 0L;

      // a second press of the same key within 15 ticks counts as a repeat
      for (int k = 0; k < keyCount; k++)
      {
        // Key bits live in a long, so keyCount must stay at 64 or below. Java masks the shift
        // count, so key 64 would alias key 0.
        long kb = 1L << k;
        if ((lastPressed & kb) != 0L)
        {
          if (tick - keyBits[k] < 15L)
          {
            repeatKeys |= kb;
            // Clearing the stored tick makes a third quick press start a new pair rather than
            // count as another repeat.
            keyBits[k] = 0L;
          } else {
            keyBits[k] = tick;
          }
        }
      }

      releasedKeys = 0L;
      if (errorCode != 0)
      {
        // State 1 moves to 2 and is handled as 2 in the same frame. In state 2 one key set exits
        // and another clears the error; nothing else runs meanwhile.
        if (errorCode == 1)
          errorCode = 2;
        if (errorCode == 2)
          if (isKeyPressed(532480L, 532480L))
            exit();
          else if (isKeyPressed(20512L, 20512L))
            errorCode = 0;
      }
      else if ((flags & 0x2) != 2)
      {
        boolean doRepaint = true;
        if ((inMessage) && (canAutoPause)) {
          doRepaint = false;
        }
        if (doRepaint)
        {
          long frameTime2 = frameTime;
          try
          {
            screenSwitch:
            switch (currentScreen)
            {
            case 0:
              requestScreen(10);
              initFlag = false;
              break;
            case 10:
              if (runLoadStep())
                if (lastAction == -1)
                {
                  setAction(0, true);
                }
                else
                  enterStage(lastAction);
              break;
            case 20:
            case 30:
            case 40:
              boolean itemsGenerated = false;
              // menuCountdown starts at 595 and drops by 10 per frame, so it goes negative on the
              // 60th frame. Screens 20, 30 and 40 then chain on to the next, and the last one to
              // action 2.
              if ((menuCountdown -= 10) < 0)
              {
                menuCountdown = 595;
                cachedColor = -1;
                itemsGenerated = true;
              }
              if (itemsGenerated)
              {
                // The finished screen's sprite is dropped before the transition block loads the
                // next one.
                sprites[currentSprite] = null;
                switch (currentScreen)
                {
                case 20:
                  requestScreen(30);
                  break;
                case 30:
                  requestScreen(40);
                  break;
                case 40:
                  setAction(2, true);
                }
              }
              break;
            case 50:
              if (confirmPending)
              {
                advanceStep(animPhase, true);
              }
              else
              {
                if (isKeyPressed(131076L, 131136L))
                {
                  if (kindOf(activeMask) == 0)
                  {
                    do
                    {
                      cursorCol2 -= 1;
                      if (cursorCol2 < 2)
                        cursorCol2 = (layoutSlots[0] - 2);
                    }while ((layoutSlots[cursorCol2] & 0x1000) != 0);
                    refreshLayout();
                  }
                }
                else if (isKeyPressed(262400L, 262160L))
                {
                  if (kindOf(activeMask) == 0)
                  {
                    do
                    {
                      cursorCol2 += 1;
                      if (cursorCol2 > layoutSlots[0] - 2)
                        cursorCol2 = 2;
                    }while ((layoutSlots[cursorCol2] & 0x1000) != 0);
                    refreshLayout();
                  }
                }
                else if (isKeyPressed(4096L, 4096L))
                {
                  if ((boardCells[activeMask][cursorCol2] & 0x800) == 0)
                    handleCommand(boardAttrs[activeMask][(boardCells[activeMask][0] - 1)]);
                }
                else if (isKeyPressed(8192L, 8192L))
                {
                  if (activeMask != 16)
                    handleCommand(boardAttrs[activeMask][boardCells[activeMask][0]]);
                }
                else if (isKeyPressed(20512L, 20512L)) {
                  if ((boardCells[activeMask][cursorCol2] & 0x800) == 0) {
                    handleCommand(boardAttrs[activeMask][(boardCells[activeMask][0] - 1)]);
                  }
                }
                if ((isKeyHeld(131076L, 131136L)) || (isKeyPressed(131076L, 131136L)))
                {
                  if (rangeStart > 0)
                    rangeStart -= 1;
                }
                else if (((isKeyHeld(262400L, 262160L)) || (isKeyPressed(262400L, 262160L))) && 
                  (rangeStart < maxScroll - maxRows))
                {
                  rangeStart += 1;
                }
              }
              break;
            case 60:
              switch (stage)
              {
              case 0:
                // Stages 0 and 1 load sprite 12 and its data on separate frames.
                setResourceTable("s", fadeRange);
                loadSprite(12);
                releaseStream();
                stage += 1;
                break;
              case 1:
                setResourceTable("i", fireKeys);
                loadSpriteData(12);
                releaseStream();
                stage += 1;
                break;
              case 2:
                nameBuffer[0] = 0;
                lastTile = -1;
                fallbackKeys = false;
                keyGlyphs = new short[52][];
                // Glyphs 0 to 25 are lowercase and 26 to 51 uppercase.
                for (int i = 0; i < 26; i++)
                {
                  String character = new Character((char)(97 + i)).toString();
                  keyGlyphs[i] = encodeString(character);
                  String earthquake = new Character((char)(65 + i)).toString();
                  keyGlyphs[(i + 26)] = encodeString(earthquake);
                }
                nameLength = 0;
                lastTile = 0;
                cursorY = (cursorX = 0);
                stage += 1;
                break;
              default:
                if (keyboardState == 2)
                {
                  if (isKeyPressed(8192L, 8192L)) {
                    keyboardState = 1;
                  }
                }
                else
                {
                  lastTile = moveCursor(cursorX, cursorY);

                  if ((isKeyPressed(20512L, 20512L)) || (isKeyPressed(8192L, 8192L)))
                  {
                    // The back key acts as finish with fallbackKeys cleared, so it returns to
                    // screen 50 without saving the name.
                    if (isKeyPressed(8192L, 8192L))
                    {
                      lastTile = 29;
                      fallbackKeys = false;
                    }

                    // Tiles 0 to 25 are letters offset from 'a' or 'A' by shift. 26 deletes, 27
                    // toggles shift, 28 adds a space and 29 finishes.
                    switch (lastTile)
                    {
                    case -1:
                      break;
                    case 26:
                      if (nameLength > 0)
                      {
                        nameLength -= 1;
                        nameBuffer[nameLength] = 0;
                      }
                      break;
                    case 27:
                      shiftOn = (shiftOn ? false : true);
                      break;
                    case 28:
                      // A space is accepted only after at least one character and while the name
                      // is under 10.
                      if ((nameLength < 10) && (nameLength > 0))
                      {
                        nameBuffer[nameLength] = 32;
                        nameLength = (byte)(nameLength + 1);
                        nameBuffer[(nameLength + 1)] = 0;
                      }
                      break;
                    case 29:
                      if (fallbackKeys)
                      {
                        String getname = getPageText(58);
                        String curplayer = new String(nameBuffer, 0, nameLength);
                        curplayer = new String(curplayer.trim());

                        // a name that is reserved or already taken is rejected
                        if (getname.equals(curplayer))
                        {
                          // State 2 blocks editing until the back key sets it back to 1. Breaking
                          // out of screenSwitch skips the screen-change block for this frame.
                          keyboardState = 2;
                          break screenSwitch;
                        }

                        for (int i = 0; i < historyLength; i++)
                          if (playerNames[i].equals(curplayer))
                          {
                            keyboardState = 2;
                            break screenSwitch;
                          }
                        // playerNames must have room at index historyLength.
                        playerNames[historyLength] = curplayer;
                        loadStage(historyLength);
                        resetStage(historyLength);
                        historyLength += 1;
                        saveProgress();

                        handleCommand(2);
                      }
                      keyGlyphs = null;
                      requestScreen(50);
                      break;
                    default:
                      // Names hold at most 10 characters followed by a zero byte, so nameBuffer
                      // needs at least 11 bytes.
                      if (nameLength < 10)
                      {
                        nameBuffer[nameLength] = (byte)((shiftOn ? 65 : 97) + lastTile);
                        nameLength = (byte)(nameLength + 1);
                        nameBuffer[nameLength] = 0;
                      }
                      break;
                    }
                    // Finishing saves only when this is true, that is, after a non-empty name was
                    // typed.
                    fallbackKeys = nameLength > 0;
                  }
                }
                break;
              }
              break;
            case 62:
              if (stage == 0)
                stage += 1;
              if (isKeyPressed(8192L, 8192L)) {
                requestScreen(50);
              }
              break;
            case 70:
              switch (stage)
              {
              case 0:
                int paddingX = cursorCol;
                int paddingY = cursorCol + 30;
                int height = screenHeight - 38 - cursorCol;
                int width = screenWidth - cursorCol;

                // This leaves the space below paddingY rounded down to a multiple of 4. With
                // screenHeight 321 and cursorCol 10, height goes from 273 to 232.
                height -= paddingY + (height - paddingY) % 4;
                width -= paddingX;

                listX = paddingX;
                listY = paddingY;
                listWidth = width;
                listHeight = height;

                itemCount = 4;
                rowHeight = 30;

                // columns counts the 30-pixel rows that fit. When all four items fit, the rows are
                // stretched to share the whole height; otherwise the list gives up 15 pixels of
                // width.
                columns = (listHeight / rowHeight);
                if (columns >= itemCount)
                {
                  rowHeight = (listHeight / itemCount);
                  columns = itemCount;
                }
                else
                {
                  listWidth -= 15;
                }

                buildLabels();

                if (cursorIndex == -1)
                  cursorIndex = 0;
                stage += 1;
              }

              if (isKeyPressed(131076L, 131136L))
              {
                cursorIndex = (0 >= cursorIndex - 1 ? 0 : cursorIndex - 1);
              }
              else if (isKeyPressed(262400L, 262160L))
              {
                cursorIndex = (itemCount - 1 <= cursorIndex + 1 ? itemCount - 1 : cursorIndex + 1);
              }
              else if (isKeyPressed(20512L, 20512L))
              {
                // A group can be entered only when its first time entry is positive.
                if ((cursorIndex != -1) && (historyTimes[currentSlot][groupStart[cursorIndex]] > 0L))
                {
                  currentWorld = cursorIndex;

                  requestScreen(80);
                }
              }
              else if (isKeyPressed(8192L, 8192L))
              {
                // -1 makes the next visit start at the first item again.
                cursorIndex = -1;
                requestScreen(50);
                setAction(3, true);
              }
              break;
            case 80:
              updateLevelList();
              break;
            case 90:
              update(frameTime2);
              break;
            case 100:
              exit();
              break;
            }if (requestedScreen != currentScreen)
            {
              // The switch takes effect after this frame's update, and the setup below runs once
              // on entry.
              previousScreen = currentScreen;
              currentScreen = requestedScreen;
              switch (currentScreen)
              {
              case 10:
                beginSteps(10, 27);
                break;
              case 50:
                sprites[68].colors = ColorTable.values[0][0];
                sprites[70].colors = ColorTable.values[0][0];
                break;
              case 62:
                loadPlayTimes();
                break;
              case 20:
              case 30:
              case 40:
                switch (currentScreen)
                {
                case 20:
                  currentSprite = 0;
                  menuSubIndex = 0;
                  break;
                case 30:
                  currentSprite = 1;
                  menuSubIndex = 1;
                  break;
                case 40:
                  currentSprite = 2;
                  menuSubIndex = 2;
                }

                setResourceTable("s", fadeRange);
                loadSprite(currentSprite);
                releaseStream();
                setResourceTable("i", fireKeys);
                loadSpriteData(menuSubIndex);
                releaseStream();
                menuCountdown = 595;
                cachedColor = -1;
              }
            }
          }
          catch (Exception localException2) {
          } }
      }
      lastPressed = 0L;
      repeatKeys = (clearedKeys = 0L);

      if ((flags & 0x8) == 8)
      {
        // With flag 8 set, this thread spins until the pause flag is set elsewhere.
        while ((flags & 0x2) != 2)
        {
          try
          {
            Thread.sleep(1L);
          }
          catch (Exception localException3)
          {
          }
        }
      }
      if (lastName != null)
      {
        String url = lastName;
        // lastName is cleared first so the request is made only once.
        lastName = null;
        try
        {
          midlet.platformRequest(url);
          Thread.sleep(500L);
          // The loop exits on its next pass whether or not the platform request succeeded.
          disabled = true;
        }
        catch (Exception localException4) {
          disabled = true;
        }
      }
      if ((flags & 0x1) == 1)
      {
        repaint();
        serviceRepaints();
      }
    }
  }

  public final void hideNotify()
  {
    if (cameraOffset <= 0)
      pauseGame();
  }

  public static void pauseGame()
  {
    // Key state is reset even when no pause follows.
    resetKeyState();
    if (((flags & 0x4) != 4) || (!canAutoPause)) {
      return;
    }
    // No pause when the loop is not running, is already paused, or flag 8 is set.
    if (((flags & 0x1) != 1) || ((flags & 0x2) == 2) || ((flags & 0x8) == 8))
    {
      return;
    }

    // The pause flag is set before waiting, so the loop stops updating while isWaiting drains.
    flags |= 2;
    while (isWaiting)
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception localException)
      {
      }
    }

    waitForStop();
    if (!isPausing)
    {
      isPausing = true;
      // With forcePlay, each pause uses up one remaining loop; otherwise the count is dropped.
      // currentTrack becomes -1 once none remain.
      if (forcePlay)
      {
        if (loopRemaining > 0)
          loopRemaining -= 1;
      }
      else {
        loopRemaining = 0;
      }
      if (loopRemaining == 0)
        currentTrack = -1;
      closePlayer();
    }
  }

  public static void releaseResources()
  {
    if ((flags & 0x1) != 1)
    {
      return;
    }

    if (loading)
    {
      pendingAction = -1;
      waitForStop();
      if (!isPausing)
      {
        stopMusic();
        if (musicPlayer != null)
          destroyPlayer();
        forcePlay = false;
        gcRequested = false;
        System.gc();
      }
    }
    // Clearing all flags ends the run loop at its next check.
    flags = 0;
  }

  private static void updateScreenSize(int width, int height)
  {
    inMessage = false;
    screenWidth = width;
    screenHeight = height;
    // A square screen counts as portrait here and pauses, while horizontalDir below gives it 0,
    // the same as landscape.
    orientation = (width > height ? 1 : 0);
    // portrait orientation pauses the game
    if (orientation == 0)
    {
      inMessage = true;
      pauseGame();
    }
    horizontalDir = (screenWidth - screenHeight >= 0 ? 0 : 1);
    resetKeyState();
  }

  protected final void sizeChanged(int w, int h)
  {
    updateScreenSize(w, h);
  }

  private static short[] buildLabel(int id)
  {
    String result = null;
    switch (id)
    {
    case 0:
      return getPageData(2);
    case 1:
      result = "2 " + getPageText(24) + " " + getPageText(9);
      break;
    case 2:
      result = "8 " + getPageText(24) + " " + getPageText(10);
      break;
    case 3:
      result = "4 " + getPageText(24) + " " + getPageText(11);
      break;
    case 4:
      result = "6 " + getPageText(24) + " " + getPageText(12);
      break;
    case 5:
      result = "5 " + getPageText(24) + " " + getPageText(13) + "/" + getPageText(86);
      break;
    case 6:
      result = "*";
      break;
    case 7:
      result = "#";
      break;
    case 11:
      String gameVersion = "";
      try
      {
        // getAppProperty returns null for an absent property, so trim throws and the empty version
        // is kept.
        gameVersion = midlet.getAppProperty("MIDlet-Version").trim();
      }
      catch (Exception localException)
      {
      }

      boolean isNotEmpty = true;
      String publicVersion = null;
      try {
        publicVersion = midlet.getAppProperty("Internal-Version").trim();
      }
      catch (Exception localException1)
      {
        isNotEmpty = false;
      }

      // The internal version is appended only when present and non-empty.
      if ((isNotEmpty) && (publicVersion.length() > 0))
        result = gameVersion + ", " + publicVersion;
      else
        result = gameVersion;
      break;
    case 12:
      result = "¶";
      break;
    case 13:
      return getPageData(370);
    default:
      result = "";
      break;
    }

    return encodeString(result);
  }

  private static void requestScreen(int screenId)
  {
    if (screenId != currentScreen)
    {
      // stage restarts at 0, except that screen 90 starts at 2 when compositeAnimator already
      // exists. A request for the current screen leaves stage untouched.
      stage = (screenId == 90 ? compositeAnimator != null ? 2 : 0 : 0);
      // Resetting keys stops the press that caused the switch from being read again on the new
      // screen.
      resetKeyState();
      requestedScreen = screenId;
    }
  }

  private static String prefixText(String text, int id, String suffix)
  {
    String base = getPageText(id);
    return base + text + suffix;
  }

  private static String wrapText(String text, int idPre, int idPost)
  {
    String pre = getPageText(idPre);
    String post = getPageText(idPost);
    return pre + text + post;
  }

  private static String truncateText(String text, int idPre, String suf, int maxLen)
  {
    // When maxLen is at most the suffix length, the suffix is cut to maxLen and followed by "...".
    // Text "x", suffix "abcdef" and maxLen 3 give page text 66 plus "xabc...".
    if (maxLen <= suf.length())
    {
      String pre = getPageText(66);
      return pre + text + suf.substring(0, maxLen) + "...";
    }
    return prefixText(text, 66, suf);
  }

  private static void updateLevelList()
  {
    if (stage == 0)
    {
      // Sprites 15 to 18 load only once; a non-null sprites[15] marks them as present.
      if (sprites[15] == null)
      {
        setResourceTable("s", fadeRange);
        loadSprite(15);
        loadSprite(18);
        loadSprite(16);
        loadSprite(17);
        releaseStream();
        setResourceTable("i", fireKeys);
        loadSpriteData(15);
        loadSpriteData(18);
        loadSpriteData(16);
        loadSpriteData(17);
        releaseStream();
      }
      sprites[15].colors = animPhase;
      sprites[18].colors = animPhase;
      stage += 1;
      return;
    }
    else if (stage == 1)
    {
      if (sprites[47] == null)
      {
        setResourceTable("s", fadeRange);
        for (int i = 0; i < 28; i++)
        {
          // This covers sprites 47 to 74 but skips 68 and 70.
          if ((i == 21) || (i == 23))
          {
            continue;
          }

          loadSprite(i + 47);
        }
        releaseStream();
        setResourceTable("i", fireKeys);
        for (int i = 0; i < 28; i++)
        {
          if ((i == 21) || (i == 23))
          {
            continue;
          }

          loadSpriteData(i + 47);
        }
        releaseStream();
      }
      stage += 1;
      return;
    }
    else if (stage == 2)
    {
      if (previousScreen == 70)
      {
        scrollPos = (holdTicks = 0);
        for (int i = 0; i < groupSize[currentWorld]; i++)
        {
          // Coming from screen 70, the list opens at the first item whose time is exactly 1, or
          // else at the top.
          if (historyTimes[currentSlot][(groupStart[currentWorld] + i)] == 1L)
          {
            scrollPos = (i * 100);
            holdTicks = 0;
            break;
          }
        }
      }
      else {
        // Positions are in hundredths of an item, and this rounds to the nearest one: 249 becomes
        // 200 and 250 becomes 300.
        scrollPos = ((scrollPos + 50) / 100 * 100);
        holdTicks = 0;
        selectionPending = false;
      }
      stage += 1;
    }

    if (isKeyPressed(32784L, 32772L))
    {
      if (scrollPos > 0)
      {
        holdTicks -= 22;
        selectionPending = true;
      }
    }
    else if (isKeyPressed(65600L, 65792L))
    {
      if (scrollPos < (groupSize[currentWorld] - 1) * 100)
      {
        holdTicks += 22;
        selectionPending = true;
      }
    }
    else if (isKeyPressed(20512L, 20512L))
    {
      if (currentWorld != -1)
      {
        // Adding 50 before dividing picks the nearest item, so a list still in motion selects the
        // item it is closest to.
        int index = groupStart[currentWorld] + (scrollPos + 50) / 100;
        selectCell(index);
      }
    }
    else if (isKeyPressed(8192L, 8192L)) {
      requestScreen(70);
    }
    // scroll momentum decays, then the position snaps to the nearest item
    if (selectionPending)
    {
      if (holdTicks != 0)
      {
        scrollPos += holdTicks;
        // Momentum decays to 85 percent per frame in integer steps, so one press of 22 moves 22,
        // 18, 15, 12, 10, 8, 6, 5, 4, 3, 2, 1 and then stops: about 106 units, just past one item,
        // before the snap below pulls it back.
        holdTicks = holdTicks * 85 / 100;
        if ((holdTicks < 1) && (holdTicks > -1))
          holdTicks = 0;
      }
      else
      {
        int error = scrollPos % 100;
        if (error != 0)
        {
          if (error < 50)
          {
            // Each snap step is a tenth of the distance to the nearest multiple of 100, and at
            // least 1, so an error of 6 closes one unit per frame over six frames.
            scrollPos -= (error > 10 ? error / 10 : 1);
          }
          else
          {
            error = 100 - error;
            scrollPos += (error > 10 ? error / 10 : 1);
          }
        }
        else
        {
          selectionPending = false;
        }
      }
    }if (scrollPos < 0)
    {
      // Positions stay between the first and last items, 0 to (groupSize - 1) * 100.
      scrollPos = 0;
    }
    else if (scrollPos > (groupSize[currentWorld] - 1) * 100)
      scrollPos = ((groupSize[currentWorld] - 1) * 100);
  }

}
