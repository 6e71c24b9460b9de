import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static int[] fadeRange = { 0, 75 };
  private static int[] bitrateRange = { 0, 32 };
  private static int[] volumeRange = { 0, 25 };
  private static String statusText;
  private static String titleText;
  private static int pendingState;
  private static int tickCount;
  private static boolean disabled = false;
  private static boolean soundOn;
  private static int phase;
  private static int frameCounter;
  private static int volumeMin;
  private static int frameIndex;
  private static int fadeStep;
  private static AudioChannel[] bodies;
  private static boolean saveDisabled = false;
  private static byte errorCode = 0;
  private static int[] trackPriorities;
  private static byte primaryVolume;
  private static byte secondaryVolume;
  private static boolean allowPriority;
  private static boolean allowRegular;
  private static boolean isPausing;
  private static boolean switching;
  private static boolean isWaiting;
  private static int currentTrack;
  private static Player musicPlayer;
  private static InputStream mediaStream;
  private static int mediaType;
  private static boolean forcePlay;
  private static int loopRemaining;
  private static String[] mediaTypes;
  private static int pendingAction;
  private static int pendingArg;
  private static LoaderThread audioHandler;
  private static boolean stopAck;
  private static boolean gcRequested;
  private static boolean running;
  private static int requestedTrack;
  private static int requestedLoops;
  private static int finishedTrack;
  private static int horizontalDir;
  private static long heldKeys;
  private static long pressedKeys;
  private static long lastPressed;
  private static int keyCount;
  private static long[] keyBits;
  private static long releasedKeys;
  private static long clearedKeys;
  private static long lastTapTime;
  private static int keySequence;
  private static int keyModulus;
  private static boolean codeEntry;
  private static final int[][] keyCodeTable;
  private static int cheatFlags;
  private static GameCanvas instance;
  private static Display display;
  private static long currentTime;
  private static long lastTime;
  private static int flags;
  private static Random random;
  public static int screenWidth;
  public static int screenHeight;
  public static short cameraOffset;
  private static int orientation;
  private static doodlefit midlet;
  private static boolean inMessage;
  private static int stageCode;
  private static Animator animator;
  
  private static boolean saveRecord(int slot, ByteArrayOutputStream data)
  {
    if (saveDisabled) {
      return false;
    }
    boolean saved = false;
    try
    {
      byte[] bytes = data.toByteArray();
      RecordStore store = openStore("save");
      // Always overwrites record id 1. If that record does not exist, setRecord throws and all
      // later saves are disabled.
      store.setRecord(1, bytes, 0, bytes.length);
      store.closeRecordStore();
      saved = true;
    }
    catch (Exception e) {}
    // once a save fails, further saves are skipped
    saveDisabled = (saveDisabled | !saved);
    // 1 marks a failed save, 0 a successful one.
    errorCode = (saved ? (byte) 0 : (byte) 1);
    return saved;
  }
  
  private static void stopAll()
  {
    currentTrack = -1;
    mediaType = -1;
    closePlayer();
    forcePlay = false;
  }
  
  private static void closePlayer()
  {
    try
    {
      if (musicPlayer != null)
      {
        musicPlayer.close();
        musicPlayer = null;
      }
    }
    catch (Throwable t) {}
  }
  
  private static void startPlayer()
  {
    try
    {
      // Primary volume applies to media type 0, and secondary volume to every other type.
      VolumeControl volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
      if (volumeControl != null) {
        if (mediaType == 0) {
          volumeControl.setLevel(primaryVolume);
        } else {
          volumeControl.setLevel(secondaryVolume);
        }
      }
      musicPlayer.start();
    }
    catch (Throwable t) {}
  }
  
  private static void createPlayer()
  {
    try
    {
      // low 9 bits select the resource, bits 13-14 the media type
      mediaStream = openResource("a" + (currentTrack & 0x1FF));
      // Example: track 0x2003 opens resource "a3" with media type 1.
      mediaType = (currentTrack >> 13 & 0x3);
      musicPlayer = Manager.createPlayer(mediaStream, mediaTypes[mediaType]);
      musicPlayer.prefetch();
    }
    catch (Throwable t) {}
  }
  
  private static void stopPlayer()
  {
    try
    {
      musicPlayer.stop();
    }
    catch (Throwable t) {}
    // Clears the remaining loops and any deferred action so a stopped track is not resumed by
    // keyPressed.
    loopRemaining = 0;
    pendingAction = -1;
  }
  
  // asks the playback loop to pause and waits until it acknowledges
  private static void holdAudioThread()
  {
    gcRequested = true;
    while (!stopAck) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
  }
  
  public static void requestTrack(int track, int loops)
  {
    waitForSwitch();
    if (isPausing)
    {
      if ((track & 0x8000) != 0)
      {
        pendingAction = track;
        pendingArg = loops;
      }
      return;
    }
    // Holds one request at a time. This waits until the playback loop takes the previous one, so
    // it spins forever if playbackLoop is not running.
    while (requestedTrack >= 0) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
    requestedTrack = track;
    requestedLoops = loops;
  }
  
  private static void waitForSwitch()
  {
    while (switching) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
  }
  
  private static void suspendPlayback()
  {
    if (!isPausing)
    {
      holdAudioThread();
      if (currentTrack >= 0) {
        // Only a started player is stopped. Otherwise clearing the loop count alone prevents a
        // later resume.
        if ((musicPlayer != null) && (musicPlayer.getState() == 400)) {
          stopPlayer();
        } else {
          loopRemaining = 0;
        }
      }
      forcePlay = false;
      gcRequested = false;
    }
  }
  
  public static void playbackLoop()
  {
    running = true;
    do
    {
      if (finishedTrack >= 0)
      {
        int finished = finishedTrack;
        if (currentTrack == finished) {
          if ((musicPlayer != null) && (musicPlayer.getState() == 400)) {
            stopPlayer();
          } else {
            loopRemaining = 0;
          }
        }
        // A pending request for the track that just finished is cancelled too.
        if (finishedTrack == requestedTrack) {
          requestedTrack = -1;
        }
        finishedTrack = -1;
      }
      handleRequest:
      if (requestedTrack >= 0)
      {
        int request = requestedTrack;
        requestedTrack = -1;
        int loops = requestedLoops;
        int track = request;
        if (isPausing)
        {
          if ((track & 0x8000) != 0)
          {
            pendingAction = track;
            pendingArg = loops;
          }
        }
        else if ((track >> 13 & 0x3) < 2)
        {
          // The player is no longer started (400 is Player.STARTED) and has no loops left, so it
          // is discarded and the request starts from a clean state.
          if ((musicPlayer != null) && (musicPlayer.getState() != 400) && (loopRemaining == 0)) {
            stopAll();
          }
          boolean priority = (track & 0x8000) != 0;
          if ((!priority || allowPriority) && (priority || allowRegular)) {
            if (musicPlayer != null)
            {
              if (priority)
              {
                // A started track whose priority is equal or higher is kept, and the request is
                // ignored.
                if ((musicPlayer.getState() == 400) && (hasPriorityOver(currentTrack, track))) {
                  break handleRequest;
                }
                if (currentTrack != track) {
                  stopAll();
                }
              }
              else
              {
                // A regular request never interrupts the same track or one that outranks it, even
                // when that player is not started.
                if ((currentTrack == track) || (hasPriorityOver(currentTrack, track))) {
                  break handleRequest;
                }
                stopAll();
              }
            }
            forcePlay = priority;
            if (currentTrack != track)
            {
              // Waits while a resume in keyPressed is rebuilding the player, then rechecks the
              // state it may have changed.
              isWaiting = true;
              waitForSwitch();
              if (isPausing)
              {
                isWaiting = false;
              }
              else if (currentTrack == track)
              {
                isWaiting = false;
              }
              else
              {
                if (currentTrack > 0) {
                  stopAll();
                }
                currentTrack = track;
                createPlayer();
                isWaiting = false;
              }
            }
            try
            {
              musicPlayer.setLoopCount(loops);
              // A negative count means looping indefinitely. It is remembered so a resume after a
              // pause can restore looping.
              if (loops < 0) {
                loopRemaining = loops;
              }
            }
            catch (Throwable t) {}
            try
            {
              musicPlayer.setMediaTime(0L);
            }
            catch (Throwable t) {}
            startPlayer();
          }
        }
      }
      // Parks the loop here so holdAudioThread can see it is idle. The loop stays parked while
      // gcRequested is set, so every holdAudioThread call must be followed by clearing
      // gcRequested, as suspendPlayback does.
      stopAck = true;
      do
      {
        try
        {
          Thread.sleep(5L);
        }
        catch (Exception e) {}
      } while (gcRequested);
      stopAck = false;
    } while (running);
  }
  
  private static boolean hasPriorityOver(int playing, int requested)
  {
    // Ties favour the playing track. Only the low 9 bits index the table, so 0x8005 and 0x0005
    // share an entry and compare equal.
    if (trackPriorities[(playing & 0x1FF)] >= trackPriorities[(requested & 0x1FF)]) {
      return true;
    }
    return false;
  }
  
  // bit mask of all actions bound to the given key code
  private static long keyMask(int keyCode)
  {
    long mask = 0L;
    for (int i = 0; i < keyCodeTable.length; i++) {
      for (int j = 0; j < keyCodeTable[i].length; j++) {
        if (keyCodeTable[i][j] == keyCode) {
          mask |= 1L << i;
        }
      }
    }
    return mask;
  }
  
  public final void keyPressed(int keyCode)
  {
    long mask;
    if ((keyCode != 0) && ((mask = keyMask(keyCode)) != 0L))
    {
      // While bit 1 of flags is set, only a key bound to action bit 5 (mask 32) has any effect.
      // Other keys are ignored and never reach heldKeys.
      if ((flags & 0x2) == 2)
      {
        if ((mask & (horizontalDir == 1 ? 32L : 32L)) != 0L) {
          if (((flags & 0x2) == 2) && (!inMessage))
          {
            resetKeyState();
            System.gc();
            if (isPausing)
            {
              // Setting switching blocks requestTrack and the loop's track change while the player
              // is recreated here.
              switching = true;
              isPausing = false;
              if (loopRemaining != 0)
              {
                // One remaining loop is used up by this restart. A negative count stays at -1 and
                // is set on the new player, so looping stays indefinite.
                loopRemaining -= 1;
                createPlayer();
                if (loopRemaining < 0)
                {
                  loopRemaining = -1;
                  try
                  {
                    musicPlayer.setLoopCount(loopRemaining);
                  }
                  catch (Throwable t) {}
                }
                startPlayer();
              }
              switching = false;
              // A priority request that was stored during the pause is replayed now.
              if (pendingAction >= 0)
              {
                requestTrack(pendingAction, pendingArg);
                pendingAction = -1;
              }
            }
            System.gc();
            if ((stageCode == 90) && (animator != null) && (animator.ready)) {
              CursorAnimator cursorAnimator = (CursorAnimator)animator;
              ((CursorAnimator)animator).cursorRow = 0;
              cursorAnimator.cursorCol = 0;
              animator.setPosition(-100, -100);
            }
            flags = 1;
            flags = 5;
            System.out.println("-----------------Enabled--------");
            // Resets lastTime so time spent paused is not counted as elapsed.
            elapsedTicks();
          }
          return;
        }
        return;
      }
      if (codeEntry) {
        if ((mask >= 1L) && (mask <= 512L))
        {
          // Masks 1..512 are action bits 0..9, used as digits. Only the last 8 digits are kept:
          // 12345678 followed by 9 gives 23456789.
          keySequence *= 10;
          keySequence = keySequence + (maskToIndex(mask) - maskToIndex(1L));
          keySequence %= keyModulus;
          switch (keySequence)
          {
          case 61363848: 
            cheatFlags |= 2;
            keySequence = 0;
            break;
          case 84836316: 
            cheatFlags |= 1;
            keySequence = 0;
            break;
          default:
            break;
          }
        }
      }
      heldKeys |= mask;
      pressedKeys |= mask;
    }
  }
  
  public final void keyReleased(int keyCode)
  {
    long mask;
    if ((mask = keyMask(keyCode)) != 0L)
    {
      heldKeys &= ~mask;
      releasedKeys |= mask;
    }
  }
  
  private static void initKeyState()
  {
    // Each action is one bit of a long, so the table can hold at most 64 actions.
    keyBits = new long[keyCount = keyCodeTable.length];
    keyModulus = 1;
    cheatFlags = 0;
    keySequence = 0;
    for (int i = 0; i < 8; i++) {
      keyModulus *= 10;
    }
  }
  
  private static void resetKeyState()
  {
    pressedKeys = (lastPressed = releasedKeys = heldKeys = clearedKeys = 0L);
    // Restarts the tap timing from now so older taps do not count.
    lastTapTime = TimerUtil.ticks;
  }
  
  private static int maskToIndex(long mask)
  {
    for (int i = 0; i < keyCodeTable.length; i++) {
      if (1L << i == mask) {
        return i;
      }
    }
    // Returned when the mask is not exactly one bit of the table.
    return Integer.MIN_VALUE;
  }
  
  public static boolean isKeyPressed(long normalMask, long altMask)
  {
    // A horizontalDir of 1 selects the alternate masks.
    if (horizontalDir == 1)
    {
      if ((lastPressed & altMask) != 0L) {
        return true;
      }
      return false;
    }
    if ((lastPressed & normalMask) != 0L) {
      return true;
    }
    return false;
  }
  
  private static boolean isKeyHeld(long normalMask, long altMask)
  {
    if (horizontalDir == 1)
    {
      if ((heldKeys & altMask) != 0L) {
        return true;
      }
      return false;
    }
    if ((heldKeys & normalMask) != 0L) {
      return true;
    }
    return false;
  }
  
  public static boolean isKeyReleased(long normalMask, long altMask)
  {
    if (horizontalDir == 1)
    {
      if ((clearedKeys & altMask) != 0L) {
        return true;
      }
      return false;
    }
    if ((clearedKeys & normalMask) != 0L) {
      return true;
    }
    return false;
  }
  
  protected GameCanvas() {}
  
  public GameCanvas(doodlefit app, Display disp)
  {
    midlet = app;
    instance = this;
    display = disp;
    cameraOffset = -1;
    try
    {
      DataInputStream in = null;
      byte b1;
      // In c.p a zero value keeps the default. The third byte is skipped. If any read fails, the
      // fields after it keep their defaults.
      if ((b1 = (in = openResource("c.p")).readByte()) != 0) {
        primaryVolume = b1;
      }
      byte b2;
      if ((b2 = in.readByte()) != 0) {
        secondaryVolume = b2;
      }
      in.readByte();
      short s;
      if ((s = in.readShort()) != 0) {
        cameraOffset = s;
      }
      in.close();
    }
    catch (Throwable t) {}
    random = new Random();
    setFullScreenMode(true);
    
    screenWidth = getWidth();
    screenHeight = getHeight();
    // A square screen counts as portrait.
    if (screenWidth <= screenHeight) {
      orientation = 0;
    } else {
      orientation = 1;
    }
    updateScreenSize(screenWidth, screenHeight);
    // TimerUtil runs every 100 ms, and elapsedTicks measures time with TimerUtil.ticks.
    new Timer().scheduleAtFixedRate(new TimerUtil(), 0L, 100L);
    initKeyState();
    elapsedTicks();
    flags |= 0x4;
    
    System.out.println("-----------------Enabled--------");
  }
  
  private static long elapsedTicks()
  {
    currentTime = TimerUtil.ticks;
    long elapsed = currentTime - lastTime;
    lastTime = currentTime;
    return elapsed;
  }
  
  private static void exit()
  {
    try
    {
      releaseResources();
      midlet.notifyDestroyed();
    }
    catch (Exception e) {}
  }
  
  private static DataInputStream openResource(String name)
    throws IOException, ClassNotFoundException
  {
    InputStream resource = null;
    String path = "/" + name;
    // The leading slash makes the lookup start from the JAR root rather than from the package of
    // doodlefit.
    if ((resource = Class.forName("doodlefit").getResourceAsStream(path)) == null) {
      throw new IOException("File not found: " + path);
    }
    return new DataInputStream(resource);
  }
}
