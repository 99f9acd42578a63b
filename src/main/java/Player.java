import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Inventory, stacks, gold and the highlight state are static, so they are shared by every Player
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
  public static int gold;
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
      paramDataOutputStream.writeInt(gold);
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
      gold = paramDataInputStream.readInt();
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
    // expToNext is still 0 here, so this grants the first level unless experience is negative.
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
      paramDataOutputStream.writeInt(this.level);
      paramDataOutputStream.writeInt(this.experience);
      paramDataOutputStream.writeInt(this.expToNext);
      paramDataOutputStream.writeInt(this.hp);
      paramDataOutputStream.writeInt(this.maxHp);
      paramDataOutputStream.writeInt(this.mp);
      paramDataOutputStream.writeInt(this.maxMp);
      paramDataOutputStream.writeInt(this.attack);
      paramDataOutputStream.writeInt(this.defense);
      paramDataOutputStream.writeInt(this.agility);
      paramDataOutputStream.writeInt(this.wisdom);
      paramDataOutputStream.writeInt(this.luck);
      paramDataOutputStream.writeInt(this.vitality);
      paramDataOutputStream.writeInt(this.armorSlot);
      paramDataOutputStream.writeInt(this.accessorySlot);
      paramDataOutputStream.writeInt(this.weaponSlot);
      paramDataOutputStream.writeInt(this.offhandSlot);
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
      this.level = paramDataInputStream.readInt();
      this.experience = paramDataInputStream.readInt();
      this.expToNext = paramDataInputStream.readInt();
      this.hp = paramDataInputStream.readInt();
      this.maxHp = paramDataInputStream.readInt();
      this.mp = paramDataInputStream.readInt();
      this.maxMp = paramDataInputStream.readInt();
      this.attack = paramDataInputStream.readInt();
      this.defense = paramDataInputStream.readInt();
      this.agility = paramDataInputStream.readInt();
      this.wisdom = paramDataInputStream.readInt();
      this.luck = paramDataInputStream.readInt();
      this.vitality = paramDataInputStream.readInt();
      this.armorSlot = paramDataInputStream.readInt();
      this.accessorySlot = paramDataInputStream.readInt();
      this.weaponSlot = paramDataInputStream.readInt();
      this.offhandSlot = paramDataInputStream.readInt();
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
        // Values 11 to 60 run "ckway" with GameScreen.wayIndex 1 to 50; 61 to 127 load "t51" to
        // "t117".
        if ((i >= 1) && (i <= 50))
        {
          GameScreen.wayIndex = i;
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
      arrayOfString[i] = GameScreen.skillNames[this.skillIds[i]];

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
   * Raises at most one level per call. Reaching level 3 sets hp and maxHp to 30 and mp and maxMp
   * to 24; six other stats gain 2 each.
   */
  public void levelUp()
  {
    if (this.experience < this.expToNext)
      return;

    this.level += 1;

    this.hp = (this.maxHp = this.level * 10);
    this.mp = (this.maxMp = this.level * 8);

    this.attack += 2;
    this.defense += 2;
    this.luck += 2;
    this.vitality += 2;
    this.agility += 2;
    this.wisdom += 2;

    this.expToNext += 19 + GameScreen.isqrt(this.level * 1000);
  }

  private void removeBonuses(int paramInt)
  {
    this.attack -= GameScreen.atkBonus[paramInt];
    this.defense -= GameScreen.defBonus[paramInt];
    this.agility -= GameScreen.agiBonus[paramInt];
    this.wisdom -= GameScreen.wisBonus[paramInt];
    this.luck -= GameScreen.lukBonus[paramInt];
    this.vitality -= GameScreen.vitBonus[paramInt];
  }

  /**
   * Adds bonuses and records the id in a slot by type, without removing the slot's previous item:
   * 5 armorSlot, 6 accessorySlot, 7 offhandSlot, anything else weaponSlot.
   */
  public void applyBonuses(int paramInt2)
  {
    this.attack += GameScreen.atkBonus[paramInt2];
    this.defense += GameScreen.defBonus[paramInt2];
    this.agility += GameScreen.agiBonus[paramInt2];
    this.wisdom += GameScreen.wisBonus[paramInt2];
    this.luck += GameScreen.lukBonus[paramInt2];
    this.vitality += GameScreen.vitBonus[paramInt2];

    byte b = GameScreen.equipKind[paramInt2];
    if (b == 5)
      this.armorSlot = paramInt2;
    else if (b == 6)
      this.accessorySlot = paramInt2;
    else if (b == 7)
      this.offhandSlot = paramInt2;
    else
      this.weaponSlot = paramInt2;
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

    this.attack += GameScreen.atkBonus[i];
    this.defense += GameScreen.defBonus[i];
    this.agility += GameScreen.agiBonus[i];
    this.wisdom += GameScreen.wisBonus[i];
    this.luck += GameScreen.lukBonus[i];
    this.vitality += GameScreen.vitBonus[i];

    byte b = GameScreen.equipKind[i];
    if ((b == 1) || (b == 2))
    {
      if (this.weaponSlot != -1)
      {
        removeBonuses(this.weaponSlot);

        inventory[paramInt] = this.weaponSlot;
      }
      else
      {
        j = 1;
      }

      this.weaponSlot = i;
    }
    else if ((b == 3) || (b == 4))
    {
      // Types 3 and 4 leave offhandSlot empty. With both slots occupied, the weaponSlot item takes
      // the slot and the offhandSlot item is appended.
      if (this.weaponSlot != -1)
      {
        removeBonuses(this.weaponSlot);

        inventory[paramInt] = this.weaponSlot;
        j = 0;
      }
      else
      {
        j = 1;
      }
      if (this.offhandSlot != -1)
      {
        removeBonuses(this.offhandSlot);
        if (j == 1)
        {
          j = 0;
          inventory[paramInt] = this.offhandSlot;
        }
        else
        {
          j = 2;
          k = this.offhandSlot;
        }
      }

      this.weaponSlot = i;
      this.offhandSlot = -1;
    }
    else if (b == 5)
    {
      if (this.armorSlot != -1)
      {
        removeBonuses(this.armorSlot);

        inventory[paramInt] = this.armorSlot;
      }
      else
      {
        j = 1;
      }

      this.armorSlot = i;
    }
    else if (b == 6)
    {
      if (this.accessorySlot != -1)
      {
        removeBonuses(this.accessorySlot);

        inventory[paramInt] = this.accessorySlot;
      }
      else
      {
        j = 1;
      }

      this.accessorySlot = i;
    }
    else if (b == 7)
    {
      if (this.offhandSlot != -1)
      {
        removeBonuses(this.offhandSlot);

        inventory[paramInt] = this.offhandSlot;
      }
      else
      {
        j = 1;

        // Equipping type 7 with offhandSlot empty moves a type 3 or 4 item out of weaponSlot into
        // the inventory slot.
        if ((this.weaponSlot != -1) && ((GameScreen.equipKind[this.weaponSlot] == 3) || (GameScreen.equipKind[this.weaponSlot] == 4)))
        {
          removeBonuses(this.weaponSlot);

          if (j == 1)
          {
            j = 0;
            inventory[paramInt] = this.weaponSlot;
          }
          else
          {
            j = 2;
            k = this.weaponSlot;
          }

          this.weaponSlot = -1;
        }
      }

      this.offhandSlot = i;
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
    gold += i;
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
   * Types below 8 go to the inventory, type 8 to a stack, and others are refused. gold is charged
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
      gold -= GameScreen.price[paramInt];

    return bool;
  }

  /**
   * Turns every unit of the id-40 stack into gold at GameScreen.price[40]; 3 units add three times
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
      gold += GameScreen.price[40];
      // The stack stays at index i until its last unit, so the same index is consumed each pass,
      // and the stack is removed on the final one.
      consumeStack(i);
    }
  }
}
