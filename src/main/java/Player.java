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
  public static void saveInventory(DataOutputStream out)
  {
    try
    {
      out.writeInt(inventoryCount);
      for (int i = 0; i < inventoryCount; i++)
        out.writeInt(inventory[i]);
      out.writeInt(stackCount);
      for (int j = 0; j < stackCount; j++)
      {
        out.writeInt(stackIds[j]);
        out.writeInt(stackQuantities[j]);
      }
      out.writeInt(gold);
      out.writeByte(highlightLevel);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * A short stream, or a count above 100 or 8, ends reading with an exception that is passed on,
   * so the load that called this fails as a whole.
   */
  public static void loadInventory(DataInputStream in)
  {
    try
    {
      inventoryCount = in.readInt();
      for (int i = 0; i < inventoryCount; i++)
        inventory[i] = in.readInt();
      stackCount = in.readInt();
      for (int j = 0; j < stackCount; j++)
      {
        stackIds[j] = in.readInt();
        stackQuantities[j] = in.readInt();
      }
      gold = in.readInt();
      highlightLevel = in.readByte();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public Player(int collisionHeight)
  {
    super(collisionHeight);
    // expToNext is still 0 here, so this grants the first level unless experience is negative.
    levelUp();
  }

  /**
   * Order must match loadState exactly. The last four fixed fields hold equipped item ids, as set
   * by equip.
   */
  public void saveState(DataOutputStream out)
  {
    try
    {
      out.writeInt(this.pixelX);
      out.writeInt(this.pixelY);
      out.writeByte(this.direction);
      out.writeInt(this.level);
      out.writeInt(this.experience);
      out.writeInt(this.expToNext);
      out.writeInt(this.hp);
      out.writeInt(this.maxHp);
      out.writeInt(this.mp);
      out.writeInt(this.maxMp);
      out.writeInt(this.attack);
      out.writeInt(this.defense);
      out.writeInt(this.agility);
      out.writeInt(this.wisdom);
      out.writeInt(this.luck);
      out.writeInt(this.vitality);
      out.writeInt(this.armorSlot);
      out.writeInt(this.accessorySlot);
      out.writeInt(this.weaponSlot);
      out.writeInt(this.offhandSlot);
      out.writeInt(this.skillCount);
      for (int i = 0; i < this.skillCount; i++)
        out.writeInt(this.skillIds[i]);
    }
    catch (Exception e)
    {
    }
  }

  public void loadState(DataInputStream in)
  {
    try
    {
      this.pixelX = in.readInt();
      this.pixelY = in.readInt();
      // Goes through setDirection rather than assigning the field.
      setDirection(in.readByte());
      this.level = in.readInt();
      this.experience = in.readInt();
      this.expToNext = in.readInt();
      this.hp = in.readInt();
      this.maxHp = in.readInt();
      this.mp = in.readInt();
      this.maxMp = in.readInt();
      this.attack = in.readInt();
      this.defense = in.readInt();
      this.agility = in.readInt();
      this.wisdom = in.readInt();
      this.luck = in.readInt();
      this.vitality = in.readInt();
      this.armorSlot = in.readInt();
      this.accessorySlot = in.readInt();
      this.weaponSlot = in.readInt();
      this.offhandSlot = in.readInt();
      this.skillCount = in.readInt();
      for (int i = 0; i < this.skillCount; i++)
        this.skillIds[i] = in.readInt();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Only the first overlapping value above 5 counts. Of 6 to 10, only 6 acts; above 10 starts a
   * script.
   */
  public void alignToGrid(TileMap map)
  {
    super.alignToGrid(map);

    byte[] tiles = getOverlappingTiles(map);
    byte raisedFlag = -1;
    int trigger = -1;
    for (int j = 0; j < tiles.length; j++)
    {
      if ((tiles[j] > 5) && (tiles[j] <= 10)) {
        raisedFlag = tiles[j];
        break;
      }
      if (tiles[j] > 10) {
        trigger = tiles[j] - 10;
        break;
      }
    }

    if (raisedFlag != -1)
    {
      if ((raisedFlag != 6) || (highlighted))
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
      if (trigger != -1)
      {
        // Values 11 to 60 run "ckway" with GameScreen.wayIndex 1 to 50; 61 to 127 load "t51" to
        // "t117".
        if ((trigger >= 1) && (trigger <= 50))
        {
          GameScreen.wayIndex = trigger;
          GameScreen.loadScript("ckway");
        }
        else
        {
          GameScreen.loadScript("t" + trigger);
        }

        GameScreen.state = 2;
        return;
      }
      // Cleared only on a tile with no value above 5; values 7 to 10 keep it.
      highlighted = false;
    }
  }

  public void draw(Graphics g, TileMap map)
  {
    if (highlighted)
    {
      // 0x40000000 is black at alpha 64.
      DirectUtils.getDirectGraphics(g).setARGBColor(1073741824);

      g.fillArc((this.pixelX >> 8) - (map.scrollX >> 8), (this.pixelY >> 8) - (map.scrollY >> 8) + 5, 15, 10, 0, 360);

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
    super.draw(g, map);
    if (highlighted)
      this.pixelY += 1536;
  }

  public static String[] getInventoryNames()
  {
    String[] names = new String[inventoryCount];

    for (int i = 0; i < inventoryCount; i++)
      names[i] = GameScreen.equipNames[inventory[i]];

    return names;
  }

  public static String[] getStackNames()
  {
    String[] names = new String[stackCount];
    for (int i = 0; i < stackCount; i++)
      names[i] = GameScreen.equipNames[stackIds[i]];
    return names;
  }

  public static String[] getStackLabels()
  {
    String[] names = new String[stackCount];
    for (int i = 0; i < stackCount; i++)
      names[i] = (GameScreen.equipNames[stackIds[i]] + "  " + stackQuantities[i]);
    return names;
  }

  public String[] getSkillNames()
  {
    String[] names = new String[this.skillCount];

    for (int i = 0; i < this.skillCount; i++)
      names[i] = GameScreen.skillNames[this.skillIds[i]];

    return names;
  }

  /**
   * Adds to an existing stack with the same id; a ninth distinct id overflows stackIds.
   */
  public static void addItem(int id, int count)
  {
    for (int i = 0; i < stackCount; i++)
    {
      if (stackIds[i] != id)
        continue;
      stackQuantities[i] += count;
      return;
    }

    stackIds[stackCount] = id;
    stackQuantities[stackCount] = count;
    stackCount += 1;
  }

  public static boolean addToInventory(int id)
  {
    if (inventoryCount == 100)
      return false;

    inventory[inventoryCount] = id;
    inventoryCount += 1;

    return true;
  }

  public void addSkill(int id)
  {
    // A 31st skill overflows skillIds.
    this.skillIds[this.skillCount] = id;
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

  private void removeBonuses(int id)
  {
    this.attack -= GameScreen.atkBonus[id];
    this.defense -= GameScreen.defBonus[id];
    this.agility -= GameScreen.agiBonus[id];
    this.wisdom -= GameScreen.wisBonus[id];
    this.luck -= GameScreen.lukBonus[id];
    this.vitality -= GameScreen.vitBonus[id];
  }

  /**
   * Adds bonuses and records the id in a slot by type, without removing the slot's previous item:
   * 5 armorSlot, 6 accessorySlot, 7 offhandSlot, anything else weaponSlot.
   */
  public void applyBonuses(int id)
  {
    this.attack += GameScreen.atkBonus[id];
    this.defense += GameScreen.defBonus[id];
    this.agility += GameScreen.agiBonus[id];
    this.wisdom += GameScreen.wisBonus[id];
    this.luck += GameScreen.lukBonus[id];
    this.vitality += GameScreen.vitBonus[id];

    byte kind = GameScreen.equipKind[id];
    if (kind == 5)
      this.armorSlot = id;
    else if (kind == 6)
      this.accessorySlot = id;
    else if (kind == 7)
      this.offhandSlot = id;
    else
      this.weaponSlot = id;
  }

  /**
   * The new item's bonuses are added first. A replaced item loses its bonuses and takes the new
   * item's inventory slot, so the count is unchanged. With nothing replaced, the slot is closed up.
   */
  public void equip(int slot)
  {
    int item = inventory[slot];
    // 1: free the inventory slot, 2: return a second unequipped item to the inventory
    int followUp = 0;
    int displaced = -1;

    this.attack += GameScreen.atkBonus[item];
    this.defense += GameScreen.defBonus[item];
    this.agility += GameScreen.agiBonus[item];
    this.wisdom += GameScreen.wisBonus[item];
    this.luck += GameScreen.lukBonus[item];
    this.vitality += GameScreen.vitBonus[item];

    byte kind = GameScreen.equipKind[item];
    if ((kind == 1) || (kind == 2))
    {
      if (this.weaponSlot != -1)
      {
        removeBonuses(this.weaponSlot);

        inventory[slot] = this.weaponSlot;
      }
      else
      {
        followUp = 1;
      }

      this.weaponSlot = item;
    }
    else if ((kind == 3) || (kind == 4))
    {
      // Types 3 and 4 leave offhandSlot empty. With both slots occupied, the weaponSlot item takes
      // the slot and the offhandSlot item is appended.
      if (this.weaponSlot != -1)
      {
        removeBonuses(this.weaponSlot);

        inventory[slot] = this.weaponSlot;
        followUp = 0;
      }
      else
      {
        followUp = 1;
      }
      if (this.offhandSlot != -1)
      {
        removeBonuses(this.offhandSlot);
        if (followUp == 1)
        {
          followUp = 0;
          inventory[slot] = this.offhandSlot;
        }
        else
        {
          followUp = 2;
          displaced = this.offhandSlot;
        }
      }

      this.weaponSlot = item;
      this.offhandSlot = -1;
    }
    else if (kind == 5)
    {
      if (this.armorSlot != -1)
      {
        removeBonuses(this.armorSlot);

        inventory[slot] = this.armorSlot;
      }
      else
      {
        followUp = 1;
      }

      this.armorSlot = item;
    }
    else if (kind == 6)
    {
      if (this.accessorySlot != -1)
      {
        removeBonuses(this.accessorySlot);

        inventory[slot] = this.accessorySlot;
      }
      else
      {
        followUp = 1;
      }

      this.accessorySlot = item;
    }
    else if (kind == 7)
    {
      if (this.offhandSlot != -1)
      {
        removeBonuses(this.offhandSlot);

        inventory[slot] = this.offhandSlot;
      }
      else
      {
        followUp = 1;

        // Equipping type 7 with offhandSlot empty moves a type 3 or 4 item out of weaponSlot into
        // the inventory slot.
        if ((this.weaponSlot != -1) && ((GameScreen.equipKind[this.weaponSlot] == 3) || (GameScreen.equipKind[this.weaponSlot] == 4)))
        {
          removeBonuses(this.weaponSlot);

          if (followUp == 1)
          {
            followUp = 0;
            inventory[slot] = this.weaponSlot;
          }
          else
          {
            followUp = 2;
            displaced = this.weaponSlot;
          }

          this.weaponSlot = -1;
        }
      }

      this.offhandSlot = item;
    }

    if (followUp == 1)
      removeInventorySlot(slot);
    else if (followUp == 2) {
      addToInventory(displaced);
    }
  }

  private static void removeInventorySlot(int slot)
  {
    inventoryCount -= 1;
    for (int i = slot; i < inventoryCount; i++) {
      inventory[i] = inventory[(i + 1)];
    }
  }

  /**
   * At zero the stack is removed and later stacks shift down one index.
   */
  public static void consumeStack(int slot)
  {
    stackQuantities[slot] -= 1;
    if (stackQuantities[slot] != 0)
      return;

    stackCount -= 1;
    for (int i = slot; i < stackCount; i++)
    {
      stackIds[i] = stackIds[(i + 1)];
      stackQuantities[i] = stackQuantities[(i + 1)];
    }
  }

  public static void sellItem(int slot, int percent)
  {
    // Integer division truncates: price 75 at 50 gives 37.
    int earned = GameScreen.price[inventory[slot]] * percent / 100;
    gold += earned;
    removeInventorySlot(slot);
  }

  public void useStackItem(int slot) {
    // Restored values are capped at the maximums before one unit is consumed.
    this.hp += GameScreen.hpBonus[stackIds[slot]];
    if (this.hp > this.maxHp)
      this.hp = this.maxHp;
    this.mp += GameScreen.mpBonus[stackIds[slot]];
    if (this.mp > this.maxMp)
      this.mp = this.maxMp;
    consumeStack(slot);
  }

  /**
   * Types below 8 go to the inventory, type 8 to a stack, and others are refused. gold is charged
   * only when the item is stored.
   */
  public static boolean acquireItem(int id)
  {
    boolean stored = false;

    if (GameScreen.equipKind[id] < 8)
    {
      stored = addToInventory(id);
    }
    else if (GameScreen.equipKind[id] == 8) {
      addItem(id, 1);
      stored = true;
    }

    if (stored)
      gold -= GameScreen.price[id];

    return stored;
  }

  /**
   * Turns every unit of the id-40 stack into gold at GameScreen.price[40]; 3 units add three times
   * that price.
   */
  public static void sellSpecialItems()
  {
    int slot = -1;
    for (int index = 0; index < stackCount; index++)
    {
      if (stackIds[index] != 40)
        continue;
      slot = index;
      break;
    }

    if (slot == -1)
      return;

    int count = stackQuantities[slot];
    for (int unit = 0; unit < count; unit++)
    {
      gold += GameScreen.price[40];
      // The stack stays at the same slot until its last unit, so that slot is consumed each pass,
      // and the stack is removed on the final one.
      consumeStack(slot);
    }
  }
}
