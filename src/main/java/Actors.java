/*
 * Runs the per-frame life of every on-screen figure. updateActors swaps in a new actor list when
 * needsRebuild is set, moves actors and monsters along their queued tile paths, and collects those
 * inside the camera rectangle into visibleActors. It returns them ordered by tile index and pixel
 * row, and drawActors then paints them between the map's visible objects. Body movement comes from
 * three routines: handleKey for direction keys, advanceOnPath for queued paths and moveActorTo for
 * a given point, each dragging the two trailing positions after the body through stepTowardPoint
 * and stepTowardCursor. The static target, lastTarget and aim pairs carry step goals between
 * calls, so handleKey relies on values left by stepAlongPath and by kind 3 actors in
 * advanceOnPath.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static store of the actor lists, plus the per-frame update, movement and drawing of every actor.
 * Each actor has a body position (pixelX/pixelY), a first trailing position (petX/petY) and a
 * second trailing position (escortX/escortY); the movement code keeps all three in step.
 */
public final class Actors
{
	/**
	 * Pixel point the body is stepping to. stepAlongPath sets it on the moving axis and
	 * advanceOnPath sets both axes for kind 3 actors; isAligned and alignToTarget compare the body
	 * against it.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Point the first trailing position heads for. It survives between calls, so handleKey can
	 * keep stepping the trail toward it on frames where the body does not move.
	 */
	public static int lastTargetX;
	public static int lastTargetY;
	/**
	 * Same role as lastTargetX/Y for the second trailing position, read by handleKey through
	 * stepTowardCursor.
	 */
	public static int aimX;
	public static int aimY;
	/**
	 * Bounds handed to GameDraw.randomBelow when a roaming monster picks a destination near its
	 * home tile.
	 */
	public static short jitterX = 2;
	public static short jitterY = 2;
	public static Vector spriteBuffer = new Vector(10);
	/**
	 * Image cache handed to GameDraw.loadCachedImage for kind 2 sprites numbered up to 99.
	 */
	public static LruCache imageCache = new LruCache(16);
	/**
	 * List that was live before the last swap. updateActors keeps it only long enough to tell
	 * which actors are new, then empties it.
	 */
	public static Vector previousActors = new Vector();
	/**
	 * Replacement list. When needsRebuild is set, updateActors makes it the live list, and
	 * afterwards pendingActors and actors refer to the same Vector object.
	 */
	public static Vector pendingActors = new Vector();
	public static Vector actors = new Vector();
	/**
	 * Emptied and refilled by updateActors on each call. The depth order and the draw calls
	 * address actors by their position in this list.
	 */
	public static Vector visibleActors = new Vector();
	/**
	 * Maps Integer actor ids to PlayerState objects for findActor.
	 */
	public static LruCache spriteMap = new LruCache();
	/**
	 * Starts true so the first updateActors call adopts pendingActors. It is cleared inside the
	 * actor loop when the last actor is reached.
	 */
	public static boolean needsRebuild = true;

	/**
	 * The byte cast wraps spriteSet into -128..127 before widening, so 200 is stored as -56.
	 */
	public static void initActor(PlayerState actor, int kind, int entityId, int spriteSet)
	{
		actor.kind = (byte)kind;
		actor.entityId = entityId;
		actor.spriteSet = (short)(byte)spriteSet;
	}

	/**
	 * Picks the resource directory and cache by kind: kind 1 reads "/mo/" into the small cache,
	 * kind 4 reads "/sk/" into the medium cache, and any other kind reads "/gb/" into the large
	 * one. Single-sprite actors are drawn through kind 1, so their sprites come from "/mo/". Being
	 * static synchronized, concurrent loads are serialised on the class.
	 */
	public static synchronized ResourceData loadSpriteSet(int kind, int spriteId)
	{
		if (kind == 1)
		{
			return ResourceData.loadAndCache("/mo/", spriteId, ResourceData.cacheSmall);
		}
		if (kind == 4)
		{
			return ResourceData.loadAndCache("/sk/", spriteId, ResourceData.cacheMedium);
		}
		return ResourceData.loadAndCache("/gb/", spriteId, ResourceData.cacheLarge);
	}

	/**
	 * Unpacks an actor's appearance word. Bits 0-3 are the variant, bit 4 facing, 5-8 colour, 9-11
	 * torso, 12-14 leg, 15-17 head, 18-20 hand, 21-23 aura and 24-29 race. For example, 0x13 gives
	 * variant 3 and facing 1, so spriteSet becomes 3*2+1 = 7.
	 */
	public static void decodeSpriteData(PlayerState actor, int encoded)
	{
		// Only kinds 0 and 3 accept the negative single-sprite form. For other kinds a negative
		// word is unpacked bit by bit like any other.
		if ((actor.kind == 0) || (actor.kind == 3))
		{
			if (encoded < 0)
			{
				// a negative value holds a single sprite reference instead of packed parts
				encoded = -encoded;

				for (int index = 0; index < actor.appearance.length; index++)
				{
					actor.appearance[index] = 0;
				}
				// With encoded = -0x50007, the negated value 0x50007 gives appearance[0] = 5 and
				// appearance[2] = 7. appearance[2] keeps only the low 8 bits of the 16-bit field
				// after the byte cast.
				actor.appearance[0] = (byte)(encoded >>> 16 & 0x7F);
				// appearance[1] = -1 is the single-sprite marker. drawActor, drawEffectFrames and
				// resetMotion all test appearance[1] < 0 and then use appearance[2] as the sprite set.
				actor.appearance[1] = -1;
				actor.appearance[2] = (byte)(encoded & 0xFFFF);
				// group 0 is the same idle group that resetMotion picks for single-sprite actors.
				actor.group = 0;
				return;
			}
		}
		byte spriteVariant = (byte)(encoded & 0xF);
		byte facing = (byte)(encoded >>> 4 & 1);
		byte colorId = (byte)(encoded >>> 5 & 0xF);
		byte torsoId = (byte)(encoded >>> 9 & 7);
		byte legId = (byte)(encoded >>> 12 & 7);
		byte headId = (byte)(encoded >>> 15 & 7);
		byte handId = (byte)(encoded >>> 18 & 7);
		byte auraId = (byte)(encoded >>> 21 & 7);
		byte raceId = (byte)(encoded >>> 24 & 0x3F);
		// border keeps the raw variant (0 to 15) and is passed to SpriteRenderer.paintEffect by
		// drawEffectFrames.
		actor.border = spriteVariant;

		byte baseSpriteId = 0;
		int spriteIndex = 0;
		// Variants 4 and 5 store only the facing (0 or 1). Variants 12-15 match no branch and
		// leave spriteSet unchanged.
		if (spriteVariant <= 3)
		{
			// Variants 0-3 map straight to sprite sets 0..7. Pairs 6/7 and 8/9 and single variants
			// 10 and 11 reuse bases 2, 4, 6 and 8, so variant 9 with facing 1 gives 5.
			baseSpriteId = (byte)(spriteVariant * 2);
			spriteIndex = baseSpriteId + facing;
			actor.spriteSet = (short)spriteIndex;
		}
		else if (spriteVariant == 4 || spriteVariant == 5)
		{
			actor.spriteSet = (short)facing;
		}
		else if (spriteVariant == 6 || spriteVariant == 7)
		{
			baseSpriteId = 2;
			spriteIndex = baseSpriteId + facing;
			actor.spriteSet = (short)spriteIndex;
		}
		else if (spriteVariant == 8 || spriteVariant == 9)
		{
			baseSpriteId = 4;
			spriteIndex = baseSpriteId + facing;
			actor.spriteSet = (short)spriteIndex;
		}
		else if (spriteVariant == 10)
		{
			baseSpriteId = 6;
			spriteIndex = baseSpriteId + facing;
			actor.spriteSet = (short)spriteIndex;
		}
		else if (spriteVariant == 11)
		{
			baseSpriteId = 8;
			spriteIndex = baseSpriteId + facing;
			actor.spriteSet = (short)spriteIndex;
		}

		// Every part decoded here is 0..63, so appearance[1] ends up 0..7 and cannot equal the -1
		// single-sprite marker. appearance[4] is the value the movement and idle code test (> 0)
		// to choose group 8.
		actor.appearance[0] = raceId;
		actor.appearance[1] = legId;
		actor.appearance[6] = torsoId;
		actor.appearance[2] = headId;
		actor.appearance[3] = auraId;
		actor.appearance[4] = handId;
		actor.appearance[5] = colorId;
	}

