/*
 * Starts the game, runs each frame and tears everything down on exit. start sets the screen to at
 * least 176x220 and builds four sprite entries from a layout table. It then reads link settings
 * from the application properties or from a bundled text file, hands the static data tables to
 * Gameplay and Menus, loads stage 0 and starts the canvas. Each update call ticks Menus or
 * Gameplay and handles stage changes and the pause screen. Once running is false, update frees
 * every resource and destroys the application. The shared bit field stateFlags keeps update,
 * paint, key input and the lifecycle callbacks in step.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMain extends Engine implements Settings, ResourceData, LevelData {
  static MIDlet midlet;

  static GameMain instance;

  static Display display;

  static MainCanvas canvas;

  private static boolean running;

  static int screenWidth;

  static int screenHeight;

  static int stage;

  static int targetStage;

  static int frameCount;

  // Changed by the timer's update, by paint and by the pause, resume and resize callbacks: each
  // change is made under the GameMain.class lock, and volatile lets the waiting loops see it.
  static volatile int stateFlags;

  private static String messageEn = "This application cannot run in landscape mode. Please switch back to portrait mode.";

  private static String messageFr = "Cette application ne fonctionne pas en mode paysage. Merci de retourner au mode portrait.";

  private static String messageDe = "Die Applikation kann nicht im Landschaftsmodus laufen. Bitte wechsel zum Portraitmodus.";

  private static String messageEs = "Esta aplicati\u00f3n no puede ejecutarse en modo paisaje. Cambia a modo retrato, por favor.";

  private static short[] spriteTable;

  static String[] savedLabels;

  static {
    String[] messages = { messageEn, messageFr, messageDe, messageEs };
  }

  public GameMain(MIDlet parent) {
    super(parent);
  }

  public static void start() {
    Util.collectGarbage();
    // Starts at -1 so that the first counted frame is 0.
    frameCount = -1;
    stateFlags = 0;
    canvas.setFullScreenMode(true);
    screenWidth = 176;
    screenHeight = 220;
    // Each size is the larger of the canvas and the minimum. A 240x320 canvas gives 240x320, and a
    // 128x160 canvas keeps 176x220.
    screenWidth = Math.max(screenWidth, canvas.getWidth());
    screenHeight = Math.max(screenHeight, canvas.getHeight());
    Util.setScreenSize(screenWidth, screenHeight);
    Menus.width = screenWidth;
    Menus.height = screenHeight;
    Menus.setSize(Menus.width, Menus.height);
    spriteTable = Tables.layoutTable;
    Menus.resetSprites();
    int id = 0;
    int offset = 0;
    // nine values per entry; -1 in the third column defines a new sprite, otherwise it reuses an earlier one
    while (id < 4) {
      // An entry whose third column is an earlier id and whose fourth column is non-negative
      // shares that sprite. For example, id 1 at offset 9 with columns 0 and 2 shares sprite 0.
      // Any other entry leaves its id undefined.
      if (spriteTable[offset + 2] == -1) {
        Menus.defineSprite(id, spriteTable[offset], spriteTable[offset + 1],
            spriteTable[offset + 4], spriteTable[offset + 5],
            spriteTable[offset + 6]);
        Menus.setSpriteOffset(id, spriteTable[offset + 7]);
        Menus.setSpriteFlags(id, spriteTable[offset + 8]);
      } else if (spriteTable[offset + 2] < id && spriteTable[offset + 3] >= 0) {
        Menus.shareSprite(id, spriteTable[offset + 2], spriteTable[offset + 3]);
        Menus.setSpriteOffset(id, spriteTable[offset + 7]);
        Menus.setSpriteFlags(id, spriteTable[offset + 8]);
      }
      id++;
      offset += 9;
    }
    Gameplay.init();
    Gameplay.linkUrls = new String[] { null, null, null, null };
    Gameplay.linkTitles = new String[Gameplay.linkUrls.length];

    boolean modesOn = false;
    boolean fromJad = false;
    boolean fromFile = false;
    boolean hasUrl = false;
    String[] lines = null;
    Gameplay.linkCount = 0;
    Gameplay.selectedLink = 0;
    // GMG settings come from the application properties, else from /GMG/gmg.txt
    String setting = Gameplay.getProperty(null, "GMG-Modes");
    if (setting != null) {
      fromJad = true;
    } else {
      byte[] data;
      if ((data = (byte[]) Util.loadResource("/GMG/gmg.txt", 4)) != null) {
        String text = new String(data);
        lines = Util.split(text, "\n");
        // lines[0] holds the modes setting, and the following lines hold the URL keys in order.
        if (lines != null && lines.length > 0) {
          if ((setting = Gameplay.getProperty(lines[0], "GMG-Modes")) != null)
            fromFile = true;
        }
      }
    }
    if (fromJad || fromFile) {
      int urlIndex = 0;
      if (setting.equals("On")) {
        modesOn = true;
        // URL n is looked up under "GMG-URL" for n = 0 and "GMG-URL" + n after that, and is read
        // from lines[n + 1]. Lines past the end of the file are passed as "".
        String url = Gameplay
            .getProperty(fromJad ? null : (lines.length > 1 ? lines[1] : ""), "GMG-URL");
        while (url != null && urlIndex < Gameplay.linkUrls.length) {
          if (url.length() > 0) {
            hasUrl = true;
            if (!url.startsWith("http://"))
              Gameplay.linkUrls[urlIndex] = "http://" + url;
            else
              Gameplay.linkUrls[urlIndex] = url;
            Gameplay.linkCount++;
          }
          urlIndex++;
          url = Gameplay.getProperty(fromJad ? null : (urlIndex + 1 < lines.length ? lines[urlIndex + 1] : ""), "GMG-URL" + urlIndex);
        }
      }
      Gameplay.backgroundColor = 0xFF000000;
      setting = Gameplay.getProperty(fromJad ? null : (urlIndex + 1 < lines.length ? lines[urlIndex + 1] : ""), "GMG-BGCOLOR");
      if (setting != null) {
        try {
          Gameplay.backgroundColor = Integer.parseInt(setting, 16);
        } catch (Exception exception) {
        }
      }
      if (lines != null)
        for (int line = 0; line < lines.length; line++)
          lines[line] = null;
    }
    // 0 means links are off, 1 means they are on with no URL, and 2 means at least one URL was
    // stored.
    if (!modesOn)
      Gameplay.linkMode = 0;
    else
      Gameplay.linkMode = hasUrl ? 2 : 1;
    Gameplay.linkFlags = 0;
    if (Util.resourceExists("/GMG/o.png")) {
      Gameplay.linkFlags |= 2;
    }
    Gameplay.selectedLink = 0;
    Menus.loadTexts(0);
    // Keeps text set 0 so that paint can draw the pause message even after Menus.texts is
    // replaced.
    savedLabels = Menus.texts;
    Menus.loadResources();
    Menus.loadMenus();
    Gameplay.resourceIds = ResourceData.resourceIds;
    Gameplay.indexTable = Tables.indexTable;
    Gameplay.stateTable = Tables.stateTable;
    Gameplay.spriteData = SpriteData.sprites;
    Gameplay.animData = AnimData.animations;
    Gameplay.assets = new Asset[1];
    Gameplay.statistics = new int[7];
    // 153 record slots, all starting at -1.
    Gameplay.records = new int[151 + 2];
    for (int i = 0; i < Gameplay.records.length; i++)
      Gameplay.records[i] = -1;
    Gameplay.entities = new Entity[17];
    for (int i = 0; i < 17; i++)
      Gameplay.entities[i] = new Entity(i);
    Gameplay.frameTable = ResourceData.frames;
    Gameplay.moduleTable = ResourceData.modules;
    Gameplay.paletteTable = ResourceData.palettes;
    Menus.loadGraphics();
    Gameplay.levelInfo = LevelData.levelInfo;
    Gameplay.levelLayout = LevelData.levelLayout;
    Gameplay.levelObjects = LevelData.levelObjects;
    Gameplay.levelEnemies = LevelData.levelEnemies;
    Gameplay.levelItems = LevelData.levelItems;
    Gameplay.levelPaths = LevelData.levelPaths;
    Gameplay.levelTriggers = LevelData.levelTriggers;
    Gameplay.levelEvents = LevelData.levelEvents;
    Gameplay.levelText = LevelData.levelText;
    Gameplay.eventQueue = new short[10 * 3];
    Gameplay.eventIndex = -1;
    Gameplay.audio = new AudioPlayer();
    Gameplay.timers = new int[10];
    Gameplay.lastX = Gameplay.lastY = Gameplay.lastWidth = Gameplay.lastHeight = -1;
    Gameplay.tickCount = 0;
    // The first stage is loaded before running is set and the canvas starts, so the first tick
    // finds it ready.
    loadStage(0);
    running = true;
    canvas.start();
  }

  /**
   * Stops the frame loop, then spins until update sets bit 0x4000 at the end of its teardown.
   */
  public static void shutdown() {
    running = false;
    canvas.stop();
    while ((stateFlags & 0x4000) == 0)
      Thread.yield();
  }

  /**
   * Runs one frame of logic. It skips the frame while the system pause bit 0x2000 is set, or while
   * bit 0x1 shows the last frame has not been painted yet.
   */
  public final void update() {
    // Clears 0x4000, which marks teardown as finished.
    synchronized (GameMain.class) { stateFlags &= 0xffffbfff; }
    if (running && (stateFlags & 0x2001) == 0) {
      // Marks a frame as pending (0x1) and clears bit 0x100.
      synchronized (GameMain.class) { stateFlags = (stateFlags | 0x1) & 0xfffffeff; }

      frameCount++;

      // 0: running, 1: paused, 2: a key ended the pause
      int pauseState = 0;
      // While paused (0x20), a key held or pressed ends the pause and sets 0x48. Without input,
      // the frame does no logic.
      if ((stateFlags & 0x20) == 0)
        pauseState = 0;
      else if (Menus.keyEventPending) {
        Menus.keyEventPending = false;
        if (Menus.keyState != 0 || Menus.keyPresses != 0) {
          synchronized (GameMain.class) { stateFlags |= 0x48; }

          Menus.clearInput();

          pauseState = 2;
        } else
          pauseState = 1;
      } else
        pauseState = 1;

      if (pauseState != 1) {
        Gameplay.processInput();
        Menus.frameKeys = Menus.newKeys;
        Menus.newKeys = Menus.releasedKeys = 0;
        // 0 means a normal frame, 1 means quit, 2 means open the selected link and quit, and 3
        // means keep the frame bit set so paint draws it.
        int screenState = 0;
        // A pending stage change (0x2) becomes an exit when 0x1000 is set, with 0x80 choosing the
        // link exit. Otherwise targetStage is loaded.
        if ((stateFlags & 0x2) != 0) {
          synchronized (GameMain.class) { stateFlags &= 0xfffffffd; }
          if ((stateFlags & 0x1000) != 0) {
            if ((stateFlags & 0x80) == 0) {
              screenState = 1;
            } else {
              synchronized (GameMain.class) { stateFlags &= 0xffffff7f; }
              screenState = 2;
            }
          } else
            screenState = loadStage(targetStage);
        } else {

          // A tick that returns true clears bit 0x1 at the end of the frame. A tick that returns
          // false leaves the bit set for paint.
          boolean alive = stage < 26 ? Menus.tick() : Gameplay.tick();
          if (!alive)
            screenState = 3;
        }
        // The pause flag is cleared only after this frame's logic has run.
        if (pauseState == 2)
          synchronized (GameMain.class) { stateFlags &= 0xffffffdf; }
        if (screenState == 1) {
          // Clearing the frame bit here lets the teardown wait below pass at once.
          synchronized (GameMain.class) { stateFlags &= 0xfffffffe; }
          running = false;
          canvas.stop();
        } else if (screenState == 2) {
          synchronized (GameMain.class) { stateFlags &= 0xfffffffe; }
          Gameplay.openLink(Gameplay.selectedLink);
          running = false;
          canvas.stop();
        } else {

          boolean loading = Gameplay.isLoading();
          // Memory is collected only when bit 0x10 asks for it and Gameplay is not loading. The
          // request is dropped either way.
          if ((stateFlags & 0x10) != 0 && (!loading))
            Util.collectGarbage();
          synchronized (GameMain.class) { stateFlags &= 0xffffffef; }
          if (screenState == 0)
            synchronized (GameMain.class) { stateFlags &= 0xfffffffe; }
        }

        synchronized (GameMain.class) { stateFlags &= 0xfffffffb; }
      }
    }
    if (!running) {
      running = false;
      canvas.stop();
      // Waits for paint to finish the pending frame before freeing what paint uses.
      while ((stateFlags & 0x1) != 0)
        Thread.yield();
      // Bits 0x1000 and 0x4 make key, pause, resume and resize calls return early. Bits 0x20 and
      // 0x40 are cleared.
      synchronized (GameMain.class) { stateFlags = (stateFlags | 0x1004) & 0xffffff9f; }
      Gameplay.suspend(0);
      Gameplay.freeLevel();
      Gameplay.backBuffer = null;
      Gameplay.mapBuffer = null;
      Gameplay.hudBuffer = null;
      if (Gameplay.audio != null) {
        Gameplay.audio.close();
        Gameplay.audio = null;
      }
      targetStage = 33;
      Gameplay.unloadLevel();
      Gameplay.eventQueue = null;
      Gameplay.levelInfo = null;
      Gameplay.levelLayout = null;
      Gameplay.levelObjects = null;
      Gameplay.levelEnemies = null;
      Gameplay.levelItems = null;
      Gameplay.levelPaths = null;
      Gameplay.levelTriggers = null;
      Gameplay.levelEvents = null;
      Gameplay.levelText = null;
      Gameplay.timers = null;
      targetStage = 33;
      Gameplay.unloadResources();
      Menus.freeGraphics();
      Gameplay.frameTable = null;
      Gameplay.moduleTable = null;
      Gameplay.paletteTable = null;
      Gameplay.unloadSprites();
      if (Gameplay.assets != null) {
        for (int i = 0; i < Gameplay.assets.length; i++) {
          Util.releaseAsset(Gameplay.assets[i]);
          Gameplay.assets[i] = null;
        }
        Gameplay.assets = null;
      }
      Gameplay.unloadStage(33);
      if (Gameplay.entities != null) {
        for (int i = 0; i < Gameplay.entities.length; i++) {
          if (Gameplay.entities[i] != null) {
            Gameplay.entities[i].dispose();
            Gameplay.entities[i] = null;
          }
        }
        Gameplay.entities = null;
      }
      Gameplay.statistics = null;
      Gameplay.records = null;
      Menus.freeResources();
      Gameplay.resourceIds = null;
      Gameplay.indexTable = null;
      Gameplay.stateTable = null;
      Gameplay.spriteData = null;
      Gameplay.animData = null;
      if (Gameplay.linkUrls != null) {
        for (int i = 0; i < Gameplay.linkUrls.length; i++)
          Gameplay.linkUrls[i] = null;
        Gameplay.linkUrls = null;
      }
      if (Gameplay.linkTitles != null) {
        for (int i = 0; i < Gameplay.linkTitles.length; i++)
          Gameplay.linkTitles[i] = null;
        Gameplay.linkTitles = null;
      }
      Menus.freeMenus();
      Menus.freeResources();
      Menus.freeSprites();
      spriteTable = null;
      // Menus.texts is cleared only if it is still the array shared with savedLabels.
      if (savedLabels == Menus.texts)
        Menus.texts = null;
      savedLabels = null;
      Util.dispose();
      canvas = null;
      display = null;
      // 0x2000 stops any further update or paint work, and 0x4000 releases the wait in shutdown.
      synchronized (GameMain.class) { stateFlags |= 0x6000; }
      app.notifyDestroyed();
    }
  }

  /**
   * Draws only while a frame is pending and the system pause bit is clear. It always clears the
   * frame bit afterwards, which lets the next update run.
   */
  public final void paint(Graphics graphics) {
    if ((stateFlags & 0x2000) == 0 && (stateFlags & 0x1) != 0) {
      graphics.setClip(0, 0, screenWidth, screenHeight);

      boolean pausedScreen = true;
      if ((stateFlags & 0x20) == 0)
        pausedScreen = false;
      else {
        // The pause screen is black with label 0 from savedLabels at the centre. Menus.texts is
        // swapped in only for that draw, then restored.
        Draw.setColor(graphics, 0, 0, 0);
        Draw.fillRect(graphics, 0, 0, Menus.width, Menus.height);
        String[] strings = Menus.texts;
        Menus.texts = savedLabels;
        Menus.drawString(graphics, 0, Menus.displayWidth >> 1, Menus.displayHeight >> 1, 15, 0, 0, 0);
        Menus.texts = strings;
      }
      if (!pausedScreen) {

        if (stage < 26)
          Menus.paint(graphics);
        else
          Gameplay.paint(graphics);
        synchronized (GameMain.class) { stateFlags &= 0xffffffbf; }
      }
      synchronized (GameMain.class) { stateFlags &= 0xfffffffe; }
    }
  }

  public final void keyPressed(int keyCode) {
    // Input is ignored once teardown has set 0x1000 or 0x4.
    if ((stateFlags & 0x1004) != 0)
      return;
    Menus.setKey(Util.mapKey(canvas, keyCode), true);
  }

  public final void keyReleased(int keyCode) {
    if ((stateFlags & 0x1004) != 0)
      return;
    Menus.setKey(Util.mapKey(canvas, keyCode), false);
  }

  public final void resume() {
    if ((stateFlags & 0x1000) != 0)
      return;
    // Clears only the system pause bit. The in-game pause flag 0x20 stays set, so the pause screen
    // shows until a key is pressed.
    synchronized (GameMain.class) { stateFlags &= 0xffffdfff; }
  }

  public final void pause() {
    if ((stateFlags & 0x1000) != 0)
      return;
    // Sets both the system pause bit and the pause-screen flag. Gameplay is suspended unless
    // teardown has already finished.
    synchronized (GameMain.class) { stateFlags = (stateFlags | 0x2000) | 0x20; }
    if ((stateFlags & 0x4000) == 0)
      Gameplay.suspend(256);
  }

  public final void setScreenSize(int width, int height) {
    if ((stateFlags & 0x1004) != 0)
      return;
    screenWidth = width;
    screenHeight = height;
    synchronized (GameMain.class) { stateFlags |= 0x200; }
  }

  /**
   * Makes index the current stage. It returns 0 for menu stages (below 26) and 3 for played
   * stages. For example, loadStage(26) starts the game and returns 3.
   */
  private static int loadStage(int index) {
    int result = 0;

    stage = index;
    synchronized (GameMain.class) { stateFlags &= 0xfffffffb; }

    Gameplay.loadStage(stage);

    // stages below 26 are menu screens, the rest are played in Gameplay
    if (stage < 26) {
      Menus.enterMenu();
      Util.setMode(2);
      Util.collectGarbage();
    } else {
      Gameplay.startGame();
      result = 3;
    }

    return result;
  }

  static void initEngine() {
    Menus.clearInput();
  }
}
