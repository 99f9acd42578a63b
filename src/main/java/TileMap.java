import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one map's ground, overlay and flag layers, its animated tile slots, the scroll position
 * and the actors placed on it. Tiles are 16 by 12 pixels.
 */
public class TileMap
{
  public String mapName;
  public byte[][] flags;
  public byte[][] tileIds;
  public byte[][] overlayIds;
  public byte width;
  public byte height;
  public byte[] animStart;
  public byte[] animLength;
  public byte[] animFrame;
  public char[] animTarget;
  public char[] animCurrent;
  public byte animCount;
  public int scrollX;
  public int scrollY;
  public Image[] tileImages;
  public int timer;
  public int[] visibleRegion;
  public byte mapIndex;
  public Sprite[] actors;
  public byte imageCount;
  public byte animOffset;

  /**
   * Only indices below 90 take a name from GameScreen.mapNames; any other index leaves mapName null.
   */
  public TileMap(int paramInt)
  {
    loadMap(String.valueOf(paramInt));

    if (paramInt < 90)
      this.mapName = GameScreen.mapNames[paramInt];
    else
      this.mapName = null;
  }

  public void reload()
  {
    // Uses the index stored in the loaded data, which need not equal the one passed to the
    // constructor.
    loadMap(String.valueOf(this.mapIndex));

    this.timer = 0;
  }

  /**
   * Reads the resource in a fixed order: header, tile sheets, animations, default ground tile, the
   * tile layer, then the flag layer, each layer column by column. A read failure ends parsing with
   * no report. Fields not yet reached keep their previous values. GameScreen.loadTable and the clearing
   * of GameScreen.loading still run.
   */
  private void loadMap(String paramString)
  {
    // The old table is dropped before the map bytes are allocated, and GameScreen.loadTable refills it
    // after parsing.
    GameScreen.tableData = null;
    GameScreen.tableNames = null;
    GameScreen.loading = true;
    try
    {
      System.gc();
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(GameScreen.loadResource("/map", paramString));

      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

      GameScreen.repaintNow();

      this.mapIndex = localDataInputStream.readByte();
      this.width = localDataInputStream.readByte();
      this.height = localDataInputStream.readByte();

      this.imageCount = localDataInputStream.readByte();
      // Number of tile sheets; imageCount is the total slot count and can be larger.
      byte b1 = localDataInputStream.readByte();
      this.tileImages = new Image[this.imageCount];

      // cut 16x12 tiles out of each listed tile sheet
      int k = 0;
      for (int n = 0; n < b1; n++)
      {
        int m = localDataInputStream.readByte();
        Image localImage1 = GameScreen.loadImage("/" + m + ".png");

        byte b2 = localDataInputStream.readByte();
        // Tiles per sheet row. A 64-pixel-wide sheet gives 4, so tile index 6 sits in column 2,
        // row 1 and is drawn at offset (-32, -12) into its own image.
        int i2 = localImage1.getWidth() / 16;

        for (int i3 = 0; i3 < b2; i3++)
        {
          int i1 = localDataInputStream.readByte();

          // The new image is fully transparent (ARGB 0), so transparent sheet pixels stay
          // see-through.
          this.tileImages[k] = DirectUtils.createImage(16, 12, 0);
          this.tileImages[k].getGraphics().drawImage(localImage1, -16 * (i1 % i2), -12 * (i1 / i2), Graphics.TOP | Graphics.LEFT);

          k++;
        }
      }

      // Slots not cut from a sheet stay null; drawBackground only writes index animOffset + j of
      // each animation.
      for (; k < this.imageCount; k++)
        this.tileImages[k] = null;

      this.animCount = localDataInputStream.readByte();
      this.animOffset = localDataInputStream.readByte();

      this.animStart = new byte[this.animCount];
      this.animLength = new byte[this.animCount];
      this.animFrame = new byte[this.animCount];
      this.animTarget = new char[this.animCount];
      this.animCurrent = new char[this.animCount];

      for (byte b3 = 0; b3 < this.animCount; b3++)
      {
        this.animStart[b3] = localDataInputStream.readByte();
        this.animLength[b3] = localDataInputStream.readByte();
        this.animFrame[b3] = 0;

        int j = localDataInputStream.readByte();
        int i = localDataInputStream.readByte();

        // readByte is signed, and adding 256 keeps a high byte such as -1 from sign-extending over
        // the other byte. Bytes 0x2C and 0x01 give 300.
        if (j < 0)
          j += 256;
        if (i < 0)
          i += 256;

        // little-endian unsigned 16-bit frame delay
        this.animTarget[b3] = (char)(j | i << 8);
        // Starting equal to the target makes the first drawBackground call advance at once, so the
        // animated slot is filled before any tile is drawn. A two-frame animation starts on frame
        // 1.
        this.animCurrent[b3] = this.animTarget[b3];
      }

      // Ground tile placed under every overlay cell.
      byte b4 = localDataInputStream.readByte();

      this.tileIds = new byte[this.width][this.height];
      this.overlayIds = new byte[this.width][this.height];

      for (int i = 0; i < this.width; i++)
      {
        for (int i4 = 0; i4 < this.height; i4++)
        {
          int i5 = localDataInputStream.readByte();

          // a negative value is an overlay tile drawn over the default ground tile
          if (i5 < 0)
          {
            this.tileIds[i][i4] = b4;
            // Overlay bytes -128 to -1 become ids 0 to 127, so -120 gives 8, and the -1 "no
            // overlay" marker can't collide.
            this.overlayIds[i][i4] = (byte)(i5 + 128);
          }
          else
          {
            this.tileIds[i][i4] = (byte)i5;
            this.overlayIds[i][i4] = -1;
          }
        }
      }

      this.flags = new byte[this.width][this.height];

      for (int i6 = 0; i6 < this.width; i6++)
        for (int i7 = 0; i7 < this.height; i7++)
          this.flags[i6][i7] = localDataInputStream.readByte();
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
    }
    
    GameScreen.loadTable("/dat");

    GameScreen.loading = false;
  }