	/**
	 * Draws one actor at pixel point (x, y) relative to the camera: a ground shadow, then either
	 * its queued pending frames or its kind-specific sprite, trailing figures, effects and name
	 * label. hover is forwarded to the sprite painters. Kinds 2, 0/3 and 1 each fill textColor,
	 * outlineCol and textY for the shared label code at the end. Any other kind keeps the white
	 * default and a textY of 0.
	 */
	private static void drawActor(Graphics g, PlayerState a, int x, int y, int cameraX, int cameraY, boolean hover)
	{
		// The shadow image is placed 12 px left of and 4 px above the actor's point.
		g.drawImage(GameState.yzImage, x - cameraX - 12, y - cameraY - 4, 0);
		// A targeted actor gets the crushTag effect, drawn with coordinates already shifted by the
		// camera and a zero camera offset.
		if (a.targeted)
		{
			SpriteRenderer.paintEffect(g, (byte)4, Resources.crushTag[0], Resources.crushTag, (byte)0, null, null, x - cameraX, y - cameraY, 0, 0, true, (byte)1);
		}

		// While pending holds frames, drawEffectFrames paints them with the actor's own sprite
		// set, and the normal sprite and label are skipped.
		if (a.pending.isEmpty())
		{
			int textColor = 16777215;
			int outlineCol = 0;
			int textY = 0;

			if (a.kind == 2)
			{
				// Kind 2 sprite ids up to 99 come from the "/npc/" image cache and larger ids from
				// the map's background images. The sign of spriteSet only picks the transform
				// passed to the draw call.
				int spriteId = GameDraw.absolute(a.spriteSet);
				Image spriteImg = null;
				if (spriteId <= 99)
				{
					spriteImg = GameDraw.loadCachedImage(spriteId, imageCache, "/npc/");
				}
				else
				{
					spriteImg = GameMap.getBgImage(spriteId);
				}
				if (spriteImg != null)
				{
					// ofs shifts two specific sprites further left. With width 40 and ofs 20, the
					// image starts 30 px left of x instead of 20.
					int ofs = 0;
					if (spriteId == 23)
					{
						ofs = 20;
					}
					else if (spriteId == 25)
					{
						ofs = 16;
					}

					int w = spriteImg.getWidth();
					int h = spriteImg.getHeight();
					// textY starts at the image height, so the label and icons sit above the
					// sprite. Later additions raise them by a line each.
					textY = h;
					// On the map with this name, a hint line chosen by fillIndex (0, 2 or anything
					// else) is drawn above the sprite.
					if (GameState2.mapView.name.equals("\u8bd5\u70bc\u573a"))
					{
						textY += RichTextView.lineHeight;
						String msg = a.fillIndex == 0 ? "\u9009\u4e2d\u6211\u6309\u786e\u5b9a\u952e\u63a5\u53d7\u4efb\u52a1" : (a.fillIndex == 2 ? "\u9009\u4e2d\u6211\u6309\u786e\u5b9a\u952e\u5b8c\u6210\u4efb\u52a1" : "\u6cbf\u7740\u7bad\u5934\u53ef\u4ee5\u627e\u5230NPC\u548c\u51fa\u53e3");
						GameDraw.drawOutlinedString(g, msg, x - cameraX, y - cameraY - textY, 17, 16776960, 0);
					}
					if (a.targeted || GameState.graphicsQuality < 2)
					{
						textY += RichTextView.lineHeight;
					}
					GameDraw.drawTransformedImage(g, spriteImg, x - cameraX - (ofs + w) / 2, y - cameraY - spriteImg.getHeight() + 2, 0, 0, w, textY, a.spriteSet > 0 ? 0 : 4);
					textColor = 65280;
					outlineCol = 102;
					// taskImage holds 15x25 icons side by side: fillIndex 0 takes the strip at x
					// 0, 2 the strip at x 15 and 1 the strip at x 30. blinkCounter % 6 adds 0 to 5
					// px to y while the counter is non-negative, making the icon bob.
					if (a.fillIndex == 2)
					{
						GameDraw.drawTransformedImage(g, GameState.taskImage, x - cameraX - 7, y - cameraY - textY - 31 + (int)(GameState2.blinkCounter % 6), 15, 0, 15, 25, 0);
					}
					else if (a.fillIndex == 1)
					{
						GameDraw.drawTransformedImage(g, GameState.taskImage, x - cameraX - 7, y - cameraY - textY - 31 + (int)(GameState2.blinkCounter % 6), 30, 0, 15, 25, 0);
					}
					else if (a.fillIndex == 0)
					{
						GameDraw.drawTransformedImage(g, GameState.taskImage, x - cameraX - 7, y - cameraY - textY - 31 + (int)(GameState2.blinkCounter % 6), 0, 0, 15, 25, 0);
					}
				}

			}
			else if ((a.kind == 3) || (a.kind == 0))
			{
				// Kind 0 actors are drawn only while GameState2.settingFlags[7] is set. Otherwise the method
				// returns without drawing a label either.
				if (GameState2.settingFlags[7] || a.kind != 0)
				{
					// The Role is looked up (or created) by entityId on every draw, and its
					// displayName replaces the label.
					Role remoteRole = Role.resolveOrCreate(a.entityId);
					a.label = remoteRole.displayName;
					// stepSize is the per-tick step in pixels used by every movement routine here.
					a.stepSize = (byte)(a.isHiddenFlag ? 16 : 8);
					// The label sits 40 px plus one line height above the actor's point. A
					// positive appearance[4] lifts it another 10 px.
					textY = 40;
					textY += RichTextView.lineHeight;
					// icons above the head keep their offset even when the label moves up for a mount
					int iconY = textY;
					if (a.appearance[4] > 0)
					{
						textY += 10;
					}
					// Colour priority is kind 3 first, then a locked actor, then plain kind 0. A
					// tier of 1 or 2 overrides any of these.
					if (a.kind == 3)
					{
						textColor = 16315942;
					}
					else if (a.locked)
					{
						textColor = 39168;
					}
					else if (a.kind == 0)
					{
						textColor = 1353671;
					}
					if (a.tier == 1)
					{
						textColor = 8388608;
					}
					else if (a.tier == 2)
					{
						textColor = 16711680;
					}
					outlineCol = 102;
					// The subtitle shows when the actor is targeted or the quality mode is below
					// 2. A targeted actor or mode 1 gets a shadowed string; otherwise mode 0 gets
					// an outlined one. Icons move up one line to clear it, and wingImages[4] is
					// drawn on both sides, mirrored on the right.
					if ((a.targeted || GameState.graphicsQuality < 2) && !remoteRole.subtitle.equals(""))
					{
						iconY = textY + RichTextView.lineHeight;
						int titleWidth = GameDraw.font.stringWidth(remoteRole.subtitle);
						if ((a.targeted) || (GameState.graphicsQuality == 1))
						{
							GameDraw.drawShadowedString(g, remoteRole.subtitle, x - cameraX, y - cameraY - iconY, 17, textColor, 102);
						}
						else if ((a.targeted) || (GameState.graphicsQuality == 0))
						{
							GameDraw.drawOutlinedString(g, remoteRole.subtitle, x - cameraX, y - cameraY - iconY, 17, textColor, 102);
						}
						g.drawImage(GameState.wingImages[4], x - cameraX - titleWidth / 2 - 30, y - cameraY - iconY + (GameDraw.fontHeight - 35) / 2, 0);
						GameDraw.drawTransformedImage(g, GameState.wingImages[4], x - cameraX + titleWidth / 2 + 3, y - cameraY - iconY + (GameDraw.fontHeight - 35) / 2, 0, 0, 27, 27, 4);
					}
					// An in-battle icon replaces the whole done block. A campIndex outside 0..2
					// draws no camp icon and adds no offset to the flag.
					if (a.inBattle)
					{
						g.drawImage(GameState.battleImage, x - cameraX, y - cameraY - iconY, 33);
					}
					else if (a.done)
					{
						if ((a.campIndex >= 0) && (a.campIndex <= 2))
						{
							g.drawImage(GameState.campImages[a.campIndex], x - cameraX, y - cameraY - iconY, 33);
						}
						int barLen;
						if (a.progress > 0)
						{
							// progress is a percentage of a 40 px bar: progress 50 gives barLen
							// 20.
							barLen = 40 * a.progress / 100;
							BattleView.drawBar(g, x - cameraX - 20, y - cameraY - iconY, 40, 16737792, barLen);
						}
						if (a.flagCount > 0)
						{
							// The flag goes just right of the camp icon when one is shown,
							// otherwise at the actor's x.
							g.drawImage(GameState.flagImage, x - cameraX + ((a.campIndex >= 0) && (a.campIndex <= 2) ? GameState.campImages[a.campIndex].getWidth() : 0), y - cameraY - iconY, 33);
						}
					}
					// petSprite and escortSprite each pack two values as hundreds and remainder.
					// For example, 1203 loads sprite set 3 and passes 12 on to the painter.
					int headSpriteIdx = remoteRole.petSprite / 100;
					int bodySpriteIdx = remoteRole.petSprite % 100;
					int headFrameIdx = a.escortSprite / 100;
					int bodyFrameIdx = a.escortSprite % 100;

					// The second trailing figure is drawn before the body when it is higher on
					// screen than its reference and after it otherwise. The reference is petY
					// when a pet sprite is set, else the body's pixelY. This keeps lower figures in
					// front.
					if (a.hasEscort)
					{
						if (((remoteRole.petSprite > 0) && (a.escortY < a.petY)) || ((remoteRole.petSprite <= 0) && (a.escortY < a.pixelY)))
						{
							g.drawImage(GameState.yzImage, a.escortX - cameraX - 12, a.escortY - cameraY - 6, 0);

							SpriteRenderer.paintActionAlt(g, loadSpriteSet(1, bodyFrameIdx), a, a.escortX, a.escortY, cameraX, cameraY, headFrameIdx, hover, a.escortFacing);
						}
					}
					// The first trailing figure is drawn before the body only when its petY is at
					// or above the body's pixelY. The matching branch after the body handles the
					// case where it is below.
					if ((remoteRole.petSprite > 0) && (a.petY <= a.pixelY))
					{
						g.drawImage(GameState.yzImage, a.petX - cameraX - 12, a.petY - cameraY - 6, 0);

						SpriteRenderer.paintAction(g, loadSpriteSet(1, bodySpriteIdx), a, a.petX, a.petY, cameraX, cameraY, headSpriteIdx, hover, a.petFacing);
					}

					// Kind 3 actors get the burstTag effect drawn under the body. Unlike crushTag,
					// the camera is passed separately here.
					if (a.kind == 3)
					{
						SpriteRenderer.paintEffect(g, (byte)4, Resources.burstTag[0], Resources.burstTag, (byte)0, null, null, x, y, cameraX, cameraY, true, (byte)1);
					}

					// Single-sprite actors load appearance[2] through kind 1. Others load their
					// spriteSet from their own kind's directory.
					if (a.appearance[1] < 0)
					{
						SpriteRenderer.paintActionLayer(g, loadSpriteSet(1, a.appearance[2]), a, x, y, cameraX, cameraY, hover, a.extra);
					}
					else
					{
						SpriteRenderer.paintActionLayer(g, loadSpriteSet(a.kind, a.spriteSet), a, x, y, cameraX, cameraY, hover, a.extra);
					}
					if ((remoteRole.petSprite > 0) && (a.petY > a.pixelY))
					{
						g.drawImage(GameState.yzImage, a.petX - cameraX - 12, a.petY - cameraY - 6, 0);

						SpriteRenderer.paintAction(g, loadSpriteSet(1, bodySpriteIdx), a, a.petX, a.petY, cameraX, cameraY, headSpriteIdx, hover, a.petFacing);
					}
					if (a.hasEscort)
					{
						if (((remoteRole.petSprite > 0) && (a.escortY >= a.petY)) || ((remoteRole.petSprite <= 0) && (a.escortY >= a.pixelY)))
						{
							g.drawImage(GameState.yzImage, a.escortX - cameraX - 12, a.escortY - cameraY - 6, 0);

							SpriteRenderer.paintActionAlt(g, loadSpriteSet(1, bodyFrameIdx), a, a.escortX, a.escortY, cameraX, cameraY, headFrameIdx, hover, a.escortFacing);
						}
					}

					// Queued event effects are painted last so they lie over the body and trailing
					// figures.
					drawEffectFrames(g, a, x, y, cameraX, cameraY, a.events, (byte)1, true);
				}
				else
				{
					return;
				}
			}
			else if (a.kind == 1)
			{
				// Kind 1 actors are looked up in the map's monster list. A flagged monster keeps
				// its label, but its sprite is not drawn.
				CityData cd = GameMap.findMonsterById(a.entityId, GameState2.mapView.monsters);
				a.label = CityData.nameOf(a.nameIndex);
				if (!cd.flagged)
				{
					// spriteSet comes from tileIndex % 100 squeezed through a byte. tileIndex 245
					// gives 45, and remainders 0..99 pass the byte cast unchanged.
					a.spriteSet = (short)(byte)(cd.tileIndex % 100);

					SpriteRenderer.paintActionLayer(g, loadSpriteSet(a.kind, a.spriteSet), a, x, y, cameraX, cameraY, hover, a.extra);
				}

				textY = 40;
				textY += RichTextView.lineHeight;
				textColor = 13382451;
				outlineCol = 102;
			}

			// Labels appear when the actor is selected (targeted) or in mode 0 or 1. In any other
			// mode an unselected actor gets no label.
			if (a.targeted)
			{
				GameDraw.drawOutlinedString(g, a.label, x - cameraX, y - cameraY - textY, 17, textColor, outlineCol);
			}
			else if (GameState.graphicsQuality == 0)
			{
				// Mode 0 uses an outlined label and mode 1 a shadowed one.
				GameDraw.drawOutlinedString(g, a.label, x - cameraX, y - cameraY - textY, 17, textColor, outlineCol);
			}
			else if (GameState.graphicsQuality == 1)
			{
				GameDraw.drawShadowedString(g, a.label, x - cameraX, y - cameraY - textY, 17, textColor, outlineCol);
			}

		}
		else
		{
			// Pending frames are drawn in the layer order stored in extra.
			drawEffectFrames(g, a, x, y, cameraX, cameraY, a.pending, a.extra, false);
		}
	}

