/*
 * Moves and draws a map actor whose position is fixed point with 8 fractional bits, on a grid of
 * 16 by 12 pixel tiles, picking frames from a one-row sprite sheet by type and direction. On each
 * step, move (called directly or through think's wander AI) advances the position and clamps it to
 * the map. It then undoes the step against an actor found by findBlockingSprite, possibly starting
 * a script through GameScreen. Last, alignToGrid reads the leading-edge tile flags from
 * getOverlappingTiles and pushes the sprite out of full or half-solid tiles. savedFrame and
 * lastDirection, set around each move, freeze the walk frame while the sprite pushes against the
 * same obstacle.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public String name;

    /**
     * Stored as 256 units per pixel. pixelX is the frame's left edge; pixelY is the top of the
     * collision box, which covers the bottom collisionHeight rows of the frame, so the image
     * starts frameHeight - collisionHeight pixels higher.
     */
    public int pixelX, pixelY;
    
    //0: up, 1: down, 2: left, 3: right
    public byte direction;
    
    //0: stationary
    //2: wanders in any of the four directions or stops
    //3: wanders left or right or stops
    public byte aiMode;
    
    public byte aiRolls, wanderChance;

    /**
     * 1024 units, or 4 pixels per horizontal step; vertical steps use 12/16 of it, which is 768
     * units or 3 pixels, matching the 16 by 12 tile shape.
     */
    public int moveSpeed = 64 << 4;

    public boolean moving;

    public Image image;

    public int frameWidth, frameHeight, collisionHeight = 10, frame;

    /**
     * move sets these and alignToGrid reads them. When a step is blocked in the same direction as
     * the step before, frame goes back to savedFrame, so the walk cycle does not advance against
     * the obstacle.
     */
    private int savedFrame, lastDirection;

    /**
     * Sheet layout selector read by setImage, setDirection, draw and move.
     */
    public int type = 1;

    public byte scriptId;

    public boolean solid;
    
    public int destination = -1;
    
    /**
     * 0 draws no icon; a value n draws frame n - 1 of the 7 by 10 strip in overlayImages above the
     * sprite.
     */
    public int overlayIcon;
    
    public static Image overlayImages;
    
    /**
     * Counts think calls since the last AI decision.
     */
    private int aiCounter;

    public int level;
    
    public int experience;
    
    public int hp;
    
    public int mp;
    
    public int maxHp;
    
    public int maxMp;
    
    public int attack;
    
    public int defense;
    
    public int agility;
    
    public int wisdom;
    
    public int luck, vitality, weaponSlot = -1, offhandSlot = -1, armorSlot = -1, accessorySlot = -1;
    
    public boolean actionQueued;
    
    public int action;

    public Sprite target;
    
    public int killExperience;
    
    public int lastDamage;

    public Sprite(int collisionHeight) {
        this.collisionHeight = collisionHeight;
    }
    
    /**
     * Frame width is the image width divided by the column count. Type 10 has 2 columns and type 9
     * uses the whole image; any other type has type - type / 4 columns, so type 8 gives 8 - 2 = 6
     * and type 2 gives 2. The sheet is a single row, so frameHeight is the full height.
     */
    public void setImage(Image img, int type) {
        this.type = type;
        image = img;

        if (type == 10) {
            frameWidth = image.getWidth() / 2;
        } else {
            if (type != 9) {
                frameWidth = image.getWidth() / (type - (type / 4));
            } else {
                frameWidth = image.getWidth();
            }
        }

        frameHeight = image.getHeight();
    }

    public void setTilePosition(TileMap map, int x, int y) {
        // Caps the tile at map.width and map.height, with no lower bound. Tile (3, 2) becomes
        // pixel (48, 24), stored as 48 << 8 and 24 << 8.
        if (x > map.width) {
            x = map.width;
        }

        if (y > map.height) {
            y = map.height;
        }

        pixelX = (x * 16) << 8;
        pixelY = (y * 12) << 8;
    }

    public int getScreenX(TileMap map) {
        // Gives the horizontal centre of the frame in screen pixels.
        return ((pixelX - map.scrollX) >> 8) + (frameWidth >> 1);
    }

    public int getScreenY(TileMap map) {
        // Gives the top of the image on screen, frameHeight - collisionHeight pixels above the
        // collision box.
        return ((pixelY - map.scrollY) >> 8) - frameHeight + collisionHeight;
    }
    
    public void setDirection(byte direction) {
        this.direction = direction;
        // Picks the first frame of each direction's walk pair in the type 8 layout: down 0/1, up
        // 2/3, right 4/5, left 6/7. Type 10 only overrides left (pair 2/3) and right (pair 0/1).
        switch (direction) {
            case 0:
                frame = 2;
                break;
            case 1: 
                frame = 0;
                break;
            case 2:
                frame = 7;
                if (type == 10) {
                    frame = 3;
                }
                break;
            case 3:
                frame = 4;
                if (type == 10) {
                    frame = 0;
                }
                break;
        }
    }

    public void draw(Graphics g, TileMap map) {
        // Skips sprites outside the view. Horizontally, the frame must start before scrollX plus
        // 128 pixels and end after scrollX.
        if (pixelX < map.scrollX + (128 << 8) && pixelX > map.scrollX - (frameWidth << 8)
                && pixelY < (map.scrollY + (128 << 8) + (frameHeight - collisionHeight)) << 8 && pixelY > map.scrollY - (collisionHeight << 8)) {

            // Type 9 draws the whole image lifted by frame pixels, which counts 0 to 5 and then
            // wraps to 0, so the image bobs once every six draws.
            if (type == 9) {
                g.drawImage(image, 
                        (pixelX >> 8) - (map.scrollX >> 8), 
                        (pixelY >> 8) - (map.scrollY >> 8) - (frameHeight - collisionHeight) - (frame++), Graphics.TOP | Graphics.LEFT);
                if (frame > 5) {
                    frame = 0;
                }
            } else if (type == 1) {
                g.drawImage(image, 
                        (pixelX >> 8) - (map.scrollX >> 8), 
                        (pixelY >> 8) - (map.scrollY >> 8) - (frameHeight - collisionHeight), Graphics.TOP | Graphics.LEFT);
            } else if (type == 2) {
                GameScreen.drawImageClip(g, image, 
                        (pixelX >> 8) - (map.scrollX >> 8), 
                        (pixelY >> 8) - (map.scrollY >> 8) - (frameHeight - collisionHeight), 
                        frame * frameWidth, 0, frameWidth, frameHeight);
                // Type 2 alternates between columns 0 and 1 on every draw, whether or not it
                // moves.
                frame = (frame == 0) ? 1 : 0;
            } else if ((type == 8 && (frame == 6 || frame == 7))
                    || (type == 10 && (frame == 2 || frame == 3))) {

                // Left frames have no column of their own. The sheet is drawn flipped, and
                // translating by -mirror while clipping to one frame at the sprite shows the
                // flipped column at offset mirror. For type 8, 3 * 8 >> 2 = 6, so frame 6 gives
                // mirror 0 and frame 7 gives one frame width. Type 10 uses frame - 2 instead.
                int mirror = frameWidth * (frame - (3 * type >> 2));
                if (type == 10) {
                    mirror = frameWidth * (frame - 2);
                }

                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

                g.translate(-mirror, 0);
                g.setClip((pixelX >> 8) - (map.scrollX >> 8) + mirror,
                        (pixelY >> 8) - (map.scrollY >> 8) - (frameHeight - collisionHeight) - 2,
                        frameWidth, frameHeight);

                directGraphics.drawImage(image,
                        (pixelX >> 8) - (map.scrollX >> 8),
                        (pixelY >> 8) - (map.scrollY >> 8) - (frameHeight - collisionHeight) - 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

                g.translate(mirror, 0);
                // Leaves a 128 by 128 clip in place rather than any clip that was set before this
                // call.
                g.setClip(0, 0, 128, 128);

            } else {
                // Covers the remaining types, and types 8 and 10 when not in a left frame. It
                // draws column frame from the sheet, 2 pixels higher than types 1 and 2.
                GameScreen.drawImageClip(g, image,
                        (pixelX >> 8) - (map.scrollX >> 8),
                        (pixelY >> 8) - (map.scrollY >> 8) - (frameHeight - collisionHeight) - 2,
                        frame * frameWidth, 0, frameWidth, frameHeight);
            }
            
            if (overlayIcon != 0) {
                // Centres the 7 pixel icon over the frame and puts it 10 pixels above the top of
                // the image.
                int overlayX = ((pixelX - map.scrollX) >> 8) + ((frameWidth - 7) >> 1);
                int overlayY = ((pixelY - map.scrollY) >> 8) - frameHeight + collisionHeight - 10;

                GameScreen.drawImageFrame(g, overlayImages, overlayIcon - 1, overlayX, overlayY, 7, 10);
            }
        }
    }

    public void move(TileMap map) {
        if (!moving) return;

        // Saved before the walk pair toggles below, so a blocked step can undo the animation.
        savedFrame = frame;

        switch (direction) {
            //up
            case (0):
                if (type == 8) {
                    frame = (frame == 2) ? 3 : 2;
                }

                pixelY -= moveSpeed * 12 / 16;

                if (pixelY < 0) {
                    pixelY = 0;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }

                break;
            //down
            case 1:
                if (type == 8) {
                    frame = (frame == 0) ? 1 : 0;
                }

                pixelY += moveSpeed * 12 / 16;

                // Keeps the collision box inside the map: its top may be at most map.height * 12 -
                // collisionHeight pixels.
                if (pixelY > (map.height * 12 - collisionHeight) << 8) {
                    pixelY = (map.height * 12 - collisionHeight) << 8;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }

                break;
            //left
            case 2:
                if (type == 8) {
                    frame = (frame == 6) ? 7 : 6;
                } else if (type == 10) {
                    frame = (frame == 2) ? 3 : 2;
                }

                pixelX -= moveSpeed;

                if (pixelX < 0) {
                    pixelX = 0;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }

                break;
            //right
            case 3:
                if (type == 8) {
                    frame = (frame == 4) ? 5 : 4;
                } else if (type == 10) {
                    frame = (frame == 0) ? 1 : 0;
                }

                pixelX += moveSpeed;

                // Keeps the whole frame inside the map: the left edge may be at most map.width *
                // 16 - frameWidth pixels.
                if (pixelX > (map.width * 16 - frameWidth) << 8) {
                    pixelX = (map.width * 16 - frameWidth) << 8;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }
                break;
        }
        
        if (map.actors != null && map.actors.length > 0) {
            // Copy of the map's actors with this sprite's own slot replaced by the player
            Sprite[] actorSnapshot = new Sprite[map.actors.length];
            System.arraycopy(map.actors, 0, actorSnapshot, 0, map.actors.length);
            
            for (int i = 0; i < actorSnapshot.length; i++) {
                if (actorSnapshot[i] == this) {
                    actorSnapshot[i] = GameScreen.activeSprite;
                }
            }
            
            // Runs before alignToGrid and may already have undone this step; a collision does not
            // skip the tile pushback.
            Sprite collidedSprite = findBlockingSprite(actorSnapshot);
            if (collidedSprite != null) {
                // A script starts only when the player walks into a solid sprite or a solid sprite
                // walks into the player. The focused sprite turns opposite to the player's
                // direction, and the script name is "s" plus its scriptId.
                if (this == GameScreen.activeSprite && collidedSprite.solid) {
                    GameScreen.target = collidedSprite;
                } else if (collidedSprite == GameScreen.activeSprite && this.solid) {
                    GameScreen.target = this;
                }
                if (GameScreen.target != null) {
                    GameScreen.loadScript("s" 
                        + GameScreen.target.turnAwayFrom(GameScreen.activeSprite));
                    GameScreen.state = 2;
                }
            }
            
            // Clear snapshot
            actorSnapshot = null;
        }

        // Runs on the final position, after the clamping and the actor check.
        alignToGrid(map);
        
        // Recorded last, so during alignToGrid lastDirection still holds the previous step's
        // direction.
        lastDirection = direction;
    }
    
    public Sprite findBlockingSprite(Sprite[] sprites) {
        Sprite collidedSprite = null;
        // left and top are the centre of this sprite's width and of its collision box, since
        // frameWidth << 7 is half a width in fixed point. right and bottom hold the same centres
        // for each candidate.
        int left = pixelX + (frameWidth << 7);
        int top = pixelY + (collisionHeight << 7);
        int right = 0;
        int bottom = 0;
        boolean colliding = false;

        for (int i = 0; i < sprites.length; i++) {
            right = sprites[i].pixelX + (sprites[i].frameWidth << 7);
            bottom = sprites[i].pixelY + (sprites[i].collisionHeight << 7);
            // Two boxes collide when their centres are closer than half their summed sizes less 2
            // pixels (4 << 7). For two 16 pixel wide sprites the limit is (32 << 7) - (4 << 7) =
            // 3584, under 14 pixels apart. The first match in array order wins. Every entry is
            // dereferenced, so none may be null.
            if (Math.abs(left - right) < ((frameWidth + sprites[i].frameWidth) << 7) - (4 << 7)
                    && Math.abs(top - bottom) < ((collisionHeight + sprites[i].collisionHeight) << 7) - (4 << 7)) {
                colliding = true;
                collidedSprite = sprites[i];
                break;
            }
        }

        if (colliding) {
            // Undoes one full step opposite to direction. Any direction other than 0, 1 or 2 is
            // undone as a right step.
            if (direction == 0) {
                pixelY += moveSpeed * 12 / 16;
            } else if (direction == 1) {
                pixelY -= moveSpeed * 12 / 16;
            } else if (direction == 2) {
                pixelX += moveSpeed;
            } else {
                pixelX -= moveSpeed;
            }
        }
        
        return collidedSprite;
    }

    public byte[] getOverlappingTiles(TileMap map) {
        int startX = 0, startY = 0, endX = 0, endY = 0;
        byte[] overlap = null;

        // Collects the flags, read as map.flags[column][row], of the tiles on the leading edge.
        // For up or down this is the top or bottom row of the collision box across every column
        // the frame spans. For left or right it is the left or right column across the rows the
        // box spans. With the left edge at 20 px and a width of 16, columns 1 to 35 / 16 = 2 give
        // two entries. A direction outside 0 to 3 returns null.
        switch (direction) {

            //up
            case 0:
                
                startX = (byte) ((pixelX >> 8) / 16);
                endX = (byte) (((pixelX >> 8) + frameWidth - 1) / 16);
                startY = (byte) ((pixelY >> 8) / 12);
                overlap = new byte[endX - startX + 1];
                for (int i = 0; i < overlap.length; i++) {
                    overlap[i] = map.flags[startX + i][startY];
                }
                
                break;

            //down
            case 1:

                startX = (byte) ((pixelX >> 8) / 16);
                endX = (byte) (((pixelX >> 8) + frameWidth - 1) / 16);
                endY = (byte) (((pixelY >> 8) + collisionHeight - 1) / 12);
                overlap = new byte[endX - startX + 1];
                for (int i = 0; i < overlap.length; i++) {
                    overlap[i] = map.flags[startX + i][endY];
                }

                break;

            //left
            case 2:

                startX = (byte) ((pixelX >> 8) / 16);
                startY = (byte) ((pixelY >> 8) / 12);
                endY = (byte) (((pixelY >> 8) + collisionHeight - 1) / 12);
                overlap = new byte[endY - startY + 1];
                for (int i = 0; i < overlap.length; i++) {
                    overlap[i] = map.flags[startX][startY + i];
                }

                break;

            //right
            case 3:

                endX = (byte) (((pixelX >> 8) + frameWidth - 1) / 16);
                startY = (byte) ((pixelY >> 8) / 12);
                endY = (byte) (((pixelY >> 8) + collisionHeight - 1) / 12);
                overlap = new byte[endY - startY + 1];
                for (int i = 0; i < overlap.length; i++) {
                    overlap[i] = map.flags[endX][startY + i];
                }

                break;
        }

        return overlap;
    }

    public void alignToGrid(TileMap map) {
        byte overlappingTiles[] = getOverlappingTiles(map);

        int mapFlag = 0, frontTile = 0, length = overlappingTiles.length;
        
        int solidCount = 0;
        
        // Flags 1 to 5 count as solid, but only for the corner slide at the end.
        for (int i = 0; i < length; i++) {
            if (overlappingTiles[i] >= 1 && overlappingTiles[i] <= 5) {
                solidCount++;
            }
        }

        //obtain highest priority object in the sprite's bounds
        for (int i = 0; i < length; i++) {
            // A 1 ends the scan; a 2 ends it when moving left, and a 3 when moving right.
            // Otherwise each later 2 or 3 overwrites mapFlag. Any other flag leaves mapFlag at 0,
            // which moves nothing.
            if (overlappingTiles[i] == 1) {
                mapFlag = 1;
                break;
            } else if (overlappingTiles[i] == 2) {
                mapFlag = 2;
                if (direction == 2) break;
            } else if (overlappingTiles[i] == 3) {
                mapFlag = 3;
                if (direction == 3) break;
            }
        }
        
        switch (mapFlag) {
            // Flag 1 blocks the whole tile, so the leading edge is set to the tile boundary.
            // Moving up with the box top at 25 px, row 25 / 12 = 2 blocks, and pixelY becomes (2 +
            // 1) * 12 = 36, just below that row.
            case 1:
                switch (direction) {
                    case 0:
                        pixelY = (((pixelY >> 8) / 12) + 1) * 12 << 8;
                        break;
                    case 1:
                        pixelY = ((((pixelY >> 8) + collisionHeight - 1) / 12) * 12
                                - collisionHeight) << 8;
                        break;
                    case 2:
                        pixelX = (((pixelX >> 8) / 16) + 1) * 16 << 8;
                        break;
                    case 3:
                        pixelX = ((((pixelX >> 8)
                                + frameWidth - 1) / 16) * 16 - frameWidth) << 8;
                        break;
                }

                if (lastDirection == direction) {
                    frame = savedFrame;
                }

                break;
                
            // Flag 2 acts as a tile whose right half is solid. Moving left stops at the tile's
            // right edge, and moving right stops with the right edge at the tile's middle.
            // Vertical moves are blocked only when the frame overlaps that right half.
            case 2:
                switch (direction) {
                    case 0:
                        // frontTile is the column of whichever end entry is a 2, preferring the
                        // right end. If neither end is a 2 it stays 0, and a frontTile of 0, which
                        // also covers column 0, skips the half test and blocks fully.
                        if (overlappingTiles[length - 1] == 2) {
                            frontTile = ((pixelX >> 8) + frameWidth - 1) / 16;
                        } else if (overlappingTiles[0] == 2) {
                            frontTile = (pixelX >> 8) / 16;
                        }
                        int realcx = (frontTile * 16 + 8) << 8;
                        // Leaves the inner switch without moving when the frame lies wholly left
                        // of the middle (pixelX <= middle - frameWidth) or at or past the tile's
                        // right edge (pixelX >= middle + 8).
                        if (frontTile != 0 && (pixelX <= realcx - (frameWidth << 8) || pixelX >= realcx + (8 << 8))) break;
                        pixelY = (((pixelY >> 8) / 12) + 1) * 12 << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 1:
                        if (overlappingTiles[length - 1] == 2) {
                            frontTile = ((pixelX >> 8) + frameWidth - 1) / 16;
                        } else if (overlappingTiles[0] == 2) {
                            frontTile = (pixelX >> 8) / 16;
                        }
                        realcx = (frontTile * 16 + 8) << 8;
                        if (frontTile != 0 && (pixelX <= realcx - (frameWidth << 8) || pixelX >= realcx + (8 << 8))) break;
                        pixelY = ((((pixelY >> 8) + collisionHeight - 1) / 12) * 12 - collisionHeight) << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 2:
                        pixelX = ((pixelX >> 8) / 16 + 1) * 16 << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 3:
                        // realLeft2 is the left edge that puts the right edge at the column's
                        // middle, column * 16 + 8. The smaller position is kept, so the sprite
                        // moves back only if it passed that point.
                        int realLeft2 = ((((pixelX >> 8) + frameWidth - 1) / 16) * 16 + 8 - frameWidth) << 8;
                        pixelX = pixelX < realLeft2 ? pixelX : realLeft2;
                        if (pixelX == realLeft2 && lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                }
                
                break;
                
            // Flag 3 mirrors flag 2 with the left half solid: moving right stops at the tile's
            // left edge, and moving left stops at the tile's middle.
            case 3:
                switch (direction) {
                    case 0:
                        if (overlappingTiles[length - 1] == 3) {
                            frontTile = ((pixelX >> 8) + frameWidth - 1) / 16;
                        } else if (overlappingTiles[0] == 3) {
                            frontTile = (pixelX >> 8) / 16;
                        }
                        int realcx = (frontTile * 16 + 8) << 8;
                        // Leaves without moving when the right edge is at or before the tile's
                        // left edge (middle - 8), or the left edge is at or past the middle.
                        if (frontTile != 0 && (pixelX + (frameWidth << 8) <= realcx - (8 << 8) || pixelX >= realcx)) break;
                        pixelY = (((pixelY >> 8) / 12) + 1) * 12 << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 1:
                        if (overlappingTiles[length - 1] == 3) {
                            frontTile = ((pixelX >> 8) + frameWidth - 1) / 16;
                        } else if (overlappingTiles[0] == 3) {
                            frontTile = (pixelX >> 8) / 16;
                        }
                        realcx = (frontTile * 16 + 8) << 8;
                        if (frontTile != 0 && (pixelX + (frameWidth << 8) <= realcx - (8 << 8) || pixelX >= realcx)) break;
                        pixelY = ((((pixelY >> 8) + collisionHeight - 1) / 12) * 12 - collisionHeight) << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 2:
                        // realLeft2 is the middle of the tile holding the left edge. The larger of
                        // it and pixelX is kept, so only a sprite that entered the left half is
                        // pushed back.
                        int realLeft2 = ((((pixelX >> 8) / 16) + 1) * 16 - 8) << 8;
                        pixelX = realLeft2 < pixelX ? pixelX : realLeft2;
                        if (realLeft2 == pixelX && lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 3:
                        pixelX = ((((pixelX >> 8) + frameWidth - 1) / 16) * 16 - frameWidth) << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                }
                
                break;
        }

        // With exactly one solid tile on the edge and that tile being a 1, a sprite that only
        // clips it slides sideways past it instead of stopping. The slide is up to 5 pixels across
        // columns when moving vertically, and up to 4 across rows when moving horizontally.
        if (solidCount == 1) {
            if (mapFlag == 1 && (direction == 0 || direction == 1)) {
                if (overlappingTiles[0] == 0) {
                    // The blocker is at the right end, so offset is how far the right edge pokes
                    // into its column. With x = 50 and width 16, 66 % 16 = 2, and x becomes 48.
                    int offset = ((pixelX >> 8) + frameWidth) % 16;
                    if (offset <= 5) {
                        pixelX -= offset << 8;
                    }
                } else if (overlappingTiles[length - 1] == 0) {
                    // The blocker is at the left end, so offset is the distance to the next column
                    // boundary. With x = 44, 16 - 12 = 4, and x becomes 48.
                    int offset = 16 - (pixelX >> 8) % 16;
                    if (offset <= 5) {
                        pixelX += offset << 8;
                    }
                }
            } else if (mapFlag == 1 && (direction == 2 || direction == 3)) {
                if (overlappingTiles[0] == 0) {
                    // Same slide across 12 pixel rows: offset is how far the bottom of the
                    // collision box reaches into the lower row, or the distance to the next row
                    // boundary.
                    int offset = ((pixelY >> 8) + collisionHeight) % 12;
                    if (offset <= 4) {
                        pixelY -= offset << 8;
                    }
                } else if (overlappingTiles[length - 1] == 0) {
                    int offset = 12 - (pixelY >> 8) % 12;
                    if (offset <= 4) {
                        pixelY += offset << 8;
                    }
                }
            }
        }
    }
    
    public void think(TileMap map) {
        // For 20 calls the sprite keeps moving with its current direction and moving flag. The
        // 21st call only makes a new choice and does not move.
        if (aiCounter < 20) {
            move(map);
            aiCounter++;
            return;
        }

        aiCounter = 0;
        
        //skip aiRolls values so that sprites do not all draw the same numbers
        Random rand = new Random();
        for (int i = 0; i < aiRolls; i++) {
            rand.nextInt();
        }
        
        //stationary
        if (aiMode == 0) {
            
            return;
        }
        
        //any of the four directions, or stop
        if (aiMode == 2) {
            // Math.abs of nextInt() % 5 gives 0 to 4: 4 stops the sprite, and any other value
            // becomes the direction.
            byte chance = (byte) (Math.abs(rand.nextInt() % 5));
            if (chance == 4) {
                moving = false;
                return;
            }
            moving = true;
            // direction is set directly rather than through setDirection, so frame keeps its value
            // until move toggles it.
            direction = chance;
            
        //left or right, or stop
        } else if (aiMode == 3) {
            // Gives 2 to 4: 2 is left, 3 is right, 4 stops. aiMode values other than 0, 2 and 3
            // change nothing here.
            byte chance = (byte) (Math.abs(rand.nextInt() % 3) + 2);
            if (chance == 4) {
                moving = false;
                return;
            }
            moving = true;
            direction = chance;
        }
    }
    
    /**
     * Sets the direction opposite to the other sprite's, swapping 0 with 1 and 2 with 3. Returns
     * the scriptId field, which this method leaves unchanged.
     */
    public byte turnAwayFrom(Sprite object) {
        if (object.direction == 0 || object.direction == 2) {
            setDirection((byte) (object.direction + 1));
        } else {
            setDirection((byte) (object.direction - 1));
        }

        return scriptId;
    }
    
    public void useItem(int itemSlot) {
        // Adds the slot's bonuses from GameScreen's tables and caps each stat at its maximum; no
        // lower limit is applied.
        hp += GameScreen.hpBonus[itemSlot];
        
        if (hp > maxHp) {
            hp = maxHp;
        }
        
        mp += GameScreen.mpBonus[itemSlot];
        
        if (mp > maxMp) {
            mp = maxMp;
        }
    }
}
