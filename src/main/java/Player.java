import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Inventory, stacks, gold2 and the highlight state are static, so they are shared by every Player
 * and kept when a new one is made. The inventory holds up to 100 item ids; stacks hold up to 8 ids
 * with quantities.
 */
public class Player extends Sprite
{
  public int expToNext;
  public static int[] inventory = new int[100];
  public static int inventoryCount;
  public static int[] stackIds = new int[8];
  public static int stackCount;
  public static int[] stackQuantities = new int[8];
  public static int gold2;
  public int[] skillIds = new int[30];
  public int skillCount;
  public static byte highlightLevel;
  public static boolean highlighted;

  /**
   * -1 marks an empty entry.
   */
  static
  {
    for (int i = 0; i < 100; i++)
      inventory[i] = -1;
    for (int j = 0; j < 8; j++)
      stackIds[j] = -1;
  }

  /**
   * Field order must match loadInventory. Write errors are swallowed, which can leave a partial
   * stream.
   */
  public static void saveInventory(DataOutputStream paramDataOutputStream)
  {
    try
    {
      paramDataOutputStream.writeInt(inventoryCount);
      for (int i = 0; i < inventoryCount; i++)
        paramDataOutputStream.writeInt(inventory[i]);
      paramDataOutputStream.writeInt(stackCount);
      for (int j = 0; j < stackCount; j++)
      {
        paramDataOutputStream.writeInt(stackIds[j]);
        paramDataOutputStream.writeInt(stackQuantities[j]);
      }
      paramDataOutputStream.writeInt(gold2);
      paramDataOutputStream.writeByte(highlightLevel);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * A short stream, or a count above 100 or 8, ends reading with an exception that is passed on,
   * so the load that called this fails as a whole.
   */
  public static void loadInventory(DataInputStream paramDataInputStream)
  {
    try
    {
      inventoryCount = paramDataInputStream.readInt();
      for (int i = 0; i < inventoryCount; i++)
        inventory[i] = paramDataInputStream.readInt();
      stackCount = paramDataInputStream.readInt();
      for (int j = 0; j < stackCount; j++)
      {
        stackIds[j] = paramDataInputStream.readInt();
        stackQuantities[j] = paramDataInputStream.readInt();
      }
      gold2 = paramDataInputStream.readInt();
      highlightLevel = paramDataInputStream.readByte();
    }
    catch (Exception localException)
    {
      throw new RuntimeException(localException.toString());
    }
  }

  public Player(int paramInt)
  {
    super(paramInt);
    // expToNext is still 0 here, so this grants the first level unless attack is negative.
    levelUp();
  }

  /**
   * Order must match loadState exactly. The last four fixed fields hold equipped item ids, as set
   * by equip.
   */
  public void saveState(DataOutputStream paramDataOutputStream)
  {
    try
    {
      paramDataOutputStream.writeInt(this.pixelX);
      paramDataOutputStream.writeInt(this.pixelY);
      paramDataOutputStream.writeByte(this.direction);
      paramDataOutputStream.writeInt(this.layer);
      paramDataOutputStream.writeInt(this.attack);
      paramDataOutputStream.writeInt(this.expToNext);
      paramDataOutputStream.writeInt(this.hp);
      paramDataOutputStream.writeInt(this.maxHp);
      paramDataOutputStream.writeInt(this.mp);
      paramDataOutputStream.writeInt(this.maxMp);
      paramDataOutputStream.writeInt(this.defense);
      paramDataOutputStream.writeInt(this.agility);
      paramDataOutputStream.writeInt(this.experience);
      paramDataOutputStream.writeInt(this.gold);
      paramDataOutputStream.writeInt(this.spawnX);
      paramDataOutputStream.writeInt(this.spawnY);
      paramDataOutputStream.writeInt(this.targetTileY);
      paramDataOutputStream.writeInt(this.targetTileX);
      paramDataOutputStream.writeInt(this.lastTileY);
      paramDataOutputStream.writeInt(this.lastTileX);
      paramDataOutputStream.writeInt(this.skillCount);
      for (int i = 0; i < this.skillCount; i++)
        paramDataOutputStream.writeInt(this.skillIds[i]);
    }
    catch (Exception localException)
    {
    }
  }

  public void loadState(DataInputStream paramDataInputStream)
  {
    try
    {
      this.pixelX = paramDataInputStream.readInt();
      this.pixelY = paramDataInputStream.readInt();
      // Goes through setDirection rather than assigning the field.
      setDirection(paramDataInputStream.readByte());
      this.layer = paramDataInputStream.readInt();
      this.attack = paramDataInputStream.readInt();
      this.expToNext = paramDataInputStream.readInt();
      this.hp = paramDataInputStream.readInt();
      this.maxHp = paramDataInputStream.readInt();
      this.mp = paramDataInputStream.readInt();
      this.maxMp = paramDataInputStream.readInt();
      this.defense = paramDataInputStream.readInt();
      this.agility = paramDataInputStream.readInt();
      this.experience = paramDataInputStream.readInt();
      this.gold = paramDataInputStream.readInt();
      this.spawnX = paramDataInputStream.readInt();
      this.spawnY = paramDataInputStream.readInt();
      this.targetTileY = paramDataInputStream.readInt();
      this.targetTileX = paramDataInputStream.readInt();
      this.lastTileY = paramDataInputStream.readInt();
      this.lastTileX = paramDataInputStream.readInt();
      this.skillCount = paramDataInputStream.readInt();
      for (int i = 0; i < this.skillCount; i++)
        this.skillIds[i] = paramDataInputStream.readInt();
    }
    catch (Exception localException)
    {
      throw new RuntimeException(localException.toString());
    }
  }

  /**
   * Only the first overlapping value above 5 counts. Of 6 to 10, only 6 acts; above 10 starts a
   * script.
   */
  public void alignToGrid(TileMap paramTileMap)
  {
    super.alignToGrid(paramTileMap);

    byte[] arrayOfByte = getOverlappingTiles(paramTileMap);
    byte b = -1;
    int i = -1;
    for (int j = 0; j < arrayOfByte.length; j++)
    {
      if ((arrayOfByte[j] > 5) && (arrayOfByte[j] <= 10)) {
        b = arrayOfByte[j];
        break;
      }
      if (arrayOfByte[j] > 10) {
        i = arrayOfByte[j] - 10;
        break;
      }
    }

    if (b != -1)
    {
      if ((b != 6) || (highlighted))
        return;
      // snap to the next tile edge in the facing direction
      switch (this.direction)
      {
      case 0:
        // From 30 pixels this gives (31 / 12 + 1) * 12 = 36.
        this.pixelY = (((this.pixelY >> 8) + 1) / 12 + 1) * 12 << 8;

        break;
      case 1:
        // With collisionHeight 20, y 30 gives 49 / 12 * 12 - 20 = 28, putting the bottom edge on
        // line 48.
        this.pixelY = ((this.pixelY >> 8) + this.collisionHeight - 1) / 12 * 12 - this.collisionHeight << 8;

        break;
      case 2:
        this.pixelX = (((this.pixelX >> 8) + 1) / 16 + 1) * 16 << 8;

        break;
      case 3:
        this.pixelX = ((this.pixelX >> 8) + this.frameWidth - 1) / 16 * 16 - this.frameWidth << 8;

        break;
      }
      // Only with highlightLevel 1 does a value-6 tile set highlighted, which lets later calls
      // pass such tiles.
      if (highlightLevel != 1)
        return;
      highlighted = true;
    }
    else
    {
      if (i != -1)
      {
        // Values 11 to 60 run "ckway" with GameScreen.selectedIndex 1 to 50; 61 to 127 load "t51" to
        // "t117".
        if ((i >= 1) && (i <= 50))
        {
          GameScreen.selectedIndex = i;
          GameScreen.loadScript("ckway");
        }
        else
        {
          GameScreen.loadScript("t" + i);
        }

        GameScreen.state = 2;
        return;
      }
      // Cleared only on a tile with no value above 5; values 7 to 10 keep it.
      highlighted = false;
    }
  }

  public void draw(Graphics paramGraphics, TileMap paramTileMap)
  {
    if (highlighted)
    {
      // 0x40000000 is black at alpha 64.
      DirectUtils.getDirectGraphics(paramGraphics).setARGBColor(1073741824);

      paramGraphics.fillArc((this.pixelX >> 8) - (paramTileMap.scrollX >> 8), (this.pixelY >> 8) - (paramTileMap.scrollY >> 8) + 5, 15, 10, 0, 360);

      // 1536 is 6 pixels. The lift applies only to this draw and is undone below.
      this.pixelY -= 1536;
      if (this.direction == 0)
        this.frame = 2;
      else if (this.direction == 1)
        this.frame = 0;
      else if (this.direction == 2)
        this.frame = 7;
      else
        this.frame = 4;
    }
    super.draw(paramGraphics, paramTileMap);
    if (highlighted)
      this.pixelY += 1536;
  }

  public static String[] getInventoryNames()
  {
    String[] arrayOfString = new String[inventoryCount];

    for (int i = 0; i < inventoryCount; i++)
      arrayOfString[i] = GameScreen.equipNames[inventory[i]];

    return arrayOfString;
  }

  public static String[] getStackNames()
  {
    String[] arrayOfString = new String[stackCount];
    for (int i = 0; i < stackCount; i++)
      arrayOfString[i] = GameScreen.equipNames[stackIds[i]];
    return arrayOfString;
  }

  public static String[] getStackLabels()
  {
    String[] arrayOfString = new String[stackCount];
    for (int i = 0; i < stackCount; i++)
      arrayOfString[i] = (GameScreen.equipNames[stackIds[i]] + "  " + stackQuantities[i]);
    return arrayOfString;
  }

  public String[] getSkillNames()
  {
    String[] arrayOfString = new String[this.skillCount];

    for (int i = 0; i < this.skillCount; i++)
      arrayOfString[i] = GameScreen.itemNames[this.skillIds[i]];

    return arrayOfString;
  }

  /**
   * Adds to an existing stack with the same id; a ninth distinct id overflows stackIds.
   */
  public static void addItem(int paramInt1, int paramInt2)
  {
    for (int i = 0; i < stackCount; i++)
    {
      if (stackIds[i] != paramInt1)
        continue;
      stackQuantities[i] += paramInt2;
      return;
    }

    stackIds[stackCount] = paramInt1;
    stackQuantities[stackCount] = paramInt2;
    stackCount += 1;
  }

  public static boolean addToInventory(int paramInt)
  {
    if (inventoryCount == 100)
      return false;

    inventory[inventoryCount] = paramInt;
    inventoryCount += 1;

    return true;
  }

  public void addSkill(int paramInt)
  {
    // A 31st skill overflows skillIds.
    this.skillIds[this.skillCount] = paramInt;
    this.skillCount += 1;
  }

  /**
   * Raises at most one level per call. Reaching layer 3 sets hp and maxHp to 30 and mp and maxMp
   * to 24; six other stats gain 2 each.
   */
  public void levelUp()
  {
    if (this.attack < this.expToNext)
      return;

    this.layer += 1;

    this.hp = (this.maxHp = this.layer * 10);
    this.mp = (this.maxMp = this.layer * 8);

    this.defense += 2;
    this.agility += 2;
    this.spawnX += 2;
    this.spawnY += 2;
    this.experience += 2;
    this.gold += 2;

    this.expToNext += 19 + GameScreen.isqrt(this.layer * 1000);
  }

  private void removeBonuses(int paramInt)
  {
    this.defense -= GameScreen.atkBonus[paramInt];
    this.agility -= GameScreen.defBonus[paramInt];
    this.experience -= GameScreen.agiBonus[paramInt];
    this.gold -= GameScreen.wisBonus[paramInt];
    this.spawnX -= GameScreen.lukBonus[paramInt];
    this.spawnY -= GameScreen.vitBonus[paramInt];
  }

  /**
   * Adds bonuses and records the id in a slot by type, without removing the slot's previous item:
   * 5 targetTileY, 6 targetTileX, 7 lastTileX, anything else lastTileY.
   */
  public void applyBonuses(int paramInt2)
  {
    this.defense += GameScreen.atkBonus[paramInt2];
    this.agility += GameScreen.defBonus[paramInt2];
    this.experience += GameScreen.agiBonus[paramInt2];
    this.gold += GameScreen.wisBonus[paramInt2];
    this.spawnX += GameScreen.lukBonus[paramInt2];
    this.spawnY += GameScreen.vitBonus[paramInt2];

    byte b = GameScreen.equipKind[paramInt2];
    if (b == 5)
      this.targetTileY = paramInt2;
    else if (b == 6)
      this.targetTileX = paramInt2;
    else if (b == 7)
      this.lastTileX = paramInt2;
    else
      this.lastTileY = paramInt2;
  }

  /**
   * The new item's bonuses are added first. A replaced item loses its bonuses and takes inventory
   * slot paramInt, so the count is unchanged. With nothing replaced, the slot is closed up.
   */
  public void equip(int paramInt)
  {
    int i = inventory[paramInt];
    // 1: free the inventory slot, 2: return a second unequipped item to the inventory
    int j = 0;
    int k = -1;

    this.defense += GameScreen.atkBonus[i];
    this.agility += GameScreen.defBonus[i];
    this.experience += GameScreen.agiBonus[i];
    this.gold += GameScreen.wisBonus[i];
    this.spawnX += GameScreen.lukBonus[i];
    this.spawnY += GameScreen.vitBonus[i];

    byte b = GameScreen.equipKind[i];
    if ((b == 1) || (b == 2))
    {
      if (this.lastTileY != -1)
      {
        removeBonuses(this.lastTileY);

        inventory[paramInt] = this.lastTileY;
      }
      else
      {
        j = 1;
      }

      this.lastTileY = i;
    }
    else if ((b == 3) || (b == 4))
    {
      // Types 3 and 4 leave lastTileX empty. With both slots occupied, the lastTileY item takes
      // the slot and the lastTileX item is appended.
      if (this.lastTileY != -1)
      {
        removeBonuses(this.lastTileY);

        inventory[paramInt] = this.lastTileY;
        j = 0;
      }
      else
      {
        j = 1;
      }
      if (this.lastTileX != -1)
      {
        removeBonuses(this.lastTileX);
        if (j == 1)
        {
          j = 0;
          inventory[paramInt] = this.lastTileX;
        }
        else
        {
          j = 2;
          k = this.lastTileX;
        }
      }

      this.lastTileY = i;
      this.lastTileX = -1;
    }
    else if (b == 5)
    {
      if (this.targetTileY != -1)
      {
        removeBonuses(this.targetTileY);

        inventory[paramInt] = this.targetTileY;
      }
      else
      {
        j = 1;
      }

      this.targetTileY = i;
    }
    else if (b == 6)
    {
      if (this.targetTileX != -1)
      {
        removeBonuses(this.targetTileX);

        inventory[paramInt] = this.targetTileX;
      }
      else
      {
        j = 1;
      }

      this.targetTileX = i;
    }
    else if (b == 7)
    {
      if (this.lastTileX != -1)
      {
        removeBonuses(this.lastTileX);

        inventory[paramInt] = this.lastTileX;
      }
      else
      {
        j = 1;

        // Equipping type 7 with lastTileX empty moves a type 3 or 4 item out of lastTileY into the
        // inventory slot.
        if ((this.lastTileY != -1) && ((GameScreen.equipKind[this.lastTileY] == 3) || (GameScreen.equipKind[this.lastTileY] == 4)))
        {
          removeBonuses(this.lastTileY);

          if (j == 1)
          {
            j = 0;
            inventory[paramInt] = this.lastTileY;
          }
          else
          {
            j = 2;
            k = this.lastTileY;
          }

          this.lastTileY = -1;
        }
      }

      this.lastTileX = i;
    }

    if (j == 1)
      removeInventorySlot(paramInt);
    else if (j == 2) {
      addToInventory(k);
    }
  }

  private static void removeInventorySlot(int paramInt)
  {
    inventoryCount -= 1;
    for (int i = paramInt; i < inventoryCount; i++) {
      inventory[i] = inventory[(i + 1)];
    }
  }

  /**
   * At zero the stack is removed and later stacks shift down one index.
   */
  public static void consumeStack(int paramInt)
  {
    stackQuantities[paramInt] -= 1;
    if (stackQuantities[paramInt] != 0)
      return;

    stackCount -= 1;
    for (int i = paramInt; i < stackCount; i++)
    {
      stackIds[i] = stackIds[(i + 1)];
      stackQuantities[i] = stackQuantities[(i + 1)];
    }
  }

  public static void sellItem(int paramInt1, int paramInt2)
  {
    // Integer division truncates: price 75 at 50 gives 37.
    int i = GameScreen.price[inventory[paramInt1]] * paramInt2 / 100;
    gold2 += i;
    removeInventorySlot(paramInt1);
  }

  public void useStackItem(int paramInt) {
    // Restored values are capped at the maximums before one unit is consumed.
    this.hp += GameScreen.hpBonus[stackIds[paramInt]];
    if (this.hp > this.maxHp)
      this.hp = this.maxHp;
    this.mp += GameScreen.mpBonus[stackIds[paramInt]];
    if (this.mp > this.maxMp)
      this.mp = this.maxMp;
    consumeStack(paramInt);
  }

  /**
   * Types below 8 go to the inventory, type 8 to a stack, and others are refused. gold2 is charged
   * only when the item is stored.
   */
  public static boolean acquireItem(int paramInt)
  {
    boolean bool = false;

    if (GameScreen.equipKind[paramInt] < 8)
    {
      bool = addToInventory(paramInt);
    }
    else if (GameScreen.equipKind[paramInt] == 8) {
      addItem(paramInt, 1);
      bool = true;
    }

    if (bool)
      gold2 -= GameScreen.price[paramInt];

    return bool;
  }

  /**
   * Turns every unit of the id-40 stack into gold2 at GameScreen.price[40]; 3 units add three times
   * that price.
   */
  public static void useSpecialItem()
  {
    int i = -1;
    for (int j = 0; j < stackCount; j++)
    {
      if (stackIds[j] != 40)
        continue;
      i = j;
      break;
    }

    if (i == -1)
      return;

    int j = stackQuantities[i];
    for (int k = 0; k < j; k++)
    {
      gold2 += GameScreen.price[40];
      // The stack stays at index i until its last unit, so the same index is consumed each pass,
      // and the stack is removed on the final one.
      consumeStack(i);
    }
  }
}