	/**
	 * Draws the visible actor at actorIndex and then treats it as a tap target. A tap counts only
	 * inside the play area (from y 24 to footerHeight + 24 px above the screen bottom), with no
	 * menu open and action 14 active. It must also fall inside a 20 by 40 box whose bottom centre
	 * is the actor's point. touchEvent 1 selects the actor and touchEvent 2 is just consumed; both
	 * are reset to 0 so one touch acts once.
	 */
	private static void handleActorClick(Graphics g, GameState state, int actorIndex)
	{
		// An empty visible list has no element to draw, so the call ends before elementAt.
		if (visibleActors.isEmpty())
		{
			return;
		}

		PlayerState actor = (PlayerState)visibleActors.elementAt(actorIndex);
		drawActor(g, actor, actor.pixelX, actor.pixelY, GameDraw.cameraX, GameDraw.cameraY, true);
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, 24, GameDraw.screenWidth, GameDraw.screenHeight - 48 - GameState2.footerHeight)
			&& !GameState2.menuOpen && state.action == 14 && GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0 + actor.pixelX - 10 - GameDraw.cameraX, 0 + actor.pixelY - 40 - GameDraw.cameraY, 20, 40))
		{
			if (state.touchEvent == 1)
			{
				state.touchEvent = 0;
				// The previous selection is kept in GameDraw.selectedEntity so it can be unmarked.
				// Only the current selection keeps targeted set, and updateActors drops a selection
				// whose targeted was cleared.
				GameDraw.selectedEntity = Role.localPlayerState.target;
				Role.localPlayerState.target = actor;
				Role.localPlayerState.target.targeted = true;
				if ((GameDraw.selectedEntity != null) && (GameDraw.selectedEntity != Role.localPlayerState.target))
				{
					GameDraw.selectedEntity.targeted = false;
				}
				// After selecting, faceTarget turns the local player toward the new target.
				faceTarget(Role.localPlayerState);
				// selectedEntity equals the new target only when the same actor is tapped twice,
				// and that second tap is sent to the canvas as key -5.
				if ((GameDraw.selectedEntity != null) && (GameDraw.selectedEntity == Role.localPlayerState.target))
				{
					Tribe.canvas.keyPressed(-5);
				}
			}
			else if (state.touchEvent == 2)
			{
				state.touchEvent = 0;
			}
		}
	}

	/**
	 * Keeps a growing list short. At 8 or more entries, the five oldest at the head are removed,
	 * so 9 entries drop to 4. Fewer than 8 are left alone.
	 */
	public static void trimHistory(Vector vec)
	{
		if (vec.size() >= 8)
		{
			for (int i = 0; i < 5; i++)
			{
				vec.removeElementAt(0);
			}
		}
	}

	/**
	 * Paints the head frame of a frame list. Effects (isEffect true) go through kind 4 with the
	 * first byte as sprite id, and actor frames use the actor's own kind and sprite set, or kind 1
	 * and appearance[2] for a single-sprite actor. The list itself is handed to paintEffect. A
	 * non-effect list found empty afterwards sends the actor back to its idle group through
	 * resetMotion. A head whose first byte is negative draws nothing and leaves the list as it is.
	 */
	public static void drawEffectFrames(Graphics g, PlayerState a, int x, int y, int cameraX, int cameraY, Vector framesParam, byte layerOrderParam, boolean isEffect)
	{
		if (framesParam.isEmpty())
		{
			return;
		}
		byte[] frameData = (byte[])framesParam.elementAt(0);
		if (frameData[0] < 0) {}
		else
		{
			if (!isEffect)
			{
				if (a.appearance[1] < 0)
				{
					SpriteRenderer.paintEffect(g, (byte)1, a.appearance[2], frameData, a.border, a.appearance, framesParam, x, y, cameraX, cameraY, true, layerOrderParam);
				}
				else
				{
					SpriteRenderer.paintEffect(g, a.kind, a.spriteSet, frameData, a.border, a.appearance, framesParam, x, y, cameraX, cameraY, true, layerOrderParam);
				}
			}
			else
			{
				SpriteRenderer.paintEffect(g, (byte)4, frameData[0], frameData, (byte)0, null, framesParam, x, y, cameraX, cameraY, true, layerOrderParam);
			}

			if ((!framesParam.isEmpty()) || (isEffect))
			{
				return;
			}
			resetMotion(a);
		}
	}

	/**
	 * Places the actor on a tile. tileIndex is row*width+col, and the pixel point is the tile's
	 * top-left corner. With width 20, row 3 and col 5 give tileIndex 65; the short cast wraps
	 * indices above 32767.
	 */
	public static void setTilePosition(PlayerState a, byte rowParam, byte colParam, byte facingParam, GameMap baseMap)
	{
		a.tileRow = rowParam;
		a.tileCol = colParam;
		a.tileIndex = (short)(rowParam * baseMap.width + colParam);
		a.facing = facingParam;
		a.pixelX = colParam * GameMap.tileSize;
		a.pixelY = rowParam * GameMap.tileSize;
	}

	/**
	 * Inverse of setTilePosition: tileIndex 65 on a width-20 map gives row 3 and col 5. Rows and
	 * columns pass through a byte cast, so values above 127 wrap negative before the pixel point
	 * is computed.
	 */
	public static void setTileIndex(PlayerState a, int tileIndexParam, byte facingParam, GameMap baseMap)
	{
		a.tileIndex = tileIndexParam;
		a.facing = facingParam;
		a.tileRow = (byte)(tileIndexParam / baseMap.width);
		a.tileCol = (byte)(tileIndexParam % baseMap.width);
		a.pixelX = a.tileCol * GameMap.tileSize;
		a.pixelY = a.tileRow * GameMap.tileSize;
	}

	/**
	 * Keeps the tile fields consistent with a new pixel point. Division truncates, so with a
	 * tileSize of 16, pixel x 47 lies in column 2.
	 */
	private static void setPixelPosition(PlayerState a, int xParam, int yParam, byte facingParam, GameMap baseMap)
	{
		a.pixelX = xParam;
		a.pixelY = yParam;
		a.facing = facingParam;

		a.tileRow = (byte)(yParam / GameMap.tileSize);
		a.tileCol = (byte)(xParam / GameMap.tileSize);
		a.tileIndex = (short)(a.tileRow * baseMap.width + a.tileCol);
	}

	/**
	 * Picks the idle animation group. Kind 1 always gets 0 and returns early without clearing rank
	 * and packedInfo. For other kinds: single-sprite actors get 0, appearance[4] > 0 gives 8, otherwise
	 * limit >= 50 gives 0 and anything lower gives 2.
	 */
	public static void resetMotion(PlayerState a)
	{
		if (a.kind == 1)
		{
			a.group = 0;
			return;
		}
		if (a.appearance[1] < 0)
		{
			a.group = 0;
		}
		else if (a.appearance[4] > 0)
		{
			a.group = 8;
		}
		else
		{
			if (a.limit >= 50)
			{
				a.group = 0;
			}
			else
			{
				a.group = 2;
			}
		}
		// rank and packedInfo are the moving marks set by stepTowardPoint and stepTowardCursor.
		// Clearing them marks both trailing positions as not moving.
		a.rank = 0;

		a.packedInfo = 0;
	}

	/**
	 * Turns the actor toward its target along the larger axis. Facing codes follow stepAlongPath:
	 * 1 is -y, 2 is +y, 3 is -x and 4 is +x. extra mirrors horizontal facing (3 with 4, 4 with 3)
	 * and keeps its old value when the turn is vertical.
	 */
	private static void faceTarget(PlayerState a)
	{
		if (a.target != null)
		{
			int dx = a.pixelX - a.target.pixelX;
			int dy = a.pixelY - a.target.pixelY;
			// When |dx| equals |dy| the vertical branch wins, and a zero distance leaves facing 2.
			if (GameDraw.absolute(dx) > GameDraw.absolute(dy))
			{
				if (dx > 0)
				{
					a.facing = 3;
					a.extra = 4;
				}
				else
				{
					a.facing = 4;
					a.extra = 3;
				}
			}
			else
			{
				// dy > 0 means the target has the smaller y, so facing becomes 1 (-y); otherwise
				// it becomes 2.
				a.facing = (dy > 0 ? (byte)1 : (byte)2);
			}
		}
	}

	/**
	 * Step sizes that are multiples of 4 (the 4, 8 and 16 set in this class) need the body exactly
	 * on (targetX, targetY). Any other size, such as the 2 given to a monster back home, counts as
	 * aligned at once.
	 */
	private static boolean isAligned(PlayerState a)
	{
		if (a.stepSize % 4 == 0)
		{
			if ((a.pixelX == targetX) && (a.pixelY == targetY))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Finishes a partial step toward (targetX, targetY). An axis within one step snaps onto the
	 * target, then one step is taken on x, or on y if x already matches. With stepSize 8, pixelX
	 * 100 and targetX 105 snap straight to 105.
	 */
	private static void alignToTarget(PlayerState a)
	{
		if (GameDraw.absolute(a.pixelX - targetX) < a.stepSize)
		{
			a.pixelX = targetX;
		}
		if (GameDraw.absolute(a.pixelY - targetY) < a.stepSize)
		{
			a.pixelY = targetY;
		}
		if (a.pixelX < targetX)
		{
			a.pixelX += a.stepSize;
		}
		else if (a.pixelX > targetX)
		{
			a.pixelX -= a.stepSize;
		}
		else if (a.pixelY < targetY)
		{
			a.pixelY += a.stepSize;
		}
		else if (a.pixelY > targetY)
		{
			a.pixelY -= a.stepSize;
		}
	}

	/**
	 * Moves the first trailing position toward (targetX, targetY). It jumps straight there when
	 * more than 48 px away horizontally or 32 px vertically; otherwise it moves one step per call,
	 * x first. rank = 1 marks it as moving, and petFacing changes only on horizontal moves.
	 */
	private static void stepTowardPoint(PlayerState a, int targetX, int targetY)
	{
		if ((GameDraw.absolute(a.petX - targetX) == 0) && (GameDraw.absolute(a.petY - targetY) == 0))
		{
			return;
		}
		// A jump leaves rank untouched, so a teleported trail is not marked as moving.
		if ((GameDraw.absolute(a.petX - targetX) > 48) || (GameDraw.absolute(a.petY - targetY) > 32))
		{
			a.petX = targetX;

			a.petY = targetY;

		}
		else
		{
			a.rank = 1;

			// Snapping first means the step below cannot overshoot. petX 5 px from the target with
			// stepSize 8 lands on it, and the x branch then does nothing.
			if (GameDraw.absolute(a.petX - targetX) < a.stepSize)
			{
				a.petX = targetX;
			}
			if (GameDraw.absolute(a.petY - targetY) < a.stepSize)
			{
				a.petY = targetY;
			}

			if (a.petX < targetX)
			{
				a.petFacing = 3;

				a.petX += a.stepSize;
			}
			else if (a.petX > targetX)
			{
				a.petFacing = 4;

				a.petX -= a.stepSize;
			}
			else if (a.petY < targetY)
			{
				a.petY += a.stepSize;
			}
			else if (a.petY > targetY)
			{
				a.petY -= a.stepSize;
			}
		}
	}

	/**
	 * Same rule for the second trailing position, with packedInfo as its moving mark and escortFacing as
	 * its horizontal direction.
	 */
	private static void stepTowardCursor(PlayerState a, int targetX, int targetY)
	{
		if ((GameDraw.absolute(a.escortX - targetX) == 0) && (GameDraw.absolute(a.escortY - targetY) == 0))
		{
			return;
		}
		if ((GameDraw.absolute(a.escortX - targetX) > 48) || (GameDraw.absolute(a.escortY - targetY) > 32))
		{
			a.escortX = targetX;

			a.escortY = targetY;

		}
		else
		{
			a.packedInfo = 1;

			if (GameDraw.absolute(a.escortX - targetX) < a.stepSize)
			{
				a.escortX = targetX;

			}
			if (GameDraw.absolute(a.escortY - targetY) < a.stepSize)
			{
				a.escortY = targetY;

			}

			if (a.escortX < targetX)
			{
				a.escortFacing = 3;

				a.escortX += a.stepSize;

			}
			else if (a.escortX > targetX)
			{
				a.escortFacing = 4;

				a.escortX -= a.stepSize;

			}
			else if (a.escortY < targetY)
			{
				a.escortY += a.stepSize;
			}
			else if (a.escortY > targetY)
			{
				a.escortY -= a.stepSize;
			}
		}
	}

	/**
	 * Moves the body one step in its facing direction. It stops when the cell under the stepped
	 * position is off the map or has cost -2, and the bounds check must stay before the blockGrid
	 * read.
	 */
	private static void stepAlongPath(GameMap baseMap, PlayerState a)
	{
		// The cell checked is the current cell, except on the moving axis, where it is the cell
		// the stepped pixel falls into. A facing other than 1..4 leaves moveX and moveY at 0 and
		// checks the current cell.
		int offsetRow = a.pixelY / GameMap.tileSize;
		int offsetCol = a.pixelX / GameMap.tileSize;
		int moveX = 0;
		int moveY = 0;

		if (a.facing == 2)
		{
			moveY = (short)a.stepSize;
			offsetRow = (a.pixelY + a.stepSize) / GameMap.tileSize;
		}
		else if (a.facing == 1)
		{
			moveY = (short)-a.stepSize;
			offsetRow = (a.pixelY - a.stepSize) / GameMap.tileSize;
		}
		else if (a.facing == 3)
		{
			moveX = (short)-a.stepSize;
			offsetCol = (a.pixelX - a.stepSize) / GameMap.tileSize;
		}
		else if (a.facing == 4)
		{
			moveX = (short)a.stepSize;
			offsetCol = (a.pixelX + a.stepSize) / GameMap.tileSize;
		}

		// cellIndex is read only after the bounds check has rejected out-of-map rows and columns.
		int cellIndex = offsetRow * baseMap.width + offsetCol;

		// A step above row 0 or left of column 0 divides to cell 0, so the stepped pixel is
		// checked too.
		if ((offsetRow < 0) || (offsetRow > baseMap.height - 1) || (offsetCol < 0) || (offsetCol > baseMap.width - 1) || (a.pixelY + moveY < 0) || (a.pixelX + moveX < 0))
		{
			return;
		}
		if (PathFinder.blockGrid[cellIndex] == -2)
		{
			return;
		}

		// Only the moving axis of (targetX, targetY) is updated; the other axis keeps its earlier
		// value.
		if (moveY > 0)
		{
			targetY = a.pixelY + a.stepSize;
		}
		else if (moveY < 0)
		{
			targetY = a.pixelY - a.stepSize;
		}
		a.pixelY += moveY;

		if (moveX > 0)
		{
			targetX = a.pixelX + a.stepSize;
		}
		else if (moveX < 0)
		{
			targetX = a.pixelX - a.stepSize;
		}
		a.pixelX += moveX;

		// The trail target stays on the body's line, 16 px behind on vertical moves and 32 px
		// behind on horizontal ones. Moving right with pixelX 200 and petX 150 gives lastTargetX
		// = 168. Under those gaps the previous static value is reused.
		if ((a.facing == 2) || (a.facing == 1))
		{
			lastTargetX = a.pixelX;

			if (GameDraw.absolute(a.petY - a.pixelY) >= 16)
			{
				if (a.petY < a.pixelY)
				{
					lastTargetY = a.pixelY - 16;
				}
				else
				{
					lastTargetY = a.pixelY + 16;
				}
			}
		}
		else
		{
			lastTargetY = a.pixelY;

			if (GameDraw.absolute(a.petX - a.pixelX) >= 32)
			{
				if (a.petX < a.pixelX)
				{
					lastTargetX = a.pixelX - 32;
				}
				else
				{
					lastTargetX = a.pixelX + 32;
				}
			}
		}

		stepTowardPoint(a, lastTargetX, lastTargetY);

		// Below the 16/32 px gaps the aim pair keeps its previous value, just like lastTarget.
		if (a.hasEscort)
		{
			Role remoteRole = Role.resolveOrCreate(a.entityId);

			// Without a pet sprite, the second figure aims at the same point as the first. With one,
			// it trails the first figure using the same 16/32 px spacing.
			if (remoteRole.petSprite <= 0)
			{
				aimX = lastTargetX;

				aimY = lastTargetY;

			}
			else
			{
				if ((a.facing == 2) || (a.facing == 1))
				{
					aimX = a.petX;

					if (GameDraw.absolute(a.escortY - a.petY) >= 16)
					{
						if (a.escortY < a.petY)
						{
							aimY = a.petY - 16;
						}
						else
						{
							aimY = a.petY + 16;
						}
					}
				}
				else
				{
					aimY = a.petY;

					if (GameDraw.absolute(a.escortX - a.petX) >= 32)
					{
						if (a.escortX < a.petX)
						{
							aimX = a.petX - 32;
						}
						else
						{
							aimX = a.petX + 32;
						}
					}
				}
			}
			stepTowardCursor(a, aimX, aimY);
		}
	}

	/**
	 * Applies one tick of input to actor a. Direction keys -1, -2, -3 and -4 set facing 1, 2, 3
	 * and 4, clear limit, pick walk group 1 (8 with a positive appearance[4]) and step, but only
	 * once the body sits on its last target; otherwise they finish the partial step. Key -6 clears
	 * any path and the hidden flag, posting event 85 when the flag was set. Other codes settle an
	 * actor with no path and idle it once aligned.
	 */
	public static void handleKey(int keyCode, PlayerState a, GameMap baseMap)
	{
		switch (keyCode)
		{
			default:
				if (a.path.isEmpty())
				{
					alignToTarget(a);
					if (isAligned(a))
					{
						resetMotion(a);
					}
				}

				break;
			case -6:
				if (a.isHiddenFlag)
				{
					a.isHiddenFlag = false;
					GameState2.postEvent(null, 85);
				}
				a.path.removeAllElements();

				break;
			case -4:
				a.limit = 0;
				if (isAligned(a))
				{
					if (a.appearance[4] > 0)
					{
						a.group = 8;
					}
					else
					{
						a.group = 1;
					}
					a.extra = 3;

					a.facing = 4;

					stepAlongPath(baseMap, a);
				}
				else
				{
					alignToTarget(a);
				}
				break;
			case -3:
				a.limit = 0;
				if (isAligned(a))
				{
					if (a.appearance[4] > 0)
					{
						a.group = 8;
					}
					else
					{
						a.group = 1;
					}
					a.extra = 4;

					a.facing = 3;

					stepAlongPath(baseMap, a);
				}
				else
				{
					alignToTarget(a);
				}
				break;
			case -2:
				a.limit = 0;
				if (isAligned(a))
				{
					if (a.appearance[4] > 0)
					{
						a.group = 8;
					}
					else
					{
						a.group = 1;
					}
					a.facing = 2;

					stepAlongPath(baseMap, a);
				}
				else
				{
					alignToTarget(a);
				}
				break;
			case -1:
				a.limit = 0;
				if (isAligned(a))
				{
					if (a.appearance[4] > 0)
					{
						a.group = 8;
					}
					else
					{
						a.group = 1;
					}
					a.facing = 1;

					stepAlongPath(baseMap, a);
				}
				else
				{
					alignToTarget(a);
				}

		}

		// Step size is changed only between steps, so a step started at 8 px is finished at 8. The
		// size follows the local player's hidden flag whichever actor is passed.
		if (isAligned(a))
		{
			if (Role.localPlayerState.isHiddenFlag)
			{
				a.stepSize = 16;

			}
			else
			{
				a.stepSize = 8;

			}

		}

		// Tile fields are re-derived from the pixel point after any movement above.
		setPixelPosition(a, a.pixelX, a.pixelY, a.facing, baseMap);

		// The trailing positions are stepped toward the stored targets on every call, so they keep
		// catching up while the body stands still.
		stepTowardPoint(a, lastTargetX, lastTargetY);
		stepTowardCursor(a, aimX, aimY);
	}

	/**
	 * Per-frame update. It adopts pendingActors when a rebuild is pending, then moves and collects
	 * visible actors, unflagged monsters and unhidden NPCs, then the local player, and returns the
	 * depth order of visibleActors. Actors with no path are sent home: by path finding when on
	 * screen, or by being placed on their home tile when off screen. Actors and unflagged monsters
	 * advance along their paths even when off screen.
	 */
	private static int[] updateActors(GameMap baseMap, Vector npcs, Vector monsters)
	{
		if (needsRebuild)
		{
			previousActors = actors;
			actors = pendingActors;
		}
		visibleActors.removeAllElements();
		// The rebuild is finished inside this loop, so with an empty actor list needsRebuild stays
		// set and the next call swaps again.
		for (int i = 0; i < actors.size(); i++)
		{
			PlayerState actor = (PlayerState)actors.elementAt(i);
			if (needsRebuild)
			{
				// An actor that was not in the previous list is new and starts on its home tile.
				// Actors carried over keep their position.
				if (!previousActors.contains(actor))
				{
					setTilePosition(actor, (byte) actor.homeRow, (byte) actor.homeCol, actor.facing, baseMap);
				}
				// The old list is dropped only once every actor has been checked against it.
				if (i == actors.size() - 1)
				{
					previousActors.removeAllElements();
					needsRebuild = false;
				}
			}
			addIfVisible(actor);
			if (actor.path.isEmpty())
			{
				if (GameDraw.rectsIntersect(actor.pixelX, actor.pixelY, 32, 48, GameDraw.cameraX, GameDraw.cameraY, GameDraw.screenWidth, GameDraw.screenHeight))
				{
					// The guard equals !locked || enabled || !selected, so only a locked, selected
					// actor that is not enabled is left where it is.
					if (!actor.locked || actor.locked && (actor.enabled || !actor.selected))
					{
						PathFinder.findPath(actor.tileRow, actor.tileCol, actor.homeRow, actor.homeCol, actor.path);
						// A kind 0 actor away from home for which no path was found is placed on
						// its home tile straight away.
						if (actor.kind == 0 && (actor.tileRow != actor.homeRow || actor.tileCol != actor.homeCol) && actor.path.isEmpty())
						{
							setTilePosition(actor, (byte) actor.homeRow, (byte) actor.homeCol, actor.facing, baseMap);
						}
					}
				}
				else if (!actor.locked || actor.locked && (actor.enabled || !actor.selected))
				{
					resetMotion(actor);
					setTilePosition(actor, (byte) actor.homeRow, (byte) actor.homeCol, actor.facing, baseMap);
				}
			}
			advanceOnPath(actor, baseMap);
		}
		for (int i = 0; i < monsters.size(); i++)
		{
			CityData monster = (CityData)monsters.elementAt(i);
			if (!monster.flagged)
			{
				// wandered is set once, when the monster's view point lies outside a 96 by 96 box.
				// The box spans 48 px either side of the player's x and runs from 64 px above to
				// 32 px below its y.
				if (!monster.wandered && !GameDraw.rectsIntersect(monster.view.pixelX, monster.view.pixelY, 1, 1, Role.localPlayerState.pixelX - 48, Role.localPlayerState.pixelY - 16 - 48, 96, 96))
				{
					monster.wandered = true;
				}
				// A kind 0 target that has left the actor list is dropped, so the monster does not
				// chase an actor that is gone.
				if (monster.view.target != null && monster.view.target.kind == 0 && actors.indexOf(monster.view.target) == -1)
				{
					monster.view.target = null;
				}
				// The monster moves before the visibility test, and addIfVisible runs its AI only
				// when it is on screen.
				advanceOnPath(monster.view, baseMap);
				addIfVisible(monster.view);
			}
		}
		if (npcs != null)
		{
			for (int i = 0; i < npcs.size(); i++)
			{
				PetCard npc = (PetCard)npcs.elementAt(i);
				if (!npc.hidden)
				{
					addIfVisible(npc.detailView);
				}
			}
		}
		// The local player is always tested last. A selection whose targeted flag was cleared is
		// released after every actor has been added.
		addIfVisible(Role.localPlayerState);
		if (Role.localPlayerState.target != null && !Role.localPlayerState.target.targeted)
		{
			Role.localPlayerState.target = null;
		}
		return sortByDepth(visibleActors);
	}

	/**
	 * An actor counts as visible when its 32 by 48 box at the pixel point touches the camera
	 * rectangle. Visibility also triggers per-kind work: kind 2 refreshes its NPC record's items
	 * and kind 1 runs updateMonsterAi, so monster AI advances only on screen.
	 */
	private static boolean addIfVisible(PlayerState actor)
	{
		if (GameDraw.rectsIntersect(actor.pixelX, actor.pixelY, 32, 48, GameDraw.cameraX, GameDraw.cameraY, GameDraw.screenWidth, GameDraw.screenHeight))
		{
			if (actor.kind == 2)
			{
				PetCard npc = GameMap.findNpcById(actor.entityId);
				if (npc != null)
				{
					npc.refreshItems();
				}
			}
			else if (actor.kind == 1)
			{
				updateMonsterAi(GameState2.mapView, actor);
			}
			visibleActors.addElement(actor);
			return true;
		}
		return false;
	}

	/**
	 * Builds [position, tileIndex, pixelY] rows so the order can be computed without moving actors
	 * inside visibleActors.
	 */
	private static int[] sortByDepth(Vector vec)
	{
		int size = vec.size();
		int[][] rows = new int[size][3];
		for (int i = 0; i < size; i++)
		{
			PlayerState actor = (PlayerState)vec.elementAt(i);
			rows[i][0] = i;
			rows[i][1] = actor.tileIndex;
			rows[i][2] = actor.pixelY;
		}
		return sortRows(rows);
	}

	// orders rows by tile index, then by pixel row, and returns the original positions
	private static int[] sortRows(int[][] rows)
	{
		// Exchange sort, quadratic in size. A pair swaps when the earlier tile index is larger, or
		// when the tile indices match and the earlier pixelY is larger or equal. Rows (0,5,80),
		// (1,3,40), (2,5,70) come out as positions 1, 2, 0. Because ties swap, equal keys are not
		// kept in input order.
		int length = rows.length;
		for (int i = 0; i < length - 1; i++)
		{
			for (int j = i + 1; j < length; j++)
			{
				if (rows[i][1] >= rows[j][1] && (rows[i][1] != rows[j][1]
					|| rows[i][2] >= rows[j][2] && (rows[i][2] != rows[j][2] || rows[i][1] >= rows[j][1])))
				{
					int[] swap = rows[i];
					rows[i] = rows[j];
					rows[j] = swap;
				}
			}
		}
		int[] order = new int[length];
		for (int i = 0; i < length; i++)
		{
			order[i] = rows[i][0];
		}
		return order;
	}

	/**
	 * path holds the remaining path as Integer tile indices, with the next tile at the head.
	 * Any exception ends the call, keeping whatever fields were already changed.
	 */
	public static void advanceOnPath(PlayerState actor, GameMap baseMap)
	{
		try
		{
			if (actor.path != null && !actor.path.isEmpty())
			{
				// limit 0 makes a later resetMotion choose group 2 instead of 0 for
				// packed-appearance actors without a positive appearance[4].
				actor.limit = 0;
				int tile = ((Integer)actor.path.elementAt(0)).intValue();
				// tileIndex points at the tile being walked to from the first step, so depth
				// sorting already treats the actor as standing there.
				actor.tileIndex = (short)tile;
				int[] next = new int[2];
				// Tile 65 on a width-20 map is column 5, row 3, so next holds that tile's top-left
				// pixel.
				next[0] = tile % baseMap.width * GameMap.tileSize;
				next[1] = tile / baseMap.width * GameMap.tileSize;
				// Kind 3 publishes its step goal so isAligned and alignToTarget in handleKey work
				// from the same point.
				if (actor.kind == 3)
				{
					targetX = next[0];
					targetY = next[1];
				}
				actor.rank = 1;
				actor.packedInfo = 1;
				// x and y are handled separately, so both may move in one call; a y move sets
				// facing last, leaving it vertical. A gap smaller than one step is closed at once.
				if (next[0] > actor.pixelX && GameDraw.absolute(actor.pixelX - next[0]) >= actor.stepSize)
				{
					actor.extra = 3;
					actor.facing = 4;
					if (actor.kind == 1 || actor.appearance[4] <= 0)
					{
						actor.group = 1;
					}
					else
					{
						actor.group = 8;
					}
					actor.pixelX += actor.stepSize;
				}
				else if (next[0] < actor.pixelX && GameDraw.absolute(actor.pixelX - next[0]) >= actor.stepSize)
				{
					actor.extra = 4;
					actor.facing = 3;
					if (actor.kind == 1 || actor.appearance[4] <= 0)
					{
						actor.group = 1;
					}
					else
					{
						actor.group = 8;
					}
					actor.pixelX -= actor.stepSize;
				}
				else
				{
					actor.pixelX = next[0];
				}
				if (next[1] > actor.pixelY && GameDraw.absolute(actor.pixelY - next[1]) >= actor.stepSize)
				{
					actor.facing = 2;
					if (actor.kind == 1 || actor.appearance[4] <= 0)
					{
						actor.group = 1;
					}
					else
					{
						actor.group = 8;
					}
					actor.pixelY += actor.stepSize;
				}
				else if (next[1] < actor.pixelY && GameDraw.absolute(actor.pixelY - next[1]) >= actor.stepSize)
				{
					actor.facing = 1;
					if (actor.kind == 1 || actor.appearance[4] <= 0)
					{
						actor.group = 1;
					}
					else
					{
						actor.group = 8;
					}
					actor.pixelY -= actor.stepSize;
				}
				else
				{
					actor.pixelY = next[1];
				}
				// Arrival needs both axes within one step. The point is snapped and the tile
				// popped, and an emptied path resets stepCount and idles the actor.
				if (GameDraw.absolute(actor.pixelX - next[0]) < actor.stepSize && GameDraw.absolute(actor.pixelY - next[1]) < actor.stepSize)
				{
					actor.pixelX = next[0];
					actor.pixelY = next[1];
					actor.path.removeElementAt(0);
					if (actor.path.isEmpty())
					{
						actor.stepCount = 0;
						resetMotion(actor);
						if (actor.kind == 3 && GameState2.npcSearchPending)
						{
							// on arrival, pick up an NPC standing close above the player
							int index = 0;
							while (index < baseMap.npcs.size())
							{
								PetCard npc = (PetCard)baseMap.npcs.elementAt(index);
								actor.tileRow = (byte)(actor.pixelY / GameMap.tileSize);
								actor.tileCol = (byte)(actor.pixelX / GameMap.tileSize);
								// An NPC qualifies when it is at most 2 columns either side and 0
								// to 2 rows above the player. With the player at row 10, column 7,
								// an NPC at row 8, column 9 matches, while one at row 11 does not.
								// The first match in list order becomes the target.
								if (GameDraw.absolute(npc.tileCol - actor.tileCol) > 2 || npc.tileRow > actor.tileRow || actor.tileRow - npc.tileRow > 2)
								{
									index++;
									continue;
								}
								actor.facing = 1;
								if (actor.target != null)
								{
									actor.target.targeted = false;
								}
								npc.detailView.targeted = true;
								actor.target = npc.detailView;
								resetMotion(actor);
								break;
							}
							// The search runs once per request: the flag is cleared whether or not
							// an NPC was found.
							GameState2.npcSearchPending = false;
						}
					}
				}
				// Same 32/16 px trailing rule as stepAlongPath, but computed into locals. Kind 3
				// copies it into lastTarget so handleKey continues toward the same point.
				int followX = actor.petX;
				int followY = actor.petY;
				if (actor.facing != 2 && actor.facing != 1)
				{
					followY = actor.pixelY;
					if (GameDraw.absolute(actor.petX - actor.pixelX) >= 32)
					{
						followX = actor.petX < actor.pixelX ? actor.pixelX - 32 : actor.pixelX + 32;
					}
				}
				else
				{
					followX = actor.pixelX;
					if (GameDraw.absolute(actor.petY - actor.pixelY) >= 16)
					{
						if (actor.petY < actor.pixelY)
						{
							followY = actor.pixelY - 16;
						}
						else
						{
							followY = actor.pixelY + 16;
						}
					}
				}
				if (actor.kind == 3)
				{
					lastTargetX = followX;
					lastTargetY = followY;
				}
				stepTowardPoint(actor, followX, followY);
				if (actor.hasEscort)
				{
					Role remoteRole = Role.resolveOrCreate(actor.entityId);
					// Without a pet sprite, the second figure is first put on the first figure's
					// spot and then stepped toward the first figure's target.
					if (remoteRole.petSprite <= 0)
					{
						if (actor.kind == 3)
						{
							aimX = lastTargetX;
							aimY = lastTargetY;
						}
						actor.escortX = actor.petX;
						actor.escortY = actor.petY;
					}
					else
					{
						followX = actor.escortX;
						followY = actor.escortY;
						if (actor.facing != 2 && actor.facing != 1)
						{
							followY = actor.petY;
							if (GameDraw.absolute(actor.escortX - actor.petX) >= 32)
							{
								followX = actor.escortX < actor.petX ? actor.petX - 32 : actor.petX + 32;
							}
						}
						else
						{
							followX = actor.petX;
							if (GameDraw.absolute(actor.escortY - actor.petY) >= 16)
							{
								if (actor.escortY < actor.petY)
								{
									followY = actor.petY - 16;
								}
								else
								{
									followY = actor.petY + 16;
								}
							}
						}
					}
					if (actor.kind == 3)
					{
						aimX = followX;
						aimY = followY;
					}
					stepTowardCursor(actor, followX, followY);
				}
				if (actor.path.isEmpty())
				{
					resetMotion(actor);
				}
				setPixelPosition(actor, actor.pixelX, actor.pixelY, actor.facing, baseMap);
			}
			// This block also runs in the call where the path has just emptied, so the trailing
			// positions can take a second step in that call.
			if (actor.path.isEmpty())
			{
				// For kind 3 with a pending goal cell, arriving within one tile of it on both axes
				// clears the goal; otherwise a new path toward it is requested.
				if (actor.kind == 3 && PathFinder.goalCell > -1)
				{
					byte row = (byte)(PathFinder.goalCell / baseMap.width);
					byte col = (byte)(PathFinder.goalCell % baseMap.width);
					if (GameDraw.absolute(actor.tileRow - row) <= 1 && GameDraw.absolute(actor.tileCol - col) <= 1)
					{
						PathFinder.goalCell = -1;
					}
					else
					{
						PathFinder.findPathToCell(actor.tileIndex, PathFinder.goalCell, actor.path);
					}
				}
				int followX = actor.petX;
				int followY = actor.petY;
				if (actor.facing != 2 && actor.facing != 1)
				{
					followY = actor.pixelY;
					if (GameDraw.absolute(actor.petX - actor.pixelX) >= 32)
					{
						followX = actor.petX < actor.pixelX ? actor.pixelX - 32 : actor.pixelX + 32;
					}
				}
				else
				{
					followX = actor.pixelX;
					if (GameDraw.absolute(actor.petY - actor.pixelY) >= 16)
					{
						if (actor.petY < actor.pixelY)
						{
							followY = actor.pixelY - 16;
						}
						else
						{
							followY = actor.pixelY + 16;
						}
					}
				}
				if (actor.kind == 3)
				{
					lastTargetX = followX;
					lastTargetY = followY;
				}
				stepTowardPoint(actor, followX, followY);
				if (actor.hasEscort)
				{
					Role remoteRole = Role.resolveOrCreate(actor.entityId);
					if (remoteRole.petSprite <= 0)
					{
						if (actor.kind == 3)
						{
							aimX = lastTargetX;
							aimY = lastTargetY;
						}
						actor.escortX = actor.petX;
						actor.escortY = actor.petY;
					}
					else
					{
						followX = actor.escortX;
						followY = actor.escortY;
						if (actor.facing != 2 && actor.facing != 1)
						{
							followY = actor.petY;
							if (GameDraw.absolute(actor.escortX - actor.petX) >= 32)
							{
								followX = actor.escortX < actor.petX ? actor.petX - 32 : actor.petX + 32;
							}
						}
						else
						{
							followX = actor.petX;
							if (GameDraw.absolute(actor.escortY - actor.petY) >= 16)
							{
								if (actor.escortY < actor.petY)
								{
									followY = actor.petY - 16;
								}
								else
								{
									followY = actor.petY + 16;
								}
							}
						}
					}
					if (actor.kind == 3)
					{
						aimX = followX;
						aimY = followY;
					}
					stepTowardCursor(actor, followX, followY);
				}
			}
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Monster state machine, run from addIfVisible. aiState 0 idles and watches for a target, 1
	 * plans an approach, 2 follows the path and keeps the target on a leash, and 3 walks home
	 * before returning to 0. Chasing uses stepSize 4, and the return to 0 sets it to 2.
	 */
	private static void updateMonsterAi(GameMap baseMap, PlayerState actor)
	{
		switch (actor.aiState)
		{
			case 0:
				if (actor.target != null)
				{
					actor.aiState = 1;
					actor.stepSize = 4;
					actor.idleCounter = 0;
					actor.path.removeAllElements();
					return;
				}
				// In state 0, fillIndex is an idle sub-state. 0 walks home then waits (3); 1 roams
				// near home then waits for the path (2); 2 picks again once the path ends; 3 picks
				// again after 20 idle calls with no path. Anything else goes back to 0.
				switch (actor.fillIndex)
				{
					case 0:
						resetMotion(actor);
						PathFinder.findPathToCell(actor.tileIndex, actor.homeTile, actor.path);
						actor.fillIndex = 3;
						return;
					case 1:
						if (actor.roams)
						{
							// The destination is the home tile plus offsets drawn with randomBelow
							// from jitterX and jitterY.
							int col = actor.homeCol + GameDraw.randomBelow(jitterX);
							int row = actor.homeRow + GameDraw.randomBelow(jitterY);
							PathFinder.findPath(actor.tileRow, actor.tileCol, row, col, actor.path);
						}
						actor.fillIndex = 2;
						return;
					case 2:
						if (actor.path != null && !actor.path.isEmpty())
						{
							return;
						}
						// If randomNonNegative(14) returns 0..13, the shift gives 0 for 0..7 and 1 for
						// 8..13. The next idle choice is therefore walking home or roaming.
						actor.fillIndex = (byte)(GameDraw.randomNonNegative(14) >> 3);
						return;
					case 3:
						if (actor.path.isEmpty())
						{
							actor.idleCounter++;
						}
						if (actor.idleCounter == 20)
						{
							actor.idleCounter = 0;
							actor.fillIndex = (byte)(GameDraw.randomNonNegative(14) >> 3);
							return;
						}
						return;
					default:
						actor.fillIndex = 0;
						return;
				}
			case 1:
				if (actor.target != null)
				{
					// choose a side of the target to approach from
					actor.attackSlot = actor.entityId % 3;
					int slot;
					if (actor.pixelX < actor.target.pixelX)
					{
						if (actor.pixelY < actor.target.pixelY)
						{
							if (actor.attackSlot == 0)
							{
								slot = 0;
							}
							else if (actor.attackSlot == 1)
							{
								slot = 4;
							}
							else
							{
								slot = 2;
							}
						}
						else if (actor.attackSlot == 0)
						{
							slot = 1;
						}
						else if (actor.attackSlot == 1)
						{
							slot = 5;
						}
						else
						{
							slot = 2;
						}
					}
					else if (actor.pixelY < actor.target.pixelY)
					{
						if (actor.attackSlot == 0)
						{
							slot = 0;
						}
						else if (actor.attackSlot == 1)
						{
							slot = 7;
						}
						else
						{
							slot = 3;
						}
					}
					else if (actor.attackSlot == 0)
					{
						slot = 1;
					}
					else if (actor.attackSlot == 1)
					{
						slot = 6;
					}
					else
					{
						slot = 3;
					}
					actor.attackSlot = slot;
					int fromTile = actor.tileIndex;
					int targetTile = actor.target.tileCol + actor.target.tileRow * baseMap.width;
					// The slot picks one of the target tile's neighbour cells; a negative result
					// falls back to PathFinder.nextStepFrom. A path is planned only when the
					// monster is more than one tile away on some axis.
					int neighbor = PathFinder.neighborCell(targetTile, actor.attackSlot % 8);
					int goalTile = neighbor < 0 ? PathFinder.nextStepFrom(targetTile) : neighbor;
					if (GameDraw.absolute(actor.pixelX - actor.target.pixelX) > GameMap.tileSize || GameDraw.absolute(actor.pixelY - actor.target.pixelY) > GameMap.tileSize)
					{
						PathFinder.findPathToCell(fromTile, goalTile, actor.path);
					}
				}
				// State 2 follows whether or not a target or path existed.
				actor.aiState = 2;
				return;
			case 2:
				// The leash: a target more than 7 tiles from the monster's home on either axis is
				// dropped, and the monster then walks home in state 3.
				if (actor.target != null && (GameDraw.absolute(actor.target.tileCol - actor.homeCol) > 7 || GameDraw.absolute(actor.target.tileRow - actor.homeRow) > 7))
				{
					actor.target = null;
				}
				if (actor.target != null)
				{
					if (actor.path.isEmpty())
					{
						actor.aiState = 1;
					}
					// Within one tile on both axes, the monster stops and goes back to planning,
					// which rechecks the distance before pathing.
					if (GameDraw.absolute(actor.pixelX - actor.target.pixelX) <= GameMap.tileSize && GameDraw.absolute(actor.pixelY - actor.target.pixelY) <= GameMap.tileSize)
					{
						actor.path.removeAllElements();
						resetMotion(actor);
						actor.aiState = 1;
						return;
					}
					break;
				}
				PathFinder.findPathToCell(actor.tileIndex, actor.homeTile, actor.path);
				actor.aiState = 3;
				return;
			case 3:
				// Once home, the monster returns to idle at the slower stepSize 2.
				if (actor.path.isEmpty())
				{
					actor.aiState = 0;
					actor.stepSize = 2;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws one floating number entry [value, flags, frame counter, rise] and advances it. Zero
	 * shows "MISS". Negative values rise and pick a digit row from the counter, while positive
	 * values nudge on frame 1 and use the larger bjnumImage digits when flag bit 2 is set. Once
	 * the counter is 5 the entry is removed after drawing, so an entry starting at 0 is shown six
	 * times.
	 */
	public static void drawDamageNumber(Graphics g, Vector entries, int index, int x, int y)
	{
		if (entries != null && !entries.isEmpty() && index >= 0 && index < entries.size())
		{
			int[] entry = (int[])entries.elementAt(index);
			// digits counts the characters of -value: value 25 gives "-25" and 3, and value -25
			// gives "25" and 2.
			int digits = Integer.toString(-entry[0]).length();
			int value = entry[0];
			int flags = entry[1];
			int rise = entry[3];
			if (value > 0)
			{
				if (entry[2] == 1)
				{
					y -= 2;
					x += 2;
				}
			}
			else if (value < 0)
			{
				// rise is a local copy, so each call lifts the number entry[3] + 2 px and the
				// stored rise is not changed.
				rise += 2;
				y -= rise;
			}
			int digitWidth = 11;
			int digitHeight = 16;
			if (value > 0 && (flags & 2) == 2)
			{
				digitWidth = 16;
				digitHeight = 22;
			}
			if (entry[0] == 0)
			{
				GameDraw.drawShadowedString(g, "MISS", x, y, 17, 16777215, 0);
			}
			else
			{
				if (digits != 0)
				{
					// Centring: 3 digits of width 11 shift x left by 16 px.
					x -= digits * digitWidth / 2;
				}
				int frameY = 0;
				if (value < 0)
				{
					// For negative values the row counts down with the counter: a counter up to 2
					// uses row 3, 3 uses row 2, 4 uses row 1 and 5 uses row 0.
					if (entry[2] <= 2)
					{
						frameY = digitHeight * 3;
					}
					else if (entry[2] == 3)
					{
						frameY = digitHeight * 2;
					}
					else if (entry[2] == 4)
					{
						frameY = digitHeight;
					}
					GameDraw.drawDigitImages(g, GameState.snumImage, -entry[0], x, y, digitWidth, digitHeight, frameY, 0);
				}
				else if ((flags & 2) == 2)
				{
					GameDraw.drawDigitImages(g, GameState.bjnumImage, -entry[0], x, y, digitWidth, digitHeight, 0, 0);
				}
				else
				{
					// Small positive digits use row 0, except for counter 3 (row 2) and counter 4
					// (row 1).
					if (entry[2] == 3)
					{
						frameY = digitHeight * 2;
					}
					else if (entry[2] == 4)
					{
						frameY = digitHeight;
					}
					GameDraw.drawDigitImages(g, GameState.snumImage, -entry[0], x, y, digitWidth, digitHeight, frameY, 0);
				}
			}
			if (entry[2] < 5)
			{
				entry[2]++;
				return;
			}
			// Removing by index shifts later entries down by one, and trimHistory may then drop
			// more from the head.
			entries.removeElementAt(index);
			trimHistory(entries);
		}
	}

	/**
	 * For each actor in depth order, finds the last entry of visibleItems whose final int is not
	 * greater than the actor's pixelY, or -1 if there is none. With final ints 50, 120 and 90 and
	 * pixelY 100, entries 0 and 2 qualify and the level is 2.
	 */
	private static int[] findRowLevels(int[] rows, GameMap baseMap)
	{
		int[] levels = new int[rows.length];
		for (int i = 0; i < rows.length; i++)
		{
			int level = -1;
			for (int j = 0; j < baseMap.visibleItems.size(); j++)
			{
				int[] loc = (int[])baseMap.visibleItems.elementAt(j);
				PlayerState a = (PlayerState)visibleActors.elementAt(rows[i]);
				if (a.pixelY >= loc[(loc.length - 1)])
				{
					level = j;
				}
			}
			levels[i] = level;
		}
		return levels;
	}

	/**
	 * Draws a frame: actors with level -1 first, then each visible map object followed by the
	 * actors assigned to it, so an actor lies over the objects listed up to its level. Within a
	 * group the depth order from updateActors is kept. Drawing goes through handleActorClick, so
	 * tap handling happens here too.
	 */
	public static void drawActors(Graphics g, GameState state, GameMap baseMap)
	{
		int[] sorted = updateActors(baseMap, baseMap.npcs, baseMap.monsters);
		int[] level = findRowLevels(sorted, baseMap);
		for (int i = 0; i < sorted.length; i++)
		{
			if (level[i] == -1)
			{
				handleActorClick(g, state, sorted[i]);
			}
		}
		for (int i = 0; i < baseMap.visibleItems.size(); i++)
		{
			baseMap.drawObject(g, (int[])baseMap.visibleItems.elementAt(i));
			for (int j = 0; j < sorted.length; j++)
			{
				if (level[j] == i)
				{
					handleActorClick(g, state, sorted[j]);
				}
			}
		}
	}

	/**
	 * Moves the body toward (targetX, targetY) by at most stepSize on each axis, sets facing and
	 * walk group, drags the trailing positions after it and re-clamps the camera on the local
	 * player. A null map does nothing. With stepSize 8, a body at (100, 100) heading for (105,
	 * 130) ends this call at (105, 108) facing 4.
	 */
	public static void moveActorTo(PlayerState a, int targetX, int targetY, GameMap baseMap)
	{
		if (baseMap == null)
		{
			return;
		}

		int tx = targetX;
		int ty = targetY;
		int sx = a.pixelX;

		int sy = a.pixelY;

		// A move of more than one screen in either axis teleports the body and both trailing
		// positions and copies facing from GameState2.focusRole. For the local player it also recentres
		// the camera and sets GameMap.lastTileX/Y to -1.
		if ((GameDraw.absolute(tx - sx) > GameDraw.screenWidth) || (GameDraw.absolute(ty - sy) > GameDraw.screenHeight))
		{
			a.pixelX = tx;

			a.escortX = tx;

			a.petX = tx;

			a.pixelY = ty;

			a.escortY = ty;

			a.petY = ty;

			a.facing = GameState2.focusRole.facing;

			if (a.facing == 4)
			{
				a.extra = 3;
			}
			else if (a.facing == 3)
			{
				a.extra = 4;
			}
			a.petFacing = a.escortFacing = a.extra;

			if (a == Role.localPlayerState)
			{
				GameDraw.clampCameraToMap(a.pixelX, a.pixelY, baseMap);
				GameMap.lastTileX = -1;
				GameMap.lastTileY = -1;
			}
			return;
		}

		int dirX = 0;
		if (tx - sx > 0)
		{
			dirX = 1;
		}
		else if (tx - sx < 0)
		{
			dirX = -1;
		}

		int dirY = 0;
		if (ty - sy > 0)
		{
			dirY = 1;
		}
		else if (ty - sy < 0)
		{
			dirY = -1;
		}

		// Unlike alignToTarget, both axes may step in the same call, each by at most stepSize.
		// Horizontal movement decides the facing.
		if (GameDraw.absolute(tx - sx) > 0)
		{
			if (GameDraw.absolute(tx - sx) > a.stepSize)
			{
				a.pixelX += dirX * a.stepSize;

			}
			else
			{
				a.pixelX = tx;
			}
		}

		if (GameDraw.absolute(ty - sy) > 0)
		{
			if (GameDraw.absolute(ty - sy) > a.stepSize)
			{
				a.pixelY += dirY * a.stepSize;

			}
			else
			{
				a.pixelY = ty;

			}

		}

		// Facing is vertical only when x does not change. A downward move sets rank but not
		// packedInfo, while upward and sideways moves set both.
		if (dirX == 0)
		{
			if (dirY > 0)
			{
				a.facing = 2;
				if (a.appearance[4] > 0)
				{
					a.group = 8;
				}
				else
				{
					a.group = 1;
				}
				a.rank = 1;
			}
			else if (dirY < 0)
			{
				a.facing = 1;
				if (a.appearance[4] > 0)
				{
					a.group = 8;
				}
				else
				{
					a.group = 1;
				}
				a.rank = 1;

				a.packedInfo = 1;

			}

		}
		else if (dirX > 0)
		{
			a.facing = 4;

			a.extra = 3;

			a.petFacing = 3;

			a.escortFacing = 3;
			if (a.appearance[4] > 0)
			{
				a.group = 8;
			}
			else
			{
				a.group = 1;
			}
			a.rank = 1;

			a.packedInfo = 1;

		}
		else if (dirX < 0)
		{
			a.facing = 3;

			a.extra = 4;

			a.petFacing = 4;

			a.escortFacing = 4;
			if (a.appearance[4] > 0)
			{
				a.group = 8;
			}
			else
			{
				a.group = 1;
			}
			a.rank = 1;

			a.packedInfo = 1;

		}

		// Once the actor has arrived and nothing is queued, it takes focusRole's facing and goes
		// idle.
		if ((dirX == 0) && (dirY == 0) && (GameState2.focusRole != null) && (GameState2.focusRole.path.isEmpty()) && (a.links.isEmpty()) && (a.pending.isEmpty()))
		{
			a.facing = GameState2.focusRole.facing;

			resetMotion(a);
		}

		// Same 32/16 px trailing rule as the other movers, computed from the new facing.
		int followX = a.petX;
		int followY = a.petY;
		if ((a.facing == 2) || (a.facing == 1))
		{
			followX = a.pixelX;
			if (GameDraw.absolute(a.petY - a.pixelY) >= 16)
			{
				if (a.petY < a.pixelY)
				{
					followY = a.pixelY - 16;
				}
				else
				{
					followY = a.pixelY + 16;
				}
			}
		}
		else
		{
			followY = a.pixelY;
			if (GameDraw.absolute(a.petX - a.pixelX) >= 32)
			{
				if (a.petX < a.pixelX)
				{
					followX = a.pixelX - 32;
				}
				else
				{
					followX = a.pixelX + 32;
				}
			}
		}
		stepTowardPoint(a, followX, followY);
		if (a.hasEscort)
		{
			Role remoteRole = Role.resolveOrCreate(a.entityId);

			// Without a pet sprite, the second figure is placed on the first figure's point and
			// then stepped toward the first figure's target.
			if (remoteRole.petSprite <= 0)
			{
				a.escortX = a.petX;

				a.escortY = a.petY;

			}
			else
			{
				followX = a.escortX;
				followY = a.escortY;
				if ((a.facing == 2) || (a.facing == 1))
				{
					followX = a.petX;
					if (GameDraw.absolute(a.escortY - a.petY) >= 16)
					{
						if (a.escortY < a.petY)
						{
							followY = a.petY - 16;
						}
						else
						{
							followY = a.petY + 16;
						}
					}
				}
				else
				{
					followY = a.petY;
					if (GameDraw.absolute(a.escortX - a.petX) >= 32)
					{
						if (a.escortX < a.petX)
						{
							followX = a.petX - 32;
						}
						else
						{
							followX = a.petX + 32;
						}
					}
				}
			}
			stepTowardCursor(a, followX, followY);
		}
		// Tile fields follow the new pixel point before the camera is clamped.
		setPixelPosition(a, a.pixelX, a.pixelY, a.facing, baseMap);

		// The camera is clamped around the local player whichever actor was moved.
		GameDraw.clampCameraToMap(Role.localPlayerState.pixelX, Role.localPlayerState.pixelY, baseMap);
	}

	/**
	 * Id -1 and the local role's id both return the local player's state. Other ids are looked up
	 * in spriteMap and give null when missing.
	 */
	public static PlayerState findActor(int actorId)
	{
		if ((actorId == GameState2.localRole.id) || (actorId == -1))
		{
			return Role.localPlayerState;
		}
		Object o = spriteMap.get(new Integer(actorId));
		if (o == null)
		{
			return null;
		}
		return (PlayerState)o;
	}
}