  public void drawBackground(Graphics paramGraphics)
  {
    int k;
    int i2;
    for (int j = 0; j < this.animCount; j++)
    {
      if (this.animCurrent[j] < this.animTarget[j])
      {
        // The counter rises by 256 per call, so a frame holds for ceil(target / 256) + 1 calls. A
        // target of 512 holds it for 3 calls, and a target of 0 advances every call.
        this.animCurrent[j] += 256;
      }
      else
      {
        this.animCurrent[j] = 0;

        this.animFrame[j]++;
        if (this.animFrame[j] >= this.animLength[j])
          this.animFrame[j] = 0;
        // Shares the frame's image reference. Animation runs before the tiles are drawn, so every
        // cell using this slot shows the new frame in this same call.
        this.tileImages[(j + this.animOffset)] = this.tileImages[(this.animStart[j] + this.animFrame[j])];
      }
    }

    // scroll values are fixed point with 8 fraction bits
    if (128 <= 16 * this.width)
    {
      k = (this.scrollX >> 8) / 16;

      // 9 columns of 16 pixels cover a 128-pixel view at any sub-tile offset; 12 rows of 12 pixels
      // do the same vertically.
      i2 = 9;

      // Trims at the map edge: on a 20-column map with first visible column 15, only 5 columns are
      // drawn.
      while (k + i2 > this.width)
        i2--;
    }
    else
    {
      k = 0;
      i2 = this.width;
    }

    int m;
    int i;
    if (128 <= 12 * this.height)
    {
      m = (this.scrollY >> 8) / 12;

      i = 12;

      while (m + i > this.height)
        i--;
    }
    else
    {
      m = 0;
      i = this.height;
    }

    // {first column, first row, column count, row count}. drawForeground reads this, so
    // drawBackground must run first each frame.
    this.visibleRegion = new int[] { k, m, i2, i };

    int n = this.scrollX >> 8;
    int i1 = this.scrollY >> 8;

    for (int i5 = this.visibleRegion[0]; i5 < this.visibleRegion[0] + this.visibleRegion[2]; i5++)
    {
      for (int i6 = this.visibleRegion[1]; i6 < this.visibleRegion[1] + this.visibleRegion[3]; i6++)
      {
        int i3 = this.tileIds[i5][i6];

        // -1 only arises from a default ground byte of -1, which leaves overlay cells without
        // ground.
        if (i3 == -1)
          continue;

        paramGraphics.drawImage(this.tileImages[i3], i5 * 16 - n, i6 * 12 - i1, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Draws overlay ids over the region chosen by the last drawBackground call.
   */
  public void drawForeground(Graphics paramGraphics)
  {
    int i = this.scrollX >> 8;
    int k = this.scrollY >> 8;

    for (int j = this.visibleRegion[0]; j < this.visibleRegion[0] + this.visibleRegion[2]; j++)
    {
      for (int m = this.visibleRegion[1]; m < this.visibleRegion[1] + this.visibleRegion[3]; m++)
      {
        int n = this.overlayIds[j][m];

        if (n == -1)
          continue;

        paramGraphics.drawImage(this.tileImages[n], j * 16 - i, m * 12 - k, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Returns a scroll that puts the given position 64 pixels (16384) from the view's top-left,
   * clamped to the map edges. On a map narrower than 128 pixels the result is negative: 6 columns
   * give (96 - 128) << 7 = -4096, a 16-pixel margin each side. Shifts bind looser than
   * subtraction, so the whole difference is shifted.
   */
  public int[] clampScroll(int paramInt1, int paramInt2)
  {
    // maps smaller than the screen are centered
    if (128 > 16 * this.width)
      paramInt1 = 16 * this.width - 128 << 7;
    else if (paramInt1 <= 16384)
      paramInt1 = 0;
    else if (paramInt1 >= (16 * this.width << 8) - 16384)
      paramInt1 = 16 * this.width - 128 << 8;
    else
      paramInt1 -= 16384;

    if (128 > 12 * this.height)
      paramInt2 = 12 * this.height - 128 << 7;
    else if (paramInt2 <= 16384)
      paramInt2 = 0;
    else if (paramInt2 >= (12 * this.height << 8) - 16384)
      paramInt2 = 12 * this.height - 128 << 8;
    else
      paramInt2 -= 16384;

    return new int[] { paramInt1, paramInt2 };
  }

  public void centerOn(Sprite paramSprite)
  {
    int[] arrayOfInt = clampScroll(paramSprite.pixelX, paramSprite.pixelY);

    this.scrollX = arrayOfInt[0];
    this.scrollY = arrayOfInt[1];
  }

  /**
   * The actors array must already have a slot at paramInt1. Only paramInt5 == 1 makes the actor
   * solid.
   */
  public void addActor(int paramInt1, String paramString, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    this.actors[paramInt1] = new Sprite(paramInt4);
    int j;
    if (paramInt2 < 100)
    {
      this.actors[paramInt1].setImage(GameScreen.loadCroppedImage("/sps.png", GameScreen.spriteRects[paramInt2]), paramInt3);
    }
    else
    {
      // values from 100 share the image of an already placed actor
      j = paramInt2 - 100;
      this.actors[paramInt1].type = paramInt3;
      this.actors[paramInt1].image = this.actors[j].image;
      this.actors[paramInt1].frameWidth = this.actors[j].frameWidth;
      this.actors[paramInt1].frameHeight = this.actors[j].frameHeight;
    }

    this.actors[paramInt1].name = paramString;

    if (paramInt5 == 1)
      this.actors[paramInt1].solid = true;
  }

  public void addRandomActors(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    this.actors[paramInt1] = new Sprite(12);
    int j;
    if (paramInt2 < 100)
    {
      this.actors[paramInt1].setImage(GameScreen.loadCroppedImage("/sps.png", GameScreen.spriteRects[paramInt2]), 1);
    }
    else
    {
      j = paramInt2 - 100;
      this.actors[paramInt1].type = 1;
      this.actors[paramInt1].image = this.actors[j].image;
      this.actors[paramInt1].frameWidth = this.actors[j].frameWidth;
      this.actors[paramInt1].frameHeight = this.actors[j].frameHeight;
    }

    // The absolute remainder stays below the range, so the level runs from paramInt3 to paramInt4
    // - 1. paramInt4 must exceed paramInt3; equal values throw ArithmeticException. With 3 and 6,
    // level 5 gives hp 50, experience 15, attack and defense 20.
    int i = Math.abs(new Random().nextInt() % (paramInt4 - paramInt3)) + paramInt3;

    this.actors[paramInt1].level = i;
    this.actors[paramInt1].hp = (i * 10);
    this.actors[paramInt1].experience = (10 + i);
    this.actors[paramInt1].attack = (i * 4);
    this.actors[paramInt1].defense = (i * 4);

    if (paramInt5 == 1)
    {
      this.actors[paramInt1].luck += i * 6;
      this.actors[paramInt1].vitality += i * 6;
    }
    else if (paramInt5 == 2)
    {
      this.actors[paramInt1].agility += i * 6;
      this.actors[paramInt1].wisdom += i * 6;
    }
  }

  /**
   * Matches by reference and does nothing when the sprite is absent.
   */
  public void removeActor(Sprite paramSprite)
  {
    int i = -1;
    for (int j = 0; j < this.actors.length; j++)
    {
      if (paramSprite != this.actors[j])
        continue;

      i = j;
      break;
    }

    if (i != -1)
      removeAt(i);
  }

  public int indexOf(Sprite paramSprite)
  {
    for (int i = 0; i < this.actors.length; i++)
    {
      if (this.actors[i] != paramSprite)
        continue;

      return i;
    }

    return -1;
  }

  /**
   * Later actors move down one index, so indices held elsewhere, as passed to setActorState or
   * addActor, refer to other actors afterwards. The new array is exactly one shorter, so no other
   * slot may already be null.
   */
  public void removeAt(int paramInt)
  {
    this.actors[paramInt] = null;
    Sprite[] arrayOfSprite = new Sprite[this.actors.length - 1];

    int j = 0;
    for (int i = 0; i < this.actors.length; i++)
    {
      if (this.actors[i] == null)
        continue;

      arrayOfSprite[j] = this.actors[i];
      j++;
    }

    this.actors = arrayOfSprite;

    System.gc();
  }


  /**
   * Every slot must be non-null; survivors keep their order.
   */
  public void removeDead()
  {
    int i = this.actors.length;
    int j;
    for (j = 0; j < this.actors.length; j++)
    {
      if (this.actors[j].hp <= 0)
      {
        this.actors[j] = null;

        i--;
      }
    }

    Sprite[] arrayOfSprite = new Sprite[i];

    j = 0;
    for (int k = 0; k < this.actors.length; k++)
    {
      if (this.actors[k] == null)
        continue;

      arrayOfSprite[j] = this.actors[k];
      j++;
    }

    this.actors = arrayOfSprite;
  }

  public void setActorState(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, byte paramByte)
  {

    Sprite localSprite = this.actors[paramInt1];

    localSprite.scriptId = ((byte)paramInt2);
    localSprite.setTilePosition(this, paramInt3, paramInt4);
    localSprite.aiRolls = ((byte)paramInt3);
    localSprite.wanderChance = ((byte)paramInt4);
    localSprite.setDirection((byte)paramInt5);
    localSprite.moveSpeed = paramInt6;
    localSprite.aiMode = paramByte;
  }

  /**
   * Sorts a copy, so this.actors keeps its order. With no actors, paramPlayer must be non-null.
   */
  public void drawActors(Graphics paramGraphics, Player paramPlayer)
  {
    if (this.actors == null)
    {
      paramPlayer.draw(paramGraphics, this);
      return;
    }

    int i = this.actors.length + 1;
    if (paramPlayer == null)
      i--;
    Sprite[] arrayOfSprite = new Sprite[i];
    int k;
    int n;
    if (paramPlayer != null)
    {
      for (k = 0; k < i - 1; k++)
        arrayOfSprite[k] = this.actors[k];
      k++;
      // After the loop k is i - 1, so the increment and k - 1 put the player in the last slot.
      arrayOfSprite[(k - 1)] = paramPlayer;
    }
    else
    {
      for (int j = 0; j < i; j++)
        arrayOfSprite[j] = this.actors[j];
    }

    // sort by vertical position so nearer sprites are drawn last
    for (k = 0; k < i - 1; k++)
    {
      for (n = 0; n < i - 1 - k; n++)
      {
        // Only a strictly greater y swaps, so the sort is stable, and the player, appended last,
        // draws over an actor at the same y.
        if (arrayOfSprite[n].pixelY <= arrayOfSprite[(n + 1)].pixelY)
          continue;

        Sprite localSprite = arrayOfSprite[(n + 1)];
        arrayOfSprite[(n + 1)] = arrayOfSprite[n];
        arrayOfSprite[n] = localSprite;
      }
    }

    for (k = 0; k < i; k++)
    {
      arrayOfSprite[k].draw(paramGraphics, this);
    }
  }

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
   * Returns the first actor in array order within reach, not the nearest. Direction 0 looks toward
   * smaller y, 1 larger y, 2 smaller x, 3 larger x. Sideways tolerance is half the target's width
   * or height (<< 7). The searcher itself is never returned, since its difference is 0.
   */
  public Sprite findTarget(Sprite paramSprite)
  {
    if (this.actors == null)
      return null;

    for (int i = 0; i < this.actors.length; i++)
    {
      switch (paramSprite.direction)
      {
      case 0:
        if (Math.abs(this.actors[i].pixelX - paramSprite.pixelX) > this.actors[i].frameWidth << 7)
          continue;

        // Reach is the target's height plus 12 pixels: collisionHeight 20 gives 32 pixels, 8192 in
        // fixed point.
        if (paramSprite.pixelY - this.actors[i].pixelY > this.actors[i].collisionHeight + 12 << 8) {
          continue;
        }
        if (paramSprite.pixelY - this.actors[i].pixelY > 0)
          return this.actors[i];
        break;
      case 1:
        if (Math.abs(this.actors[i].pixelX - paramSprite.pixelX) > this.actors[i].frameWidth << 7)
          continue;

        if (this.actors[i].pixelY - paramSprite.pixelY > this.actors[i].collisionHeight + 12 << 8) {
          continue;
        }
        if (this.actors[i].pixelY - paramSprite.pixelY > 0)
          return this.actors[i];
        break;
      case 2:
        if (Math.abs(this.actors[i].pixelY - paramSprite.pixelY) > this.actors[i].collisionHeight << 7)
          continue;

        if (paramSprite.pixelX - this.actors[i].pixelX > this.actors[i].frameWidth + 16 << 8) {
          continue;
        }
        if (paramSprite.pixelX - this.actors[i].pixelX > 0)
          return this.actors[i];
        break;
      case 3:
        if (Math.abs(this.actors[i].pixelY - paramSprite.pixelY) > this.actors[i].collisionHeight << 7)
          continue;

        if (this.actors[i].pixelX - paramSprite.pixelX > this.actors[i].frameWidth + 16 << 8) {
          continue;
        }
        if (this.actors[i].pixelX - paramSprite.pixelX > 0)
          return this.actors[i];
        break;
      default:
        continue;
      }
    }

    return null;
  }
}
