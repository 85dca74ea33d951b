/*
 * Keeps one battle unit's display and combat state and advances it by one frame on each call to
 * finishIfDone, which runs updateAndDraw and reports when the unit may leave its row. Each frame
 * runs a phase machine first: 0 idle, 1 moving to a target, 2 turning queued moves into animation,
 * link and text entries inside body, 3 walking home, and 4 choosing 2 or 3. After a set number of
 * frames with queued actions, it settles hp, energy, flags and damage numbers. It then draws the
 * shadow, sprite, name, bars, floating text and status effects. moveQueue, pendingFrames and
 * pendingTexts are read as index-aligned triples, and the queues inside body go to Actors and
 * SpriteRenderer for drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战场单位：地图上一个敌我单位(含 hp/体力、动画态、战斗/特效队列、额外效果);
// 每帧 updateAndDraw 推进显示态与战斗结算,绘制精灵/血量条/飘字等。
public final class Actor {
    // ===== 阵营 / 编号 / 类型 =====
    public byte team;
    /**
     * Unit id: compared with BattleView.f_selfId to mark the player's own unit, matched by
     * findUnit for targets, used by equals, and when above 0 it places the unit in a front row,
     * otherwise in a back row.
     */
    public byte group;
    /**
     * 0 uses decoded sprite data with its own walk, idle and hurt animations, 3 draws a plain NPC
     * image, and any other value uses sprite set dataValue % 100; kinds 1 and 2 also get fixed
     * label heights.
     */
    public byte kind;
    /**
     * Frames counted while actionQueue is non-empty; reset to 0 when it is empty or a settlement
     * runs.
     */
    public byte tick;
    /**
     * Pixels the current floatingText has risen, from 0 to 60 in steps of 5.
     */
    public byte textOffset;
    /**
     * Pixels moved per axis each frame; recomputed from the target distance whenever target is
     * set.
     */
    public int step = 16;
    public String label;
    public String floatingText;
    /**
     * Divisor for the red bar fill, so it must not be 0 while the unit is alive and drawn.
     */
    public int maxHp;
    public int hp;
    /**
     * Divisor for the blue bar fill, with the same non-zero rule as maxHp.
     */
    public short maxEnergy;
    public short energy;
    /**
     * Number of small squares drawn near the bottom of the screen each frame.
     */
    public short iconCount;
    /**
     * For kind 3 the NPC sprite value; for other non-0 kinds its last two digits pick the sprite
     * set; a negative value on a team 3 unit draws the dead icon through the transformed path.
     */
    public short dataValue;
    /**
     * Index passed to Actors.decodeSpriteData for kind 0 units.
     */
    public int dataIndex;

    // ===== 状态 / 目标 =====
    public byte state;
    /**
     * Tapping moves the highlight from BattleView.f_highlightedUnit to this unit; only highlighted
     * units show their name and the second ground marker.
     */
    public boolean highlighted;
    /**
     * Unit whose position sets the stop point in phase 1; looked up from pendingFrames entry [2].
     */
    public Actor target;

    // ===== 各类队列 / 图标 =====
    public Vector pendingHits = new Vector();
    /**
     * byte[] entries: [0] and [1] feed a link effect, [1] == -50 marks the unit for removal, -1
     * picks state 3 for kind 0, and other negative values give no link.
     */
    public Vector moveQueue = new Vector();
    /**
     * byte[] entries moved into body.events at settlement: [1] == 111 becomes the strike effect,
     * and other negative [1] values are dropped.
     */
    public Vector eventQueue = new Vector();
    /**
     * int[] results: [0] new hp, [1] new energy, [2] new flags, [3] second hit amount, [4] hp
     * before the action.
     */
    public Vector actionQueue = new Vector();
    /**
     * byte[] entries: [0] phase to enter, [1] effect mode, and [2] the group of the target unit,
     * which mode 2 also compares with this unit's group.
     */
    public Vector pendingFrames = new Vector();
    /**
     * Strings paired by index with moveQueue and pendingFrames, moved into body.incoming for
     * drawSpeech.
     */
    public Vector pendingTexts = new Vector();
    /**
     * Status bits: 1 means dead, 4 forces a hit entry even without hp change, and the others drive
     * statusEffects slots.
     */
    public int flags;
    /**
     * Set when finishIfDone finds an exit marker; the unit is removed once its link effects are
     * done.
     */
    public boolean finished = false;
    public PlayerState body = new PlayerState();

    // ===== 位置 / 朝向 =====
    public int x;
    public int y;
    /**
     * Spot beside the target where the unit stops in phase 1.
     */
    public int targetX;
    public int targetY;
    /**
     * Rest position, walked back to in phase 3 and snapped to when idle or dead.
     */
    public int homeX;
    public int homeY;
    /**
     * 0 idle, 1 moving to target, 2 applying moves, 3 returning home, 4 choosing 2 or 3.
     */
    public byte phase;
    /**
     * Height above y of the name, and also the base height of the hp and energy bars.
     */
    public int labelOffset = 0;
    public int color;
    public int labelColor;
    /**
     * Shared by all units; its width and height are read when a unit is dead, so it must be loaded
     * by then.
     */
    public static Image deadIcon;

    // ===== 行为 =====
    // 清空所有动画/效果队列.
    public final void clearQueues() {
        // Phase, flags, hp and finished are left untouched, so only queued work is dropped;
        // finishIfDone calls this after taking the unit out of its row.
        this.body.outgoing.removeAllElements();
        this.body.links.removeAllElements();
        this.body.pending.removeAllElements();
        this.body.events.removeAllElements();
        this.body.incoming.removeAllElements();
        this.pendingHits.removeAllElements();
        this.moveQueue.removeAllElements();
        this.eventQueue.removeAllElements();
        this.actionQueue.removeAllElements();
        this.pendingFrames.removeAllElements();
        this.pendingTexts.removeAllElements();
    }

    // 按初始化数据设置阵营色、状态与名称;选中时换色;计算头顶文字的高度.
    public final void updateState() {
        // Team 3 gets red text and every other team green; the own-unit colour below applies only
        // to kind 0.
        this.color = this.team == 3 ? 16711680 : 65280;
        this.labelColor = 102;
        if (this.kind == 0) {
            this.body.kind = 0;
            // Fills body.appearance from dataIndex before the checks below read it.
            Actors.decodeSpriteData(this.body, this.dataIndex);
            if (this.body.appearance[1] < 0) {
                this.body.group = 0;
                this.state = 2;
            } else {
                // The idle group rule (8 with appearance[4] > 0, otherwise 2; 0 when appearance[1] < 0) is
                // repeated where the unit arrives home in updateAndDraw. Keep both in sync.
                this.body.group = (this.body.appearance[4] > 0) ? (byte) 8 : (byte) 2;
                this.state = 3;
            }
            this.body.label = this.label;
            // The player's own unit gets a different name colour.
            if (BattleView.f_selfId == this.group) {
                this.color = 16315942;
                this.labelColor = 102;
            }
            // Example: with lineHeight 16 the label sits 56 px above y, or 76 px when appearance[4] >
            // 0.
            this.labelOffset = 40 + RichTextView.lineHeight;
            if (this.body.appearance[4] > 0) {
                this.labelOffset += 20;
            }
        } else if (this.kind == 3) {
            this.body.kind = 2;
            // The value is stored unchanged; the frame code takes its absolute value to pick the
            // NPC image.
            this.body.spriteSet = this.dataValue;
            this.body.label = this.label;
            this.labelOffset = 40 + RichTextView.lineHeight;
        } else {
            this.body.kind = 1;
            this.state = 2;
            // Example: dataValue 1234 gives sprite set 34, and -1234 gives -34, since % keeps the
            // sign.
            this.body.spriteSet = (short) (byte) (this.dataValue % 100);
            this.body.label = this.label;
            this.labelOffset = RichTextView.lineHeight;
        }
    }

    /**
     * Called once per frame by finishIfDone: movement phases come first, then the timed settlement
     * of queued actions, then drawing and tap handling, and last the status effects and the idle
     * snap home. Settlement runs before drawing, so a new hurt animation or knockback shows in the
     * same frame.
     */
    private void updateAndDraw(Graphics gr, GameState gameState) {
        byte idleGroup;
        byte walkGroup;
        byte returnGroup;

        // A new action starts only from idle: the first pendingFrames entry picks the next phase
        // and the target, but stays queued so phase 2 can read it by index along with moveQueue.
        if (this.phase == 0 && !this.pendingFrames.isEmpty()) {
            byte[] pendingEntry = (byte[]) this.pendingFrames.elementAt(0);
            this.phase = pendingEntry[0];
            this.target = GameState2.battleView.findUnit(pendingEntry[2]);
        }
        // target is not cleared here, so the stop point and step are recomputed every frame from
        // the target's current position.
        if (this.target != null) {
            // 站到目标身前的距离
            int gap = 60;
            if (this.kind == 0) {
                gap = 70;
            }
            // Facing a team 3 unit the actor stops gap pixels to its left, and facing team 4 to
            // its right; for other teams targetX keeps its old value.
            if (this.target.team == 3) {
                this.targetX = this.target.x - gap;
            } else if (this.target.team == 4) {
                this.targetX = this.target.x + gap;
            }
            this.targetY = this.target.y;
            // Step is a third of the longer axis distance from home, so the walk takes about three
            // frames. Example: home (40,100) and stop point (190,130) give 50 and 10, so step is
            // 50.
            int stepX = GameDraw.absolute(this.targetX - this.homeX) / 3;
            int stepY = GameDraw.absolute(this.targetY - this.homeY) / 3;
            this.step = stepX > stepY ? stepX : stepY;
        }
        if (this.phase == 4) {
            // Phase 4 skips the walk: with queued moves it applies them in place, otherwise it
            // goes straight home.
            this.phase = this.moveQueue.isEmpty() ? (byte) 3 : 2;
        }
        if (this.phase == 1) {
            // Dropping body.pending here removes any leftover attack or hurt frames, so the walk
            // layer is drawn instead.
            this.body.pending.removeAllElements();
            if (this.moveQueue.isEmpty()) {
                this.phase = 3;
            } else {
                // Each axis moves step pixels toward the stop point and snaps when closer than
                // step, so it never overshoots. Example: x 60, targetX 190, step 50 gives 110,
                // then 160, then 190 on the snap.
                if (GameDraw.absolute(this.x - this.targetX) >= this.step) {
                    if (this.x >= this.targetX + this.step) {
                        this.x -= this.step;
                    } else if (this.x <= this.targetX - this.step) {
                        this.x += this.step;
                    } else {
                        this.x = this.targetX;
                    }
                } else {
                    this.x = this.targetX;
                }
                if (GameDraw.absolute(this.y - this.targetY) >= this.step) {
                    if (this.y >= this.targetY + this.step) {
                        this.y -= this.step;
                    } else if (this.y <= this.targetY - this.step) {
                        this.y += this.step;
                    } else {
                        this.y = this.targetY;
                    }
                } else {
                    this.y = this.targetY;
                }
                // On arrival the queued moves are applied next frame in phase 2; until then
                // body.group shows the walk animation.
                if (this.x == this.targetX && this.y == this.targetY) {
                    if (!this.moveQueue.isEmpty()) {
                        this.phase = 2;
                    } else {
                        this.phase = 3;
                    }
                } else {
                    if (this.kind == 0 && this.body.appearance[1] >= 0) {
                        walkGroup = (this.body.appearance[4] > 0) ? (byte) 8 : (byte) 1;
                    } else {
                        walkGroup = 1;
                    }
                    this.body.group = walkGroup;
                }
            }
        }
        if (this.phase == 2) {
            // Entries are matched by index, so moveQueue, pendingFrames and pendingTexts must be
            // the same length; exit markers (-50) are skipped here.
            for (int i = 0; i < this.moveQueue.size(); i++) {
                byte[] queuedArg = (byte[]) this.moveQueue.elementAt(i);
                if (queuedArg[1] != -50) {
                    byte[] effectArgs = (byte[]) this.pendingFrames.elementAt(i);
                    String queuedText = (String) this.pendingTexts.elementAt(i);
                    this.body.incoming.addElement(queuedText);
                    byte lineFlag = effectArgs[2];
                    int effectMode = effectArgs[1];
                    if (this.kind == 0) {
                        // Kind 0 picks state 2 without appearance[1], 3 for move value -1, and 4
                        // otherwise; other kinds reuse the state set in updateState.
                        this.state = this.body.appearance[1] < 0 ? (byte) 2 : queuedArg[1] == -1 ? (byte) 3 : (byte) 4;
                    }
                    this.body.pending.addElement(new byte[]{0, this.state, 0, 0});
                    // border becomes 3 only for a kind 0 unit with appearance in state 4, and it
                    // is stored negated in the link entry.
                    int border = 2;
                    if (this.kind == 0 && this.body.appearance[1] >= 0) {
                        if (this.state != 3) {
                            if (this.state == 4) {
                                border = 3;
                            }
                        } else {
                            border = 2;
                        }
                    }
                    // Modes 1 and 3 always link, mode 2 only when the entry's [2] equals this
                    // unit's group, and a negative move value never links.
                    if ((effectMode == 1 || effectMode == 3 || (effectMode == 2 && this.group == lineFlag)) && queuedArg[1] >= 0) {
                        this.body.links.addElement(new byte[]{queuedArg[0], queuedArg[1], (byte) (-border), (byte) (-border)});
                        int offsetX;
                        int offsetY;
                        if (effectMode == 1) {
                            offsetY = this.y;
                            // Mode 1 puts the effect 40 px in front: right of a team 4 unit, left
                            // of any other. Example: x 100 gives 140 for team 4 and 60 otherwise.
                            offsetX = this.team != 4 ? this.x - 40 : this.x + 40;
                        } else {
                            offsetX = this.x;
                            offsetY = this.y;
                        }
                        // outgoing gains one position per link, and drawEffect pairs them by
                        // order.
                        this.body.outgoing.addElement(new int[]{offsetX, offsetY});
                    }
                }
            }
            // All three paired queues are cleared together, skipped marker entries included, so
            // they stay aligned for the next action.
            this.pendingTexts.removeAllElements();
            this.pendingFrames.removeAllElements();
            this.moveQueue.removeAllElements();
            // If nothing was queued for animation the unit heads home at once; otherwise phase 3
            // starts only on a frame where body.pending is empty.
            if (this.body.pending.isEmpty()) {
                this.phase = 3;
            }
        }
        if (this.phase == 3) {
            // Same step-wise approach as phase 1, but toward home; the checks are ordered
            // differently with the same result.
            if (GameDraw.absolute(this.x - this.homeX) >= this.step) {
                if (this.x <= this.homeX - this.step) {
                    this.x += this.step;
                } else if (this.x >= this.homeX + this.step) {
                    this.x -= this.step;
                } else {
                    this.x = this.homeX;
                }
            } else {
                this.x = this.homeX;
            }
            if (GameDraw.absolute(this.y - this.homeY) >= this.step) {
                if (this.y <= this.homeY - this.step) {
                    this.y += this.step;
                } else if (this.y >= this.homeY + this.step) {
                    this.y -= this.step;
                } else {
                    this.y = this.homeY;
                }
            } else {
                this.y = this.homeY;
            }
            // Arrival restores the idle animation group and ends the action.
            if (this.x == this.homeX && this.y == this.homeY) {
                if (this.kind == 0 && this.body.appearance[1] >= 0) {
                    idleGroup = (this.body.appearance[4] > 0) ? (byte) 8 : (byte) 2;
                } else {
                    idleGroup = 0;
                }
                this.body.group = idleGroup;
                this.phase = 0;
            } else {
                if (this.kind == 0 && this.body.appearance[1] >= 0) {
                    returnGroup = (this.body.appearance[4] > 0) ? (byte) 8 : (byte) 1;
                } else {
                    returnGroup = 1;
                }
                this.body.group = returnGroup;
            }
        }
        // The counter runs only while actions wait, so settlement happens a fixed number of frames
        // after actions arrive.
        if (!this.actionQueue.isEmpty()) {
            this.tick = (byte) (this.tick + 1);
        } else {
            this.tick = 0;
        }
        // 结算前需等待的帧数
        int tickLimit = 7;
        // Example: kind 0 settles on the 8th frame with actions queued; other kinds wait 9 frames
        // when the first event has [1] > 0, and 7 otherwise.
        if (this.kind == 0) {
            tickLimit = 8;
        } else if (!this.eventQueue.isEmpty() && ((byte[]) this.eventQueue.elementAt(0))[1] > 0) {
            tickLimit = 9;
        }
        if (this.tick >= tickLimit) {
            this.tick = 0;
            // Events become animation entries in body.events; value 111 uses the shared strike
            // effect and negative values are dropped.
            for (int i = 0; i < this.eventQueue.size(); i++) {
                byte[] eventArgs = (byte[]) this.eventQueue.elementAt(i);
                if (eventArgs[1] == 111) {
                    this.body.events.addElement(Resources.strikeTag);
                } else if (eventArgs[1] >= 0) {
                    this.body.events.addElement(new byte[]{eventArgs[0], eventArgs[1], 0, 0});
                }
            }
            for (int i = 0; i < this.actionQueue.size(); i++) {
                int[] npcArgs = (int[]) this.actionQueue.elementAt(i);
                // Example: [4] 120, [0] 80, [3] 15 give hpLost 40, a main hit of 25 and a second
                // hit of 15, both shown as damage numbers; healing makes hpLost and the main hit
                // negative.
                int hpLost = npcArgs[4] - npcArgs[0];
                // flags is replaced as a whole, so status bits not present in [2] are dropped.
                // A dead unit keeps only bit 1, and applyStatusEffects then clears every slot.
                this.flags = npcArgs[2];
                if (hpLost != 0 || (this.flags & 4) == 4) {
                    int mainHit = hpLost - npcArgs[3];
                    this.pendingHits.addElement(new int[]{mainHit, this.flags, 0, 0});
                    if (npcArgs[3] > 0) {
                        this.pendingHits.addElement(new int[]{npcArgs[3], this.flags, 0, 0});
                    }
                    // hp has not been assigned yet, so the hit reaction event is added only when
                    // hp actually drops.
                    if (npcArgs[0] < this.hp) {
                        this.body.events.addElement(new byte[]{10, 0, 0, 0});
                    }
                }
                this.hp = npcArgs[0];
                this.energy = (short) npcArgs[1];
                // hp 0 forces the dead state even if [2] lacked bit 1.
                if (this.hp == 0) {
                    this.flags = 1;
                }
            }
            // Kind 0 reacts with a hurt animation; other kinds are pushed 10 px instead, right for
            // team 3 and left for team 4.
            if (!this.pendingHits.isEmpty()) {
                if (this.kind == 0) {
                    boolean idlePending = true;
                    int[] pendingHit = (int[]) this.pendingHits.firstElement();
                    int i = 0;
                    while (true) {
                        if (i >= this.body.pending.size()) {
                            break;
                        }
                        byte[] pendingStat = (byte[]) this.body.pending.elementAt(i);
                        if (pendingStat[1] == 5) {
                            idlePending = false;
                            break;
                        }
                        i++;
                    }
                    // The hurt animation (state 5, or 0 when appearance[1] < 0) is added only if none
                    // is pending yet and the first hit is positive, so repeated hits do not stack
                    // it.
                    if (idlePending && pendingHit[0] > 0) {
                        int state = this.body.appearance[1] < 0 ? 0 : 5;
                        this.body.pending.addElement(new byte[]{0, (byte) state, 0, 0});
                    }
                } else if (this.team == 3) {
                    // The knockback is drawn this frame; if the unit is idle, the snap at the end
                    // of the frame puts it back home.
                    this.x += 10;
                } else if (this.team == 4) {
                    this.x -= 10;
                }
            }
            // Both queues are emptied, so tick restarts at 0 next frame unless new actions arrive.
            this.actionQueue.removeAllElements();
            this.eventQueue.removeAllElements();
        }
        // The own unit gets a ground marker and a highlighted unit a second one, both painted
        // before the sprite so the sprite covers them.
        if (BattleView.f_selfId == this.group) {
            SpriteRenderer.paintEffect(gr, 4, Resources.cleaveTag[0], Resources.cleaveTag, 0, null, null, this.x, this.y, 0, 0, true, (byte) 1);
        }
        if (this.highlighted) {
            SpriteRenderer.paintEffect(gr, 4, Resources.cleaveAltTag[0], Resources.cleaveAltTag, 0, null, null, this.x, this.y, 0, 0, true, (byte) 1);
        }
        // Drawing direction: 4 for team 3, 3 for team 4, 0 otherwise; it is passed to the sprite
        // and link painters.
        int dirByte = 0;
        if (this.team == 3) {
            dirByte = 4;
        } else if (this.team == 4) {
            dirByte = 3;
        }
        // Shadow image, top-left anchored 12 px left of and 4 px above the unit's feet.
        gr.drawImage(GameState.yzImage, this.x - 12, this.y - 4, 0);
        // A dead unit is pinned at home and drawn as deadIcon bottom-centred (anchor 33); the
        // sprite, name and tap handling in the else branch are skipped.
        if ((this.flags & 1) == 1) {
            this.x = this.homeX;
            this.y = this.homeY;
            this.labelOffset = deadIcon.getHeight() + RichTextView.lineHeight;
            if (this.team == 3 && this.dataValue < 0) {
                GameDraw.drawTransformedImage(gr, deadIcon, this.x, this.y + 2, 0, 0, deadIcon.getWidth(), deadIcon.getHeight(), 4);
            } else {
                gr.drawImage(deadIcon, this.x, this.y + 2, 33);
            }
        } else {
            if (this.kind == 3) {
                Image imgCommon;
                int btlNpcNo = GameDraw.absolute(this.body.spriteSet);
                // Absolute values up to 99 load from /npc/ through the image cache; larger ones
                // use background image 199.
                if (btlNpcNo <= 99) {
                    imgCommon = GameDraw.loadCachedImage(btlNpcNo, Actors.imageCache, "/npc/");
                } else {
                    imgCommon = GameMap.getBgImage(199);
                }
                // An NPC whose image is missing is not drawn, as on the map.
                if (imgCommon != null) {
                    // Centred on x with its bottom edge at y.
                    GameDraw.drawTransformedImage(gr, imgCommon, this.x - (imgCommon.getWidth() / 2), this.y - imgCommon.getHeight(), 0, 0, imgCommon.getWidth(), imgCommon.getHeight(), this.team == 3 ? 0 : 4);
                }
            } else if (this.body.pending.isEmpty()) {
                if (this.body.appearance[1] < 0) {
                    SpriteRenderer.paintActionLayer(gr, Actors.loadSpriteSet(1, this.body.appearance[2]), this.body, this.x, this.y, 0, 0, true, (byte) dirByte);
                } else {
                    SpriteRenderer.paintActionLayer(gr, Actors.loadSpriteSet(this.body.kind, this.body.spriteSet), this.body, this.x, this.y, 0, 0, true, (byte) dirByte);
                }
            } else {
                // Otherwise the queued attack or hurt frames replace the normal layer.
                Actors.drawEffectFrames(gr, this.body, this.x, this.y, 0, 0, this.body.pending, (byte) dirByte, false);
            }
            // Names of kinds 1 and 2 sit a fixed 60 px up; labelOffset drops to fontHeight later
            // for the bars.
            if (this.kind == 1 || this.kind == 2) {
                this.labelOffset = 60;
            }
            if (this.highlighted) {
                GameDraw.drawOutlinedString(gr, this.body.label, this.x, this.y - this.labelOffset, 17, this.color, this.labelColor);
            }
            // The tap box is 20 px wide and 40 px tall above the feet; touchEvent 2 is reset to 0,
            // so no later unit takes the same tap.
            if (GameDraw.rectsIntersect(gameState.touchX, gameState.touchY, 1, 1, this.x - 10, this.y - 40, 20, 40) && gameState.touchEvent == 2) {
                gameState.touchEvent = 0;
                // The previous unit is cleared first, so the tap leaves only this one highlighted.
                if (GameState2.battleView.f_highlightedUnit != null) {
                    GameState2.battleView.f_highlightedUnit.highlighted = false;
                }
                GameState2.battleView.f_highlightedUnit = this;
                GameState2.battleView.f_highlightedUnit.highlighted = true;
                // Rows are searched in order f_leftFront, f_leftBack, f_rightFront, f_rightBack.
                // f_targetRight is set false for the player rows and true for the enemy rows.
                int index = GameState2.battleView.f_leftFront.indexOf(this);
                if (index >= 0) {
                    GameState2.battleView.f_targetRight = false;
                    GameState2.battleView.f_targetBack = false;
                    GameState2.battleView.f_cursor = index;
                } else {
                    index = GameState2.battleView.f_leftBack.indexOf(this);
                    if (index >= 0) {
                        GameState2.battleView.f_targetRight = false;
                        GameState2.battleView.f_targetBack = true;
                        GameState2.battleView.f_cursor = index;
                    } else {
                        index = GameState2.battleView.f_rightFront.indexOf(this);
                        if (index >= 0) {
                            GameState2.battleView.f_targetRight = true;
                            GameState2.battleView.f_targetBack = false;
                            GameState2.battleView.f_cursor = index;
                        } else {
                            index = GameState2.battleView.f_rightBack.indexOf(this);
                            if (index >= 0) {
                                GameState2.battleView.f_targetRight = true;
                                GameState2.battleView.f_targetBack = true;
                                GameState2.battleView.f_cursor = index;
                            }
                        }
                    }
                }
            }
        }
        // Link effects, damage numbers and event frames are also drawn for dead units, so a
        // killing blow still shows.
        drawEffect(gr, (byte) dirByte);
        // trimHistory runs on body.events before it is drawn.
        Actors.trimHistory(this.body.events);
        // Damage numbers appear 60 px above the feet.
        Actors.drawDamageNumber(gr, this.pendingHits, 0, this.x, this.y - 60);
        Actors.drawEffectFrames(gr, this.body, this.x, this.y, 0, 0, this.body.events, this.team, true);
        if ((this.flags & 1) != 1) {
            if (this.kind == 1 || this.kind == 2) {
                this.labelOffset = GameDraw.fontHeight;
            }
            // 血条(红)与体力条(蓝)
            BattleView.drawBar(gr, this.x - 8, this.y - this.labelOffset + GameDraw.fontHeight, 14, 16711680, 14 * this.hp / this.maxHp);
            BattleView.drawBar(gr, this.x - 8, this.y - this.labelOffset + GameDraw.fontHeight + 4, 14, 255, 14 * this.energy / this.maxEnergy);
        }
        // Drawn after the bars, so the text is painted over them.
        drawSpeech(gr);
        // Squares start at (screenWidth - 50) / 2 + 10, are 10 px apart and sit 40 px above the
        // bottom; e.g. width 240 puts the first at x 105.
        int iconX = (GameState.screenWidth - 50) / 2;
        for (int i = 0; i < this.iconCount; i++) {
            iconX += 10;
            gr.setColor(6309207);
            gr.drawRect(iconX, GameState.screenHeight - 40, 10, 10);
            gr.setColor(0);
            gr.drawRect(iconX + 1, (GameState.screenHeight - 40) + 1, 8, 8);
            gr.setColor(15335168);
            gr.fillRect(iconX + 2, (GameState.screenHeight - 40) + 2, 7, 7);
            gr.setColor(0);
            gr.drawRect(iconX + 3, (GameState.screenHeight - 40) + 3, 4, 4);
        }
        // Slots are refreshed from flags before drawing, so a bit cleared at settlement removes
        // its effect in the same frame.
        applyStatusEffects();
        drawStatusEffects(gr, this.x, this.y);
        // An idle unit is put back at home, undoing knockback or any leftover offset.
        if (this.phase == 0) {
            if (GameDraw.absolute(this.x - this.homeX) > 0) {
                this.x = this.homeX;
            }
            if (GameDraw.absolute(this.y - this.homeY) > 0) {
                this.y = this.homeY;
            }
        }
    }

    /**
     * Draws the first link effect at the first outgoing position, or at the unit when none is
     * stored, and skips entries with a negative id. The links vector goes to paintEffect;
     * afterwards outgoing is trimmed from the front until it is no longer than links, so positions
     * stay paired with the links that remain.
     */
    private void drawEffect(Graphics gr, byte drawMode) {
        if (!this.body.links.isEmpty()) {
            byte[] linkArg = (byte[]) this.body.links.elementAt(0);
            int[] position = null;
            if (!this.body.outgoing.isEmpty()) {
                position = (int[]) this.body.outgoing.elementAt(0);
            }
            if (position == null) {
                position = new int[2];
                position[0] = this.x;
                position[1] = this.y;
            }
            if (linkArg[0] >= 0) {
                SpriteRenderer.paintEffect(gr, 4, linkArg[0], linkArg, 0, null, this.body.links, position[0], position[1], 0, 0, true, drawMode);
            }
            while (this.body.outgoing.size() > this.body.links.size()) {
                this.body.outgoing.removeElementAt(0);
            }
        }
    }

    // 头顶飘字:逐帧上移,到顶后取下一条
    private void drawSpeech(Graphics gr) {
        // Each text is drawn at offsets 5 to 60, which is 12 frames; the next text from
        // body.incoming starts on the following frame, and nothing is drawn on that switching
        // frame.
        if (this.textOffset >= 60 || this.floatingText == null) {
            this.floatingText = null;
            if (!this.body.incoming.isEmpty()) {
                this.floatingText = (String) this.body.incoming.elementAt(0);
                this.body.incoming.removeElementAt(0);
            }
            this.textOffset = 0;
        } else {
            this.textOffset += 5;
            // graphicsQuality 0 draws outlined text, 1 shadowed text, and any other value plain
            // white text.
            if (GameState.graphicsQuality == 0) {
                GameDraw.drawOutlinedString(gr, this.floatingText, this.x, this.y - this.textOffset, 17, 16777215, 0);
            } else if (GameState.graphicsQuality == 1) {
                GameDraw.drawShadowedString(gr, this.floatingText, this.x, this.y - this.textOffset, 17, 16777215, 0);
            } else {
                gr.setColor(16777215);
                gr.drawString(this.floatingText, this.x, this.y - this.textOffset, 17);
            }
        }
    }

    // 扫moveQueue若有退场标记(-50)则标finished并摘除;更新绘制;
    // finished且无未播完特效:从所属队列移除本角色并清空各队列,返回true;否则返回false.
    public final boolean finishIfDone(Graphics gr, GameState gameState) {
        // Only the first exit marker is taken, and the unit is marked finished even if more
        // entries stay queued.
        for (int i = 0; i < this.moveQueue.size(); i++) {
            byte[] queuedArg = (byte[]) this.moveQueue.elementAt(i);
            if (queuedArg[1] == -50) {
                this.moveQueue.removeElementAt(i);
                // The marker's frame and text entries go with it, keeping the three queues paired.
                this.pendingFrames.removeElementAt(i);
                this.pendingTexts.removeElementAt(i);
                this.finished = true;
                break;
            }
        }
        // The unit is still updated and drawn on the frame it is removed.
        updateAndDraw(gr, gameState);
        // Removal waits until body.links is empty, so the last link effect finishes playing.
        if (this.finished && this.body.links.isEmpty()) {
            // Team 4 units live in the left rows and all others in the right rows; a group above 0
            // means the front row, and leaving a back row resets f_targetBack.
            if (this.team == 4) {
                if (this.group > 0) {
                    GameState2.battleView.f_leftFront.removeElement(this);
                } else {
                    GameState2.battleView.f_leftBack.removeElement(this);
                    GameState2.battleView.f_targetBack = false;
                }
            } else if (this.group > 0) {
                GameState2.battleView.f_rightFront.removeElement(this);
            } else {
                GameState2.battleView.f_rightBack.removeElement(this);
                GameState2.battleView.f_targetBack = false;
            }
            // The remaining units are laid out again; returning true tells the caller the unit has
            // left its row.
            GameState2.battleView.layoutRows();
            clearQueues();
            return true;
        }
        return false;
    }

    // 按 group 判定相等.
    public final boolean equals(Object first) {
        // Equality by group makes Vector lookups such as indexOf and removeElement in the row code
        // match any Actor with the same group, not only this instance.
        if (this == first) {
            return true;
        } else if (first instanceof Actor) {
            if (((Actor) first).group != this.group) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints each non-null slot at (x, y), passing team as the direction; a null array draws
     * nothing.
     */
    private void drawStatusEffects(Graphics gr, int x, int y) {
        if (this.body.statusEffects == null) {
            return;
        }
        for (int i = 0; i < this.body.statusEffects.length; i++) {
            if (this.body.statusEffects[i] != null) {
                SpriteRenderer.paintEffect(gr, 4, this.body.statusEffects[i][0], this.body.statusEffects[i], 0, null, null, x, y, 0, 0, true, this.team);
            }
        }
    }

    /**
     * Each flag bit maps to one slot of statusEffects, which must hold at least 22 entries. A cleared
     * bit empties its slot. Bit 8 uses slot 21, and bits 1, 2, 4 and 512 map to no slot.
     */
    private void applyStatusEffects() {
        // Slots 11 and 14 both use sigilTag, and slots 10, 17 and 20 all use barrierTag, so the
        // same effect can be drawn more than once.
        if ((this.flags & 16) == 16) {
            setStatusEffect(0, Resources.slumberTag);
        } else {
            this.body.statusEffects[0] = null;
        }
        if ((this.flags & 32) == 32) {
            setStatusEffect(1, Resources.aegisTag);
        } else {
            this.body.statusEffects[1] = null;
        }
        if ((this.flags & 64) == 64) {
            setStatusEffect(2, Resources.boltTag);
        } else {
            this.body.statusEffects[2] = null;
        }
        if ((this.flags & 128) == 128) {
            setStatusEffect(3, Resources.waveTag);
        } else {
            this.body.statusEffects[3] = null;
        }
        if ((this.flags & 256) == 256) {
            setStatusEffect(4, Resources.lanceTag);
        } else {
            this.body.statusEffects[4] = null;
        }
        if ((this.flags & 1024) == 1024) {
            setStatusEffect(5, Resources.guardTag);
        } else {
            this.body.statusEffects[5] = null;
        }
        if ((this.flags & 2048) == 2048) {
            setStatusEffect(6, Resources.vowTag);
        } else {
            this.body.statusEffects[6] = null;
        }
        if ((this.flags & 4096) == 4096) {
            setStatusEffect(7, Resources.mendTag);
        } else {
            this.body.statusEffects[7] = null;
        }
        if ((this.flags & 8192) == 8192) {
            setStatusEffect(8, Resources.wardTag);
        } else {
            this.body.statusEffects[8] = null;
        }
        if ((this.flags & 16384) == 16384) {
            setStatusEffect(9, Resources.shieldTag);
        } else {
            this.body.statusEffects[9] = null;
        }
        if ((this.flags & 32768) == 32768) {
            setStatusEffect(10, Resources.barrierTag);
        } else {
            this.body.statusEffects[10] = null;
        }
        if ((this.flags & 65536) == 65536) {
            setStatusEffect(11, Resources.sigilTag);
        } else {
            this.body.statusEffects[11] = null;
        }
        if ((this.flags & 131072) == 131072) {
            setStatusEffect(12, Resources.flareTag);
        } else {
            this.body.statusEffects[12] = null;
        }
        if ((this.flags & 262144) == 262144) {
            setStatusEffect(13, Resources.rendTag);
        } else {
            this.body.statusEffects[13] = null;
        }
        if ((this.flags & 524288) == 524288) {
            setStatusEffect(14, Resources.sigilTag);
        } else {
            this.body.statusEffects[14] = null;
        }
        if ((this.flags & 1048576) == 1048576) {
            setStatusEffect(15, Resources.bindTag);
        } else {
            this.body.statusEffects[15] = null;
        }
        if ((this.flags & 2097152) == 2097152) {
            setStatusEffect(16, Resources.furyTag);
        } else {
            this.body.statusEffects[16] = null;
        }
        if ((this.flags & 4194304) == 4194304) {
            setStatusEffect(17, Resources.barrierTag);
        } else {
            this.body.statusEffects[17] = null;
        }
        if ((this.flags & 8388608) == 8388608) {
            setStatusEffect(18, Resources.drainTag);
        } else {
            this.body.statusEffects[18] = null;
        }
        if ((this.flags & 16777216) == 16777216) {
            setStatusEffect(19, Resources.blazeTag);
        } else {
            this.body.statusEffects[19] = null;
        }
        if ((this.flags & 33554432) == 33554432) {
            setStatusEffect(20, Resources.barrierTag);
        } else {
            this.body.statusEffects[20] = null;
        }
        if ((this.flags & 8) == 8) {
            setStatusEffect(21, Resources.rallyTag);
        } else {
            this.body.statusEffects[21] = null;
        }
    }

    /**
     * An occupied slot is left as it is, so a running effect is not restarted every frame; a new
     * slot gets a 4-byte copy of data, which must therefore hold at most 4 bytes.
     */
    private void setStatusEffect(int slot, byte[] data) {
        if (this.body.statusEffects[slot] != null) {
            return;
        }
        this.body.statusEffects[slot] = new byte[4];
        for (int i = 0; i < data.length; i++) {
            this.body.statusEffects[slot][i] = data[i];
        }
    }
}
