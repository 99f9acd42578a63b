/*
 * Loads a numbered map resource into tile, overlay and flag grids, cuts the tile images out of
 * sheets, and animates chosen tile slots by swapping image references. It then draws the
 * background and overlay layers for the part of the map on screen, keeps the scroll inside the
 * map, and manages the actors array: adding, removing, depth-sorted drawing, per-frame thinking
 * and finding an actor in front of another. Scroll values and sprite positions are fixed point
 * with 8 fraction bits. drawBackground computes visibleRegion and drawForeground reads it, so the
 * background must be drawn first each frame.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  public String mapName;
  public byte[][] flags;
  public byte[][] tileIds;
  public byte[][] overlayIds;
  public byte width;
  public byte height;
  /**
   * Index in tileImages of each animation's first frame; the frames run from there for animLength
   * entries.
   */
  public byte[] animStart;
  public byte[] animLength;
  public byte[] animFrame;
  /**
   * animTarget is the delay read from the map; animCurrent counts up toward it by 256 per
   * drawBackground call.
   */
  public char[] animTarget;
  public char[] animCurrent;
  public byte animCount;
  public int scrollX;
  public int scrollY;
  public Image[] tileImages;
  public int timer;
  /**
   * Holds {firstColumn, firstRow, columns, rows}; it stays null until drawBackground first runs.
   */
  public int[] visibleRegion;
  /**
   * Read from the resource's first byte; reload uses it as the resource name.
   */
  public byte mapIndex;
  public Sprite[] actors;
  public byte imageCount;
  /**
   * Animation a puts its current frame at tileImages[animOffset + a], so map tiles with that id
   * animate.
   */
  public byte animOffset;

  /**
   * Only indices below 90 take a name from GameScreen.mapNames; any other index leaves mapName null.
   */
  public TileMap(int index)
  {
    loadMap(String.valueOf(index));

    if (index < 90)
      this.mapName = GameScreen.mapNames[index];
    else
      this.mapName = null;
  }

  /**
   * loadMap never assigns actors or scroll, so both survive a reload.
   */
  public void reload()
  {
    loadMap(String.valueOf(this.mapIndex));

    this.timer = 0;
  }

  /**
   * Reads the resource in a fixed order: header, tile sheets, animations, default ground tile, the
   * tile layer, then the flag layer, each layer column by column. A read failure ends parsing with
   * no report. Fields not yet reached keep their previous values. GameScreen.loadTable and the clearing
   * of GameScreen.loading still run.
   */
  private void loadMap(String name)
  {
    // The old table is dropped before the map bytes are allocated, and GameScreen.loadTable refills it
    // after parsing.
    GameScreen.tableData = null;
    GameScreen.tableNames = null;
    GameScreen.loading = true;
    try
    {
      System.gc();
      // System.gc runs first, so the old map's unreachable data can be freed before the new bytes
      // are read.
      ByteArrayInputStream bytes = new ByteArrayInputStream(GameScreen.loadResource("/map", name));

      DataInputStream in = new DataInputStream(bytes);

      // Called after loading is set, so this repaint sees loading as true.
      GameScreen.repaintNow();

      this.mapIndex = in.readByte();
      this.width = in.readByte();
      this.height = in.readByte();

      // Sizes tileImages; it can be larger than the number of tiles cut, leaving null slots.
      this.imageCount = in.readByte();
      byte sheetCount = in.readByte();
      this.tileImages = new Image[this.imageCount];

      // cut 16x12 tiles out of each listed tile sheet
      int slot = 0;
      for (int s = 0; s < sheetCount; s++)
      {
        int sheetId = in.readByte();
        Image sheet = GameScreen.loadImage("/" + sheetId + ".png");

        byte tileCount = in.readByte();
        // Tile t sits at column t % columns and row t / columns. A 64-pixel-wide sheet has 4
        // columns, so tile 6 is drawn at offset (-32, -12).
        int columns = sheet.getWidth() / 16;

        for (int t = 0; t < tileCount; t++)
        {
          int tile = in.readByte();

          // The new image is fully transparent (ARGB 0), so transparent sheet pixels stay
          // see-through.
          this.tileImages[slot] = DirectUtils.createImage(16, 12, 0);
          this.tileImages[slot].getGraphics().drawImage(sheet, -16 * (tile % columns), -12 * (tile / columns), Graphics.TOP | Graphics.LEFT);

          slot++;
        }
      }

      // Slots not cut from a sheet stay null; drawBackground only writes index animOffset + a of
      // each animation a.
      for (; slot < this.imageCount; slot++)
        this.tileImages[slot] = null;

      this.animCount = in.readByte();
      this.animOffset = in.readByte();

      this.animStart = new byte[this.animCount];
      this.animLength = new byte[this.animCount];
      this.animFrame = new byte[this.animCount];
      this.animTarget = new char[this.animCount];
      this.animCurrent = new char[this.animCount];

      for (byte a = 0; a < this.animCount; a++)
      {
        this.animStart[a] = in.readByte();
        this.animLength[a] = in.readByte();
        this.animFrame[a] = 0;

        int low = in.readByte();
        int high = in.readByte();

        // readByte is signed, so both bytes are lifted to 0..255. Low -12 becomes 244; with high 1
        // the delay is 244 | 256 = 500.
        if (low < 0)
          low += 256;
        if (high < 0)
          high += 256;

        // little-endian unsigned 16-bit frame delay
        this.animTarget[a] = (char)(low | high << 8);
        // The counter starts at its target, so the first drawBackground call advances straight to
        // frame 1.
        this.animCurrent[a] = this.animTarget[a];
      }

      byte ground = in.readByte();

      this.tileIds = new byte[this.width][this.height];
      this.overlayIds = new byte[this.width][this.height];

      for (int x = 0; x < this.width; x++)
      {
        for (int y = 0; y < this.height; y++)
        {
          int value = in.readByte();

          // a negative value is an overlay tile drawn over the default ground tile
          if (value < 0)
          {
            this.tileIds[x][y] = ground;
            // Adding 128 maps the values -128..-1 to overlay ids 0..127; -5 becomes 123.
            this.overlayIds[x][y] = (byte)(value + 128);
          }
          else
          {
            this.tileIds[x][y] = (byte)value;
            // -1 tells drawForeground that this cell has no overlay.
            this.overlayIds[x][y] = -1;
          }
        }
      }

      this.flags = new byte[this.width][this.height];

      for (int x = 0; x < this.width; x++)
        for (int y = 0; y < this.height; y++)
          this.flags[x][y] = in.readByte();
      in.close();
    }
    catch (Exception e)
    {
    }
    
    // Runs whether or not parsing failed.
    GameScreen.loadTable("/dat");

    GameScreen.loading = false;
  }

  public void drawBackground(Graphics g)
  {
    int firstColumn;
    int columns;
    // With a delay of 768 the counter goes 0, 256, 512, 768, so after the first call the frame
    // advances on every fourth call and wraps at animLength.
    for (int a = 0; a < this.animCount; a++)
    {
      if (this.animCurrent[a] < this.animTarget[a])
      {
        this.animCurrent[a] += 256;
      }
      else
      {
        this.animCurrent[a] = 0;

        this.animFrame[a]++;
        if (this.animFrame[a] >= this.animLength[a])
          this.animFrame[a] = 0;
        this.tileImages[(a + this.animOffset)] = this.tileImages[(this.animStart[a] + this.animFrame[a])];
      }
    }

    // scroll values are fixed point with 8 fraction bits
    if (128 <= 16 * this.width)
    {
      firstColumn = (this.scrollX >> 8) / 16;

      // Nine 16-pixel columns cover the 128-pixel view plus a partly shown column.
      columns = 9;

      // Trims the run so it never passes the map edge: a map 20 wide scrolled to column 12 draws 8
      // columns.
      while (firstColumn + columns > this.width)
        columns--;
    }
    else
    {
      firstColumn = 0;
      columns = this.width;
    }

    int firstRow;
    int rows;
    if (128 <= 12 * this.height)
    {
      firstRow = (this.scrollY >> 8) / 12;

      // Twelve 12-pixel rows cover the 128-pixel view with a partial row.
      rows = 12;

      while (firstRow + rows > this.height)
        rows--;
    }
    else
    {
      firstRow = 0;
      rows = this.height;
    }

    this.visibleRegion = new int[] { firstColumn, firstRow, columns, rows };

    int offsetX = this.scrollX >> 8;
    int offsetY = this.scrollY >> 8;

    for (int x = this.visibleRegion[0]; x < this.visibleRegion[0] + this.visibleRegion[2]; x++)
    {
      for (int y = this.visibleRegion[1]; y < this.visibleRegion[1] + this.visibleRegion[3]; y++)
      {
        int tile = this.tileIds[x][y];

        // The tile layer stores only non-negative values here, so -1 comes only from a ground byte
        // of -1.
        if (tile == -1)
          continue;

        g.drawImage(this.tileImages[tile], x * 16 - offsetX, y * 12 - offsetY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void drawForeground(Graphics g)
  {
    int offsetX = this.scrollX >> 8;
    int offsetY = this.scrollY >> 8;

    for (int x = this.visibleRegion[0]; x < this.visibleRegion[0] + this.visibleRegion[2]; x++)
    {
      for (int y = this.visibleRegion[1]; y < this.visibleRegion[1] + this.visibleRegion[3]; y++)
      {
        int tile = this.overlayIds[x][y];

        if (tile == -1)
          continue;

        g.drawImage(this.tileImages[tile], x * 16 - offsetX, y * 12 - offsetY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Takes a sprite position and returns the scroll that centers it. 16384 is 64 pixels, half the
   * view. For a 20-tile-wide (320-pixel) map, x of 100 pixels (25600) gives 9216, a 36-pixel
   * scroll. From 65536 upward it is held at 192 pixels. A map 6 tiles wide (96 pixels) gets (96 -
   * 128) << 7, which is -16 pixels, half the gap, so the map is centered.
   */
  public int[] clampScroll(int x, int y)
  {
    // maps smaller than the screen are centered
    if (128 > 16 * this.width)
      x = 16 * this.width - 128 << 7;
    else if (x <= 16384)
      x = 0;
    else if (x >= (16 * this.width << 8) - 16384)
      x = 16 * this.width - 128 << 8;
    else
      x -= 16384;

    if (128 > 12 * this.height)
      y = 12 * this.height - 128 << 7;
    else if (y <= 16384)
      y = 0;
    else if (y >= (12 * this.height << 8) - 16384)
      y = 12 * this.height - 128 << 8;
    else
      y -= 16384;

    return new int[] { x, y };
  }

  public void centerOn(Sprite sprite)
  {
    int[] scroll = clampScroll(sprite.pixelX, sprite.pixelY);

    this.scrollX = scroll[0];
    this.scrollY = scroll[1];
  }

  /**
   * The actors array must already have a slot at index. Only solid == 1 makes the actor solid.
   */
  public void addActor(int index, String name, int image, int type, int height, int solid)
  {
    // The height becomes the actor's collision height; an image below 100 picks a rectangle of
    // /sps.png through GameScreen.spriteRects.
    this.actors[index] = new Sprite(height);
    int source;
    if (image < 100)
    {
      this.actors[index].setImage(GameScreen.loadCroppedImage("/sps.png", GameScreen.spriteRects[image]), type);
    }
    else
    {
      // values from 100 share the image of an already placed actor
      source = image - 100;
      this.actors[index].type = type;
      this.actors[index].image = this.actors[source].image;
      this.actors[index].frameWidth = this.actors[source].frameWidth;
      this.actors[index].frameHeight = this.actors[source].frameHeight;
    }

    this.actors[index].name = name;

    if (solid == 1)
      this.actors[index].solid = true;
  }

  public void addEnemy(int index, int image, int minLevel, int maxLevel, int bonus)
  {
    // Enemies always get collision height 12 and type 1.
    this.actors[index] = new Sprite(12);
    int source;
    if (image < 100)
    {
      this.actors[index].setImage(GameScreen.loadCroppedImage("/sps.png", GameScreen.spriteRects[image]), 1);
    }
    else
    {
      source = image - 100;
      this.actors[index].type = 1;
      this.actors[index].image = this.actors[source].image;
      this.actors[index].frameWidth = this.actors[source].frameWidth;
      this.actors[index].frameHeight = this.actors[source].frameHeight;
    }

    // The absolute remainder stays below the range, so the level runs from minLevel to maxLevel
    // - 1. maxLevel must exceed minLevel; equal values throw ArithmeticException. With 3 and 6,
    // level 5 gives hp 50, experience 15, attack and defense 20.
    int level = Math.abs(new Random().nextInt() % (maxLevel - minLevel)) + minLevel;

    this.actors[index].level = level;
    this.actors[index].hp = (level * 10);
    this.actors[index].experience = (10 + level);
    this.actors[index].attack = (level * 4);
    this.actors[index].defense = (level * 4);

    // Bonus 1 adds luck and vitality, 2 adds agility and wisdom, and other values add nothing.
    // Level 5 with bonus 1 gives luck and vitality +30 each.
    if (bonus == 1)
    {
      this.actors[index].luck += level * 6;
      this.actors[index].vitality += level * 6;
    }
    else if (bonus == 2)
    {
      this.actors[index].agility += level * 6;
      this.actors[index].wisdom += level * 6;
    }
  }

  /**
   * Matches by reference; a sprite that isn't present leaves actors unchanged.
   */
  public void removeActor(Sprite sprite)
  {
    int index = -1;
    for (int i = 0; i < this.actors.length; i++)
    {
      if (sprite != this.actors[i])
        continue;

      index = i;
      break;
    }

    if (index != -1)
      removeAt(index);
  }

  public int indexOf(Sprite sprite)
  {
    for (int i = 0; i < this.actors.length; i++)
    {
      if (this.actors[i] != sprite)
        continue;

      return i;
    }

    return -1;
  }

  /**
   * Nulls the entry, then copies the rest in order into an array one shorter.
   */
  public void removeAt(int index)
  {
    this.actors[index] = null;
    Sprite[] sprites = new Sprite[this.actors.length - 1];

    int count = 0;
    for (int i = 0; i < this.actors.length; i++)
    {
      if (this.actors[i] == null)
        continue;

      sprites[count] = this.actors[i];
      count++;
    }

    this.actors = sprites;

    System.gc();
  }


  /**
   * Keeps survivors in order; actors and every element must be non-null, since hp is read from
   * each.
   */
  public void removeDead()
  {
    int survivors = this.actors.length;
    int i;
    for (i = 0; i < this.actors.length; i++)
    {
      if (this.actors[i].hp <= 0)
      {
        this.actors[i] = null;

        survivors--;
      }
    }

    Sprite[] sprites = new Sprite[survivors];

    i = 0;
    for (int j = 0; j < this.actors.length; j++)
    {
      if (this.actors[j] == null)
        continue;

      sprites[i] = this.actors[j];
      i++;
    }

    this.actors = sprites;
  }

  public void setActorState(int index, int script, int x, int y, int direction, int speed, byte ai)
  {

    Sprite sprite = this.actors[index];

    sprite.scriptId = ((byte)script);
    sprite.setTilePosition(this, x, y);
    sprite.aiRolls = ((byte)x);
    sprite.wanderChance = ((byte)y);
    sprite.setDirection((byte)direction);
    sprite.moveSpeed = speed;
    sprite.aiMode = ai;
  }

  /**
   * Sorts a copy, so this.actors keeps its order. With no actors, player must be non-null.
   */
  public void drawActors(Graphics g, Player player)
  {
    if (this.actors == null)
    {
      player.draw(g, this);
      return;
    }

    // One extra slot for the player unless player is null.
    int count = this.actors.length + 1;
    if (player == null)
      count--;
    Sprite[] sprites = new Sprite[count];
    int i;
    int j;
    if (player != null)
    {
      for (i = 0; i < count - 1; i++)
        sprites[i] = this.actors[i];
      i++;
      // After the loop i is count - 1, so the increment and i - 1 put the player in the last slot.
      sprites[(i - 1)] = player;
    }
    else
    {
      for (int k = 0; k < count; k++)
        sprites[k] = this.actors[k];
    }

    // sort by vertical position so nearer sprites are drawn last
    for (i = 0; i < count - 1; i++)
    {
      for (j = 0; j < count - 1 - i; j++)
      {
        if (sprites[j].pixelY <= sprites[(j + 1)].pixelY)
          continue;

        Sprite sprite = sprites[(j + 1)];
        sprites[(j + 1)] = sprites[j];
        sprites[j] = sprite;
      }
    }

    // Each sprite draws itself against this map's scroll.
    for (i = 0; i < count; i++)
    {
      sprites[i].draw(g, this);
    }
  }

  /**
   * Every actor except GameScreen.activeSprite gets one think call per update.
   */
  public void updateActors()
  {
    if (this.actors == null)
      return;

    for (int i = 0; i < this.actors.length; i++)
    {
      if (this.actors[i] == GameScreen.activeSprite)
        continue;

      this.actors[i].think(this);
    }
  }

  /**
   * Returns the first actor, in array order, lying ahead of the searcher within reach. Direction 0
   * accepts smaller pixelY, 1 larger pixelY, 2 smaller pixelX and 3 larger pixelX. The side offset
   * must be at most half the actor's size, since frameWidth << 7 is half the width in fixed point.
   * A searcher in actors never matches itself, because its distance is 0 and not above 0.
   */
  public Sprite findTarget(Sprite searcher)
  {
    if (this.actors == null)
      return null;

    for (int i = 0; i < this.actors.length; i++)
    {
      switch (searcher.direction)
      {
      case 0:
        if (Math.abs(this.actors[i].pixelX - searcher.pixelX) > this.actors[i].frameWidth << 7)
          continue;

        // + binds before <<, so collisionHeight 12 allows up to 24 pixels (6144) of gap.
        if (searcher.pixelY - this.actors[i].pixelY > this.actors[i].collisionHeight + 12 << 8) {
          continue;
        }
        if (searcher.pixelY - this.actors[i].pixelY > 0)
          return this.actors[i];
        // This break leaves only the switch; the loop goes on to the next actor.
        break;
      case 1:
        if (Math.abs(this.actors[i].pixelX - searcher.pixelX) > this.actors[i].frameWidth << 7)
          continue;

        if (this.actors[i].pixelY - searcher.pixelY > this.actors[i].collisionHeight + 12 << 8) {
          continue;
        }
        if (this.actors[i].pixelY - searcher.pixelY > 0)
          return this.actors[i];
        break;
      case 2:
        if (Math.abs(this.actors[i].pixelY - searcher.pixelY) > this.actors[i].collisionHeight << 7)
          continue;

        if (searcher.pixelX - this.actors[i].pixelX > this.actors[i].frameWidth + 16 << 8) {
          continue;
        }
        if (searcher.pixelX - this.actors[i].pixelX > 0)
          return this.actors[i];
        break;
      case 3:
        if (Math.abs(this.actors[i].pixelY - searcher.pixelY) > this.actors[i].collisionHeight << 7)
          continue;

        if (this.actors[i].pixelX - searcher.pixelX > this.actors[i].frameWidth + 16 << 8) {
          continue;
        }
        if (this.actors[i].pixelX - searcher.pixelX > 0)
          return this.actors[i];
        break;
      default:
        // A direction outside 0..3 matches no actor, so null is returned.
        continue;
      }
    }

    return null;
  }
}
