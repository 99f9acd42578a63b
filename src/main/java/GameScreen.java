/*
 * Runs a tile-based role-playing game on a 128 by 128 full-screen canvas. run() is a loop of about
 * 100 ms per frame: it turns the key bits gathered by keyPressed into one-frame presses, advances
 * whatever the static state field selects, then repaints. Field walking, script execution, splash,
 * title, main menu, script waits, battle and message boxes are each a state value, and sceneStep,
 * nextState and menuState pick their sub-screens. Scripts come from the packed /dat table.
 * runScript executes commands until one must wait, parks in state 6 and resumes later. Nearly all
 * data is static and shared by the loop, paint and the helpers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Regions of /sps.png as {x, y, width, height}; loadCroppedImage copies one region into an
     * image of its own. heroRect is cropped for the hero on a new game, on loading a save and
     * after each battle. mageRect is cropped for the mage when a battle starts.
     */
    public static final int[] heroRect = new int[] {0, 0, 84, 24};
    public static final int[] mageRect = new int[] {43, 24, 13, 24};
    public static final int[] sheetRect = new int[] {0, 43, 17, 24};
    /**
     * Cropped into Sprite.overlayImages by script command 'A' with argument 1.
     */
    public static final int[] overlayRect = new int[] {0, 67, 28, 10};
    /**
     * More {x, y, width, height} regions of /sps.png; enterBattle crops entry 12 for the ally's
     * battle image.
     */
    public static final int[][] spriteRects = new int[][] {
            {56, 24, 28, 24}, {58, 48, 26, 22}, {17, 44, 13, 23}, {31, 67, 13, 23},
            {30, 44, 12, 23}, {44, 67, 13, 23}, {16, 24, 26, 20}, {71, 70, 13, 22},
            {74, 92, 10, 14}, {53, 89, 19, 20}, {42, 48, 16, 19}, {0, 24, 15, 19},
            {61, 70, 10, 16}, {0, 77, 31, 30}};
    public static String[] mapNames = new String[] {"小角村", "大青山家", "村长家一楼", "村长家二楼", "商店", "雪原", "雪原山谷", "龙牙山脉", "绿龙台", "大陆公路", "海克村", "树屋酒吧", "雪月湖", "冰雪森林", "地下城一层", "地下城二层", "地下城三层", "神秘谷"};
    /**
     * Set by the constructor. instance lets static code such as repaintNow reach the canvas.
     */
    public static RPG midlet;
    public static GameScreen instance;
    /**
     * keyPressed ORs mask bits into keysPressed between frames. Each frame, run copies it into
     * keysHeld and clears it, so isKeyHeld reports a press during exactly one frame, however long
     * the key stays down.
     */
    public static int keysPressed;
    public static int keysHeld;
    /**
     * Set when a key is pressed and cleared when it is released, so walking in state 1 goes on for
     * as long as a direction key or its digit stays down. The one-frame mask bits could not do
     * this.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * fadeMode 0 fades in from black, with alpha falling from 255. Mode 1 fades out to black, with
     * alpha rising to 255 and staying there. fadeStep is the change per paint, and fading keeps
     * drawFade running.
     */
    public static int fadeMode;
    public static int fadeAlpha;
    public static boolean fading;
    public static int fadeStep;
    /**
     * Scratch values with many uses: the camera pan target in fixed point, the frame count of a
     * script pause ('S'), the hero's saved position during a battle, panel slide positions in the
     * main menu, and the status page number (targetY). A use that writes them must not run while
     * an earlier use still needs them.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Counts 0 to 3 in menus and battle to bob cursor icons. It also holds the per-frame pan speed
     * for camera moves 'r' and 's'.
     */
    public static int blink;
    /**
     * tableNames[i] names the byte block tableData[i]. loadTable fills both and findResource looks
     * them up.
     */
    public static byte tableCount;
    public static byte[][] tableData;
    public static String[] tableNames;
    /**
     * While true, paint shows only the loading text on black.
     */
    public static boolean loading;
    /**
     * Top-level mode read by run and paint: 1 field walking, 2 running the script, 3 splash, 4
     * title menu, 5 main menu, 6 waiting on a script command, 7 battle, 8 message box. State 8
     * goes to msgReturnState when a key is pressed.
     */
    public static int state;
    public static int msgReturnState;
    /**
     * Main-menu sub-screen: 0 the menu list, 1 status pages, 2 equipment, 3 consumable items, 5
     * quit confirmation.
     */
    public static int sceneStep;
    public static int alternateStep;
    /**
     * Which wait state 6 performs: 1 scripted moves, 2 timed pause, 3 dialog, 4 camera pan, 5
     * message, 6 fade, 7 choice box, 8 shop buy list, 9 shop sell list. Each case sets state back
     * to 2 when its wait ends, and the script then resumes.
     */
    public static int nextState;
    /**
     * Battle sub-state: 1 pick a member, 2 command wheel, 3 item list, 4 skill list, 5 pick an
     * enemy and commit, 6 party actions play out, 7 enemy actions play out, 8 results, 9 pick an
     * ally for an item, 10 equipment list.
     */
    public static int menuState;
    /**
     * While a battle map is current, nextMap holds the field map saved by 'C'; reloadMap makes it
     * current again.
     */
    public static TileMap map;
    public static TileMap nextMap;
    /**
     * Sprite the camera follows while state 6 waits for moves. 'r' and 't' set it.
     */
    public static Sprite focusSprite;
    /**
     * Sprite the player last talked to. It is speaker index 100 in 'v', and reloadMap removes it
     * from the field map after a battle.
     */
    public static Sprite target;
    public static int wayIndex;
    public static Player hero;
    public static Player ally;
    public static Player mage;
    /**
     * Party size minus one: 0 the hero alone, 1 hero and ally, 2 all three. Saved with the game
     * and set by script 'a $H'.
     */
    public static byte partyLevel;
    /**
     * The sprite walking on the field. Script index 99 means this sprite, and the main-menu pages
     * show whichever member it currently holds.
     */
    public static Player activeSprite;
    public static int flagValue;
    /**
     * Thirteen script flags read and written by 'a $F' and 'd $F', and saved with the game.
     */
    public static byte[] flags;
    public static PopupBox dialogBox;
    public static PopupBox messageBox;
    public static PopupBox titleMenu;
    public static PopupBox mainMenu;
    public static PopupBox confirmBox;
    public static PopupBox itemList;
    public static Image titleImage;
    public static Image uiImage;
    /**
     * True while the main-menu item panels slide in or stay open. Cancel clears it and the panels
     * slide back out.
     */
    public static boolean sceneOpen;
    /**
     * Battle wheel slot, laid out by drawBattle: 0 attack at the top, 4 equip in the middle, 1
     * rest at the bottom, 3 skill on the left, 2 item on the right.
     */
    public static int menuCursor;
    /**
     * party holds the living members during a battle. actionQueue receives them in the order their
     * commands are chosen, and queueCount counts those queued this round.
     */
    public static Player[] party;
    public static Player[] actionQueue;
    public static int partySize;
    /**
     * Index into party of the member choosing a command. During menuState 6 it indexes actionQueue
     * instead, stepping through the round's queued actions.
     */
    public static int selectedMember;
    public static int queueCount;
    /**
     * Party index picked as an item's recipient in menuState 9.
     */
    public static int targetMember;
    /**
     * Enemy picked as a target in menuState 5, then the enemy taking its turn in menuState 7.
     */
    public static int enemyIndex;
    /**
     * Animation and skill code: 100 melee, 101 rest, 102 item, below 100 a skill number;
     * selectAnimation sets it from an action code.
     */
    public static int animId;
    /**
     * Set when the next action should start. drawBattle then applies it once and starts its
     * animation.
     */
    public static boolean needsRefresh;
    public static int maxLevel;
    public static int totalExperience;
    /**
     * Stage of the results screen: 0 experience message due, -1 level-ups and gold roll, a
     * positive value is gold won and not yet shown, -2 item drop. The gold roll is at least 8
     * because maxLevel is at least 1, so it never matches 0, -1 or -2.
     */
    public static int rewardState;
    /**
     * 0 while fighting and after results are done, 1 won, 2 lost.
     */
    public static int battleResult;
    /**
     * Set when a battle is lost. Script command 'E' sees it and returns to the title.
     */
    public static boolean gameOver;
    public static ParticleSystem weatherEffect;
    /**
     * Shared frame count used in turn by the splash timeline, the 'S' pause and each battle
     * animation.
     */
    public static int frameCounter;
    /**
     * True when record store "rs" holds a record. saveGame then overwrites record 1 instead of
     * adding a record.
     */
    public static boolean hasSave;
    /**
     * Bytes of the running script and the read position within them; every read helper advances
     * scriptPos.
     */
    private static byte[] scriptBytes;
    private static int scriptPos;
    /**
     * Outcome of the last 'd' test, read again by 'e'.
     */
    private static boolean condResult;
    /**
     * Value picked by 'f' that each following 'g' label compares with.
     */
    private static int compareValue;
    /**
     * Index chosen in the last choice box ('x'), tested by scripts through 'f $u'.
     */
    public static int menuChoice;
    /**
     * Skill tables indexed by skill number, sized by script 'O' and filled by 'P'.
     */
    public static byte[] skillType;
    public static String[] skillNames;
    public static short[] skillAttack;
    public static short[] skillAgility;
    public static short[] skillLuck;
    public static short[] skillMpCost;
    public static boolean[] skillArea;
    /**
     * /mg.png, loaded for battles. runAnimation draws nothing while it is null.
     */
    public static Image effectImage;
    /**
     * Position of the acting sprite before its animation moves it; restored three frames before
     * the animation ends.
     */
    private static int savedX;
    private static int savedY;
    /**
     * Frame at which the running animation ends; runAnimation sets it on frame 0.
     */
    private static int effectLength = 15;
    /**
     * Set by runAnimation on its last frame. menuStates 6 and 7 wait for it before the next action
     * starts.
     */
    public static boolean effectDone;
    /**
     * effectPuffs holds hit and death puffs, effectParts holds skill bursts, and bgEffect is the
     * full-screen layer for skills with an effectSubtype.
     */
    public static ParticleSystem[] effectPuffs;
    public static ParticleSystem bgEffect;
    public static ParticleSystem[] effectParts;
    /**
     * Regions of /mg.png as {x, y, width, height}, used for projectiles, the melee hit spark and
     * particle images.
     */
    private static final int[][] effectFrames = new int[][] {
            {0, 0, 5, 8}, {18, 14, 7, 7}, {15, 0, 5, 9}, {20, 0, 11, 6},
            {20, 6, 11, 6}, {0, 8, 5, 13}, {5, 11, 10, 10}, {5, 0, 10, 10},
            {15, 18, 3, 3}, {25, 18, 3, 3}, {15, 13, 3, 3}, {25, 15, 3, 3},
            {15, 16, 2, 2}, {25, 12, 3, 3}, {15, 9, 4, 4}, {28, 13, 5, 8}};
    /**
     * Settings chosen on frame 0 of runAnimation. effectMode 1 draws a projectile from
     * effectFrames[effectType] and effectFollow adds trailing copies. effectEnd is the arrival
     * frame, and effectSubtype picks a background particle profile.
     */
    public static int effectVariant;
    public static int effectMode;
    public static int effectType;
    public static boolean effectFollow;
    public static int effectEnd;
    public static int effectSubtype;
    /**
     * When true, the map scroll moves one pixel up and down on alternate frames.
     */
    public static boolean shakeScreen;
    /**
     * Item tables indexed by item number. equipKind 1 to 4 are weapon kinds, and 3 and 4 also fill
     * the off-hand. 5 is armor, 6 accessory, 7 off-hand and 8 consumable goods. Script 'K' sizes
     * the tables and 'L', 'M' and 'N' fill them.
     */
    public static byte[] equipKind;
    public static String[] equipNames;
    public static short[] atkBonus;
    public static short[] defBonus;
    public static short[] agiBonus;
    public static short[] wisBonus;
    public static short[] lukBonus;
    public static short[] vitBonus;
    /**
     * Minimum level to equip; equipItem compares it with the member's level.
     */
    public static short[] levelReq;
    public static short[] price;
    /**
     * HP and MP restored by goods; zero for weapons and armor.
     */
    public static short[] hpBonus;
    public static short[] mpBonus;

    /**
     * Builds the shared boxes, loads the data table, runs the init script and starts the splash in
     * state 3.
     */
    public GameScreen(RPG game) {
        midlet = game;
        instance = this;
        // Has to come first: loadScript finds every script through the table this fills.
        GameScreen.loadTable("/dat");
        dialogBox = new PopupBox(0);
        messageBox = new PopupBox(1);
        // Message text wraps at 110 pixels.
        messageBox.wrapWidth = 110;
        itemList = new PopupBox(null, null, 1);
        // Runs the init script at once; its commands can fill the item and skill tables.
        GameScreen.loadScript("init");
        GameScreen.runScript();
        flags = new byte[13];
        state = 3;
        try {
            // Opening with create set to true makes the store when it is absent, and an empty
            // store means there is no save. A store error leaves hasSave false.
            RecordStore rs = RecordStore.openRecordStore("rs", true);
            if (rs.getNumRecords() == 0) {
                hasSave = false;
            } else {
                hasSave = true;
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
    }

    /**
     * Restarts reading at the first byte of the named block. scriptBytes is null when the table
     * holds no such name.
     */
    public static void loadScript(String name) {
        scriptPos = 0;
        scriptBytes = GameScreen.findResource(name);
    }

    /**
     * Moves scriptPos forward to the first byte equal to marker, leaves it there and returns that
     * position, or returns -1 when the end comes first. The main loop then steps over the marker
     * because it is not a letter. Commands use it to skip blocks: 'd' and 'e' skip to '}', 'g' to
     * ';', 'h' to ']'.
     */
    private static int findChar(char marker) {
        while (scriptPos < scriptBytes.length) {
            if (scriptBytes[scriptPos] == marker) {
                return scriptPos;
            }
            ++scriptPos;
        }
        ++scriptPos;
        return -1;
    }

    /**
     * Skips bytes that are neither ASCII letters nor '$' (36), then collects letters and '$' until
     * another byte or the end. Example: at '  $F 3' it returns "$F" and stops before the space.
     * Variable names start with '$', so callers compare token.substring(1).
     */
    private static String readWord() {
        while (scriptBytes[scriptPos] < 36 || scriptBytes[scriptPos] > 36 && scriptBytes[scriptPos] < 65 || scriptBytes[scriptPos] > 90 && scriptBytes[scriptPos] < 97 || scriptBytes[scriptPos] > 122) {
            ++scriptPos;
        }
        StringBuffer sb = new StringBuffer(8);
        while (scriptPos < scriptBytes.length) {
            if (scriptBytes[scriptPos] > 122 || scriptBytes[scriptPos] < 97) {
                if (scriptBytes[scriptPos] > 90 || scriptBytes[scriptPos] < 65) {
                    if (scriptBytes[scriptPos] != 36) break;
                }
            }
            sb.append((char)scriptBytes[scriptPos]);
            ++scriptPos;
        }
        return sb.toString();
    }

    /**
     * Returns the bytes between the next pair of double quotes (34), decoded as UTF-8, and leaves
     * scriptPos after the closing quote. Example: '"ab" 5' yields "ab". If decoding throws, null
     * is returned.
     */
    private static String readString() {
        while (scriptBytes[scriptPos] != 34) {
            ++scriptPos;
        }
        int startPos = ++scriptPos;
        int length = 0;
        while (scriptBytes[scriptPos] != 34) {
            ++scriptPos;
            ++length;
        }
        ++scriptPos;
        String result = null;
        try {
            result = new String(scriptBytes, startPos, length, "UTF-8");
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Skips to the first '<' (60), '=' (61) or '>' (62) and reads the whole run of them, so "<>"
     * comes back as one token.
     */
    private static String readOperator() {
        while (scriptBytes[scriptPos] > 62 || scriptBytes[scriptPos] < 60) {
            ++scriptPos;
        }
        StringBuffer sb = new StringBuffer(8);
        while (scriptPos < scriptBytes.length && scriptBytes[scriptPos] <= 62 && scriptBytes[scriptPos] >= 60) {
            sb.append((char)scriptBytes[scriptPos]);
            ++scriptPos;
        }
        return sb.toString();
    }

    /**
     * 10 to the power exp; pow10(0) is 1.
     */
    private static int pow10(int exp) {
        int result = 1;
        for (int i = 0; i < exp; ++i) {
            result *= 10;
        }
        return result;
    }

    /**
     * Skips non-digits, then reads one unsigned decimal number; a minus sign is skipped like any
     * other byte. Example: 'k 42;' gives 4*10 + 2*1 = 42. With no digits before the end it returns
     * 0.
     */
    private static int readInt() {
        int result = 0;
        while (scriptPos < scriptBytes.length && (scriptBytes[scriptPos] > 57 || scriptBytes[scriptPos] < 48)) {
            ++scriptPos;
        }
        int digitCount = 0;
        int digitStartPos = scriptPos;
        while (scriptPos < scriptBytes.length && scriptBytes[scriptPos] >= 48 && scriptBytes[scriptPos] <= 57) {
            ++digitCount;
            ++scriptPos;
        }
        for (int d = 0; d < digitCount; ++d) {
            result += (scriptBytes[digitStartPos + d] - 48) * GameScreen.pow10(digitCount - d - 1);
        }
        return result;
    }

    // Interprets the loaded script: each command is a word followed by its arguments.
    public static void runScript() {
        // readState 0 looks for a letter, 1 reads the command word, and 2 runs the command with
        // its arguments and goes back to 0.
        int readState = 0;
        String token = null;
        boolean switchState = false;
        // Kept in a local so that 'T' can reset it when it chains another script. clearScript
        // moves scriptPos to the old length, which ends this loop.
        int length = scriptBytes.length;
        while (scriptPos < length) {
            if (readState == 0) {
                if (scriptBytes[scriptPos] >= 65 && scriptBytes[scriptPos] <= 90 || scriptBytes[scriptPos] >= 97 && scriptBytes[scriptPos] <= 122) {
                    readState = 1;
                    continue;
                }
                ++scriptPos;
                continue;
            }
            if (readState == 1) {
                token = GameScreen.readWord();
                readState = 2;
                continue;
            }
            if (readState != 2) continue;
            // 'a' assigns: $M sets flagValue, $F reads an index then a value for flags, $H sets
            // partyLevel, $t sets Player.highlightLevel.
            if (token.equals("a")) {
                token = GameScreen.readWord();
                if (token.substring(1).equals("M")) {
                    flagValue = GameScreen.readInt();
                } else if (token.substring(1).equals("F")) {
                    int index = GameScreen.readInt();
                    flags[index] = (byte)GameScreen.readInt();
                } else if (token.substring(1).equals("H")) {
                    partyLevel = (byte)GameScreen.readInt();
                } else if (token.substring(1).equals("t")) {
                    Player.highlightLevel = (byte)GameScreen.readInt();
                }
            } else if (token.equals("b")) {
                token = GameScreen.readWord();
                if (token.substring(1).equals("m")) {
                    Player.gold += GameScreen.readInt();
                }
            } else if (token.equals("c")) {
                token = GameScreen.readWord();
                if (token.substring(1).equals("m")) {
                    Player.gold -= GameScreen.readInt();
                }
            } else if (token.equals("d")) {
                // Only $F carries an index before the operator.
                int index = 0;
                token = GameScreen.readWord();
                if (token.equals("$F")) {
                    index = GameScreen.readInt();
                }
                // Handled tests: '>' on $M, $f (stack count) and $L (hero.level); '<' on $M and $m
                // (gold); '=' on $M, $F, $t and $w; '<>' on $M and $F.
                String cmp = GameScreen.readOperator();
                int temp = GameScreen.readInt();
                if (cmp.equals(">")) {
                    if (token.substring(1).equals("M")) {
                        condResult = flagValue > temp;
                    } else if (token.substring(1).equals("f")) {
                        condResult = Player.stackCount > temp;
                    } else if (token.substring(1).equals("L")) {
                        condResult = hero.level > temp;
                    }
                } else if (cmp.equals("<")) {
                    if (token.substring(1).equals("M")) {
                        condResult = flagValue < temp;
                    } else if (token.substring(1).equals("m")) {
                        condResult = Player.gold < temp;
                    }
                } else if (cmp.equals("=")) {
                    if (token.substring(1).equals("M")) {
                        condResult = flagValue == temp;
                    } else if (token.substring(1).equals("F")) {
                        condResult = flags[index] == (byte)temp;
                    } else if (token.substring(1).equals("t")) {
                        condResult = Player.highlightLevel == (byte)temp;
                    } else if (token.substring(1).equals("w")) {
                        condResult = wayIndex == temp;
                    }
                } else if (cmp.equals("<>")) {
                    if (token.substring(1).equals("M")) {
                        condResult = flagValue != temp;
                    } else if (token.substring(1).equals("F")) {
                        condResult = flags[index] != (byte)temp;
                    }
                }
                // A failed test skips to the next '}', so the block after the test runs only when
                // the test holds.
                if (!condResult) {
                    GameScreen.findChar('}');
                }
            } else if (token.equals("e")) {
                if (condResult) {
                    GameScreen.findChar('}');
                }
            } else if (token.equals("f")) {
                // 'f' picks the value that the following 'g' cases compare against: $M flagValue,
                // $w wayIndex, $p the current map index, $u the last choice-box answer.
                token = GameScreen.readWord();
                if (token.substring(1).equals("M")) {
                    compareValue = flagValue;
                } else if (token.substring(1).equals("w")) {
                    compareValue = wayIndex;
                } else if (token.substring(1).equals("p")) {
                    compareValue = map.mapIndex;
                } else if (token.substring(1).equals("u")) {
                    compareValue = menuChoice;
                }
            } else if (token.equals("g")) {
                // 'g' is a case label: on a mismatch it skips to the next ';', so only the
                // matching case's commands run.
                int temp = GameScreen.readInt();
                if (temp != compareValue) {
                    GameScreen.findChar(';');
                }
            } else if (token.equals("h")) {
                // 'h' skips forward to the next ']'.
                GameScreen.findChar(']');
            } else if (token.equals("i")) {
                // 'i' loads map n, places the walker at tile (x, y) and turns it to the given
                // direction.
                map = new TileMap(GameScreen.readInt());
                activeSprite.setTilePosition(map, GameScreen.readInt(), GameScreen.readInt());
                activeSprite.setDirection((byte)GameScreen.readInt());
            } else if (token.equals("j")) {
                activeSprite.setTilePosition(map, GameScreen.readInt(), GameScreen.readInt());
            } else if (token.equals("k")) {
                // 'k' sizes the actor array that later 'l' and 'n' commands fill.
                map.actors = new Sprite[GameScreen.readInt()];
            } else if (token.equals("l")) {
                map.addActor(GameScreen.readInt(), GameScreen.readString(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt());
            } else if (token.equals("m")) {
                map.removeAt(GameScreen.readInt());
            } else if (token.equals("n")) {
                map.addEnemy(GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt());
            } else if (token.equals("o")) {
                map.setActorState(GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), (byte)GameScreen.readInt());
            } else if (token.equals("p")) {
                // 'p' starts a move and keeps running the script. 'q' starts one and then waits in
                // nextState 1 until every pending move has ended.
                GameScreen.startMove();
            } else if (token.equals("q")) {
                GameScreen.startMove();
                nextState = 1;
                switchState = true;
            } else if (token.equals("r")) {
                // 'r' pans the camera to a sprite at blink units per frame and 's' pans to a tile;
                // both wait in nextState 4. Index 99 means the walker.
                int index = GameScreen.readInt();
                if (index == 99) {
                    focusSprite = activeSprite;
                } else {
                    focusSprite = map.actors[index];
                }
                int[] pos = map.clampScroll(focusSprite.pixelX, focusSprite.pixelY);
                targetX = pos[0];
                targetY = pos[1];
                blink = GameScreen.readInt();
                nextState = 4;
                switchState = true;
            } else if (token.equals("s")) {
                // Tile coordinates become fixed point, so tile 3 is 3*16*256 = 12288. clampScroll
                // keeps the target inside the map.
                int[] pos = map.clampScroll(GameScreen.readInt() * 16 * 256, GameScreen.readInt() * 16 * 256);
                targetX = pos[0];
                targetY = pos[1];
                blink = GameScreen.readInt();
                nextState = 4;
                switchState = true;
            } else if (token.equals("t")) {
                // 't' moves the camera at once, with no wait.
                int index = GameScreen.readInt();
                if (index == 99) {
                    focusSprite = activeSprite;
                } else {
                    focusSprite = map.actors[index];
                }
                map.centerOn(focusSprite);
            } else if (token.equals("u")) {
                int index = GameScreen.readInt();
                if (index == 99) {
                    activeSprite.setDirection((byte)GameScreen.readInt());
                } else {
                    map.actors[index].setDirection((byte)GameScreen.readInt());
                }
            } else if (token.equals("v")) {
                // 'v' shows a dialog line. Index 99 is the walker, 100 the sprite last talked to,
                // and any other value indexes map.actors. The box is placed at the speaker's
                // screen position and waits for a key.
                int index = GameScreen.readInt();
                Sprite speaker = index == 99 ? activeSprite : (index == 100 ? GameScreen.target : map.actors[index]);
                String text = GameScreen.readString();
                dialogBox.wrapText(text);
                dialogBox.showTip(speaker.name, speaker.getScreenX(map), speaker.getScreenY(map));
                nextState = 3;
                switchState = true;
            } else if (token.equals("w")) {
                messageBox.wrapText(GameScreen.readString());
                nextState = 5;
                switchState = true;
            } else if (token.equals("x")) {
                // 'x' reads a title, a count and that many option strings, then opens a choice
                // box; a title of "#" means no title. The answer goes to menuChoice.
                String text = GameScreen.readString();
                int count = GameScreen.readInt();
                String[] options = new String[count];
                for (int i = 0; i < count; ++i) {
                    options[i] = GameScreen.readString();
                }
                confirmBox = text.equals("#") ? new PopupBox(null, options, 0) : new PopupBox(text, options, 0);
                options = null;
                nextState = 7;
                switchState = true;
            } else if (token.equals("y")) {
                // 'y' starts a fade and keeps running; 'z' waits until the fade ends.
                GameScreen.startFade();
            } else if (token.equals("z")) {
                GameScreen.startFade();
                nextState = 6;
                switchState = true;
            } else if (token.equals("A")) {
                // 'A' 1 loads the overlay images and 'A' 0 drops them.
                int index = GameScreen.readInt();
                if (index == 1) {
                    Sprite.overlayImages = GameScreen.loadCroppedImage("/sps.png", overlayRect);
                } else if (index == 0) {
                    Sprite.overlayImages = null;
                }
            } else if (token.equals("B")) {
                int index = GameScreen.readInt();
                Sprite actor = index == 99 ? activeSprite : map.actors[index];
                actor.overlayIcon = GameScreen.readInt();
            } else if (token.equals("C")) {
                // 'C' loads the battle map. The field map stays in nextMap with its tile arrays
                // released to free memory, and reloadMap calls its reload before making it current
                // again.
                nextMap = map;
                nextMap.overlayIds = null;
                nextMap.tileIds = null;
                nextMap.flags = null;
                System.gc();
                map = new TileMap(GameScreen.readInt());
            } else if (token.equals("D")) {
                // Before the battle map replaces the field, the player's fixed-point position and
                // facing are saved in targetX/targetY and scriptId. reloadMap ('E') restores
                // them. 'r', 's' and 'S' overwrite targetX/targetY, so they must not run between
                // 'D' and 'E'.
                targetX = activeSprite.pixelX;
                targetY = activeSprite.pixelY;
                activeSprite.scriptId = activeSprite.direction;
                // Returns at once with state 7 instead of parking in state 6, so the battle loop
                // takes over. After the results, state 2 resumes the script just after 'D'.
                GameScreen.enterBattle();
                state = 7;
                return;
            } else if (token.equals("E")) {
                // 'E' returns to the field map. After a lost battle gameOver is set, so the script
                // ends and the title screen shows.
                GameScreen.reloadMap();
                if (gameOver) {
                    GameScreen.clearScript();
                    GameScreen.returnToTitle();
                }
            } else if (token.equals("F")) {
                // 'F' opens the buy list for shop number n, and 'G' opens the sell list built from
                // the inventory.
                GameScreen.openItemMenu(GameScreen.readInt());
                nextState = 8;
                switchState = true;
            } else if (token.equals("G")) {
                GameScreen.openSellMenu();
                nextState = 9;
                switchState = true;
            } else if (token.equals("H")) {
                // 'H' adds a count of one item.
                Player.addItem(GameScreen.readInt(), GameScreen.readInt());
            } else if (token.equals("I")) {
                int inventoryIndex = GameScreen.readInt();
                boolean shouldShowMessage = false;
                if (inventoryIndex == 99) {
                    // 99 draws a random item from 0 to 40 and reports it in a message, so the item
                    // tables need at least 41 entries.
                    inventoryIndex = Math.abs(new Random().nextInt() % 41);
                    shouldShowMessage = true;
                }
                Player.addToInventory(inventoryIndex);
                if (shouldShowMessage) {
                    messageBox.wrapText(new StringBuffer("得到").append(equipNames[inventoryIndex]).toString());
                    nextState = 5;
                    switchState = true;
                }
            } else if (token.equals("J")) {
                // 'J' teaches a skill: 0 to the hero, 1 to the ally, any other value to the mage.
                int player = GameScreen.readInt();
                int skill = GameScreen.readInt();
                if (player == 0) {
                    hero.addSkill(skill);
                } else if (player == 1) {
                    ally.addSkill(skill);
                } else {
                    mage.addSkill(skill);
                }
            } else if (token.equals("K")) {
                // 'K' allocates the item tables. 'L', 'M' and 'N' fill one weapon, armor piece or
                // goods entry, 'O' allocates the skill tables and 'P' fills one skill.
                GameScreen.allocEquipment(GameScreen.readInt());
            } else if (token.equals("L")) {
                GameScreen.setWeapon(GameScreen.readInt(), (byte)GameScreen.readInt(), GameScreen.readString(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt());
            } else if (token.equals("M")) {
                GameScreen.setArmor(GameScreen.readInt(), (byte)GameScreen.readInt(), GameScreen.readString(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt());
            } else if (token.equals("N")) {
                GameScreen.setGoods(GameScreen.readInt(), GameScreen.readString(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt());
            } else if (token.equals("O")) {
                GameScreen.allocSkills(GameScreen.readInt());
            } else if (token.equals("P")) {
                GameScreen.setSkill(GameScreen.readInt(), (byte)GameScreen.readInt(), GameScreen.readString(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt(), (short)GameScreen.readInt());
            } else if (token.equals("Q")) {
                // 'Q' 0 stops the weather layer; any other value starts it.
                if (GameScreen.readInt() == 0) {
                    GameScreen.setWeatherEffect(false);
                } else {
                    GameScreen.setWeatherEffect(true);
                }
            } else if (token.equals("R")) {
                Player.sellSpecialItems();
            } else if (token.equals("S")) {
                // 'S' pauses for targetX frames, which frameCounter counts in nextState 2.
                nextState = 2;
                targetX = GameScreen.readInt();
                switchState = true;
            } else if (token.equals("T")) {
                // 'T' switches to another script and keeps reading it within this same call.
                String scriptName = GameScreen.readString();
                GameScreen.clearScript();
                GameScreen.loadScript(scriptName);
                length = scriptBytes.length;
            } else if (token.equals("U")) {
                // 'U' ends the script and hands control to field walking; 'V' ends it and goes to
                // the title screen.
                GameScreen.clearScript();
                state = 1;
            } else if (token.equals("V")) {
                GameScreen.clearScript();
                GameScreen.returnToTitle();
            } else {
                // An unknown command shows an error message naming the word and waits on it.
                messageBox.wrapText(new StringBuffer("脚本错误：").append(token).append("不可识别！").toString());
                nextState = 5;
                switchState = true;
            }
            token = null;
            readState = 0;
            // A command that must wait leaves scriptPos just after its arguments and parks in
            // state 6. When the wait ends, state 2 calls runScript again, and reading carries on
            // from there.
            if (switchState) {
                state = 6;
                return;
            }
        }
    }

    /**
     * Reads the sprite index (99 for the walker), the direction and a tile count. Directions are 0
     * up, 1 down, 2 left and 3 right, as in field walking.
     */
    private static void startMove() {
        int index = GameScreen.readInt();
        Sprite mover = index == 99 ? activeSprite : map.actors[index];
        mover.moving = true;
        mover.direction = (byte)GameScreen.readInt();
        // The destination coordinate is stored in fixed point. Rows are 12 pixels and columns 16,
        // each times 256. Example: pixelY 10240 moving up 3 gives 10240 - 3*3072 =
        // 1024. The move loop under nextState 1 stops the sprite once it reaches that value.
        if (mover.direction == 0) {
            mover.destination = mover.pixelY - GameScreen.readInt() * 12 * 256;
        } else if (mover.direction == 1) {
            mover.destination = mover.pixelY + GameScreen.readInt() * 12 * 256;
        } else if (mover.direction == 2) {
            mover.destination = mover.pixelX - GameScreen.readInt() * 16 * 256;
        } else {
            mover.destination = mover.pixelX + GameScreen.readInt() * 16 * 256;
        }
    }

    /**
     * Reads the mode and the per-paint step. Modes other than 0 and 1 leave fadeAlpha as it was.
     */
    private static void startFade() {
        fadeMode = GameScreen.readInt();
        if (fadeMode == 0) {
            fadeAlpha = 255;
        } else if (fadeMode == 1) {
            fadeAlpha = 0;
        }
        fadeStep = GameScreen.readInt();
        fading = true;
    }

    /**
     * scriptPos moves to the end before the bytes are dropped, so the runScript loop, which
     * compares with its saved length, stops. The dialog and message text and the talk target are
     * cleared too.
     */
    private static void clearScript() {
        scriptPos = scriptBytes.length;
        scriptBytes = null;
        dialogBox.lines = null;
        messageBox.lines = null;
        target = null;
    }

    public void run() {
        // startTime marks the start of each frame; the sleep at the bottom pads the frame out to
        // 100 ms.
        long startTime = System.currentTimeMillis();
        while (true) {
            // Each frame sees the presses that arrived since the previous one. Presses that arrive
            // during this frame wait in keysPressed for the next.
            keysHeld = keysPressed;
            keysPressed = 0;
            switch (state) {
                case 1: {
                    // Direction flags are tested up, down, left, right in that order, so only one
                    // direction moves at a time.
                    if (upHeld) {
                        activeSprite.moving = true;
                        activeSprite.direction = 0;
                    } else if (downHeld) {
                        activeSprite.moving = true;
                        activeSprite.direction = 1;
                    } else if (leftHeld) {
                        activeSprite.moving = true;
                        activeSprite.direction = 2;
                    } else if (rightHeld) {
                        activeSprite.moving = true;
                        activeSprite.direction = 3;
                    } else {
                        // With no direction held the walker stops, and frames 5 and 6 are changed
                        // to 4 and 7.
                        activeSprite.moving = false;
                        if (activeSprite.frame == 5) {
                            activeSprite.frame = 4;
                        } else if (activeSprite.frame == 6) {
                            activeSprite.frame = 7;
                        }
                    }
                    // Key 5 (mask 32) talks to the sprite that map.findTarget returns. The number
                    // from turnAwayFrom picks the script, so 7 loads "s7", and state 2 runs it.
                    if (GameScreen.isKeyHeld(32) && map.findTarget(activeSprite) != null) {
                        target = map.findTarget(activeSprite);
                        targetX = target.turnAwayFrom(activeSprite);
                        GameScreen.loadScript(new StringBuffer("s").append(targetX).toString());
                        state = 2;
                    }
                    // Actors update before the walker moves, and then the camera recentres on it.
                    map.updateActors();
                    activeSprite.move(map);
                    map.centerOn(activeSprite);
                    // The left soft key (mask 65536) loads the icon sheet and opens the main menu.
                    if (GameScreen.isKeyHeld(65536)) {
                        uiImage = GameScreen.loadImage("/ui.png");
                        mainMenu = new PopupBox(null, new String[]{"状      态", "装      备", "物      品", "存      档", "结      束"}, 0);
                        state = 5;
                        sceneStep = 0;
                    }
                    break;
                }
                case 2: {
                    // Runs the script until it ends or parks. map is tested because it stays null
                    // after a new game until the script's 'i' loads one.
                    GameScreen.runScript();
                    if (map != null) {
                        map.updateActors();
                    }
                    break;
                }
                case 3: {
                    // Splash timeline at about 10 frames a second. Frame 0 shows the first logo,
                    // frame 6 the second logo fading in by 50 per paint, frame 18 starts a
                    // fade-out, and frame 26 shows the title menu with a fade-in.
                    if (frameCounter == 0) {
                        int[] rect = new int[]{0, 0, 106, 113};
                        titleImage = GameScreen.loadCroppedImage("/lgs.png", rect);
                    } else if (frameCounter == 6) {
                        int[] rect = new int[]{0, 151, 106, 31};
                        titleImage = GameScreen.loadCroppedImage("/lgs.png", rect);
                        fadeAlpha = 255;
                        fadeMode = 0;
                        fadeStep = 50;
                        fading = true;
                    } else if (frameCounter == 18) {
                        fadeAlpha = 0;
                        fadeMode = 1;
                        fading = true;
                    } else if (frameCounter == 26) {
                        frameCounter = 0;
                        fadeAlpha = 255;
                        fadeMode = 0;
                        fadeStep = 50;
                        fading = true;
                        titleMenu = new PopupBox(null, new String[]{"新的游戏", "读取存档", "游戏帮助", "关于游戏", "离开游戏"}, 0);
                        titleMenu.top = 44;
                        int[] rect = new int[]{0, 113, 106, 38};
                        titleImage = GameScreen.loadCroppedImage("/lgs.png", rect);
                        uiImage = GameScreen.loadImage("/ui.png");
                        state = 4;
                    }
                    ++frameCounter;
                    break;
                }
                case 4: {
                    // The title menu acts only on the left soft key.
                    titleMenu.update();
                    if (GameScreen.isKeyHeld(65536)) {
                        switch (titleMenu.selected) {
                            case 0: {
                                // A new game first drops the title images. initNewGame then loads
                                // script "st", which state 2 runs.
                                uiImage = null;
                                titleImage = null;
                                titleMenu = null;
                                System.gc();
                                GameScreen.initNewGame();
                                state = 2;
                                break;
                            }
                            case 1: {
                                // With no save at all this block is skipped, and the same no-save
                                // message shows.
                                if (hasSave) {
                                    uiImage = null;
                                    titleImage = null;
                                    titleMenu = null;
                                    GameScreen.loadGame();
                                    System.gc();
                                    state = 1;
                                    // A record that can't be read leaves hasSave false: the title
                                    // comes back and says there is no save.
                                    if (hasSave) {
                                        break;
                                    }
                                    GameScreen.returnToTitle();
                                }
                                GameScreen.showMessage("没有存档");
                                msgReturnState = 4;
                                break;
                            }
                            case 2: {
                                GameScreen.showMessage("方向键或2468键控制行走,5键对话;左软键呼出菜单,确认操作;右软键取消操作;方向键控制菜单");
                                msgReturnState = 4;
                                break;
                            }
                            case 3: {
                                // The about screen shows several lines at once and returns to the
                                // title menu.
                                GameScreen.showMessages(new String[]{"晨曦工作室", "荣誉出品", "示例互动娱乐", "开发组", "020-55550123", "客服邮件", "service@mail.example", "www.studio.example"});
                                msgReturnState = 4;
                                break;
                            }
                            case 4: {
                                // Quits the MIDlet.
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    switch (sceneStep) {
                        case 0: {
                            // The right soft key (mask 131072) closes the menu and resumes walking
                            // as the hero.
                            mainMenu.update();
                            if (GameScreen.isKeyHeld(131072)) {
                                activeSprite = hero;
                                state = 1;
                                mainMenu = null;
                                uiImage = null;
                            }
                            if (GameScreen.isKeyHeld(65536)) {
                                switch (mainMenu.selected) {
                                    case 0: {
                                        // The status view opens on page 0.
                                        targetY = 0;
                                        sceneStep = 1;
                                        break;
                                    }
                                    case 1:
                                    case 2: {
                                        if (mainMenu.selected == 1) {
                                            // Equipment (1) lists the inventory and items (2) list
                                            // the consumable stacks. The panels start off screen,
                                            // with the list at x 100, the info panel at x -35 and
                                            // the member panel at y 110, and slide in on the
                                            // following frames.
                                            itemList.setItems(Player.getInventoryNames(), Player.inventory, 3);
                                        } else {
                                            itemList.setItems(Player.getStackNames(), Player.stackIds, 3);
                                        }
                                        itemList.left = 100;
                                        itemList.top = 5;
                                        itemList.width = 62;
                                        targetX = -35;
                                        targetY = 110;
                                        blink = 0;
                                        sceneOpen = true;
                                        activeSprite = hero;
                                        if (mainMenu.selected == 1) {
                                            sceneStep = 2;
                                            break;
                                        }
                                        sceneStep = 3;
                                        break;
                                    }
                                    case 3: {
                                        // Saving happens at once, and the message returns to field
                                        // walking.
                                        GameScreen.showMessage(GameScreen.saveGame() ? "存档成功" : "存档失败");
                                        msgReturnState = 1;
                                        break;
                                    }
                                    case 4: {
                                        // Quitting asks for confirmation in sceneStep 5.
                                        confirmBox = new PopupBox("结束游戏吗？", new String[]{"确      定", "取      消"}, 0);
                                        sceneStep = 5;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            // blink cycles 0, 1, 2, 3 to bob the side arrows.
                            ++blink;
                            if (blink > 3) {
                                blink = 0;
                            }
                            if (GameScreen.isKeyHeld(8192) || GameScreen.isKeyHeld(4096)) {
                                // Up or down toggles between page 0 (stats) and page 1 (equipment
                                // and gold).
                                targetY = targetY == 0 ? 1 : 0;
                            }
                            // Right cycles hero, ally, mage and left goes the other way. The mage
                            // is skipped when partyLevel is 1.
                            if (partyLevel > 0) {
                                if (GameScreen.isKeyHeld(32768)) {
                                    if (activeSprite == hero) {
                                        activeSprite = ally;
                                    } else if (activeSprite == ally) {
                                        if (partyLevel == 1) {
                                            activeSprite = hero;
                                        } else {
                                            activeSprite = mage;
                                        }
                                    } else if (activeSprite == mage) {
                                        activeSprite = hero;
                                    }
                                }
                                if (GameScreen.isKeyHeld(16384)) {
                                    if (activeSprite == hero) {
                                        if (partyLevel == 1) {
                                            activeSprite = ally;
                                        } else {
                                            activeSprite = mage;
                                        }
                                    } else if (activeSprite == ally) {
                                        activeSprite = hero;
                                    } else if (activeSprite == mage) {
                                        activeSprite = ally;
                                    }
                                }
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                activeSprite = hero;
                                sceneStep = 0;
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            ++blink;
                            if (blink > 3) {
                                blink = 0;
                            }
                            if (sceneOpen) {
                                // Sliding in moves each panel 50 pixels a frame and snaps it once
                                // it is close. From the start values, the list goes from 100 to
                                // 50, which is within 13 of 60, so it snaps to 57. The info x goes
                                // from -35 to 15 and snaps to 4, and the member y goes from 110 to
                                // 60. All three arrive in one frame.
                                if (itemList.left > 60) {
                                    itemList.left -= 50;
                                    if (itemList.left - 60 < 13) {
                                        itemList.left = 57;
                                    }
                                }
                                if (targetX < 4) {
                                    targetX += 50;
                                    if (4 - targetX < 14) {
                                        targetX = 4;
                                    }
                                }
                                if (targetY > 65) {
                                    targetY -= 50;
                                    if (targetY - 65 < 10) {
                                        targetY = 60;
                                    }
                                }
                            } else if (itemList.left > 110) {
                                itemList.labels = null;
                                itemList.items = null;
                                activeSprite = hero;
                                sceneStep = 0;
                            } else {
                                itemList.left += 50;
                                targetX -= 50;
                                targetY += 50;
                            }
                            // On the equipment page only hero and mage alternate. The ally is left
                            // out, as in battle, where it cannot equip.
                            if (sceneStep == 2 && partyLevel > 1) {
                                if (GameScreen.isKeyHeld(16384) || GameScreen.isKeyHeld(32768)) {
                                    activeSprite = activeSprite == hero ? mage : hero;
                                }
                            } else if (sceneStep == 3 && partyLevel > 0) {
                                if (GameScreen.isKeyHeld(32768)) {
                                    if (activeSprite == hero) {
                                        activeSprite = ally;
                                    } else if (activeSprite == ally) {
                                        if (partyLevel == 1) {
                                            activeSprite = hero;
                                        } else {
                                            activeSprite = mage;
                                        }
                                    } else if (activeSprite == mage) {
                                        activeSprite = hero;
                                    }
                                }
                                if (GameScreen.isKeyHeld(16384)) {
                                    if (activeSprite == hero) {
                                        if (partyLevel == 1) {
                                            activeSprite = ally;
                                        } else {
                                            activeSprite = mage;
                                        }
                                    } else if (activeSprite == ally) {
                                        activeSprite = hero;
                                    } else if (activeSprite == mage) {
                                        activeSprite = ally;
                                    }
                                }
                            }
                            itemList.update();
                            if (GameScreen.isKeyHeld(131072)) {
                                sceneOpen = false;
                            }
                            // Confirm is the left soft key or key 5.
                            if (!GameScreen.isKeyHeld(65536) && !GameScreen.isKeyHeld(32)) break;
                            if (sceneStep == 2) {
                                // Equipping shows a message that returns to this main-menu state.
                                GameScreen.equipItem(activeSprite, 5);
                                break;
                            }
                            if (sceneStep == 3) {
                                int i = itemList.items[itemList.selected];
                                // Skip items that would have no effect on a fully healed member.
                                if (Player.stackCount > 0 && (activeSprite.hp != activeSprite.maxHp || hpBonus[i] <= 0 || mpBonus[i] != 0) && (activeSprite.mp != activeSprite.maxMp || mpBonus[i] <= 0 || hpBonus[i] != 0) && (activeSprite.hp != activeSprite.maxHp || activeSprite.mp != activeSprite.maxMp || hpBonus[i] <= 0 || mpBonus[i] <= 0)) {
                                    // The cursor row and scroll offset are saved so that the list
                                    // can be rebuilt after use without jumping. They are restored
                                    // only if the stack count did not change and the old position
                                    // still exists.
                                    int selIndex = itemList.selected;
                                    int cursorPos = itemList.cursorRow;
                                    int scrollPos = itemList.scrollOffset;
                                    int count = Player.stackCount;
                                    activeSprite.useStackItem(selIndex);
                                    itemList.setItems(Player.getStackNames(), Player.stackIds, 3);
                                    itemList.width = 62;
                                    if (Player.stackCount == count && selIndex < itemList.labels.length) {
                                        itemList.selected = selIndex;
                                        itemList.cursorRow = cursorPos;
                                        itemList.scrollOffset = scrollPos;
                                    }
                                }
                            }
                            break;
                        }
                        case 5: {
                            // Choice 0 goes back to the title; any other choice returns to the
                            // menu list.
                            confirmBox.update();
                            if (GameScreen.isKeyHeld(65536)) {
                                if (confirmBox.selected == 0) {
                                    GameScreen.returnToTitle();
                                } else {
                                    confirmBox = null;
                                    sceneStep = 0;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    switch (nextState) {
                        case 1: {
                            int i = 0;
                            Sprite sprite = null;
                            int count = 0;
                            if (map.actors != null) {
                                count = map.actors.length;
                            }
                            // The loop runs to count inclusive; the extra slot stands for
                            // activeSprite, which is not in map.actors. destination -1 marks a
                            // sprite with no pending move. Control returns to the script only when
                            // every sprite is back at -1.
                            for (; i < count + 1; ++i) {
                                sprite = i == count ? activeSprite : map.actors[i];
                                // A sprite keeps moving while it is short of its destination along
                                // its direction. Once it reaches or passes the destination, it
                                // stops and its destination becomes -1.
                                if (sprite.destination != -1) {
                                    if (sprite.direction == 0 && sprite.pixelY > sprite.destination || sprite.direction == 1 && sprite.pixelY < sprite.destination || sprite.direction == 2 && sprite.pixelX > sprite.destination || sprite.direction == 3 && sprite.pixelX < sprite.destination) {
                                        sprite.move(map);
                                    } else {
                                        sprite.moving = false;
                                        sprite.destination = -1;
                                    }
                                }
                            }
                            // The camera follows focusSprite, which 'r' or 't' last set.
                            map.centerOn(focusSprite);
                            int j;
                            for (j = 0; j < count + 1; ++j) {
                                sprite = j == count ? activeSprite : map.actors[j];
                                if (sprite.destination != -1) {
                                    break;
                                }
                            }
                            // The script resumes only when the second scan found no pending move.
                            if (j == count + 1) {
                                state = 2;
                            }
                            break;
                        }
                        case 2: {
                            // Counts frames up to targetX, the 'S' argument, then resets
                            // frameCounter for its next user. Example: 'S 10' waits about 10
                            // frames, roughly one second.
                            if (frameCounter < targetX) {
                                ++frameCounter;
                                break;
                            }
                            state = 2;
                            frameCounter = 0;
                            break;
                        }
                        case 3:
                        case 5: {
                            // Dialog and message waits end on key 5 or either soft key.
                            if (GameScreen.isKeyHeld(32) || GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(131072)) {
                                state = 2;
                            }
                            map.updateActors();
                            break;
                        }
                        case 4: {
                            // Each axis moves blink units a frame and snaps once it is within
                            // blink of the target. Example: scrollX 1000, target 1500 and blink
                            // 256 give 1256, and the gap of 244 is within 256, so it becomes 1500.
                            if (map.scrollX < targetX) {
                                map.scrollX += blink;
                            } else if (map.scrollX > targetX) {
                                map.scrollX -= blink;
                            }
                            if (map.scrollY < targetY) {
                                map.scrollY += blink;
                            } else if (map.scrollY > targetY) {
                                map.scrollY -= blink;
                            }
                            if (Math.abs(map.scrollX - targetX) <= blink) {
                                map.scrollX = targetX;
                            }
                            if (Math.abs(map.scrollY - targetY) <= blink) {
                                map.scrollY = targetY;
                            }
                            if (map.scrollX == targetX && map.scrollY == targetY) {
                                state = 2;
                            }
                            break;
                        }
                        case 6: {
                            // A fade-in is over when drawFade clears fading. A fade-out is over
                            // once alpha reaches 255, because fading stays true and the screen
                            // stays black.
                            if (fadeMode == 0 && !fading || fadeMode == 1 && fadeAlpha == 255) {
                                state = 2;
                            }
                            break;
                        }
                        case 7: {
                            confirmBox.update();
                            if (!GameScreen.isKeyHeld(65536) && !GameScreen.isKeyHeld(32)) break;
                            // Keeps the answer for 'f $u' and drops the box.
                            menuChoice = confirmBox.selected;
                            confirmBox = null;
                            state = 2;
                            break;
                        }
                        case 8: {
                            itemList.update();
                            if (GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) {
                                // When buying, a price above the gold held, or acquireItem
                                // returning false, shows a refusal; success shows the item's name.
                                // Each message returns to state 6, which is this same buy list.
                                if (Player.gold < price[itemList.items[itemList.selected]]) {
                                    GameScreen.showMessage("钱不够");
                                    msgReturnState = 6;
                                } else if (!Player.acquireItem(itemList.items[itemList.selected])) {
                                    GameScreen.showMessage("装备已满");
                                    msgReturnState = 6;
                                } else {
                                    GameScreen.showMessage(new StringBuffer("购买").append(equipNames[itemList.items[itemList.selected]]).toString());
                                    msgReturnState = 6;
                                }
                            }
                            // Leaving releases the icon sheet and the lists, and resumes the
                            // script.
                            if (GameScreen.isKeyHeld(131072)) {
                                uiImage = null;
                                itemList.labels = null;
                                itemList.items = null;
                                state = 2;
                            }
                            break;
                        }
                        case 9: {
                            itemList.update();
                            // Selling needs a non-empty inventory. The message quotes half the
                            // price, and the list is rebuilt because the sold item leaves it.
                            if (Player.inventoryCount > 0 && (GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32))) {
                                int i = itemList.items[itemList.selected];
                                Player.sellItem(itemList.selected, 50);
                                GameScreen.showMessage(new StringBuffer("卖出").append(equipNames[i]).append(",得到").append(price[i] / 2).append("个银币").toString());
                                msgReturnState = 6;
                                itemList.setItems(Player.getInventoryNames(), Player.inventory, 4);
                                itemList.width = 62;
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                uiImage = null;
                                itemList.labels = null;
                                itemList.items = null;
                                state = 2;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    // blink bobs the battle cursors.
                    ++blink;
                    if (blink > 3) {
                        blink = 0;
                    }
                    switch (menuState) {
                        case 1: {
                            // Only a member without an action queued this round can open the
                            // command wheel.
                            if ((GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) && !party[selectedMember].actionQueued) {
                                menuState = 2;
                            }
                            // Left and right move to the previous or next member, wrapping around
                            // and skipping members already queued. The loop ends only when it
                            // finds an unqueued member, and a full queue moves to menuState 6
                            // instead of returning here.
                            if (GameScreen.isKeyHeld(16384)) {
                                do {
                                    if (--selectedMember >= 0) continue;
                                    selectedMember = partySize - 1;
                                } while (party[selectedMember].actionQueued);
                            }
                            if (GameScreen.isKeyHeld(32768)) {
                                do {
                                    if (++selectedMember <= partySize - 1) continue;
                                    selectedMember = 0;
                                } while (party[selectedMember].actionQueued);
                            }
                            break;
                        }
                        case 2: {
                            // Up and down move through the middle column: up from 4 goes to 0,
                            // from 1 to 4, from 0 it wraps to 1, and from the side slots 2 or 3 it
                            // goes to 0. Left and right work the same way along the row 3, 4, 2.
                            if (GameScreen.isKeyHeld(4096)) {
                                if (menuCursor == 4) {
                                    menuCursor = 0;
                                } else if (menuCursor == 1) {
                                    menuCursor = 4;
                                } else if (menuCursor == 0) {
                                    menuCursor = 1;
                                } else {
                                    menuCursor = 0;
                                }
                            }
                            if (GameScreen.isKeyHeld(8192)) {
                                if (menuCursor == 0) {
                                    menuCursor = 4;
                                } else if (menuCursor == 4) {
                                    menuCursor = 1;
                                } else if (menuCursor == 1) {
                                    menuCursor = 0;
                                } else {
                                    menuCursor = 1;
                                }
                            }
                            if (GameScreen.isKeyHeld(16384)) {
                                if (menuCursor == 2) {
                                    menuCursor = 4;
                                } else if (menuCursor == 4) {
                                    menuCursor = 3;
                                } else if (menuCursor == 3) {
                                    menuCursor = 2;
                                } else {
                                    menuCursor = 3;
                                }
                            }
                            if (GameScreen.isKeyHeld(32768)) {
                                if (menuCursor == 3) {
                                    menuCursor = 4;
                                } else if (menuCursor == 4) {
                                    menuCursor = 2;
                                } else if (menuCursor == 2) {
                                    menuCursor = 3;
                                } else {
                                    menuCursor = 2;
                                }
                            }
                            if (GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) {
                                switch (menuCursor) {
                                    // Attack goes to enemy picking without queuing anything yet.
                                    case 0: {
                                        menuState = 5;
                                        break;
                                    }
                                    case 1: {
                                        // Rest is queued at once with no target, and menuState 5
                                        // then commits it without a key press.
                                        party[selectedMember].actionQueued = true;
                                        party[selectedMember].action = menuCursor;
                                        party[selectedMember].target = null;
                                        actionQueue[queueCount] = party[selectedMember];
                                        ++queueCount;
                                        menuState = 5;
                                        break;
                                    }
                                    case 2: {
                                        // The list is 86 wide and centred, with left at (128 - 86
                                        // - 5) / 2 = 18. Its top depends on the height that
                                        // setItems gives the list.
                                        itemList.setItems(Player.getStackLabels(), Player.stackIds, 4);
                                        itemList.width = 86;
                                        itemList.left = (128 - itemList.width - 5) / 2;
                                        itemList.top = (128 - itemList.height - 54) / 2;
                                        menuState = 3;
                                        break;
                                    }
                                    case 3: {
                                        itemList.setItems(party[selectedMember].getSkillNames(), party[selectedMember].skillIds, 4);
                                        itemList.width = 86;
                                        itemList.left = (128 - itemList.width - 5) / 2;
                                        itemList.top = (128 - itemList.height - 54) / 2;
                                        menuState = 4;
                                        break;
                                    }
                                    case 4: {
                                        // The ally gets a message instead of the equipment list.
                                        if (party[selectedMember] != ally) {
                                            itemList.setItems(Player.getInventoryNames(), Player.inventory, 4);
                                            itemList.width = 86;
                                            itemList.left = (128 - itemList.width - 5) / 2;
                                            itemList.top = (128 - itemList.height - 54) / 2;
                                            menuState = 10;
                                            break;
                                        }
                                        GameScreen.showMessages(new String[]{"绿儿不能使用", "任何装备"});
                                        msgReturnState = 7;
                                        menuState = 2;
                                        break;
                                    }
                                }
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                menuState = 1;
                            }
                            break;
                        }
                        case 3: {
                            itemList.update();
                            // Confirm does nothing on an empty list.
                            if ((GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) && itemList.labels.length > 0) {
                                targetMember = selectedMember;
                                menuState = 9;
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                menuState = 2;
                            }
                            break;
                        }
                        case 4: {
                            itemList.update();
                            if ((GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) && itemList.labels.length > 0) {
                                animId = itemList.items[itemList.selected];
                                // A skill with skillType 5 needs no weapon. Any other skill needs
                                // an equipped weapon whose equipKind equals the skill's skillType.
                                // The message names the weapon kind for skillType 1..4.
                                if (skillType[animId] != 5 && (party[selectedMember].weaponSlot == -1 || skillType[animId] != equipKind[party[selectedMember].weaponSlot])) {
                                    String weaponName = null;
                                    if (skillType[animId] == 1) {
                                        weaponName = "刀";
                                    } else if (skillType[animId] == 2) {
                                        weaponName = "剑";
                                    } else if (skillType[animId] == 3) {
                                        weaponName = "双手剑";
                                    } else if (skillType[animId] == 4) {
                                        weaponName = "弩";
                                    }
                                    GameScreen.showMessage(new StringBuffer(String.valueOf(party[selectedMember].name)).append("没有装备").append(weaponName).toString());
                                    msgReturnState = 7;
                                } else if (party[selectedMember].mp < skillMpCost[animId]) {
                                    GameScreen.showMessage("魔法不足");
                                    msgReturnState = 7;
                                } else {
                                    // An area skill is queued here with a null target, and
                                    // menuState 5 commits it at once. A single-target skill is
                                    // queued in menuState 5, after an enemy is picked.
                                    if (skillArea[animId]) {
                                        party[selectedMember].actionQueued = true;
                                        party[selectedMember].action = 2000 + itemList.items[itemList.selected];
                                        party[selectedMember].target = null;
                                        actionQueue[queueCount] = party[selectedMember];
                                        ++queueCount;
                                    }
                                    menuState = 5;
                                }
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                menuState = 2;
                            }
                            break;
                        }
                        case 5: {
                            // Rest, items and area skills are already queued and pass through
                            // without a key. Attack and single-target skills wait for confirm and
                            // are queued here against the chosen enemy.
                            if (GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32) || menuCursor == 1 || menuCursor == 2 || menuCursor == 3 && skillArea[animId]) {
                                if (menuCursor == 0 || menuCursor == 3 && !skillArea[animId]) {
                                    party[selectedMember].actionQueued = true;
                                    if (menuCursor == 0) {
                                        party[selectedMember].action = menuCursor;
                                    } else {
                                        party[selectedMember].action = 2000 + animId;
                                    }
                                    party[selectedMember].target = map.actors[enemyIndex];
                                    actionQueue[queueCount] = party[selectedMember];
                                    ++queueCount;
                                }
                                // Once every member has queued an action, the actionQueued flags
                                // are cleared and the round resolves in queue order from slot 0.
                                if (queueCount == partySize) {
                                    queueCount = 0;
                                    for (int i = 0; i < partySize; ++i) {
                                        party[i].actionQueued = false;
                                    }
                                    menuState = 6;
                                    selectedMember = 0;
                                    needsRefresh = true;
                                } else {
                                    menuState = 1;
                                    do {
                                        if (++selectedMember <= partySize - 1) continue;
                                        selectedMember = 0;
                                    } while (party[selectedMember].actionQueued);
                                }
                            }
                            // Left and right pick the enemy, wrapping around.
                            if (GameScreen.isKeyHeld(16384)) {
                                --enemyIndex;
                                if (enemyIndex < 0) {
                                    enemyIndex = map.actors.length - 1;
                                }
                            }
                            if (GameScreen.isKeyHeld(32768)) {
                                ++enemyIndex;
                                if (enemyIndex > map.actors.length - 1) {
                                    enemyIndex = 0;
                                }
                            }
                            // Cancel goes back to the wheel from attack, and to the skill list
                            // otherwise.
                            if (GameScreen.isKeyHeld(131072)) {
                                if (menuCursor == 0) {
                                    menuState = 2;
                                } else {
                                    menuState = 4;
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Runs after each queued party action's animation: dead enemies are
                            // removed, a win stops the round, and otherwise the next queued action
                            // comes up. If that action is an attack or skill whose target has
                            // died, it is aimed at enemy 0 instead, while any enemy remains.
                            if (effectDone) {
                                effectDone = false;
                                GameScreen.checkWin();
                                needsRefresh = true;
                                if (battleResult == 1) {
                                    menuState = 8;
                                    break;
                                }
                                ++selectedMember;
                                if (selectedMember < partySize && map.actors.length > 0 && (actionQueue[selectedMember].action == 0 || actionQueue[selectedMember].action >= 2000) && actionQueue[selectedMember].target != null && map.indexOf(actionQueue[selectedMember].target) == -1) {
                                    actionQueue[selectedMember].target = map.actors[0];
                                }
                            }
                            // When every queued action is done, the enemies take their turns from
                            // index 0.
                            if (selectedMember == partySize) {
                                selectedMember = 0;
                                enemyIndex = 0;
                                menuState = 7;
                            }
                            break;
                        }
                        case 7: {
                            // After each enemy animation, dead members leave the party, and a
                            // wiped party ends the battle.
                            if (effectDone) {
                                effectDone = false;
                                GameScreen.removeDead();
                                needsRefresh = true;
                                if (battleResult == 2) {
                                    menuState = 8;
                                    break;
                                }
                                ++enemyIndex;
                            }
                            // Once every enemy has acted, the next round starts with member 0.
                            if (enemyIndex == map.actors.length) {
                                selectedMember = 0;
                                enemyIndex = 0;
                                menuState = 1;
                            }
                            break;
                        }
                        case 8: {
                            if (battleResult == 1) {
                                if (rewardState == 0) {
                                    // Every survivor gets the same share: the summed enemy
                                    // experience divided by the party left, then halved, plus the
                                    // member's own killExperience, which applyEffect raised per
                                    // kill. Example: enemies totalling 60 experience with 2
                                    // survivors give 60 / 2 / 2 = 15 each.
                                    int share = totalExperience / party.length / 2;
                                    String[] msgParts = new String[1 + party.length];
                                    msgParts[0] = "战斗胜利";
                                    for (int i = 0; i < party.length; ++i) {
                                        party[i].experience += share;
                                        party[i].experience += party[i].killExperience;
                                        msgParts[i + 1] = party[i].name;
                                        msgParts[i + 1] = new StringBuffer(String.valueOf(msgParts[i + 1])).append("获得").toString();
                                        msgParts[i + 1] = new StringBuffer(String.valueOf(msgParts[i + 1])).append(share + party[i].killExperience).append("点经验").toString();
                                    }
                                    GameScreen.showMessages(msgParts);
                                    msgReturnState = 7;
                                    rewardState = -1;
                                    break;
                                }
                                if (rewardState == -1) {
                                    boolean levelUpHappened = false;
                                    String[] lvlUpMsgs = new String[party.length];
                                    int count = 0;
                                    for (int i = 0; i < party.length; ++i) {
                                        if (party[i].experience >= party[i].expToNext) {
                                            levelUpHappened = true;
                                            // levelUp is called until experience falls below
                                            // expToNext, so one fight can give several levels. The
                                            // loop only ends if levelUp raises expToNext or lowers
                                            // experience.
                                            while (party[i].experience >= party[i].expToNext) {
                                                party[i].levelUp();
                                            }
                                            lvlUpMsgs[count] = new StringBuffer(String.valueOf(party[i].name)).append("升级了!").toString();
                                            ++count;
                                        }
                                    }
                                    String[] trimmedMsgs = new String[count];
                                    for (int i = 0; i < count; ++i) {
                                        trimmedMsgs[i] = lvlUpMsgs[i];
                                    }
                                    lvlUpMsgs = null;
                                    if (levelUpHappened) {
                                        GameScreen.showMessages(trimmedMsgs);
                                        msgReturnState = 7;
                                    }
                                    trimmedMsgs = null;
                                    // Gold is a random 0 to 9 plus 8 per maxLevel. It is added at
                                    // once and shown on the next pass. Example: maxLevel 3 and a
                                    // roll of 4 give 28.
                                    rewardState = Math.abs(new Random().nextInt() % 10) + maxLevel * 8;
                                    Player.gold += rewardState;
                                    break;
                                }
                                if (rewardState == -2) {
                                    // The drop is item 13 or 15, or item 40 on battle map 91, in a
                                    // count of one or two. Setting battleResult to 0 lets the next
                                    // pass resume the script.
                                    int dropItem = 13;
                                    Random r = new Random();
                                    if (r.nextInt() % 2 == 1) {
                                        dropItem = 15;
                                    }
                                    if (map.mapIndex == 91) {
                                        dropItem = 40;
                                    }
                                    int dropCount = Math.abs(r.nextInt() % 2) + 1;
                                    Player.addItem(dropItem, dropCount);
                                    GameScreen.showMessage(new StringBuffer("得到").append(dropCount).append("个").append(equipNames[dropItem]).toString());
                                    msgReturnState = 7;
                                    battleResult = 0;
                                    break;
                                }
                                GameScreen.showMessage(new StringBuffer("得到").append(rewardState).append("个银币").toString());
                                msgReturnState = 7;
                                rewardState = -2;
                                break;
                            }
                            if (battleResult == 2) {
                                // A loss shows its message, sets gameOver for 'E' and resets
                                // battleResult, so the next pass returns to the script.
                                GameScreen.showMessage("战斗失败");
                                msgReturnState = 7;
                                gameOver = true;
                                battleResult = 0;
                                break;
                            }
                            // Once the results are over battleResult is 0, so the script resumes
                            // in state 2.
                            state = 2;
                            break;
                        }
                        case 9: {
                            if (GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) {
                                // Items are queued as 1000 plus the item number and aimed at the
                                // chosen member. The stack is used up now, not when the action
                                // plays.
                                party[selectedMember].action = 1000 + itemList.items[itemList.selected];
                                party[selectedMember].target = party[targetMember];
                                party[selectedMember].actionQueued = true;
                                actionQueue[queueCount] = party[selectedMember];
                                ++queueCount;
                                Player.consumeStack(itemList.selected);
                                menuState = 5;
                            }
                            if (GameScreen.isKeyHeld(16384)) {
                                --targetMember;
                                if (targetMember < 0) {
                                    targetMember = partySize - 1;
                                }
                            }
                            if (GameScreen.isKeyHeld(32768)) {
                                ++targetMember;
                                if (targetMember > partySize - 1) {
                                    targetMember = 0;
                                }
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                menuState = 3;
                            }
                            break;
                        }
                        case 10: {
                            itemList.update();
                            if ((GameScreen.isKeyHeld(65536) || GameScreen.isKeyHeld(32)) && itemList.labels.length > 0) {
                                // Equipping in battle does not queue an action, and its message
                                // returns to battle state 7.
                                GameScreen.equipItem(party[selectedMember], 7);
                                menuState = 2;
                            }
                            if (GameScreen.isKeyHeld(131072)) {
                                menuState = 2;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    // Key 5 or either soft key closes the message and returns to msgReturnState.
                    if (!GameScreen.isKeyHeld(32) && !GameScreen.isKeyHeld(65536) && !GameScreen.isKeyHeld(131072)) break;
                    state = msgReturnState;
                    break;
                }
            }
            // Paints and waits for the paint to finish, then sleeps for the rest of the 100 ms, at
            // least 1 ms. Example: a frame that took 30 ms sleeps 70 ms.
            this.repaint();
            this.serviceRepaints();
            System.gc();
            Thread.yield();
            long waitTime = 100L - (System.currentTimeMillis() - startTime);
            long sleepTime = waitTime < 1L ? 1L : waitTime;
            try {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e) {
            }
            startTime = System.currentTimeMillis();
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);
        // White background for the splash and title and for messages over the title; black
        // everywhere else.
        if (state == 3 || state == 4 || state == 8 && msgReturnState == 4) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, 128, 128);
        if (loading) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(65280);
            g.drawString("载入中...", 83, 114, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Maps with index 90 or above are battle maps. drawActors gets null instead of the hero,
        // each party member is drawn, and then the battle overlay.
        if (map != null && state != 4) {
            map.drawBackground(g);
            if (map.mapIndex >= 90) {
                map.drawActors(g, null);
                for (int i = 0; i < party.length; ++i) {
                    party[i].draw(g, map);
                }
            } else {
                map.drawActors(g, hero);
            }
            map.drawForeground(g);
            if (map.mapIndex >= 90) {
                GameScreen.drawBattle(g);
            }
            // The map name slides in and out while timer runs from 0 to 35, rising by 2 per paint.
            // y is timer - 10 below 16, 5 from 16 to 20 and 25 - timer above 20. Example: timer 4
            // gives y -6, and timer 30 gives -5.
            if (map.timer < 36 && map.mapName != null) {
                int textWidth = font.stringWidth(map.mapName);
                int textHeight = font.getHeight();
                int textY = 5;
                if (map.timer < 16) {
                    textY = -10 + map.timer;
                } else if (map.timer > 20) {
                    textY = 25 - map.timer;
                }
                g.setColor(16777215);
                g.fillRect(2, textY - 3, textWidth + 5, textHeight + 5);
                g.setColor(0);
                g.drawRect(2, textY - 3, textWidth + 5, textHeight + 5);
                g.drawString(map.mapName, 5, textY, Graphics.TOP | Graphics.LEFT);
                map.timer += 2;
            }
        }
        // The weather layer is drawn, then each of its 60 particles gets a random sideways pull
        // from -2 to 2. A particle that fell past the bottom restarts near the top, and one off
        // either side restarts at a random x.
        if (weatherEffect != null) {
            Random random = new Random();
            ParticleSystem p = weatherEffect;
            p.draw(g);
            for (int i = 0; i < 60; ++i) {
                p.accelerationX[i] = random.nextInt() % 3;
                if (p.particleY[i] > 128) {
                    p.particleY[i] = Math.abs(random.nextInt() % 10);
                    p.velocityY[i] = Math.abs(random.nextInt() % 6) + 1;
                }
                if (p.particleX[i] < 0 || p.particleX[i] > 128) {
                    p.particleX[i] = Math.abs(random.nextInt() % 128);
                    p.velocityX[i] = random.nextInt() % 6;
                }
            }
            p = null;
        }
        if (state == 3 && titleImage != null) {
            g.drawImage(titleImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == 4) {
            // The title logo and menu, with frame 21 of the UI sheet in the bottom-left corner.
            g.drawImage(titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
            titleMenu.drawList(g);
            GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
        } else if (state == 5) {
            if (sceneStep == 0) {
                mainMenu.drawList(g);
            } else if (sceneStep == 5) {
                confirmBox.drawList(g);
            } else if (sceneStep == 1) {
                GameScreen.drawStatus(g);
            } else if (sceneStep == 2) {
                GameScreen.drawItemInfo(g);
            } else if (sceneStep == 3 || alternateStep == 3) {
                GameScreen.drawPartyInfo(g);
            }
            // Corner icons: frame 21 bottom left except on the status page, and frame 20 bottom
            // right except during the quit confirmation.
            if (sceneStep != 1) {
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
            }
            if (sceneStep != 5) {
                GameScreen.drawImageFrame(g, uiImage, 20, 114, 114, 12, 12);
            }
        }
        // The fade is drawn over the scene but under dialogs and messages.
        if (fading) {
            GameScreen.drawFade(g);
        }
        if (state == 6 && nextState == 3) {
            dialogBox.draw(g);
        }
        // In state 8 the message box is drawn over a redraw of the screen it will return to.
        if (state == 8) {
            if (msgReturnState == 4) {
                g.drawImage(titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (msgReturnState == 5) {
                if (sceneStep == 2) {
                    GameScreen.drawItemInfo(g);
                } else if (sceneStep == 3) {
                    GameScreen.drawPartyInfo(g);
                }
            }
            if (msgReturnState == 6) {
                if (nextState == 8) {
                    GameScreen.drawBuyMenu(g, true);
                } else if (nextState == 9) {
                    GameScreen.drawBuyMenu(g, false);
                }
            }
            messageBox.draw(g);
        }
        if (state == 6) {
            if (nextState == 5) {
                messageBox.draw(g);
            } else if (nextState == 7) {
                confirmBox.drawList(g);
            } else if (nextState == 8) {
                GameScreen.drawBuyMenu(g, true);
            } else if (nextState == 9) {
                GameScreen.drawBuyMenu(g, false);
            }
        }
    }

    private static void initNewGame() {
        // Resets the shared inventory, gold and script variables left from any earlier game.
        Player.inventoryCount = 0;
        Player.stackCount = 0;
        Player.gold = 0;
        Player.highlightLevel = 0;
        flagValue = 0;
        partyLevel = 0;
        for (int i = 0; i < 13; ++i) {
            flags[i] = 0;
        }
        // New Player objects drop the stats and skills of any earlier game.
        hero = new Player(12);
        hero.setImage(GameScreen.loadCroppedImage("/sps.png", heroRect), 8);
        hero.name = "大青山";
        ally = new Player(12);
        ally.name = "绿儿";
        // Setting experience to expToNext before each levelUp levels the member once per pass:
        // ally 5 times, mage 9 times.
        for (int i = 0; i < 5; ++i) {
            ally.experience = ally.expToNext;
            ally.levelUp();
        }
        mage = new Player(12);
        mage.name = "艾米";
        for (int i = 0; i < 9; ++i) {
            mage.experience = mage.expToNext;
            mage.levelUp();
        }
        mage.applyBonuses(4);
        mage.applyBonuses(8);
        // The learned skill lists are reset and replaced: the mage gets skills 0, 1, 2, 5, 6, 18
        // and 21, and the ally gets 0 to 8.
        mage.skillCount = 0;
        mage.addSkill(0);
        mage.addSkill(1);
        mage.addSkill(2);
        mage.addSkill(5);
        mage.addSkill(6);
        mage.addSkill(18);
        mage.addSkill(21);
        ally.skillCount = 0;
        for (int i = 0; i < 9; ++i) {
            ally.addSkill(i);
        }
        activeSprite = hero;
        // The title case then sets state 2, which runs this opening script.
        GameScreen.loadScript("st");
    }

    public static void loadGame() {
        // Builds blank members, then overwrites them from record 1. hasSave is set false first, so
        // any read failure leaves it false, and the title menu reports that as no save.
        hero = new Player(12);
        hero.setImage(GameScreen.loadCroppedImage("/sps.png", heroRect), 8);
        hero.name = "大青山";
        ally = new Player(12);
        ally.name = "绿儿";
        mage = new Player(12);
        mage.name = "艾米";
        hasSave = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("rs", true);
            byte[] data;
            try {
                // The store is closed in finally even when reading fails.
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Fields are read in the order saveGame writes them: flagValue, partyLevel, 13 flags,
            // map index, inventory, hero, ally, mage. A change to either method needs the same
            // change in the other.
            flagValue = dis.readInt();
            partyLevel = dis.readByte();
            for (int i = 0; i < 13; ++i) {
                flags[i] = dis.readByte();
            }
            byte mapIndex = dis.readByte();
            map = new TileMap(mapIndex);
            Player.loadInventory(dis);
            hero.loadState(dis);
            ally.loadState(dis);
            mage.loadState(dis);
            dis.close();
            activeSprite = hero;
            // Runs script "amap" at once against the loaded map before the walker takes over.
            GameScreen.loadScript("amap");
            GameScreen.runScript();
            hasSave = true;
            // On map 0 the hero is moved one tile (16 * 256) left when findBlockingSprite finds a
            // sprite.
            if (mapIndex == 0) {
                if (hero.findBlockingSprite(map.actors) != null) {
                    hero.pixelX -= 16 * 256;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the save record; false when it could not be written.
     */
    public static boolean saveGame() {
        try {
            // The data is encoded in memory first, so nothing reaches the store unless every field
            // encodes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(flagValue);
            dos.writeByte(partyLevel);
            for (int i = 0; i < 13; ++i) {
                dos.writeByte(flags[i]);
            }
            dos.writeByte(map.mapIndex);
            Player.saveInventory(dos);
            hero.saveState(dos);
            ally.saveState(dos);
            mage.saveState(dos);
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("rs", true);
            try {
                // The first save adds a record; later saves overwrite record 1, the one loadGame
                // reads.
                if (!hasSave) {
                    rs.addRecord(data, 0, data.length);
                    hasSave = true;
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            dos.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private static void drawStatus(Graphics g) {
        // Page 0 shows HP, MP, experience and the six stats; page 1 shows equipment and gold. The
        // bar at x 115 fills its top or bottom half to show which page is open.
        GameScreen.drawPanel(g, 5, 5, 118, 118, 10066363, 2237013);
        int x = 10;
        int y = 10;
        g.setColor(0);
        // The title is drawn in black and then in white one pixel up and left, which gives a
        // shadow.
        g.drawString(new StringBuffer(String.valueOf(activeSprite.name)).append(" ").append(activeSprite.level).append("级").toString(), 64, y, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(new StringBuffer(String.valueOf(activeSprite.name)).append(" ").append(activeSprite.level).append("级").toString(), 63, y - 1, Graphics.TOP | Graphics.HCENTER);
        // Arrows on both sides bob with blink when other members can be shown.
        if (partyLevel > 0) {
            GameScreen.drawImageFrame(g, uiImage, 19, 128 - 2 * x + blink, y, 12, 12);
            GameScreen.drawImageFrame(g, uiImage, 18, x - blink, y, 12, 12);
        }
        g.setColor(10066363);
        g.drawRect(115, y + 18, 4, 88);
        if (targetY == 0) {
            GameScreen.drawImageFrame(g, uiImage, 16, x, y + 15, 12, 12);
            GameScreen.drawImageFrame(g, uiImage, 15, x, y + 30, 12, 12);
            GameScreen.drawImageFrame(g, uiImage, 17, x, y + 45, 12, 12);
            g.setColor(16777215);
            g.drawString(new StringBuffer(String.valueOf(activeSprite.hp)).append("/").append(activeSprite.maxHp).toString(), x + 15, y + 15, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer(String.valueOf(activeSprite.mp)).append("/").append(activeSprite.maxMp).toString(), x + 15, y + 30, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer(String.valueOf(activeSprite.experience)).append("/").append(activeSprite.expToNext).toString(), x + 15, y + 45, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 2, x, y + 60, 12, 12);
            g.drawString(new StringBuffer().append(activeSprite.attack).toString(), x + 15, y + 60, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 3, x + 54, y + 60, 12, 12);
            g.drawString(new StringBuffer().append(activeSprite.defense).toString(), x + 69, y + 60, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 4, x, y + 75, 12, 12);
            g.drawString(new StringBuffer().append(activeSprite.agility).toString(), x + 15, y + 75, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 5, x + 54, y + 75, 12, 12);
            g.drawString(new StringBuffer().append(activeSprite.wisdom).toString(), x + 69, y + 75, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 6, x, y + 90, 12, 12);
            g.drawString(new StringBuffer().append(activeSprite.luck).toString(), x + 15, y + 90, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 7, x + 54, y + 90, 12, 12);
            g.drawString(new StringBuffer().append(activeSprite.vitality).toString(), x + 69, y + 90, Graphics.TOP | Graphics.LEFT);
            g.setColor(171202201);
            g.fillRect(115, y + 18, 4, 44);
        } else if (targetY == 1) {
            g.setColor(16777215);
            GameScreen.drawImageFrame(g, uiImage, 12, x, y + 15, 12, 12);
            if (activeSprite.armorSlot == -1) {
                g.drawString("－－", x + 15, y + 15, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(equipNames[activeSprite.armorSlot], x + 15, y + 15, Graphics.TOP | Graphics.LEFT);
            }
            GameScreen.drawImageFrame(g, uiImage, 13, x, y + 30, 12, 12);
            if (activeSprite.accessorySlot == -1) {
                g.drawString("－－", x + 15, y + 30, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(equipNames[activeSprite.accessorySlot], x + 15, y + 30, Graphics.TOP | Graphics.LEFT);
            }
            byte weaponType = -1;
            if (activeSprite.weaponSlot != -1) {
                weaponType = equipKind[activeSprite.weaponSlot];
            }
            if (weaponType == -1) {
                GameScreen.drawImageFrame(g, uiImage, 8, x, y + 45, 12, 12);
                g.drawString("－－", x + 15, y + 45, Graphics.TOP | Graphics.LEFT);
            } else {
                // Weapon icons are frame 7 plus the weapon kind.
                GameScreen.drawImageFrame(g, uiImage, 7 + weaponType, x, y + 45, 12, 12);
                g.drawString(equipNames[activeSprite.weaponSlot], x + 15, y + 45, Graphics.TOP | Graphics.LEFT);
            }
            byte offhandType = -1;
            if (activeSprite.offhandSlot != -1) {
                offhandType = equipKind[activeSprite.offhandSlot];
            }
            // With nothing in the off-hand, a kind 3 or 4 weapon is shown in the off-hand row as
            // well, since it fills that slot too.
            if (offhandType == -1) {
                if (activeSprite.weaponSlot != -1) {
                    if (equipKind[activeSprite.weaponSlot] != 3 && equipKind[activeSprite.weaponSlot] != 4) {
                        GameScreen.drawImageFrame(g, uiImage, 14, x, y + 60, 12, 12);
                        g.drawString("－－", x + 15, y + 60, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GameScreen.drawImageFrame(g, uiImage, 7 + equipKind[activeSprite.weaponSlot], x, y + 60, 12, 12);
                        g.drawString(equipNames[activeSprite.weaponSlot], x + 15, y + 60, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 14, x, y + 60, 12, 12);
                    g.drawString("－－", x + 15, y + 60, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                GameScreen.drawImageFrame(g, uiImage, 7 + offhandType, x, y + 60, 12, 12);
                g.drawString(equipNames[activeSprite.offhandSlot], x + 15, y + 60, Graphics.TOP | Graphics.LEFT);
            }
            GameScreen.drawImageFrame(g, uiImage, 1, x, y + 75, 12, 12);
            g.drawString(new StringBuffer().append(Player.gold).toString(), x + 15, y + 75, Graphics.TOP | Graphics.LEFT);
            g.setColor(171202201);
            g.fillRect(115, y + 18 + 44, 4, 44);
        }
    }

    private static void drawItemInfo(Graphics g) {
        // Positions come from the slide values set in the main menu: targetX for the info panel
        // and targetY for the member panel.
        int listX = targetX;
        int listY = 5;
        int panelX = 4;
        int panelY = targetY;
        int itemIndex = 0;
        // With an empty inventory itemIndex stays 0, and the stats below are skipped.
        if (Player.inventoryCount > 0) {
            itemIndex = itemList.items[itemList.selected];
        }
        GameScreen.drawPanel(g, listX, listY, 48, 50, 10066363, 2237013);
        if (Player.inventoryCount > 0) {
            g.setColor(12303291);
            GameScreen.drawImageFrame(g, uiImage, 7 + equipKind[itemIndex], listX + 5, listY + 5, 12, 12);
            boolean shifted = false;
            if (agiBonus[itemIndex] > 0 || wisBonus[itemIndex] > 0) {
                GameScreen.drawImageFrame(g, uiImage, 4, listX + 18, listY + 5, 12, 12);
                shifted = true;
            }
            if (lukBonus[itemIndex] > 0 || vitBonus[itemIndex] > 0) {
                if (shifted) {
                    GameScreen.drawImageFrame(g, uiImage, 6, listX + 31, listY + 5, 12, 12);
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 6, listX + 18, listY + 5, 12, 12);
                }
            }
            GameScreen.drawImageFrame(g, uiImage, 0, listX + 5, listY + 20, 12, 12);
            g.drawString(new StringBuffer().append(levelReq[itemIndex]).toString(), listX + 20, listY + 20, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 1, listX + 5, listY + 35, 12, 12);
            g.drawString(new StringBuffer().append(price[itemIndex]).toString(), listX + 20, listY + 35, Graphics.TOP | Graphics.LEFT);
        }
        itemList.drawList(g);
        GameScreen.drawPanel(g, panelX, panelY, 120, 62, 10066363, 2237013);
        g.setColor(0);
        g.drawString(new StringBuffer(String.valueOf(activeSprite.name)).append(" ").append(activeSprite.level).append("级").toString(), 64, panelY + 5, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(new StringBuffer(String.valueOf(activeSprite.name)).append(" ").append(activeSprite.level).append("级").toString(), 63, panelY + 4, Graphics.TOP | Graphics.HCENTER);
        if (partyLevel > 1) {
            GameScreen.drawImageFrame(g, uiImage, 19, panelX + 98 + blink, panelY + 5, 12, 12);
            GameScreen.drawImageFrame(g, uiImage, 18, panelX + 5 - blink, panelY + 5, 12, 12);
        }
        g.setColor(16777215);
        if (Player.inventoryCount > 0) {
            byte type = equipKind[itemIndex];
            int oldItem = 0;
            // The comparison uses the slot the item would replace: the weapon slot for kinds 1 to
            // 4, armor for 5, accessory for 6 and the off-hand for 7.
            if (type != 1 && type != 2 && type != 3 && type != 4) {
                if (type == 5) {
                    oldItem = activeSprite.armorSlot;
                } else if (type == 6) {
                    oldItem = activeSprite.accessorySlot;
                } else if (type == 7) {
                    oldItem = activeSprite.offhandSlot;
                }
            } else {
                oldItem = activeSprite.weaponSlot;
            }
            int[] diffs = GameScreen.getStatDiffs(oldItem, itemIndex);
            // A two-handed weapon or crossbow also replaces the off-hand item.
            if (activeSprite.offhandSlot != -1 && (type == 3 || type == 4)) {
                diffs[0] -= atkBonus[activeSprite.offhandSlot];
                diffs[1] -= defBonus[activeSprite.offhandSlot];
                diffs[2] -= agiBonus[activeSprite.offhandSlot];
                diffs[3] -= wisBonus[activeSprite.offhandSlot];
                diffs[4] -= lukBonus[activeSprite.offhandSlot];
                diffs[5] -= vitBonus[activeSprite.offhandSlot];
            }
            int icon;
            int firstValue;
            int secondValue;
            int thirdValue;
            // Weapons compare attack, agility and luck, using icons 2, 4, 6 and diffs 0, 2, 4.
            // Others compare defense, wisdom and vitality, using icons 3, 5, 7 and diffs 1, 3, 5.
            // Example: attack 20 with a diff of 5 reads 20->25.
            if (type < 5) {
                icon = 2;
                firstValue = activeSprite.attack;
                secondValue = activeSprite.agility;
                thirdValue = activeSprite.luck;
            } else {
                icon = 3;
                firstValue = activeSprite.defense;
                secondValue = activeSprite.wisdom;
                thirdValue = activeSprite.vitality;
            }
            GameScreen.drawImageFrame(g, uiImage, icon, panelX + 5, panelY + 20, 12, 12);
            g.drawString(new StringBuffer(String.valueOf(firstValue)).append("->").append(diffs[icon - 2] + firstValue).toString(), panelX + 20, panelY + 20, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, icon + 2, panelX + 5, panelY + 35, 12, 12);
            g.drawString(new StringBuffer(String.valueOf(secondValue)).append("->").append(diffs[icon] + secondValue).toString(), panelX + 20, panelY + 35, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, icon + 4, panelX + 5, panelY + 50, 12, 12);
            g.drawString(new StringBuffer(String.valueOf(thirdValue)).append("->").append(diffs[icon + 2] + thirdValue).toString(), panelX + 20, panelY + 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawPartyInfo(Graphics g) {
        // Shows the selected stack's count and restores, and the member's HP and MP as bars and
        // numbers.
        int listX = targetX;
        int listY = 5;
        int panelX = 4;
        int panelY = targetY;
        int itemCode = itemList.items[itemList.selected];
        GameScreen.drawPanel(g, listX, listY, 48, 50, 10066363, 2237013);
        if (Player.stackCount > 0) {
            g.setColor(12303291);
            g.drawString(new StringBuffer("数量:").append(Player.stackQuantities[itemList.selected]).toString(), listX + 5, listY + 5, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 16, listX + 5, listY + 20, 12, 12);
            g.drawString(new StringBuffer("+").append(hpBonus[itemCode]).toString(), listX + 15, listY + 20, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImageFrame(g, uiImage, 15, listX + 5, listY + 35, 12, 12);
            g.drawString(new StringBuffer("+").append(mpBonus[itemCode]).toString(), listX + 15, listY + 35, Graphics.TOP | Graphics.LEFT);
        }
        itemList.drawList(g);
        GameScreen.drawPanel(g, panelX, panelY, 120, 62, 10066363, 2237013);
        g.setColor(0);
        g.drawString(activeSprite.name, 64, panelY + 5, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(activeSprite.name, 63, panelY + 4, Graphics.TOP | Graphics.HCENTER);
        if (partyLevel > 0) {
            GameScreen.drawImageFrame(g, uiImage, 19, panelX + 98 + blink, panelY + 5, 12, 12);
            GameScreen.drawImageFrame(g, uiImage, 18, panelX + 5 - blink, panelY + 5, 12, 12);
        }
        GameScreen.drawImageFrame(g, uiImage, 16, panelX + 4, panelY + 20, 12, 12);
        GameScreen.drawImageFrame(g, uiImage, 15, panelX + 4, panelY + 35, 12, 12);
        g.setColor(16711680);
        // Bars are 40 pixels wide at full, so 30 of 60 HP fills 20.
        g.fillRect(panelX + 20, panelY + 24, 40 * activeSprite.hp / activeSprite.maxHp, 4);
        g.setColor(255);
        g.fillRect(panelX + 20, panelY + 24 + 15, 40 * activeSprite.mp / activeSprite.maxMp, 4);
        g.setColor(10066363);
        g.drawRect(panelX + 20, panelY + 24, 40, 4);
        g.drawRect(panelX + 20, panelY + 24 + 15, 40, 4);
        g.setColor(16777215);
        g.drawString(new StringBuffer(String.valueOf(activeSprite.hp)).append("/").append(activeSprite.maxHp).toString(), panelX + 62, panelY + 20, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(String.valueOf(activeSprite.mp)).append("/").append(activeSprite.maxMp).toString(), panelX + 62, panelY + 35, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the price and stats of the selected entry, then the list and the gold held. buying
     * picks the label in the bottom-left corner.
     */
    private static void drawBuyMenu(Graphics g, boolean buying) {
        int x = 4;
        int y = 13;
        int goldX = 57;
        int goldY = 78;
        int index = 0;
        if (itemList.items.length > 0) {
            index = itemList.items[itemList.selected];
        }
        GameScreen.drawPanel(g, x, y, 49, 81, 10066363, 2237013);
        if (itemList.labels.length > 0) {
            byte type = equipKind[index];
            GameScreen.drawImageFrame(g, uiImage, 1, x + 5, y + 5, 12, 12);
            g.drawString(new StringBuffer().append(price[index]).toString(), x + 20, y + 5, Graphics.TOP | Graphics.LEFT);
            // Kind 8 goods show HP and MP. Kinds 5 to 7 show level, defense, wisdom and vitality,
            // and weapons show level, attack, agility and luck.
            if (type == 8) {
                GameScreen.drawImageFrame(g, uiImage, 16, x + 5, y + 20, 12, 12);
                g.drawString(new StringBuffer().append(hpBonus[index]).toString(), x + 20, y + 20, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 15, x + 5, y + 35, 12, 12);
                g.drawString(new StringBuffer().append(mpBonus[index]).toString(), x + 20, y + 35, Graphics.TOP | Graphics.LEFT);
            } else if (type >= 5 && type <= 7) {
                GameScreen.drawImageFrame(g, uiImage, 0, x + 5, y + 20, 12, 12);
                g.drawString(new StringBuffer().append(levelReq[index]).toString(), x + 20, y + 20, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 3, x + 5, y + 35, 12, 12);
                g.drawString(new StringBuffer().append(defBonus[index]).toString(), x + 20, y + 35, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 5, x + 5, y + 50, 12, 12);
                g.drawString(new StringBuffer().append(wisBonus[index]).toString(), x + 20, y + 50, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 7, x + 5, y + 65, 12, 12);
                g.drawString(new StringBuffer().append(vitBonus[index]).toString(), x + 20, y + 65, Graphics.TOP | Graphics.LEFT);
            } else if (type < 5) {
                GameScreen.drawImageFrame(g, uiImage, 0, x + 5, y + 20, 12, 12);
                g.drawString(new StringBuffer().append(levelReq[index]).toString(), x + 20, y + 20, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 2, x + 5, y + 35, 12, 12);
                g.drawString(new StringBuffer().append(atkBonus[index]).toString(), x + 20, y + 35, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 4, x + 5, y + 50, 12, 12);
                g.drawString(new StringBuffer().append(agiBonus[index]).toString(), x + 20, y + 50, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImageFrame(g, uiImage, 6, x + 5, y + 65, 12, 12);
                g.drawString(new StringBuffer().append(lukBonus[index]).toString(), x + 20, y + 65, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(12303291);
        }
        itemList.drawList(g);
        GameScreen.drawPanel(g, goldX, goldY, 67, 16, 10066363, 2237013);
        g.setColor(12303291);
        GameScreen.drawImageFrame(g, uiImage, 1, goldX + 5, goldY + 2, 12, 12);
        g.drawString(new StringBuffer().append(Player.gold).toString(), goldX + 20, goldY + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        if (buying) {
            g.drawString("购买", 5, 113, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("出售", 5, 113, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("离开", 101, 113, Graphics.TOP | Graphics.LEFT);
    }

    public static void enterBattle() {
        // Called by 'D' after 'C' has loaded a battle map whose actors are the enemies.
        partySize = partyLevel + 1;
        party = new Player[partySize];
        actionQueue = new Player[partySize];
        if (partyLevel == 0) {
            party[0] = hero;
        }
        if (partyLevel == 1) {
            // The ally and mage get their battle images here, and reloadMap drops them after the
            // fight.
            ally.setImage(GameScreen.loadCroppedImage("/sps.png", spriteRects[12]), 1);
            party[0] = hero;
            party[1] = ally;
        } else if (partyLevel == 2) {
            ally.setImage(GameScreen.loadCroppedImage("/sps.png", spriteRects[12]), 1);
            mage.setImage(GameScreen.loadCroppedImage("/sps.png", mageRect), 1);
            party[0] = hero;
            party[1] = ally;
            party[2] = mage;
        }
        hero.setDirection((byte)0);
        mage.setDirection((byte)0);
        selectedMember = 0;
        map.centerOn(party[selectedMember]);
        // Members stand on row 9, two tiles apart and centred on column 3.
        if (partySize == 1) {
            party[0].setTilePosition(map, 3, 9);
        } else if (partySize == 2) {
            party[0].setTilePosition(map, 2, 9);
            party[1].setTilePosition(map, 4, 9);
        } else if (partySize == 3) {
            party[0].setTilePosition(map, 1, 9);
            party[1].setTilePosition(map, 3, 9);
            party[2].setTilePosition(map, 5, 9);
        }
        // maxLevel (the highest enemy level, at least 1) sets the gold reward, and totalExperience
        // sets the experience pool after a win.
        maxLevel = 1;
        totalExperience = 0;
        int monsterCount = map.actors.length;
        for (int i = 0; i < monsterCount; ++i) {
            // Enemies stand on row 4 at column 4 - n + 2i, also centred on column 3: two enemies
            // take columns 2 and 4, three take 1, 3 and 5.
            map.actors[i].setTilePosition(map, 4 - monsterCount + 2 * i, 4);
            maxLevel = map.actors[i].level > maxLevel ? map.actors[i].level : maxLevel;
            totalExperience += map.actors[i].experience;
        }
        // The UI and effect sheets are loaded for the battle, and reloadMap releases them.
        uiImage = GameScreen.loadImage("/ui.png");
        effectImage = GameScreen.loadImage("/mg.png");
        rewardState = 0;
        battleResult = 0;
        blink = 0;
        menuCursor = 0;
        queueCount = 0;
        enemyIndex = 0;
        selectedMember = 0;
        // actionQueued is cleared because no member has queued an action yet. killExperience
        // collects kill credit for this fight.
        for (int i = 0; i < partySize; ++i) {
            party[i].actionQueued = false;
            party[i].killExperience = 0;
        }
        // Play starts with member selection.
        menuState = 1;
    }

    public static void drawBattle(Graphics g) {
        // Draws the overlay for the current menuState. States 6 and 7 also start each action here,
        // and runAnimation counts its frames per paint.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (menuState) {
            case 1: {
                int sx = party[selectedMember].getScreenX(map);
                int sy = party[selectedMember].getScreenY(map) - 10;
                // The PopupBox.icons cursor bobs above the selected member.
                g.drawImage(PopupBox.icons, sx, sy + blink, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawUnitBars(g, party[selectedMember]);
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
                break;
            }
            case 2: {
                int sx = party[selectedMember].getScreenX(map);
                int sy = party[selectedMember].getScreenY(map) - 10;
                // Wheel layout around the member: attack at topY, equip at midY and rest at lowY
                // in the centre column, skill on the left and item on the right at midY. The
                // chosen slot bobs, and its label shows in the bottom strip.
                int midX = sx - 6;
                int leftX = midX - 12;
                int rightX = midX + 12;
                int lowY = sy - 12;
                int midY = lowY - 12;
                int topY = lowY - 24;
                String label = null;
                GameScreen.drawPanel(g, leftX - 5, topY - 5, 45, 45, 10066363, 2237013);
                if (menuCursor == 1) {
                    label = "休    息";
                    GameScreen.drawImageFrame(g, uiImage, 3, midX, lowY + blink, 12, 12);
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 3, midX, lowY, 12, 12);
                }
                if (menuCursor == 2) {
                    label = "物    品";
                    GameScreen.drawImageFrame(g, uiImage, 22, rightX, midY + blink, 12, 12);
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 22, rightX, midY, 12, 12);
                }
                if (menuCursor == 3) {
                    label = "技    能";
                    GameScreen.drawImageFrame(g, uiImage, 15, leftX, midY + blink, 12, 12);
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 15, leftX, midY, 12, 12);
                }
                if (menuCursor == 4) {
                    label = "装    备";
                    GameScreen.drawImageFrame(g, uiImage, 13, midX, midY + blink, 12, 12);
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 13, midX, midY, 12, 12);
                }
                if (menuCursor == 0) {
                    label = "攻    击";
                    GameScreen.drawImageFrame(g, uiImage, 2, midX, topY + blink, 12, 12);
                } else {
                    GameScreen.drawImageFrame(g, uiImage, 2, midX, topY, 12, 12);
                }
                // The bottom strip uses a translucent ARGB colour through DirectGraphics, and the
                // label is drawn twice for a shadow.
                dg.setARGBColor(1342177280);
                g.fillRect(0, 113, 128, 128);
                g.setColor(16777215);
                g.drawString(label, 65, 115, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString(label, 64, 114, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
                GameScreen.drawImageFrame(g, uiImage, 20, 114, 114, 12, 12);
                break;
            }
            case 3: {
                itemList.drawList(g);
                // A panel under the list shows the selected item's HP and MP restores.
                int panelY = itemList.top + itemList.height + 4;
                GameScreen.drawPanel(g, itemList.left, panelY, itemList.width + 5, 45, 10066363, 2237013);
                if (itemList.labels.length > 0) {
                    g.setColor(16777215);
                    GameScreen.drawImageFrame(g, uiImage, 16, itemList.left + 10, panelY + 10, 12, 12);
                    g.drawString(new StringBuffer("+").append(hpBonus[itemList.items[itemList.selected]]).toString(), itemList.left + 30, panelY + 10, Graphics.TOP | Graphics.LEFT);
                    GameScreen.drawImageFrame(g, uiImage, 15, itemList.left + 10, panelY + 25, 12, 12);
                    g.drawString(new StringBuffer("+").append(mpBonus[itemList.items[itemList.selected]]).toString(), itemList.left + 30, panelY + 25, Graphics.TOP | Graphics.LEFT);
                }
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
                GameScreen.drawImageFrame(g, uiImage, 20, 114, 114, 12, 12);
                break;
            }
            case 4: {
                itemList.drawList(g);
                int panelY = itemList.top + itemList.height + 4;
                GameScreen.drawPanel(g, itemList.left, panelY, itemList.width + 5, 45, 10066363, 2237013);
                if (itemList.labels.length > 0) {
                    g.setColor(16777215);
                    // For skills the panel shows the added attack, agility and luck and the MP
                    // cost.
                    GameScreen.drawImageFrame(g, uiImage, 2, itemList.left + 5, panelY + 10, 12, 12);
                    g.drawString(new StringBuffer().append(skillAttack[itemList.items[itemList.selected]]).toString(), itemList.left + 20, panelY + 10, Graphics.TOP | Graphics.LEFT);
                    GameScreen.drawImageFrame(g, uiImage, 4, itemList.left + 45, panelY + 10, 12, 12);
                    g.drawString(new StringBuffer().append(skillAgility[itemList.items[itemList.selected]]).toString(), itemList.left + 60, panelY + 10, Graphics.TOP | Graphics.LEFT);
                    GameScreen.drawImageFrame(g, uiImage, 6, itemList.left + 5, panelY + 25, 12, 12);
                    g.drawString(new StringBuffer().append(skillLuck[itemList.items[itemList.selected]]).toString(), itemList.left + 20, panelY + 25, Graphics.TOP | Graphics.LEFT);
                    GameScreen.drawImageFrame(g, uiImage, 15, itemList.left + 45, panelY + 25, 12, 12);
                    g.drawString(new StringBuffer("-").append(skillMpCost[itemList.items[itemList.selected]]).toString(), itemList.left + 60, panelY + 25, Graphics.TOP | Graphics.LEFT);
                }
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
                GameScreen.drawImageFrame(g, uiImage, 20, 114, 114, 12, 12);
                break;
            }
            case 5: {
                int sx = map.actors[enemyIndex].getScreenX(map);
                int sy = map.actors[enemyIndex].getScreenY(map) - 10;
                g.drawImage(PopupBox.icons, sx, sy + blink, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
                GameScreen.drawImageFrame(g, uiImage, 20, 114, 114, 12, 12);
                break;
            }
            case 6: {
                if (needsRefresh) {
                    // selectAnimation has to run before applyEffect. For skills it sets animId,
                    // and applyEffect reads skillArea, skillMpCost and the skill stats through
                    // animId. In the other order a skill would use the animId left by the previous
                    // action. Damage lands here, at the start of the animation, and the numbers
                    // only appear later.
                    GameScreen.selectAnimation(actionQueue[selectedMember]);
                    GameScreen.applyEffect(actionQueue[selectedMember], true);
                    needsRefresh = false;
                    frameCounter = 0;
                }
                GameScreen.runAnimation(animId, g, map, actionQueue[selectedMember], actionQueue[selectedMember].target);
                break;
            }
            case 7: {
                if (needsRefresh) {
                    // The enemy picks its action and target, then the same apply and animate steps
                    // as for the party follow.
                    GameScreen.aiAction(map.actors[enemyIndex]);
                    GameScreen.selectAnimation(map.actors[enemyIndex]);
                    GameScreen.applyEffect(map.actors[enemyIndex], false);
                    needsRefresh = false;
                    frameCounter = 0;
                }
                GameScreen.runAnimation(animId, g, map, map.actors[enemyIndex], map.actors[enemyIndex].target);
                break;
            }
            case 9: {
                int sx = party[targetMember].getScreenX(map);
                int sy = party[targetMember].getScreenY(map) - 10;
                // Picking an item's recipient shows a cursor over the member, their bars and a
                // panel with the item's name and restores.
                g.drawImage(PopupBox.icons, sx, sy + blink, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawUnitBars(g, party[targetMember]);
                int boxX = 34;
                int boxY = 20;
                GameScreen.drawPanel(g, boxX, boxY, 60, 45, 10066363, 2237013);
                g.setColor(16777215);
                g.drawString(equipNames[itemList.items[itemList.selected]], boxX + 30, boxY + 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString(new StringBuffer("生命+").append(hpBonus[itemList.items[itemList.selected]]).toString(), boxX + 30, boxY + 18, Graphics.TOP | Graphics.HCENTER);
                g.drawString(new StringBuffer("魔法+").append(mpBonus[itemList.items[itemList.selected]]).toString(), boxX + 30, boxY + 31, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImageFrame(g, uiImage, 21, 2, 114, 12, 12);
                GameScreen.drawImageFrame(g, uiImage, 20, 114, 114, 12, 12);
                break;
            }
            case 10: {
                itemList.drawList(g);
                break;
            }
        }
    }

    private static void selectAnimation(Sprite s) {
        // Maps an action code to animId: 0 melee gives 100, 1 rest gives 101, 1000 to 1999 (an
        // item) give 102, and 2000 and up give the skill number.
        if (s.action == 0) {
            animId = 100;
        } else if (s.action == 1) {
            animId = 101;
        } else if (s.action < 2000) {
            animId = 102;
        } else if (s.action >= 2000) {
            animId = s.action - 2000;
        }
    }

    private static void applyEffect(Sprite source, boolean isEnemy) {
        if (source.action == 0) {
            // Basic attack: each stat difference is floored at 0 and the sum is scaled by 3/5.
            // Example: attack 20 against defense 8 gives 12, agility 6 against wisdom 9 gives 0,
            // luck 5 against vitality 2 gives 3, and 15 * 3 / 5 = 9.
            int a = source.attack - source.target.defense;
            if (a < 0) {
                a = 0;
            }
            int b = source.agility - source.target.wisdom;
            if (b < 0) {
                b = 0;
            }
            int c = source.luck - source.target.vitality;
            if (c < 0) {
                c = 0;
            }
            int total = (a + b + c) * 3 / 5;
            if (total <= 0) {
                // No damage becomes a random 1 or 2, so every hit does some damage.
                total = Math.abs(new Random().nextInt() % 2) + 1;
            }
            // lastDamage keeps the damage for the floating number that runAnimation draws.
            source.target.lastDamage = total;
            source.target.hp -= total;
            if (source.target.hp <= 0) {
                // Kill credit: the victim's experience value goes to the attacker's killExperience,
                // which is added to that member's experience share after a win.
                source.killExperience += source.target.experience;
            }
        } else if (source.action == 1) {
            // Rest restores 2 plus a fifth of max MP, capped at the maximum: a maximum of 30 gives
            // 8.
            source.mp += 2 + source.maxMp / 5;
            if (source.mp > source.maxMp) {
                source.mp = source.maxMp;
            }
        } else if (source.action < 2000) {
            // Items call useItem on the target with the item number.
            int itemIdx = source.action - 1000;
            source.target.useItem(itemIdx);
        } else if (source.action >= 2000) {
            // Skills flagged in skillArea hit every unit on the opposing side; all other
            // skills hit source.target only. MP is spent once per cast either way.
            if (skillArea[animId]) {
                source.mp -= skillMpCost[animId];
                int count;
                // isEnemy is true when a party member acts, so its area skills hit every map
                // actor; false means an enemy acted and the whole party is hit.
                if (isEnemy) {
                    count = map.actors.length;
                } else {
                    count = partySize;
                }
                for (int i = 0; i < count; ++i) {
                    Sprite victim;
                    if (isEnemy) {
                        victim = map.actors[i];
                    } else {
                        victim = party[i];
                    }
                    // Skill damage adds the skill's stats to the caster's and has no 3/5 scaling.
                    int a = source.attack + skillAttack[animId] - victim.defense;
                    if (a < 0) {
                        a = 0;
                    }
                    int b = source.agility + skillAgility[animId] - victim.wisdom;
                    if (b < 0) {
                        b = 0;
                    }
                    int c = source.luck + skillLuck[animId] - victim.vitality;
                    if (c < 0) {
                        c = 0;
                    }
                    int total = a + b + c;
                    if (total <= 0) {
                        total = Math.abs(new Random().nextInt() % 2) + 1;
                    }
                    victim.lastDamage = total;
                    victim.hp -= total;
                    if (victim.hp <= 0) {
                        source.killExperience += victim.experience;
                    }
                }
                return;
            }
            source.mp -= skillMpCost[animId];
            // A single-target skill uses the same formula against source.target. Example: attack
            // 20 plus skill attack 10 against defense 8 gives 22 from that term.
            int d = source.attack + skillAttack[animId] - source.target.defense;
            if (d < 0) {
                d = 0;
            }
            int e = source.agility + skillAgility[animId] - source.target.wisdom;
            if (e < 0) {
                e = 0;
            }
            int f = source.luck + skillLuck[animId] - source.target.vitality;
            if (f < 0) {
                f = 0;
            }
            int total = d + e + f;
            if (total <= 0) {
                total = Math.abs(new Random().nextInt() % 2) + 1;
            }
            source.target.lastDamage = total;
            source.target.hp -= total;
            if (source.target.hp <= 0) {
                source.killExperience += source.target.experience;
            }
        }
    }

    private static void checkWin() {
        // Dead enemies leave the map first, and an empty actor list is a win.
        map.removeDead();
        enemyIndex = 0;
        if (map.actors.length == 0) {
            battleResult = 1;
        }
    }

    private static void removeDead() {
        // Dead members are kept at 1 HP and taken out of the battle party, which is then packed.
        // Example: with three members and the second dead, party becomes the first and third, and
        // partySize becomes 2.
        int newCount = 0;
        for (int i = 0; i < party.length; ++i) {
            if (party[i].hp <= 0) {
                party[i].hp = 1;
                party[i] = null;
                --partySize;
            }
        }
        Player[] newParty = new Player[partySize];
        for (int i = 0; i < party.length; ++i) {
            if (party[i] != null) {
                newParty[newCount] = party[i];
                ++newCount;
            }
        }
        party = newParty;
        newParty = null;
        // A party with no members left is a loss.
        if (party.length == 0) {
            battleResult = 2;
        }
    }

    private static void aiAction(Sprite s) {
        // The default is a basic attack on a random living member.
        Random r = new Random();
        s.action = 0;
        s.target = party[Math.abs(r.nextInt() % partySize)];
        // The levels are tested from the highest down, so each enemy takes the skills of its own
        // band.
        if (s.level > 60) {
            // Above level 60 the enemy uses skill 6 unless a roll picks 4, 13 or 21.
            s.action = 2006;
            if (r.nextInt() % 5 == 1) {
                s.action = 2004;
            } else if (r.nextInt() % 5 == 2) {
                s.action = 2013;
            } else if (r.nextInt() % 5 == 3) {
                s.action = 2021;
            }
        } else if (s.level > 15) {
            // Above level 15 it uses skill 3 or 8, or otherwise a plain attack.
            if (r.nextInt() % 2 == 1) {
                s.action = 2003;
            } else if (r.nextInt() % 2 == 1) {
                s.action = 2008;
            }
        } else if (s.level > 5) {
            // The same sign rule applies: % 2 == 1 holds about a quarter of the time. Above level
            // 5 an enemy uses skill 0 about 1/4 of the time, skill 5 about 3/16 of the time, and
            // otherwise a basic attack.
            if (r.nextInt() % 2 == 1) {
                s.action = 2000;
            } else if (r.nextInt() % 2 == 1) {
                s.action = 2005;
            }
        }
        // Below 2 HP an enemy may use item 31 on itself instead, as action 1031.
        if (s.hp < 2 && r.nextInt() % 3 == 1) {
            s.action = 1031;
            s.target = s;
        }
    }

    private static void drawUnitBars(Graphics g, Sprite s) {
        // Bars 20 pixels wide above the unit, so 15 of 60 HP fills 5. The totals also show in the
        // bottom strip.
        int barX = s.getScreenX(map) - 10;
        int barY = s.getScreenY(map) - 20;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setColor(16711680);
        g.fillRect(barX, barY, 20 * s.hp / s.maxHp, 4);
        g.setColor(255);
        g.fillRect(barX, barY + 6, 20 * s.mp / s.maxMp, 4);
        g.setColor(0);
        g.drawRect(barX, barY, 20, 4);
        g.drawRect(barX, barY + 6, 20, 4);
        dg.setARGBColor(1342177280);
        g.fillRect(0, 113, 128, 128);
        String msg = new StringBuffer("血:").append(s.hp).append("/").append(s.maxHp).append(" 魔:").append(s.mp).append("/").append(s.maxMp).toString();
        g.setColor(16777215);
        g.drawString(msg, 65, 115, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.drawString(msg, 64, 114, Graphics.TOP | Graphics.HCENTER);
    }

    public static void reloadMap() {
        // Runs after a battle through 'E'. Battle images, lists and targets are released and the
        // collector runs before the field map is rebuilt, so the memory is free first.
        map = null;
        hero.target = null;
        ally.target = null;
        mage.target = null;
        ally.image = null;
        mage.image = null;
        uiImage = null;
        effectImage = null;
        itemList.labels = null;
        itemList.items = null;
        System.gc();
        // The sprite talked to before the fight leaves the field map.
        nextMap.removeActor(target);
        nextMap.reload();
        map = nextMap;
        nextMap = null;
        hero.setImage(GameScreen.loadCroppedImage("/sps.png", heroRect), 8);
        // 'D' set targetX, targetY and scriptId to the hero's position and facing before the
        // battle.
        hero.pixelX = targetX;
        hero.pixelY = targetY;
        hero.setDirection(hero.scriptId);
        map.centerOn(hero);
    }

    public static boolean isKeyHeld(int key) {
        // True when the key's bit was pressed since the previous frame.
        if ((keysHeld & key) != 0) {
            return true;
        }
        return false;
    }

    // Maps key codes to bits of the key mask read by isKeyHeld.
    public void keyPressed(int keyCode) {
        // Soft keys -6 and -7 give 65536 and 131072. Direction keys -1 to -4 give 4096, 8192,
        // 16384 and 32768. Digits 2, 6, 4, 8 and 5 give 4, 64, 16, 256 and 32, and other keys add
        // nothing.
        int mask = 0;
        switch (keyCode) {
            case -6: {
                mask = 65536;
                break;
            }
            case -7: {
                mask = 131072;
                break;
            }
            case -1: {
                mask = 4096;
                break;
            }
            case -2: {
                mask = 8192;
                break;
            }
            case -3: {
                mask = 16384;
                break;
            }
            case -4: {
                mask = 32768;
                break;
            }
            case 50: {
                mask = 4;
                break;
            }
            case 54: {
                mask = 64;
                break;
            }
            case 52: {
                mask = 16;
                break;
            }
            case 56: {
                mask = 256;
                break;
            }
            case 53: {
                mask = 32;
            }
        }
        keysPressed |= mask;
        // The digits 2, 8, 4 and 6 also count as up, down, left and right for walking.
        if (keyCode == -1 || keyCode == 50) {
            upHeld = true;
        }
        if (keyCode == -2 || keyCode == 56) {
            downHeld = true;
        }
        if (keyCode == -3 || keyCode == 52) {
            leftHeld = true;
        }
        if (keyCode == -4 || keyCode == 54) {
            rightHeld = true;
        }
    }

    public void keyReleased(int keyCode) {
        // Clears only the walking flags. Mask bits need no release because run clears them every
        // frame.
        if (keyCode == -1 || keyCode == 50) {
            upHeld = false;
        }
        if (keyCode == -2 || keyCode == 56) {
            downHeld = false;
        }
        if (keyCode == -3 || keyCode == 52) {
            leftHeld = false;
        }
        if (keyCode == -4 || keyCode == 54) {
            rightHeld = false;
        }
    }

    public static Image loadImage(String path) {
        try {
            // Returns null when the image cannot be created.
            return Image.createImage(path);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Image loadCroppedImage(String path, int[] rect) {
        Image src = GameScreen.loadImage(path);
        // A transparent image of the region's size (ARGB 0) receives the sheet drawn at -x, -y, so
        // the region lands at the origin. Example: {43, 24, 13, 24} yields a 13 by 24 image taken
        // from that spot.
        Image crop = DirectUtils.createImage(rect[2], rect[3], 0);
        Graphics g = crop.getGraphics();
        g.drawImage(src, -rect[0], -rect[1], Graphics.TOP | Graphics.LEFT);
        src = null;
        return crop;
    }

    public static Image cropImage(Image source, int[] rect) {
        // Same as loadCroppedImage, but from an image that is already loaded.
        Image crop = DirectUtils.createImage(rect[2], rect[3], 0);
        Graphics g = crop.getGraphics();
        g.drawImage(source, -rect[0], -rect[1], Graphics.TOP | Graphics.LEFT);
        return crop;
    }

    public static void drawImageClip(Graphics g, Image img, int x, int y, int ox, int oy, int w, int h) {
        // Draws only the w by h area at (ox, oy) of img, placed at screen (x, y). Translating by
        // -ox, -oy moves that area onto (x, y), and the clip limits drawing to it. The translation
        // and a full 128 by 128 clip are restored afterwards.
        g.translate(-ox, -oy);
        g.setClip(x + ox, y + oy, w, h);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.translate(ox, oy);
        g.setClip(0, 0, 128, 128);
    }

    public static void drawImageFrame(Graphics g, Image img, int frameIdx, int x, int y, int w, int h) {
        // For a strip of frames w pixels wide, frame k's columns k*w to k*w + w - 1 are drawn at
        // (x, y). Example: frame 3 of a 12-wide strip uses columns 36 to 47.
        g.translate(-w * frameIdx, 0);
        g.setClip(x + w * frameIdx, y, w, h);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.translate(w * frameIdx, 0);
        g.setClip(0, 0, 128, 128);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        // Fills with c2, outlines in c1, then draws two inner outlines whose channels each move a
        // further third of (c2 - c1) away from c2. Example: red 150 in c1 and red 30 in c2 give
        // red 190, then 230.
        int c1r = (c1 & 0xFF0000) >> 16;
        int c1g = (c1 & 0xFF00) >> 8;
        int c1b = c1 & 0xFF;
        int rInc = (((c2 & 0xFF0000) >> 16) - c1r) / 3;
        int gInc = (((c2 & 0xFF00) >> 8) - c1g) / 3;
        int bInc = ((c2 & 0xFF) - c1b) / 3;
        g.setColor(c2);
        g.fillRect(x, y, w, h);
        g.setColor(c1);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(c1r - rInc, c1g - gInc, c1b - bInc);
        g.drawRect(x, y, w, h);
        g.setColor(c1r - rInc * 2, c1g - gInc * 2, c1b - bInc * 2);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    private static void showMessage(String text) {
        // Callers set msgReturnState right after this call to name the state to resume.
        messageBox.wrapText(text);
        state = 8;
    }

    private static void showMessages(String[] lines) {
        // Like showMessage, but the lines are used as given, without wrapping.
        messageBox.setLines(lines);
        state = 8;
    }

    public static void drawFade(Graphics g) {
        // Called once per paint while fading. A fade-in with step 50 draws alpha 205, 155, 105, 55
        // and 5, then reaches -45 and ends. A fade-out rises by the step, clamps at 255 and keeps
        // drawing black, so the screen stays dark until a later fade-in.
        if (fadeMode == 0) {
            fadeAlpha -= fadeStep;
            if (fadeAlpha < 0) {
                fading = false;
            } else {
                DirectUtils.getDirectGraphics(g).setARGBColor(fadeAlpha << 24);
                g.fillRect(0, 0, 128, 128);
            }
        } else if (fadeMode == 1) {
            fadeAlpha += fadeStep;
            if (fadeAlpha > 255) {
                fadeAlpha = 255;
            }
            DirectUtils.getDirectGraphics(g).setARGBColor(fadeAlpha << 24);
            g.fillRect(0, 0, 128, 128);
        }
    }

    private static void equipItem(Player p, int goTo) {
        // Does nothing when the inventory is empty.
        if (Player.inventoryCount <= 0) {
            return;
        }
        String msg;
        int item = itemList.items[itemList.selected];
        byte type = equipKind[item];
        int oldItem;
        int oldItem2 = -1;
        // oldItem is what the new item displaces, for the message. Kinds 3 and 4 take the weapon
        // slot and also displace the off-hand, and an off-hand item displaces a kind 3 or 4
        // weapon.
        if (type < 3) {
            oldItem = p.weaponSlot;
        } else if (type < 5) {
            oldItem = p.weaponSlot;
            if (oldItem == -1) {
                oldItem = p.offhandSlot;
            } else {
                oldItem2 = p.offhandSlot;
            }
        } else if (type == 5) {
            oldItem = p.armorSlot;
        } else if (type == 6) {
            oldItem = p.accessorySlot;
        } else {
            oldItem = p.offhandSlot;
            if (p.weaponSlot != -1 && (equipKind[p.weaponSlot] == 3 || equipKind[p.weaponSlot] == 4)) {
                if (oldItem == -1) {
                    oldItem = p.weaponSlot;
                } else {
                    oldItem2 = p.weaponSlot;
                }
            }
        }
        // Equipping an item already worn only shows a message. Otherwise levelReq is compared with
        // p.level.
        if (oldItem != item) {
            if (levelReq[item] <= p.level) {
                // p.equip takes the list position. The list is rebuilt because equipping changes
                // the inventory, and the cursor is kept when the count did not change.
                int stackPos = itemList.selected;
                int cursorPos = itemList.cursorRow;
                int scrollPos = itemList.scrollOffset;
                int inventoryLen = Player.inventoryCount;
                p.equip(stackPos);
                itemList.setItems(Player.getInventoryNames(), Player.inventory, 3);
                itemList.width = 62;
                if (Player.inventoryCount == inventoryLen && stackPos < itemList.labels.length) {
                    itemList.selected = stackPos;
                    itemList.cursorRow = cursorPos;
                    itemList.scrollOffset = scrollPos;
                }
                msg = new StringBuffer("装备").append(equipNames[item]).toString();
                if (oldItem != -1) {
                    msg = new StringBuffer(String.valueOf(msg)).append("  卸下").append(equipNames[oldItem]).toString();
                }
                if (oldItem2 != -1) {
                    msg = new StringBuffer(String.valueOf(msg)).append("和").append(equipNames[oldItem2]).toString();
                }
            } else {
                msg = new StringBuffer(String.valueOf(equipNames[item])).append("需要等级").append(levelReq[item]).toString();
            }
        } else {
            msg = new StringBuffer("已经装备了").append(equipNames[item]).toString();
        }
        GameScreen.showMessage(msg);
        // goTo is the state the message returns to: 5 from the main menu, 7 from battle.
        msgReturnState = goTo;
    }

    public static void openItemMenu(int menuType) {
        // Shop lists are fixed ranges of the item table: type 1 shows items 0 to 16 and type 2
        // items 17 to 33. Any other type passes null lists to setItems.
        itemList.left = 57;
        itemList.top = 13;
        String[] labels = null;
        int[] indices = null;
        int cnt = 0;
        if (menuType == 1) {
            labels = new String[17];
            indices = new int[17];
            for (int i = 0; i < 17; ++i) {
                labels[i] = equipNames[cnt + i];
                indices[i] = cnt + i;
            }
        } else if (menuType == 2) {
            labels = new String[17];
            indices = new int[17];
            cnt = 17;
            for (int i = 0; i < 17; ++i) {
                labels[i] = equipNames[cnt + i];
                indices[i] = cnt + i;
            }
        }
        itemList.setItems(labels, indices, 4);
        uiImage = GameScreen.loadImage("/ui.png");
    }

    public static void openSellMenu() {
        // The sell list is the player's inventory, 62 pixels wide.
        itemList.left = 57;
        itemList.top = 13;
        itemList.setItems(Player.getInventoryNames(), Player.inventory, 4);
        itemList.width = 62;
        uiImage = GameScreen.loadImage("/ui.png");
    }

    public static void returnToTitle() {
        // Drops the map, menus, party and weather, rebuilds the title menu the same way the splash
        // does, and clears gameOver.
        map = null;
        mainMenu = null;
        confirmBox = null;
        hero = null;
        mage = null;
        ally = null;
        GameScreen.setWeatherEffect(false);
        System.gc();
        titleMenu = new PopupBox(null, new String[]{"新的游戏", "读取存档", "游戏帮助", "关于游戏", "离开游戏"}, 0);
        titleMenu.top = 44;
        state = 4;
        int[] rect = new int[]{0, 113, 106, 38};
        titleImage = GameScreen.loadCroppedImage("/lgs.png", rect);
        if (uiImage == null) {
            uiImage = GameScreen.loadImage("/ui.png");
        }
        gameOver = false;
    }

    public static void setWeatherEffect(boolean doRain) {
        // true builds particle profile 1; false removes the layer.
        if (doRain) {
            weatherEffect = GameScreen.createParticles(1);
        } else {
            weatherEffect = null;
        }
    }

    // Integer square root.
    public static int isqrt(int n) {
        // Floor square root found one bit at a time, starting from bit 2^20, for n from 0 to
        // 4194303 (below 4^11). Example: isqrt(110) is 10 and isqrt(29) is 5.
        int g = 0;
        int b = 1048576;
        while (b != 0) {
            int temp = g + b;
            g >>= 1;
            if (temp <= n) {
                n -= temp;
                g += b;
            }
            b >>= 2;
        }
        return g;
    }

    // Reads a packed resource file: a table of names, offsets and lengths, followed by the data blocks.
    public static void loadTable(String filename) {
        InputStream in;
        int[] posVal = null;
        int[] lenVal = null;
        try {
            in = filename.getClass().getResourceAsStream(filename);
            DataInputStream din = new DataInputStream(in);
            // Header: a count byte, then for each entry a name-length byte, the name, a signed
            // short offset from the start of the file and a signed short length. Offsets and
            // lengths must therefore stay below 32768.
            tableCount = din.readByte();
            tableNames = new String[tableCount];
            tableData = new byte[tableCount][];
            posVal = new int[tableCount];
            lenVal = new int[tableCount];
            byte[] data = null;
            for (int i = 0; i < tableCount; ++i) {
                data = new byte[din.readByte()];
                din.readFully(data);
                tableNames[i] = new String(data);
                posVal[i] = din.readShort();
                lenVal[i] = din.readShort();
            }
            din.close();
        }
        catch (Exception e) {
        }
        in = filename.getClass().getResourceAsStream(filename);
        try {
            DataInputStream din = new DataInputStream(in);
            // The second pass reopens the file, skips to the first entry's offset and reads every
            // block back to back, so blocks must be stored one after another in header order. A
            // failure in either pass is caught, and any block not yet read stays null.
            din.skipBytes(posVal[0]);
            for (int i = 0; i < tableCount; ++i) {
                tableData[i] = new byte[lenVal[i]];
                din.readFully(tableData[i], 0, lenVal[i]);
            }
            din.close();
        }
        catch (Exception e) {
        }
    }

    public static byte[] findResource(String name) {
        // Linear search by exact name; null when the name is absent.
        int i = 0;
        while (i < tableCount && !tableNames[i].equals(name)) {
            ++i;
        }
        if (i < tableCount) {
            return tableData[i];
        }
        return null;
    }

    public static byte[] loadResource(String filename, String name) {
        InputStream in;
        // Reads the same header format as loadTable, then reopens the file and reads only the
        // named block from its own offset. Returns null when the name is missing or the read
        // fails.
        byte[] result = null;
        byte fileCnt = 0;
        String[] nameDat = null;
        int[] posVal = null;
        int[] lenVal = null;
        try {
            in = filename.getClass().getResourceAsStream(filename);
            DataInputStream din = new DataInputStream(in);
            fileCnt = din.readByte();
            nameDat = new String[fileCnt];
            posVal = new int[fileCnt];
            lenVal = new int[fileCnt];
            byte[] data = null;
            for (int i = 0; i < fileCnt; ++i) {
                data = new byte[din.readByte()];
                din.readFully(data);
                nameDat[i] = new String(data);
                posVal[i] = din.readShort();
                lenVal[i] = din.readShort();
            }
            din.close();
        }
        catch (Exception e) {
        }
        for (int i = 0; i < fileCnt; ++i) {
            if (!nameDat[i].equals(name)) continue;
            try {
                in = filename.getClass().getResourceAsStream(filename);
                result = new byte[lenVal[i]];
                DataInputStream din = new DataInputStream(in);
                din.skipBytes(posVal[i]);
                din.readFully(result, 0, lenVal[i]);
                din.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        return result;
    }

    public static void repaintNow() {
        // Lets static code force a paint and wait for it.
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void allocSkills(int number) {
        // Replaces each skill table with a new one of the given size, so earlier skills are lost.
        skillType = new byte[number];
        skillNames = new String[number];
        skillAttack = new short[number];
        skillAgility = new short[number];
        skillLuck = new short[number];
        skillMpCost = new short[number];
        skillArea = new boolean[number];
    }

    /**
     * The argument order differs from the field order: luck comes before agility. area 1 sets the
     * flag and nothing here clears it, so 'O' must come before 'P'.
     */
    public static void setSkill(int index, byte type, String displayName, short attack, short luck, short agility, short mpCost, short area) {
        skillType[index] = type;
        skillNames[index] = displayName;
        skillAttack[index] = attack;
        skillLuck[index] = luck;
        skillAgility[index] = agility;
        skillMpCost[index] = mpCost;
        if (area == 1) {
            skillArea[index] = true;
        }
    }

    public static void runAnimation(int animCode, Graphics g, TileMap map, Sprite source, Sprite target) {
        // Called on every paint during menuStates 6 and 7. frameCounter is its clock and goes back
        // to 0 on the last frame.
        if (effectImage == null) {
            return;
        }
        if (frameCounter == 0) {
            // Frame 0 resets the settings and saves the source's position.
            effectSubtype = 0;
            shakeScreen = false;
            effectMode = 0;
            effectEnd = 2;
            savedX = source.pixelX;
            savedY = source.pixelY;
            // Skill casters are lifted 1000 fixed-point units, about 4 pixels, for the animation.
            if (animCode != 100 && animCode != 101 && animCode != 102) {
                source.pixelY -= 1000;
            }
            // effectVariant picks the hit puff: 2 when the skill has only skillLuck, 1 when it
            // has only skillAgility, 0 otherwise. createEffect maps 0, 1 and 2 to effectFrames 11,
            // 10 and 9.
            if (animCode < 100) {
                if (skillLuck[animCode] > 0 && skillAgility[animCode] == 0) {
                    effectVariant = 2;
                } else if (skillAgility[animCode] > 0 && skillLuck[animCode] == 0) {
                    effectVariant = 1;
                } else {
                    effectVariant = 0;
                }
                // Defaults for skills: the projectile arrives at frame 8 and the animation ends at
                // 20.
                effectEnd = 8;
                effectLength = 20;
                effectFollow = false;
                Random r = new Random();
                // Each skill sets its look. effectMode 1 gives a projectile from
                // effectFrames[effectType]. Skills 1, 2 and 7 spawn particle bursts instead, and
                // 9, 13, 17, 21 and 25 set a background profile and run for 30 frames.
                switch (animCode) {
                    case 0: {
                        effectMode = 1;
                        effectType = 2;
                        break;
                    }
                    case 1: {
                        effectEnd = 5;
                        effectParts = new ParticleSystem[4];
                        // Skill 1 places four bursts about the target's feet, at random offsets of
                        // up to 14 pixels across and 9 up or down.
                        int sx = target.getScreenX(map);
                        int sy = target.getScreenY(map) + target.frameHeight;
                        for (int i = 0; i < 4; ++i) {
                            effectParts[i] = GameScreen.createEffect(map, r.nextInt() % 15 + sx, r.nextInt() % 10 + sy, 6);
                        }
                        break;
                    }
                    case 2: {
                        effectEnd = 5;
                        effectParts = new ParticleSystem[15];
                        for (int i = 0; i < 15; ++i) {
                            // Skill 2 spreads 15 bursts across the screen width near y 40; skill 7
                            // spreads 20.
                            effectParts[i] = GameScreen.createEffect(map, Math.abs(r.nextInt() % 128), r.nextInt() % 10 + 40, 6);
                        }
                        break;
                    }
                    case 3: {
                        effectMode = 1;
                        effectType = 6;
                        effectFollow = true;
                        break;
                    }
                    case 4: {
                        effectMode = 1;
                        effectType = 6;
                        effectFollow = true;
                        effectSubtype = 1;
                        effectLength = 25;
                        break;
                    }
                    case 5: {
                        effectMode = 1;
                        effectType = 1;
                        break;
                    }
                    case 6: {
                        effectMode = 1;
                        effectType = 1;
                        effectFollow = true;
                        break;
                    }
                    case 7: {
                        effectEnd = 10;
                        effectParts = new ParticleSystem[20];
                        for (int i = 0; i < 20; ++i) {
                            effectParts[i] = GameScreen.createEffect(map, Math.abs(r.nextInt() % 128), r.nextInt() % 10 + 40, 5);
                        }
                        break;
                    }
                    case 8: {
                        effectMode = 1;
                        effectType = 7;
                        effectFollow = true;
                        break;
                    }
                    case 9: {
                        effectEnd = 20;
                        effectLength = 30;
                        effectSubtype = 2;
                        shakeScreen = true;
                        break;
                    }
                    case 10: {
                        effectMode = 1;
                        effectType = 3;
                        break;
                    }
                    case 11: {
                        effectMode = 1;
                        effectType = 3;
                        effectFollow = true;
                        break;
                    }
                    case 12: {
                        effectMode = 1;
                        effectType = 0;
                        effectFollow = true;
                        break;
                    }
                    case 13: {
                        effectEnd = 20;
                        effectLength = 30;
                        effectSubtype = 3;
                        break;
                    }
                    case 14: {
                        effectMode = 1;
                        effectType = 4;
                        break;
                    }
                    case 15: {
                        effectMode = 1;
                        effectType = 4;
                        break;
                    }
                    case 16: {
                        effectMode = 1;
                        effectType = 4;
                        effectFollow = true;
                        break;
                    }
                    case 17: {
                        effectEnd = 20;
                        effectLength = 30;
                        effectSubtype = 4;
                        break;
                    }
                    case 18: {
                        effectMode = 1;
                        effectType = 15;
                        break;
                    }
                    case 19: {
                        effectMode = 1;
                        effectType = 15;
                        effectFollow = true;
                        break;
                    }
                    case 20: {
                        effectMode = 2;
                        effectType = 15;
                        effectFollow = true;
                        break;
                    }
                    case 21: {
                        effectEnd = 20;
                        effectLength = 30;
                        effectSubtype = 5;
                        break;
                    }
                    case 22: {
                        effectMode = 1;
                        effectType = 5;
                        break;
                    }
                    case 23: {
                        effectMode = 1;
                        effectType = 5;
                        effectFollow = true;
                        break;
                    }
                    case 24: {
                        effectMode = 1;
                        effectType = 5;
                        effectFollow = true;
                        break;
                    }
                    case 25: {
                        effectEnd = 20;
                        effectLength = 30;
                        effectSubtype = 6;
                        break;
                    }
                }
                // A positive effectSubtype builds the background layer with createParticles.
                // Subtypes 2, 3 and 5 also reserve 30 slots that later frames fill with bursts.
                if (effectSubtype > 0) {
                    bgEffect = GameScreen.createParticles(effectSubtype);
                    if (effectSubtype == 2 || effectSubtype == 5 || effectSubtype == 3) {
                        effectParts = new ParticleSystem[30];
                    }
                }
            } else if (animCode == 101) {
                // Rest ends after one frame, and melee and items run for 15.
                effectLength = 1;
            } else {
                effectLength = 15;
            }
        }
        if (animCode < 100) {
            // Until arrival a projectile flies toward the target, or toward every enemy when
            // target is null, as it is for a party area skill.
            if (frameCounter < effectEnd && effectMode == 1) {
                if (target == null) {
                    for (int i = 0; i < map.actors.length; ++i) {
                        GameScreen.drawProjectile(g, map, source, map.actors[i]);
                    }
                } else {
                    GameScreen.drawProjectile(g, map, source, target);
                }
            }
            // One frame before arrival, the hit puffs are made on the single target, or on every
            // enemy when target is null.
            if (frameCounter == effectEnd - 1) {
                if (target == null) {
                    effectPuffs = new ParticleSystem[map.actors.length];
                    for (int i = 0; i < map.actors.length; ++i) {
                        effectPuffs[i] = GameScreen.createEffect(map, map.actors[i], effectVariant);
                    }
                } else {
                    effectPuffs = new ParticleSystem[1];
                    effectPuffs[0] = GameScreen.createEffect(map, target, effectVariant);
                }
            }
            // Hit units jump 400 units up at frame 8 and drop back at frame 10.
            if (frameCounter == 8) {
                if (target == null) {
                    for (int i = 0; i < map.actors.length; ++i) {
                        map.actors[i].pixelY -= 400;
                    }
                } else {
                    target.pixelY -= 400;
                }
            } else if (frameCounter == 10) {
                if (target == null) {
                    for (int i = 0; i < map.actors.length; ++i) {
                        map.actors[i].pixelY += 400;
                    }
                } else {
                    target.pixelY += 400;
                }
            }
        } else if (animCode == 100) {
            if (frameCounter == 1) {
                // Melee, frame 1: the attacker moves beside the target, centred by half the width
                // difference (<< 7 multiplies by 128, half of 256). It stands 5000 units below the
                // target when the party attacks (menuState 6) and above it when an enemy does.
                source.pixelX = target.pixelX - (source.frameWidth - target.frameWidth << 7);
                if (menuState == 6) {
                    source.pixelY = target.pixelY + 5000;
                } else {
                    source.pixelY = target.pixelY - 5000;
                }
            }
            if (frameCounter == 3) {
                // Frame 3 draws the hit spark, effectFrames[0], on the target, which bobs 400 up
                // at frame 4 and back at 6.
                int hitX = target.getScreenX(map) - 6;
                int hitY = target.getScreenY(map) + 8;
                GameScreen.drawImageClip(g, effectImage, hitX - effectFrames[0][2] / 2, hitY, effectFrames[0][0], effectFrames[0][1], effectFrames[0][2], effectFrames[0][3]);
            }
            if (frameCounter == 4) {
                target.pixelY -= 400;
            } else if (frameCounter == 6) {
                target.pixelY += 400;
            }
        } else if (animCode == 102 && frameCounter == 0) {
            effectPuffs = new ParticleSystem[1];
            // Items show a puff of type 3 on the target at the start.
            effectPuffs[0] = GameScreen.createEffect(map, target, 3);
        }
        // frameCounter advances before the shared drawing below, so comparisons there with
        // effectEnd and effectLength see the new count.
        ++frameCounter;
        if (effectPuffs != null) {
            for (int i = 0; i < effectPuffs.length; ++i) {
                effectPuffs[i].draw(g);
            }
        }
        if (effectParts != null) {
            for (int i = 0; i < effectParts.length; ++i) {
                if (effectParts[i] != null) {
                    effectParts[i].draw(g);
                }
            }
        }
        // The background layer runs until effectEnd. Subtype 1 recycles particles like the
        // weather; 2 stops particles past y 30 to 44 and bursts them; 3 and 6 send particles that
        // rose above the top back to the bottom; 3 also bursts each one at effectEnd - 5; 5 bursts
        // all 30 at frame 5.
        if (effectSubtype > 0 && frameCounter <= effectEnd) {
            ParticleSystem p = bgEffect;
            p.draw(g);
            Random r = new Random();
            int j = 0;
            if (effectSubtype == 1) {
                for (; j < 60; ++j) {
                    p.accelerationX[j] = r.nextInt() % 3;
                    if (p.particleY[j] > 128) {
                        p.particleY[j] = Math.abs(r.nextInt() % 10);
                        p.velocityY[j] = Math.abs(r.nextInt() % 6) + 1;
                    }
                    if (p.particleX[j] < 0) {
                        p.particleX[j] = Math.abs(r.nextInt() % 128);
                        p.velocityX[j] = r.nextInt() % 5;
                    }
                }
            } else if (effectSubtype == 2) {
                for (; j < 30; ++j) {
                    if (p.particleY[j] > 30 + Math.abs(r.nextInt() % 15)) {
                        p.velocityY[j] = 0;
                        p.accelerationY[j] = 0;
                        p.life[j] = 0;
                        effectParts[j] = GameScreen.createEffect(map, p.particleX[j], p.particleY[j], 5);
                    }
                }
            } else if (effectSubtype == 3 || effectSubtype == 6) {
                for (; j < 30; ++j) {
                    if (p.particleY[j] < 0) {
                        p.particleY[j] = 128 - r.nextInt() % 10;
                    }
                    if (effectSubtype == 3 && frameCounter == effectEnd - 5) {
                        effectParts[j] = GameScreen.createEffect(map, p.particleX[j], p.particleY[j], 7);
                    }
                }
            } else if (effectSubtype == 5) {
                for (; j < 30; ++j) {
                    if (frameCounter == 5) {
                        effectParts[j] = GameScreen.createEffect(map, p.particleX[j], p.particleY[j], 5);
                    }
                }
            }
        }
        // Shaking moves scrollY by 256, one pixel, in alternate directions each frame.
        if (shakeScreen) {
            if (frameCounter % 2 == 1) {
                map.scrollY -= 256;
            } else {
                map.scrollY += 256;
            }
        }
        // Between arrival and the end, the damage stored in lastDamage floats up one pixel per
        // frame. At effectLength - frameCounter = 10 it sits 10 pixels lower than on the last
        // frame.
        if (frameCounter < effectLength && frameCounter > effectEnd) {
            g.setColor(16711680);
            if (animCode < 100) {
                if (target == null) {
                    for (int i = 0; i < map.actors.length; ++i) {
                        g.drawString(new StringBuffer("-").append(map.actors[i].lastDamage).toString(), map.actors[i].getScreenX(map), map.actors[i].getScreenY(map) + (effectLength - frameCounter) - 20, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.drawString(new StringBuffer("-").append(target.lastDamage).toString(), target.getScreenX(map), target.getScreenY(map) + (effectLength - frameCounter) - 20, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (animCode == 100) {
                g.drawString(new StringBuffer("-").append(target.lastDamage).toString(), target.getScreenX(map), target.getScreenY(map) + (effectLength - frameCounter) - 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Seven frames before the end, each dead target gets a death puff of type 4.
        if (frameCounter == effectLength - 7) {
            if (animCode < 100) {
                if (target == null) {
                    int deadCount = 0;
                    for (int i = 0; i < map.actors.length; ++i) {
                        if (map.actors[i].hp <= 0) {
                            ++deadCount;
                        }
                    }
                    effectPuffs = new ParticleSystem[deadCount];
                    int deadIdx = 0;
                    for (int i = 0; i < map.actors.length; ++i) {
                        if (map.actors[i].hp <= 0) {
                            effectPuffs[deadIdx] = GameScreen.createEffect(map, map.actors[i], 4);
                            ++deadIdx;
                        }
                    }
                } else if (target.hp <= 0) {
                    effectPuffs = new ParticleSystem[1];
                    effectPuffs[0] = GameScreen.createEffect(map, target, 4);
                }
            } else if (animCode == 100 && target.hp <= 0) {
                effectPuffs = new ParticleSystem[1];
                effectPuffs[0] = GameScreen.createEffect(map, target, 4);
            }
        }
        // Three frames before the end, the source returns to its saved spot.
        if (frameCounter == effectLength - 3) {
            source.pixelX = savedX;
            source.pixelY = savedY;
        }
        if (frameCounter == effectLength) {
            // The last frame frees the effect layers and tells the battle state to move on.
            effectDone = true;
            frameCounter = 0;
            effectPuffs = null;
            bgEffect = null;
            effectParts = null;
        }
    }

    private static ParticleSystem createEffect(TileMap map, Sprite source, int type) {
        // Places the effect at the sprite's screen x and at its screen y, (pixelY - scrollY) >> 8.
        // Example: pixelY 20480 with scrollY 5120 gives y 60.
        return GameScreen.createEffect(map, source.getScreenX(map), source.pixelY - map.scrollY >> 8, type);
    }

    private static ParticleSystem createEffect(TileMap map, int x, int y, int type) {
        // Builds a particle burst at (x, y). Types 0 to 3 are 30 rising images cropped from
        // effectFrames 11, 10, 9 and 8. Type 4 is 40 particles of ParticleSystem kind 2, types 5
        // and 6 are 20-particle bursts, and type 7 is a 40-particle ring.
        ParticleSystem p = null;
        Random r = new Random();
        switch (type) {
            case 0: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(effectImage, effectFrames[11]);
                for (int i = 0; i < 30; ++i) {
                    p.setParticle(i, x + r.nextInt() % 15, y + 10 - r.nextInt() % 5, 0, -Math.abs(r.nextInt() % 4), 0, 0, Math.abs(r.nextInt() % 5) + 5, 1, null);
                }
                break;
            }
            case 1: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(effectImage, effectFrames[10]);
                for (int i = 0; i < 30; ++i) {
                    p.setParticle(i, x + r.nextInt() % 15, y + 10 - r.nextInt() % 5, 0, -Math.abs(r.nextInt() % 4), 0, 0, Math.abs(r.nextInt() % 5) + 5, 1, null);
                }
                break;
            }
            case 2: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(effectImage, effectFrames[9]);
                for (int i = 0; i < 30; ++i) {
                    p.setParticle(i, x + r.nextInt() % 15, y + 10 - r.nextInt() % 5, 0, -Math.abs(r.nextInt() % 4), 0, 0, Math.abs(r.nextInt() % 5) + 5, 1, null);
                }
                break;
            }
            case 3: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(effectImage, effectFrames[8]);
                for (int i = 0; i < 30; ++i) {
                    p.setParticle(i, x + r.nextInt() % 15, y + 7 - r.nextInt() % 5, 0, -Math.abs(r.nextInt() % 4), 0, 0, Math.abs(r.nextInt() % 5) + 5, 1, null);
                }
                break;
            }
            case 4: {
                p = new ParticleSystem(40, 2);
                for (int i = 0; i < 40; ++i) {
                    p.setParticle(i, x + r.nextInt() % 15, y + 10 - r.nextInt() % 5, 0, -Math.abs(r.nextInt() % 4), 0, 0, Math.abs(r.nextInt() % 5) + 5, 1, null);
                }
                break;
            }
            case 5: {
                p = new ParticleSystem(20, 3);
                for (int i = 0; i < 20; ++i) {
                    p.setParticle(i, x, y, r.nextInt() % 5, -Math.abs(r.nextInt() % 5), 0, Math.abs(r.nextInt() % 2), 10, 3, null);
                }
                break;
            }
            case 6: {
                p = new ParticleSystem(20, 4);
                for (int i = 0; i < 20; ++i) {
                    p.setParticle(i, x, y, 0, -Math.abs(r.nextInt() % 5), 0, -Math.abs(r.nextInt() % 2), 10, 3, null);
                }
                break;
            }
            case 7: {
                p = new ParticleSystem(40, 5);
                for (int i = 0; i < 40; ++i) {
                    // Ring: dx runs from 0 to 9 (i / 4) and dy = isqrt(110 - dx * dx), so each
                    // pair lies near a circle of radius about 10, and random signs pick the
                    // quadrant. Example: dx 9 gives dy 5.
                    int dx = i / 4;
                    int dy = GameScreen.isqrt(110 - dx * dx);
                    if (Math.abs(r.nextInt() % 2) == 0) {
                        dx *= -1;
                    }
                    if (Math.abs(r.nextInt() % 2) == 1) {
                        dy *= -1;
                    }
                    p.setParticle(i, x, y, dx, dy, 0, 0, 8, 1, null);
                }
                break;
            }
        }
        return p;
    }

    public static ParticleSystem createParticles(int profile) {
        // Builds a full-screen particle layer from its own copy of /mg.png, so the weather works
        // outside battle. Profile 1 is the 60-particle weather layer; profiles 2 to 6 serve as
        // skill backgrounds.
        ParticleSystem p = null;
        Random r = new Random();
        Image sheet = GameScreen.loadImage("/mg.png");
        switch (profile) {
            case 1: {
                p = new ParticleSystem(60, 1);
                Image flake1 = GameScreen.cropImage(sheet, effectFrames[12]);
                Image flake2 = GameScreen.cropImage(sheet, effectFrames[13]);
                Image flake3 = GameScreen.cropImage(sheet, effectFrames[14]);
                Image flake = null;
                for (int i = 0; i < 60; ++i) {
                    int px = Math.abs(r.nextInt() % 128);
                    int py = Math.abs(r.nextInt() % 128);
                    // Half the particles use region 12 with a base of 5 added to a random 0 or 1,
                    // a quarter use region 13 with a base of 3, and a quarter use region 14 with a
                    // base of 0.
                    int kind = Math.abs(r.nextInt() % 4);
                    int speed;
                    if (kind != 0 && kind != 1) {
                        if (kind == 2) {
                            flake = flake2;
                            speed = 3;
                        } else {
                            flake = flake3;
                            speed = 0;
                        }
                    } else {
                        flake = flake1;
                        speed = 5;
                    }
                    p.setParticle(i, px, py, r.nextInt() % 6, Math.abs(r.nextInt() % 2) + speed, 0, 1, 100, 0, flake);
                }
                flake = null;
                flake1 = null;
                flake2 = null;
                flake3 = null;
                break;
            }
            case 2: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(sheet, effectFrames[1]);
                for (int i = 0; i < 30; ++i) {
                    p.setParticle(i, Math.abs(r.nextInt() % 128), r.nextInt() % 10, 0, 0, 0, Math.abs(r.nextInt() % 3) + 2, 25, 1, null);
                }
                break;
            }
            case 3: {
                p = new ParticleSystem(40, 3);
                for (int i = 0; i < 40; ++i) {
                    p.setParticle(i, Math.abs(r.nextInt() % 128), Math.abs(r.nextInt() % 128), r.nextInt() % 5, -10, 0, 0, 25, 0, null);
                }
                break;
            }
            case 4: {
                p = new ParticleSystem(40, 4);
                for (int i = 0; i < 40; ++i) {
                    p.setParticle(i, Math.abs(r.nextInt() % 128), Math.abs(r.nextInt() % 128), r.nextInt() % 5, -10, 0, 0, 25, 0, null);
                }
                break;
            }
            case 5: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(sheet, effectFrames[0]);
                int spinX = 64;
                int spinY = 64;
                for (int i = 0; i < 30; ++i) {
                    // Profile 5: dx runs from 1 to 10 ((i + 3) / 3) and dy = isqrt(120 - dx * dx),
                    // a ring of radius about 11 around the screen centre.
                    int dx = (i + 3) / 3;
                    int dy = GameScreen.isqrt(120 - dx * dx);
                    if (Math.abs(r.nextInt() % 2) == 0) {
                        dx *= -1;
                    }
                    if (Math.abs(r.nextInt() % 2) == 1) {
                        dy *= -1;
                    }
                    p.setParticle(i, spinX, spinY, dx, dy, 0, 0, 15, 1, null);
                }
                break;
            }
            case 6: {
                p = new ParticleSystem(30, 0);
                p.image = GameScreen.cropImage(sheet, effectFrames[5]);
                for (int i = 0; i < 30; ++i) {
                    p.setParticle(i, Math.abs(r.nextInt() % 128), Math.abs(r.nextInt() % 128), 0, -10, 0, 0, 25, 1, null);
                }
                break;
            }
        }
        sheet = null;
        return p;
    }

    private static void drawProjectile(Graphics g, TileMap map, Sprite source, Sprite target) {
        // Moves an image from source to target in effectEnd equal steps, so at frame k it sits k
        // steps from the source. Example: x from 100 to 40 with effectEnd 8 steps by 7, so frame 4
        // is at 72.
        int x1 = source.getScreenX(map);
        int y1 = source.getScreenY(map);
        int x2 = target.getScreenX(map);
        int y2 = target.getScreenY(map);
        int dx = (x1 - x2) / effectEnd;
        int dy = (y1 - y2) / effectEnd;
        // With effectFollow, while the image is still more than 5 pixels below the target, one or
        // two more copies are drawn a step further on, forming a trail.
        if (effectFollow) {
            int limitY = target.getScreenY(map) + 5;
            int x = source.getScreenX(map) - dx * frameCounter;
            int y = source.getScreenY(map) - dy * frameCounter;
            GameScreen.drawImageClip(g, effectImage, x - effectFrames[effectType][2] / 2, y, effectFrames[effectType][0], effectFrames[effectType][1], effectFrames[effectType][2], effectFrames[effectType][3]);
            if (y > limitY) {
                x -= dx;
                y -= dy;
                GameScreen.drawImageClip(g, effectImage, x - effectFrames[effectType][2] / 2, y, effectFrames[effectType][0], effectFrames[effectType][1], effectFrames[effectType][2], effectFrames[effectType][3]);
            }
            if (y > limitY) {
                GameScreen.drawImageClip(g, effectImage, x - dx - effectFrames[effectType][2] / 2, y - dy, effectFrames[effectType][0], effectFrames[effectType][1], effectFrames[effectType][2], effectFrames[effectType][3]);
            }
        } else {
            int x = source.getScreenX(map) - dx * frameCounter;
            int y = source.getScreenY(map) - dy * frameCounter;
            GameScreen.drawImageClip(g, effectImage, x - effectFrames[effectType][2] / 2, y, effectFrames[effectType][0], effectFrames[effectType][1], effectFrames[effectType][2], effectFrames[effectType][3]);
        }
    }

    public static void allocEquipment(int number) {
        // Replaces each item table with a new one of the given size, so earlier items are lost.
        equipKind = new byte[number];
        equipNames = new String[number];
        atkBonus = new short[number];
        defBonus = new short[number];
        agiBonus = new short[number];
        wisBonus = new short[number];
        lukBonus = new short[number];
        vitBonus = new short[number];
        levelReq = new short[number];
        price = new short[number];
        hpBonus = new short[number];
        mpBonus = new short[number];
    }

    public static void setWeapon(int index, byte type, String name, short attack, short agility, short luck, short level, short cost) {
        // Fills only the attack, agility and luck bonuses, and zeroes the other stats and the
        // restores.
        equipKind[index] = type;
        equipNames[index] = name;
        atkBonus[index] = attack;
        defBonus[index] = 0;
        agiBonus[index] = agility;
        wisBonus[index] = 0;
        lukBonus[index] = luck;
        vitBonus[index] = 0;
        levelReq[index] = level;
        price[index] = cost;
        hpBonus[index] = 0;
        mpBonus[index] = 0;
    }

    /**
     * Like setWeapon but fills defBonus, wisBonus and vitBonus. Used by 'M'.
     */
    public static void setArmor(int index, byte type, String name, short defense, short wisdom, short vitality, short level, short cost) {
        equipKind[index] = type;
        equipNames[index] = name;
        atkBonus[index] = 0;
        defBonus[index] = defense;
        agiBonus[index] = 0;
        wisBonus[index] = wisdom;
        lukBonus[index] = 0;
        vitBonus[index] = vitality;
        levelReq[index] = level;
        price[index] = cost;
        hpBonus[index] = 0;
        mpBonus[index] = 0;
    }

    public static void setGoods(int index, String name, short hp, short mp, short cost) {
        // Goods are kind 8, need no level and carry only HP and MP restores.
        equipKind[index] = 8;
        equipNames[index] = name;
        atkBonus[index] = 0;
        defBonus[index] = 0;
        agiBonus[index] = 0;
        wisBonus[index] = 0;
        lukBonus[index] = 0;
        vitBonus[index] = 0;
        levelReq[index] = 0;
        price[index] = cost;
        hpBonus[index] = hp;
        mpBonus[index] = mp;
    }

    public static int[] getStatDiffs(int oldItem, int newItem) {
        // Change in attack, defense, agility, wisdom, luck and vitality when newItem replaces
        // oldItem; with oldItem -1 it is just newItem's bonuses. Example: attack 12 replacing 8
        // gives diffs[0] = 4.
        int[] newStats = new int[6];
        if (oldItem != -1) {
            newStats[0] = atkBonus[newItem] - atkBonus[oldItem];
            newStats[1] = defBonus[newItem] - defBonus[oldItem];
            newStats[2] = agiBonus[newItem] - agiBonus[oldItem];
            newStats[3] = wisBonus[newItem] - wisBonus[oldItem];
            newStats[4] = lukBonus[newItem] - lukBonus[oldItem];
            newStats[5] = vitBonus[newItem] - vitBonus[oldItem];
        } else {
            newStats[0] = atkBonus[newItem];
            newStats[1] = defBonus[newItem];
            newStats[2] = agiBonus[newItem];
            newStats[3] = wisBonus[newItem];
            newStats[4] = lukBonus[newItem];
            newStats[5] = vitBonus[newItem];
        }
        return newStats;
    }
}
