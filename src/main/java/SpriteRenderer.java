/*
 * Draws animated sprites from packed ResourceData tables onto MIDP Graphics. The paint methods
 * turn a player's or effect's sequence and frame counter into a flat sequence index, drawFrame
 * turns that into a global frame and its run of parts, and drawSpritePart looks up each part's
 * image and clip rectangle, loads the image through one of three shared LRU caches, mirrors it
 * when flipMode is 3, and blits it. Every table is addressed by summing per-entry counts for
 * earlier entries, so count arrays and record arrays must agree. The paint methods also advance
 * and wrap their frame counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
   /**
    * The large cache holds ids composed by resolveImageId for role types 0 and 3, the small one
    * raw ids for role type 1 and for types 0 and 3 without a variant, and the special one role
    * type 4.
    */
   public static LruCache largeImageCache;
   public static LruCache smallImageCache;
   public static LruCache specialImageCache;

   /**
    * Part records are 4 bytes each: image id and clip number (read unsigned), then anchor x and y,
    * which are subtracted from the drawing point.
    */
   private static void drawSpritePart(Graphics graphics, ResourceData data, int actionIndex, int partIndex, int x, int y, int flipMode, int partBase, int imageBase, int direction, int roleType, int[] appearance) {
      int part = partIndex + partBase;
      int imageId = data.partRecords[part * 4] & 255;
      int drawX = -data.partRecords[part * 4 + 2] + x;
      int drawY = -data.partRecords[part * 4 + 3] + y;
      int imageSlot = 0;

      // Searches only this action's images, starting at imageBase; if no id matches, imageSlot
      // stays 0.
      for(int index = imageBase; index < imageBase + data.actionImageCounts[actionIndex]; ++index) {
         if (imageId == (data.imageIds[index] & 255)) {
            imageSlot = index;
            break;
         }
      }

      int clip = data.partRecords[part * 4 + 1] & 255;
      int clipBase = 0;

      // Clip records are grouped per image slot, so a clip's global number is the sum of
      // clipCounts for earlier slots plus its local number; clipCounts {3, 2}, slot 1 and local
      // clip 1 give record 4, bytes 20 to 24.
      for(int index = 0; index < imageSlot; ++index) {
         clipBase += data.clipCounts[index] & 255;
      }

      clip = clipBase + clip;
      // Each clip record is five bytes: a transform code, then x, y, width and height in the
      // source image, the last four read unsigned.
      byte transform = data.clipRecords[clip * 5];
      int clipX = data.clipRecords[clip * 5 + 1] & 255;
      int clipY = data.clipRecords[clip * 5 + 2] & 255;
      int clipWidth = data.clipRecords[clip * 5 + 3] & 255;
      int clipHeight = data.clipRecords[clip * 5 + 4] & 255;
      Image image = null;
      // For role types 0 and 3, a negative appearance[1] draws the raw id from the small cache;
      // otherwise the id goes through resolveImageId, and a negative result skips the part.
      if (appearance != null && (roleType == 3 || roleType == 0)) {
         boolean noVariant = appearance[1] < 0;
         if (noVariant) {
            image = GameDraw.loadCachedImage(imageId, smallImageCache, data.resourceBase);
         } else {
            int resolvedId;
            if ((resolvedId = resolveImageId(imageId, direction, appearance)) < 0) {
               return;
            }

            image = GameDraw.loadCachedImage(resolvedId, largeImageCache, data.resourceBase);
         }
      } else if (roleType == 1) {
         image = GameDraw.loadCachedImage(imageId, smallImageCache, data.resourceBase);
      } else if (roleType == 4) {
         image = GameDraw.loadCachedImage(imageId, specialImageCache, data.resourceBase);
      } else {
         System.out.println("角色类型不存在");
      }

      // An unknown role type or a null from loadCachedImage leaves nothing to draw.
      if (image == null) {
         return;
      }

      if (flipMode == 3) {
         // mirror the clip transform horizontally
         switch(transform) {
         case 0:
            transform = 4;
            break;
         case 1:
            transform = 7;
            break;
         case 2:
         case 6:
            transform = 5;
            break;
         case 3:
            transform = 8;
            break;
         case 4:
            transform = 0;
            break;
         case 5:
            transform = 6;
            break;
         case 7:
            transform = 1;
            break;
         case 8:
            transform = 3;
         }

         // Mirroring re-anchors x: drawX becomes x minus (extent minus anchor x), with clipHeight
         // as the extent for transforms 8, 7, 1 and 3 and clipWidth otherwise; x 100, anchor 4 and
         // width 20 give 96 unmirrored and 84 mirrored.
         if (transform == 8 || transform == 7 || transform == 1 || transform == 3) {
            drawX = -(-data.partRecords[part * 4 + 2] + clipHeight) + x;
            drawY = -data.partRecords[part * 4 + 3] + y;
         } else {
            drawX = -(-data.partRecords[part * 4 + 2] + clipWidth) + x;
            drawY = -data.partRecords[part * 4 + 3] + y;
         }
      }

      GameDraw.drawTransformedImage(graphics, image, drawX, drawY, clipX, clipY, clipWidth, clipHeight, transform);
   }

   /**
    * Builds a composite id, usually base times 100 plus a variant from the appearance array,
    * sometimes after swapping the base for a direction-specific one; -1 makes drawSpritePart skip
    * the part. Ids 1 and 2 use appearance[0], so id 2 with appearance[0] 3 gives 203.
    */
   private static int resolveImageId(int imageId, int direction, int[] appearance) {
      switch(imageId) {
      case 1:
      case 2:
         imageId = imageId * 100 + appearance[0];
         break;
      case 8:
      case 9:
      case 10:
      case 11:
         byte variant = (byte) appearance[1];
         // Directions 0 to 11 select base 8, 10, 9 or 11, and directions 5, 7, 9 and 11 raise a
         // variant of 3 to 5 by three; direction 7 with appearance[1] 4 gives 1007. Other
         // directions keep the incoming base.
         if (direction == 0) {
            imageId = 8;
         } else if (direction == 1) {
            imageId = 10;
         } else if (direction == 2) {
            imageId = 9;
         } else if (direction == 3) {
            imageId = 11;
         } else if (direction == 4) {
            imageId = 8;
         } else if (direction == 5) {
            imageId = 8;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               variant = (byte) (appearance[1] + 3);
            }
         } else if (direction == 6) {
            imageId = 10;
         } else if (direction == 7) {
            imageId = 10;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               variant = (byte) (appearance[1] + 3);
            }
         } else if (direction == 8) {
            imageId = 9;
         } else if (direction == 9) {
            imageId = 9;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               variant = (byte) (appearance[1] + 3);
            }
         } else if (direction == 10) {
            imageId = 11;
         } else if (direction == 11) {
            imageId = 11;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               variant = (byte) (appearance[1] + 3);
            }
         }

         imageId = imageId * 100 + variant;
         break;
      case 13:
      case 14:
      case 15:
      case 16:
         // Same base selection using 13 to 16, but the variant is appearance[1] as is, so
         // direction 9 with appearance[1] 4 gives 1404.
         if (direction == 0) {
            imageId = 13;
         } else if (direction == 1) {
            imageId = 15;
         } else if (direction == 2) {
            imageId = 14;
         } else if (direction == 3) {
            imageId = 16;
         } else if (direction == 4) {
            imageId = 13;
         } else if (direction == 5) {
            imageId = 13;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               ;
            }
         } else if (direction == 6) {
            imageId = 15;
         } else if (direction == 7) {
            imageId = 15;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               ;
            }
         } else if (direction == 8) {
            imageId = 14;
         } else if (direction == 9) {
            imageId = 14;
            if (appearance[1] >= 3 && appearance[1] <= 5) {
               ;
            }
         } else if (direction == 10 || direction == 11) {
            imageId = 16;
         }

         imageId = imageId * 100 + appearance[1];
         break;
      case 30:
      case 31:
         imageId = imageId * 100 + appearance[2];
         break;
      case 33:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
         // When appearance[3] exceeds 2, directions 5, 7, 9 and 11 switch the base to 37, 41, 38
         // and 36; id 33, direction 9 and appearance[3] 4 give 3804. Id 34 never switches.
         if (direction == 5) {
            if (appearance[3] > 2) {
               imageId = 37;
            }
         } else if (direction == 7) {
            if (appearance[3] > 2) {
               imageId = 41;
            }
         } else if (direction == 9) {
            if (appearance[3] > 2) {
               imageId = 38;
            }
         } else if (direction == 11 && appearance[3] > 2) {
            imageId = 36;
         }

         imageId = imageId * 100 + appearance[3];
         break;
      case 34:
         imageId = imageId * 100 + appearance[3];
         break;
      case 50:
         // Directions 0, 2, 4, 5, 8 and 9 give 5000, directions 1, 6 and 7 give 5003, directions
         // 3, 10 and 11 give 5002, and any other direction returns 50 unscaled.
         if (direction != 0 && direction != 4 && direction != 5 && direction != 2 && direction != 8 && direction != 9) {
            if (direction != 1 && direction != 6 && direction != 7) {
               if (direction != 3 && direction != 10 && direction != 11) {
                  break;
               }

               imageId = imageId * 100 + 2;
               break;
            }

            imageId = imageId * 100 + 3;
            break;
         }

         imageId = imageId * 100;
         break;
      case 60:
         // Ids 60, 71 and 80 read appearance[4], [5] and [6]; out-of-range values return -1, while
         // appearance[5] 2 maps 71 to 7101.
         imageId = appearance[4] > 0 && appearance[4] < 8 ? 6000 + appearance[4] : -1;
         break;
      case 71:
         imageId = appearance[5] > 0 && appearance[5] < 4 ? 7100 + (appearance[5] - 1) : -1;
         break;
      case 80:
         imageId = appearance[6] > 0 && appearance[6] < 4 ? 8000 + (appearance[6] - 1) : -1;
         break;
      default:
         imageId *= 100;
      }

      return imageId;
   }

   /**
    * Converts frameIndex within sequenceIndex into a global frame by summing frameCounts for
    * earlier sequences; frameCounts {4, 6}, sequenceIndex 1 and frameIndex 2 give frame 6. Part
    * and image offsets come from partCounts and actionImageCounts the same way.
    */
   private static void drawFrame(Graphics graphics, ResourceData data, int actionIndex, int motionIndex, int frameIndex, int x, int y, int flipMode, int sequenceIndex, int direction, int roleType, int[] appearance) {
      if (actionIndex < data.actionCount && motionIndex < data.sequenceCounts[actionIndex] && frameIndex < data.frameCounts[sequenceIndex]) {
         int frame = 0;

         for(int index = 0; index < sequenceIndex; ++index) {
            frame += data.frameCounts[index];
         }

         frame += frameIndex;
         byte partCount = data.partCounts[frame];
         int partBase = 0;

         for(int index = 0; index < frame; ++index) {
            partBase += data.partCounts[index];
         }

         int imageBase = 0;

         for(int index = 0; index < actionIndex; ++index) {
            imageBase += data.actionImageCounts[index];
         }

         for(int part = 0; part < partCount; ++part) {
            drawSpritePart(graphics, data, actionIndex, part, x, y, flipMode, partBase, imageBase, direction, roleType, appearance);
         }

      } else {
         System.out.println("drawFrame error");
      }
   }

   /**
    * Draws action 0 with subtype as sequence and alignment as frame counter, offset by rank's
    * earlier sequences; role type 1 is fixed, so the one-element appearance array never reaches
    * resolveImageId.
    */
   public static void paintAction(Graphics graphics, ResourceData data, PlayerState player, int x, int y, int cameraX, int cameraY, int variant, boolean advance, byte flipMode) {
      if (player.subtype != -1 && data != null && data.partRecords != null && data.sequenceCounts[0] > player.subtype) {
         int sequenceIndex = 0;

         for(int index = 0; index < player.rank; ++index) {
            sequenceIndex += data.sequenceCounts[index];
         }

         sequenceIndex += player.subtype;
         int frameCount = data.frameCounts[sequenceIndex];
         // A negative counter hides the sprite but still advances, so from -3 it stays hidden for
         // three calls with advance set.
         if (player.alignment >= 0) {
            drawFrame(graphics, data, 0, player.subtype, player.alignment % frameCount, x - cameraX, y - cameraY, flipMode, sequenceIndex, -1, 1, new int[]{variant});
         }

         if (advance) {
            ++player.alignment;
            if (player.alignment >= frameCount) {
               player.alignment = 0;
            }
         }

      } else {
         System.out.println("Action paint  error" + player.kind);
      }
   }

   /**
    * Same as paintAction, driven by spacing as sequence and margin as frame counter.
    */
   public static void paintActionAlt(Graphics graphics, ResourceData data, PlayerState player, int x, int y, int cameraX, int cameraY, int variant, boolean advance, byte flipMode) {
      if (player.spacing != -1 && data != null && data.partRecords != null && data.sequenceCounts[0] > player.spacing) {
         int sequenceIndex = 0;

         for(int index = 0; index < player.rank; ++index) {
            sequenceIndex += data.sequenceCounts[index];
         }

         sequenceIndex += player.spacing;
         int frameCount = data.frameCounts[sequenceIndex];
         if (player.margin >= 0) {
            drawFrame(graphics, data, 0, player.spacing, player.margin % frameCount, x - cameraX, y - cameraY, flipMode, sequenceIndex, -1, 1, new int[]{variant});
         }

         if (advance) {
            ++player.margin;
            if (player.margin >= frameCount) {
               player.margin = 0;
            }
         }

      } else {
         System.out.println("Action paint  error" + player.kind);
      }
   }

   public static void paintActionLayer(Graphics graphics, ResourceData data, PlayerState player, int x, int y, int cameraX, int cameraY, boolean advance, byte flipMode) {
      // Checks rank against the action count first, because sequenceCounts is indexed by rank.
      if (player.group != -1 && data != null && data.partRecords != null && data.actionCount > player.rank && data.sequenceCounts[player.rank] > player.group) {
         int sequenceIndex = 0;

         for(int index = 0; index < player.rank; ++index) {
            sequenceIndex += data.sequenceCounts[index];
         }

         sequenceIndex += player.group;
         int frameCount = data.frameCounts[sequenceIndex];
         if (player.category >= 0) {
            // Here rank selects the action, and the player's border, kind and appearance supply
            // direction, role type and appearance, so parts may go through resolveImageId.
            drawFrame(graphics, data, player.rank, player.group, player.category % frameCount, x - cameraX, y - cameraY, flipMode, sequenceIndex, player.border, player.kind, player.appearance);
         }

         if (advance) {
            ++player.category;
            if (player.category >= frameCount) {
               player.category = 0;
            }
         }

      } else {
         System.out.println("Action paint  error" + player.kind);
      }
   }

   /**
    * Effects use state[1] as a flat sequence index with no rank offset, state[3] as frame counter
    * and state[2] as restart frame; a null sprite set or bad index draws nothing silently.
    */
   public static void paintEffect(Graphics graphics, int roleType, int spriteId, byte[] state, int direction, int[] appearance, Vector queue, int x, int y, int cameraX, int cameraY, boolean advance, byte flipMode) {
      ResourceData data = Actors.loadSpriteSet(roleType, spriteId);
      if (state[1] != -1 && data != null && data.sequenceCounts != null && data.sequenceCounts[0] > state[1]) {
         int sequenceIndex = state[1];
         int frameCount = data.frameCounts[sequenceIndex];
         if (state[3] >= 0) {
            drawFrame(graphics, data, 0, state[1], state[3] % frameCount, x - cameraX, y - cameraY, flipMode, sequenceIndex, direction, roleType, appearance);
         }

         if (advance) {
            ++state[3];
            // With 5 frames and state[2] 2, frames 2 to 4 repeat and each completed loop removes
            // the first queued element.
            if (state[3] >= frameCount) {
               state[3] = state[2];
               if (queue != null && !queue.isEmpty()) {
                  queue.removeElementAt(0);
               }
            }
         }

      }
   }

   static {
      largeImageCache = new LruCache(128);
      smallImageCache = new LruCache(32);
      specialImageCache = new LruCache(64);
   }
}
