/*
 * Runs the battle screen: it keeps the units in four lists (left and right, front and back), takes
 * action results through addAction, and turns key presses into commands sent at the unit under the
 * cursor. When setting flag 9 is on, addAction packs each result into f_pendingActions; paint then
 * drains that queue at a pace set by the unit count, and dequeueAction spreads each entry over the
 * actors' queues. Otherwise, or while flushing, flushActions applies every queued entry at once
 * and the new result is written straight away. handleInput fills f_mainCommands and
 * f_skillCommands, and runMainCommand and runSkillCommand send their first entry once its cooldown
 * is full. layoutRows must run after list membership changes so that positions and the cursor stay
 * within the rows.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {

 /**
  * When true, reset keeps f_savedMainKey and f_savedCommand, so the saved main command carries
  * into the next battle.
  */
 public static boolean f_renew = false;

 /**
  * Set by flushActions once everything has been applied, and cleared each time an action is
  * queued. A second flush with nothing new queued therefore returns at once.
  */
 public boolean f_loaded;

 public static int f_savedMainKey = 0; // 保存的普通键值

 public static int f_savedSkillKey = 0; // 保存的技能键值

 /**
  * Copied into f_selectedCommand when handleInput reuses f_savedMainKey, so a saved key repeats
  * the same command.
  */
 public static int f_savedCommand = 0;

 /**
  * Command number built from the key and the page: KEY_NUM1 on page 2 gives 1 + 2 * 10 = 21. It is
  * the key into GameState2.skillTable.
  */
 public static int f_selectedCommand = 0;

 /**
  * Counts down once per handleInput call, and key selections are dropped while it is positive.
  * reset sets it to 15, so the first 15 input frames ignore number keys.
  */
 public int f_inputDelay = 20;

 /**
  * Compared with the per-frame delay in paint, and zeroed by each dequeueAction.
  */
 public int f_framesSinceDequeue = 0;

 public int f_mainKey = 0; // 普通键值缓存

 public int f_skillKey = 0; // 技能键值缓存

 /**
  * Raw key stored here from outside this class. handleInput takes it into f_mainKey only when it
  * is KEY_NUM1 to KEY_NUM9, then zeroes it so it is used once.
  */
 public static int f_pressedMainKey;

 public static int f_pressedSkillKey;

 /**
  * Each entry is an Object[8] holding the eight addAction arguments in order, with the two bytes
  * boxed; dequeueAction unpacks them.
  */
 public Vector f_pendingActions = new Vector();

 public Vector f_extraQueue = new Vector();

 /**
  * Main commands waiting to be sent. Only the first entry is tried, once per handleInput call, and
  * it stays queued until its cooldown allows it.
  */
 public Vector f_mainCommands = new Vector();

 public Vector f_skillCommands = new Vector();

 /**
  * Set by the star key. Once set, addAction no longer queues and applies each result at once.
  */
 public boolean f_flushing;

 public byte f_upperRowCount; // 右方分两排时第一排的人数

 /**
  * The actor that paint marked last, kept so its highlight can be cleared on the next frame.
  */
 public Actor f_highlightedUnit;

 public boolean f_pause;

 public Item f_pet;

 /**
  * Incremented every paint. Modulo 8, it selects the row of f_glowOffsets.
  */
 public long f_tickCount = 0L;

 public static int f_frameCount = 0;

 public int f_screenWidth = GameState2.defaultWidth;

 /**
  * Eight rows of {x offset, y offset, transform argument} for the command glow. Indexing by
  * f_tickCount % 8 repeats the pattern every eight frames.
  */
 public int[][] f_glowOffsets = { { 0, 12, 3 }, { 0, 0, 3 }, { 0, 0, 0 }, { 12, 0, 0 }, { 20, 0, 1 }, { 20, 12, 1 },
   { 12, 20, 4 }, { 0, 20, 4 } };

 /**
  * Units with a positive group. With more than four units the list holds two drawn rows, and
  * indices below f_upperRowCount form the upper row.
  */
 public Vector f_rightFront = new Vector(10);

 public Vector f_leftFront = new Vector(10);

 /**
  * Units with group zero or less; placeRow puts each one beside the front unit whose group is its
  * negation.
  */
 public Vector f_leftBack = new Vector(5);

 public Vector f_rightBack = new Vector(5);

 /**
  * This field and the next seven hold the entry that dequeueAction unpacked last.
  */
 public byte[] f_unitIds;

 public byte f_actionCode;

 public byte f_targetIndex;

 public int[] f_actionParams;

 public int[] f_actionValues;

 public short[] f_energies;

 public byte[] f_actionModes;

 public short[] f_actionExtras;

 /**
  * Group of the player's own unit. Its negation is the unit that runSkillCommand and pet-slot
  * input act from.
  */
 public static byte f_selfId = 0;

 /**
  * Only compared with 4 by the type 115 command. Units of team 4 are the ones kept in the left
  * lists.
  */
 public byte f_selfSide;

 /**
  * While set, applyPendingActions calls endBattle for each actor whose move queue is empty.
  */
 public boolean f_endPending = false;

 /**
  * Set by any action code from -1 to -49. While set, the main keys accept only type 117 and pet
  * slots are refused.
  */
 public boolean f_escaping = false;

 /**
  * f_targetRight, f_targetBack and f_cursor together pick the targeted unit: the side, front or
  * back list, and the index in that list.
  */
 public boolean f_targetRight = true;

 public boolean f_targetBack = false;

 public int f_cursor = 0;

 public GameState f_drawState = new GameState();

 public final void clearUnits() {
  int size;


  // Each actor's queues are cleared before its list is emptied. Pending actions and main commands
  // are dropped with the units.
  if ((size = f_leftFront.size()) > 0) {
   for (int i = 0; i < size; i++) {
    ((Actor) f_leftFront.elementAt(i)).clearQueues();
   }
   f_leftFront.removeAllElements();
  }
  if ((size = f_leftBack.size()) > 0) {
   for (int i = 0; i < size; i++) {
    ((Actor) f_leftBack.elementAt(i)).clearQueues();
   }
   f_leftBack.removeAllElements();
  }
  if ((size = f_rightFront.size()) > 0) {
   for (int i = 0; i < size; i++) {
    ((Actor) f_rightFront.elementAt(i)).clearQueues();
   }
   f_rightFront.removeAllElements();
  }
  if ((size = f_rightBack.size()) > 0) {
   for (int i = 0; i < size; i++) {
    ((Actor) f_rightBack.elementAt(i)).clearQueues();
   }
   f_rightBack.removeAllElements();
  }
  f_pendingActions.removeAllElements();
  f_mainCommands.removeAllElements();
 }

 public final void reset() {
  clearUnits();
  f_loaded = false;
  if (!f_renew) {
   f_savedMainKey = 0;
   f_savedCommand = 0;
  }
  f_inputDelay = 15;
  f_savedSkillKey = 0;
  f_framesSinceDequeue = 0;
  f_tickCount = 0L;
  f_selfId = 0;
  f_selfSide = 0;
  f_flushing = false;
  f_pause = false;
  // Loads the pet for this battle; pet-slot input reads its props and attachments.
  f_pet = Item.findInWarehouse(Role.activePetId);
  f_endPending = false;
  f_escaping = false;
  f_frameCount = 0;
  f_extraQueue.removeAllElements();
  // Copying the full time into the current time makes both shared cooldowns ready at battle start,
  // because ready means times[0] == times[1].
  Resources.sharedCooldown[0] = Resources.sharedCooldown[1];
  Resources.petSharedCooldown[0] = Resources.petSharedCooldown[1];
  // Skills whose full time is 3000 or less start ready. Longer ones keep whatever progress they
  // had.
  for (int i = 0; i < GameState2.skillList.size(); i++) {
   UnitInfo unit;

   if ((unit = (UnitInfo) GameState2.skillList.elementAt(i)).times[1] <= 3000) {
    unit.times[0] = unit.times[1];
   }
  }
 }

 // 立即应用单位尚未执行的动作结果
 private void applyPendingActions(Actor actor) {
  // Entries are {hp, energy, flags, extra, old hp} from dequeueAction. Each one overwrites the
  // last, so the actor ends with the final queued values.
  for (int j = 0; j < actor.actionQueue.size(); j++) {
   int[] result = (int[]) actor.actionQueue.elementAt(j);
   actor.flags = result[2];
   actor.hp = result[0];
   actor.energy = (short) result[1];
   // Zero hp forces the flags to 1, the same rule addAction and dequeueAction apply.
   if(actor.hp == 0) {
    actor.flags = 1;
   }

  }
  // Only the first move entry is checked. A second byte of -50 is the death marker that
  // dequeueAction queues, so the actor leaves its list and the rows are laid out again.
  if(0 < actor.moveQueue.size())
  {
      byte move [] = (byte[])actor.moveQueue.elementAt(0);
      if(move[1] == -50)
      {
          if(actor.group > 0)
          {
              if(actor.team == 4)
                  f_leftFront.removeElement(actor);
              else
                  f_rightFront.removeElement(actor);
          } else
          {
              if(actor.team == 4)
                  f_leftBack.removeElement(actor);
              else
                  f_rightBack.removeElement(actor);
              f_targetBack = false;
          }
          layoutRows();

      }
  } else
  if(f_endPending)
      endBattle();
 }

 //将cache中的动作全部执行
 private void flushActions()
 {
  // The guard keeps repeated flushes from applying the same queue entries twice.
  if(f_loaded)
      return;
//全部出列
  if(!f_pendingActions.isEmpty())
      while(!f_pendingActions.isEmpty())
          dequeueAction();

  for(int i = 0; i < f_leftFront.size(); i++)
      applyPendingActions((Actor)f_leftFront.elementAt(i));

  for(int i = 0; i < f_leftBack.size(); i++)
      applyPendingActions((Actor)f_leftBack.elementAt(i));

  for(int i = 0; i < f_rightFront.size(); i++)
      applyPendingActions((Actor)f_rightFront.elementAt(i));

  for(int i = 0; i < f_rightBack.size(); i++)
      applyPendingActions((Actor)f_rightBack.elementAt(i));

  f_loaded = true;
 }

 // 打包后放置到队列，等待逐帧取出；否则立刻执行
 public final void addAction(byte unitIds[], byte actionCode, byte targetIndex, int[] actionParams,
                           int[] actionValues, short[] energies, byte actionModes[], short[] actionExtras) {
  // Results are handled only on screen 5, and not after battle state 3, which the escape branch
  // below sets.
  if (GameState2.screenId != 5) {
   return;
  }
  if ((GameState2.battleState == 3)) {
   return;
  }
  // Queued path: playback must be enabled by setting flag 9, with no flush forced and paint not
  // busy. The entry waits for paint to dequeue it.
  if (!f_flushing && !GameState2.busy && GameState2.settingFlags[9]) {
   f_loaded = false;
   f_pendingActions.addElement(new Object[] { unitIds, new Byte(actionCode), new Byte(targetIndex), actionParams,
                                     actionValues, energies, actionModes, actionExtras });
   return;

  }

  // Immediate path: older queued entries are applied first, so this result lands after them.
  flushActions();
  // 逃跑
  if ((actionCode < 0) && (actionCode > -50) && f_escaping == false) {
   f_escaping = true;
   GameState2.battleState = 3;
   return;
  }

  int length = unitIds.length;

  // The loop stops at the first id with no unit, so later units in the same action are not
  // updated.
  for (int i = 0; i < length; i++) {
   Actor actor;
   if ((actor = findUnit(unitIds[i])) == null) {
    return;
   }

   // The flags are written before the death check, so a removed unit still gets its new flags.
   actor.flags = actionParams[i];

   // 死亡，移出队列并重新排列
   if (actionCode == -50) {
    if (actor.group > 0) {
     if (actor.team == 4) {
      f_leftFront.removeElement(actor);
     }
     else {
      f_rightFront.removeElement(actor);
     }
    }
    else {
     if (actor.team == 4) {
      f_leftBack.removeElement(actor);
     }
     else {
      f_rightBack.removeElement(actor);
     }

     f_targetBack = false;
    }

    layoutRows();

    continue;
   }

   // Without playback, stale animation state is wiped, so the unit shows only this result.
   if (!GameState2.settingFlags[9]) { // 主动清空相关队列
    f_pendingActions.removeAllElements();

    actor.moveQueue.removeAllElements();
    actor.eventQueue.removeAllElements();
    actor.pendingFrames.removeAllElements();
    actor.actionQueue.removeAllElements();
    actor.phase = 0;

    actor.body.outgoing.removeAllElements();
    actor.body.links.removeAllElements();
    actor.body.pending.removeAllElements();
    actor.body.events.removeAllElements();

    actor.body.statusEffects = (new byte[22][]);
    // A hit entry is queued for units after the target index, or for a single-unit skill or -100
    // result, when hp changes or param bit 4 is set. Hp 100 with new value 70 queues 30.
    if (((i > targetIndex) ||

         (length == 1 && actionCode > 0) ||
         (length == 1 && actionCode == -100)) &&
        ((actor.hp - actionValues[i] != 0 || (actionParams[i] & 4) == 4))) {
     // 动作队列
     actor.pendingHits.addElement(new int[] { actor.hp - actionValues[i], actionParams[i], 0, 0 });

     // A positive extra value queues a second hit entry with the same params.
     if (actionExtras[i] > 0) {
      actor.pendingHits.addElement(new int[] { actionExtras[i], actionParams[i], 0,
                                                    0 });
     }
    }

    // Acting units get the skill name, or the fixed label for code 111.
    if ((((i <= targetIndex) && (length >= 2)) || (length == 1)) && (actionCode >= 0)) {
     if (actionCode == 111) {
      actor.body.incoming.addElement("捕捉");
     }
     else {
      actor.body.incoming.addElement(Resources.skillNames[actionCode]);
     }

    }
    else if ((length == 1) && (actionCode == -50)) {
     actor.body.incoming.addElement("死亡");
    }
   }

   // The mode picks what is written: 0 sets hp and energy, 1 only hp, 2 energy taken from the
   // value, 3 nothing, 4 the icon count.
   if (actionModes[i] == 0) {
    actor.hp = actionValues[i];
    actor.energy = energies[i];
   }
   else if (actionModes[i] == 1) {
    actor.hp = actionValues[i];
   }
   else if (actionModes[i] == 2) {
    actor.energy = (short) actionValues[i];
   }
   else if (actionModes[i] == 3) {
   }
   else if (actionModes[i] == 4) {
    actor.iconCount = (short) (actionValues[i]);
   }

   if (actor.hp == 0) {
    actor.flags = 0x01;
   }
  }
 }

 // 从队列中取出一条动作并分配给各单位
 private void dequeueAction() {
  // Zeroing the counter makes paint wait a full delay before the next dequeue.
  f_framesSinceDequeue = 0;
  // First in, first out; paint calls this only while the queue is not empty.
  Object[] entry = (Object[]) f_pendingActions.firstElement();
  f_pendingActions.removeElementAt(0);

  f_unitIds = (byte[]) entry[0];
  f_actionCode = ((Byte) entry[1]).byteValue();
  f_targetIndex = ((Byte) entry[2]).byteValue();
  f_actionParams = (int[]) entry[3];
  f_actionValues = (int[]) entry[4];
  f_energies = (short[]) entry[5];
  f_actionModes = (byte[]) entry[6];
  f_actionExtras = (short[]) entry[7];

  // Escape is noted here too, so queued playback refuses main keys other than 117 just as
  // addAction does.
  if ((f_actionCode < 0) && (f_actionCode > -50) && !f_escaping) {
   f_escaping = true;
  }

  int length = f_unitIds.length;
  UnitInfo unit = null;
  byte group = 0;
  int frame = 4; // 动作帧
  byte mode = 0;
  byte target = -2;

  // Codes 0 to 99 take their slot and mode from the Resources tables, and 111 uses fixed values.
  // Other codes create no UnitInfo.
  if ((f_actionCode >= 0) && (f_actionCode < 100)) {
   (unit = new UnitInfo()).typeId = f_actionCode;
   group = Resources.slotTable[f_actionCode];
   unit.mode = Resources.skillModes[f_actionCode];
  }
  else if (f_actionCode == 111) {
   (unit = new UnitInfo()).typeId = 111;
   group = 111;
   unit.mode = 2;
  }

  // 按动作码分组
  int school = 0;

  // Codes are bucketed by range: 1 to 13 give 0, 14 to 26 give 1, 27 to 40 give 2, 41 to 53 give
  // 3. Every other code stays 0.
  if ((f_actionCode >= 1) && (f_actionCode <= 13)) {
   school = 0;
  }
  else if ((f_actionCode >= 14) && (f_actionCode <= 26)) {
   school = 1;
  }
  else if ((f_actionCode >= 27) && (f_actionCode <= 40)) {
   school = 2;
  }
  else if ((f_actionCode >= 41) && (f_actionCode <= 53)) {
   school = 3;
  }

  // Ids up to f_targetIndex are actors and id f_targetIndex + 1 is their target. With ids {3, 7,
  // -2} and index 0, unit 3 acts on 7, while 7 and -2 receive results.
  for (int i = 0; i < length; i++) {
   Actor actor;

   if ((actor = findUnit(f_unitIds[i])) == null) {
    return;
   }

   if ((i <= f_targetIndex) && (length >= 2)) {
    Actor targetActor = findUnit(f_unitIds[f_targetIndex + 1]);

    byte kind;

    // A kind of 11 (low four bits of dataIndex) turns mode 1 into mode 2. The change is made on
    // the shared UnitInfo, so later units in this entry see mode 2.
    if (((kind = (byte) (actor.dataIndex & 0x0f)) == 11) && (unit.mode == 1)) {
     unit.mode = 2;
    }

    if ((actor != null) && (targetActor != null)) {
     mode = unit.mode;

     // 动作显示摆放
     if (unit.mode == 1) {
      frame = 1;
     }
     else if (unit.mode == 0) {
      frame = kind != 1 && kind != 6 && kind != 7 && kind != 11 ? 1 : 4;

      if (((actor.kind == 1) || (actor.kind == 2)) && (actor.dataValue % 100 == 5)) {
       frame = 4;
      }
     }
     else {
      frame = 4;
     }

     target = f_unitIds[f_targetIndex + 1];
    }

    if (f_actionCode == 111) {
     actor.pendingTexts.addElement("捕捉");
    }
    else {
     actor.pendingTexts.addElement(Resources.skillNames[f_actionCode]);
    }

    // Text, move and frame queues are filled together so their entries line up. The actor's own
    // hp, energy and flags are set at once.
    actor.moveQueue.addElement(new byte[] { (byte) school, group });
    actor.pendingFrames.addElement(new byte[] {
                                                  (byte) frame, mode, target });
    actor.hp = f_actionValues[i];
    actor.energy = f_energies[i];
    actor.flags = f_actionParams[i];
   }
   else if (i > f_targetIndex) {
    // Receivers of a mode 2 action also get an event entry. All receivers get a result entry that
    // applyPendingActions or playback applies later.
    if (unit.mode == 2) {
     actor.eventQueue.addElement(new byte[] { (byte) school, group });
    }

    actor.actionQueue.addElement(new int[] { f_actionValues[i], f_energies[i],
                                                  f_actionParams[i], f_actionExtras[i], actor.hp });
   }

   // A single-unit death queues -50 as the move's second byte; applyPendingActions uses it to
   // remove the unit.
   if ((length == 1) && (f_actionCode == -50)) {
    actor.pendingTexts.addElement("死亡");
    actor.moveQueue.addElement(new byte[] { (byte) school, f_actionCode });
    actor.pendingFrames.addElement(new byte[] { 0, 0, 0 });
   }

   // A single-unit positive code is an action on itself: it queues the animation and its own
   // result together.
   if ((length == 1) && (f_actionCode > 0)) {
    actor.pendingTexts.addElement(Resources.skillNames[f_actionCode]);
    actor.moveQueue.addElement(new byte[] { (byte) school, group });
    actor.pendingFrames.addElement(new byte[] {
                                                  4, unit.mode, actor.group });
    actor.actionQueue.addElement(new int[] { f_actionValues[i], f_energies[i],
                                                  f_actionParams[i], f_actionExtras[i], actor.hp });
   }

   if ((length == 1) && (f_actionCode == 0)) {
    actor.flags = f_actionParams[i];
   }

   // A -100 result in mode 1 queues the new hp while keeping the current energy and flags.
   if ((length == 1) && (f_actionCode == -100)) {
    if (f_actionModes[i] == 1) {
     actor.actionQueue.addElement(new int[] { f_actionValues[i], actor.energy,
                                                   actor.flags, f_actionExtras[i], actor.hp });

     // When hp drops, an event {1, 14} is added unless the last event is already {1, 14}, so
     // repeated damage does not stack them.
     if (actor.hp > f_actionValues[0]) {
      // 掉血时追加一次停顿
      int eventCount;

      if ((eventCount = actor.eventQueue.size()) > 0) {
       byte[] last;

       if ((((last = (byte[]) actor.eventQueue.elementAt(eventCount - 1))[0] != 1) || (last[1] != 14))) {

        actor.eventQueue.addElement(new byte[] { 1, 14 });
       }
      }
      else {
       actor.eventQueue.addElement(new byte[] { 1, 14 });
      }
     }
    }
    else if (f_actionModes[i] == 2) { // 只改变能量
     actor.energy = (short) f_actionValues[i];
    }
    else if (f_actionModes[i] == 3) {
    }
    else if (f_actionModes[i] == 4) {
     actor.iconCount = (short) f_actionValues[i];
    }
   }
  }
 }

 // 向当前光标所指的单位发送指令
 private void sendCommand(UnitInfo unitInfo, byte direction) {
  // The row comes from the side and back flags. The command is dropped silently when the cursor
  // lies outside that row.
  Vector row = null;

  if (f_targetRight) {
   if (f_targetBack) {
    if (f_rightBack.isEmpty() || (f_rightBack.size() <= f_cursor)) {
     return;
    }

    row = f_rightBack;
   }
   else {
    if (f_rightFront.isEmpty() || (f_rightFront.size() <= f_cursor)) {
     return;
    }

    row = f_rightFront;
   }
  }
  else {
   if (f_targetBack) {
    if (!(f_leftBack.size() > 0) || (f_leftBack.size() <= f_cursor)) {
     return;
    }

    row = f_leftBack;
   }
   else {
    if (!(f_leftFront.size() > 0) || (f_leftFront.size() <= f_cursor)) {
     return;
    }

    row = f_leftFront;
   }

  }
  Actor target = (Actor) row.elementAt(f_cursor);

  // Payload {target group, command type, direction}; direction is 1 for main commands and -1 for
  // pet skills.
  GameState2.postEventAlt(new byte[] { target.group, unitInfo.typeId, direction }, 5);
 }

 private static boolean canAct(Actor actor, UnitInfo unitInfo) {
  // Type 32 needs flag bit 0x80. Types 42, 46, 49 and 52 need a positive icon count, and every
  // other type may always act.
  if (unitInfo.typeId == 32) {
   if ((actor != null) && ((actor.flags & 0x80) == 0x80)) {
    return true;
   }
   else {
    return false;
   }
  }
  else if (((unitInfo.typeId == 42) || (unitInfo.typeId == 46)) || (unitInfo.typeId == 49) ||  (unitInfo.typeId == 52)) {
   if (actor.iconCount > 0) {
    return true;
   }
   else {
    return false;
   }
  }
  else {
   return true;
  }
 }

 public static boolean isCommandCode(int code) {
  switch (code) {
  case 32:
  case 42:
  case 46:
  case 49:
  case 52:
   return true;
  default:
   return false;
  }
 }

 // 只受自身冷却限制的技能
 public static boolean isCooldownSkill(int code) {
  switch (code) {
  case 5:
  case 6:
  case 9:
  case 11:
  case 13:
  case 16:
  case 18:
  case 19:
  case 22:
  case 25:
  case 26:
  case 28:
  case 29:
  case 30:
  case 32:
  case 33:
  case 35:
  case 37:
  case 39:
  case 40:
  case 42:
  case 43:
  case 45:
  case 46:
  case 47:
  case 49:
  case 52:
  case 53:
  case 116:
  case 117:
  case 118:
  case 119:
   return true;
  default:
   return false;
  }
 }

 // 是否已冷却完毕
 private boolean isReady(UnitInfo unitInfo, int[] times) {
  // Cooldown skills and command codes wait only for their own timer. Other skills also need the
  // shared timer full, so shared {0, 1000} blocks them even when their own timer is full.
  if (isCooldownSkill(unitInfo.typeId) || isCommandCode(unitInfo.typeId)) {
   if (unitInfo.times[0] != unitInfo.times[1]) {
    return false; // 尚在读条中，不可选
   }

  }
  else if (!((times[0] == times[1])
             && (unitInfo.times[0] == unitInfo.times[1]))) {
   return false; // 尚在读条中，不可选
  }

  return true;
 }

 private void runMainCommand() {
  Actor self;

  if ((self = findUnit(f_selfId)) == null) {
   return;
  }

  if (f_mainCommands.isEmpty()) {
   return;
  }

  UnitInfo unit;


  // A skill with mode 4 is never sent from the queue. It stays first and blocks the queue until
  // handleInput replaces the queue.
  if ((unit = (UnitInfo) f_mainCommands.firstElement()).typeId < Resources.skillModes.length && (Resources.skillModes[unit.typeId] == 4)) {
   return;
  }

  if (!isReady(unit, Resources.sharedCooldown)) {
   return;
  }

  // Zeroing times[0] starts the skill's cooldown before it is sent. Normal skills also restart the
  // shared cooldown.
  if (unit.times[0] == unit.times[1]) {
   if (isCooldownSkill(unit.typeId) || isCommandCode(unit.typeId)) {
    unit.times[0] = 0;
    f_mainCommands.removeElementAt(0);
   }
   else if (Resources.sharedCooldown[0] == Resources.sharedCooldown[1]) {
    unit.times[0] = 0;
    Resources.sharedCooldown[0] = 0;
    f_mainCommands.removeElementAt(0);
   }
  }

  // For type 115, a command is posted only when f_selfSide == 4 matches f_targetRight, such as
  // side 4 with the cursor on the right. Otherwise the cursor moves to the other side's front row.
  if (unit.typeId == 115) {
   f_cursor = GameDraw.wrapIndex(f_cursor,
                                    f_targetRight ? f_rightFront.size() : f_leftFront.size());

   if ((f_selfSide == 4) == f_targetRight) {
    if (f_targetRight) {
     if (f_targetBack) {
      if (!f_rightBack.isEmpty() && (f_cursor < f_rightBack.size())) {
       GameState2.postEventAlt(new byte[] {
                                 ((Actor) f_rightBack.elementAt(f_cursor)).group, 111, 1 }, 5);
      }
     }
     else {
      if (!f_rightFront.isEmpty() && (f_cursor < f_rightFront.size())) {
       GameState2.postEventAlt(new byte[] {
                                 ((Actor) f_rightFront.elementAt(f_cursor)).group, 111, 1 }, 5);
      }
     }
    }
    else if (f_targetBack) {
     if (!f_leftBack.isEmpty() && (f_cursor < f_leftBack.size())) {
      GameState2.postEventAlt(new byte[] {
                                ((Actor) f_leftBack.elementAt(f_cursor)).group, 111, 1 }, 5);
     }
    }
    else {
     if (!f_leftFront.isEmpty() && (f_cursor < f_leftFront.size())) {
      GameState2.postEventAlt(new byte[] {
                                ((Actor) f_leftFront.elementAt(f_cursor)).group, 111, 1 }, 5);
     }
    }
   }
   else {
    // 切换到另一方
    f_targetRight = !f_targetRight;
    f_targetBack = false;
    f_cursor = 0;
   }

  }
  else if (unit.typeId == 116) {
   GameState2.postEvent(null, 73);

   GameState2.messageBar.addLine("求救信息已经发出！", 0x00ff0000);
  }
  else if (unit.typeId == 117) {
   GameState2.postEvent(null, 72);
  }
  else if (unit.typeId == 118) {
   // Sends the first inventory payload of type 4 whose required grade (low 16 bits of
   // attributes[0]) is at most the player's grade, then tries type 1. If none is found it posts
   // {-1, 1068}.
   Envelope envelope;

   for (int i = 0; i < Item.inventory.size(); i++) {
    if ((envelope = (Envelope) Item.inventory.elementAt(i)) != null && envelope.payload.type == 4
        && ((envelope.payload.attributes[0] & 0xffff) <= GameState2.localRole.grade)) {
     GameState2.gameConnection.sendIfNotPending(envelope.payload, 78);

     return;
    }
   }

   for (int i = 0; i < Item.inventory.size(); i++) {
    if ((envelope = (Envelope) Item.inventory.elementAt(i)) != null && envelope.payload.type == 1
        && ((envelope.payload.attributes[0] & 0xffff) <= GameState2.localRole.grade)) {
     GameState2.gameConnection.sendIfNotPending(envelope.payload, 78);

     return;
    }
   }

   // 如果没有，则直接发消息
   GameState2.postEvent(
    new int[] { -1, 1068 }, 78);
  }
  else if (unit.typeId == 119) {
   // Same search as type 118, with payload types 5 and then 2, and {-1, 1069} as the fallback.
   Envelope envelope;

   for (int i = 0; i < Item.inventory.size(); i++) {
    if ((envelope = (Envelope) Item.inventory.elementAt(i)) != null && envelope.payload.type == 5
        && ((envelope.payload.attributes[0] & 0xffff) <= GameState2.localRole.grade)) {
     GameState2.gameConnection.sendIfNotPending(envelope.payload, 78);

     return;
    }
   }

   for (int i = 0; i < Item.inventory.size(); i++) {
    if ((envelope = (Envelope) Item.inventory.elementAt(i)) != null && envelope.payload.type == 2
        && ((envelope.payload.attributes[0] & 0xffff) <= GameState2.localRole.grade)) {
     GameState2.gameConnection.sendIfNotPending(envelope.payload, 78);

     return;
    }
   }

   // 如果没有，则直接发消息
   GameState2.postEvent(
    new int[] { -1, 1069 }, 78);
  }
  else {
   sendCommand(unit, (byte) 1);
  }

  // Clearing these keeps a held key from adding the same command again in this frame.
  f_selectedCommand = 0;
  f_mainKey = 0;
 }

 private void runSkillCommand() {
  Actor self;

  // Pet commands run from the unit whose group is the negated own id, and use the pet shared
  // cooldown.
  if ((self = findUnit((byte) -f_selfId)) == null) {
   return;
  }

  if (f_skillCommands.isEmpty()) {
   return;
  }

  UnitInfo unit;

  if ((unit = (UnitInfo) f_skillCommands.firstElement()).typeId < Resources.skillModes.length) {
   if (Resources.skillModes[unit.typeId] == 4) {
    return;
   }
  }

  if (!isReady(unit, Resources.petSharedCooldown)) {
   return;
  }

  if (unit.times[0] == unit.times[1]) {
   if (isCooldownSkill(unit.typeId) || isCommandCode(unit.typeId)) {
    unit.times[0] = 0;
    f_skillCommands.removeElementAt(0);
   }
   else if (Resources.petSharedCooldown[0] == Resources.petSharedCooldown[1]) {
    unit.times[0] = 0;
    Resources.petSharedCooldown[0] = 0;
    f_skillCommands.removeElementAt(0);
   }
  }

  // Every dequeued pet command is sent with direction -1, including the special codes handled
  // separately in runMainCommand.
  sendCommand(unit, (byte) -1);
  f_skillKey = 0;
 }

 // 手动战斗按键处理
 public final void handleInput() {
  // A fresh key wins and is consumed. Otherwise a saved key refills the cache, which repeats the
  // saved command on each call.
  if (f_pressedMainKey >= Canvas.KEY_NUM1 && f_pressedMainKey <= Canvas.KEY_NUM9) {
   f_mainKey = f_pressedMainKey;
   f_selectedCommand = f_mainKey - Canvas.KEY_NUM1 + 1 + GameState2.pageIndex * 10;
   f_pressedMainKey = 0;
  }
  else if (f_mainKey == 0 && f_savedMainKey >= Canvas.KEY_NUM1 && f_savedMainKey <= Canvas.KEY_NUM9) {
   f_mainKey = f_savedMainKey;
   f_selectedCommand = f_savedCommand;
  }
  if (f_pressedSkillKey >= Canvas.KEY_NUM1 && f_pressedSkillKey <= Canvas.KEY_NUM9) {
   f_skillKey = f_pressedSkillKey;
   f_pressedSkillKey = 0;
  }
  else if (f_skillKey == 0 && f_savedSkillKey >= Canvas.KEY_NUM1 && f_savedSkillKey <= Canvas.KEY_NUM9) {
   f_skillKey = f_savedSkillKey;
  }
  if (f_inputDelay > 0) {
   f_inputDelay--;
   f_mainKey = 0;
   f_skillKey = 0;
  }
  else {
   f_inputDelay = 0;
  }

  int navKey = 0;
  switch (f_mainKey) {
   case Canvas.KEY_NUM1:  //  普通攻击
   case Canvas.KEY_NUM2:
   case Canvas.KEY_NUM3:
   case Canvas.KEY_NUM4:
   case Canvas.KEY_NUM5:
   case Canvas.KEY_NUM6:
   case Canvas.KEY_NUM7:
   case Canvas.KEY_NUM8:
   case Canvas.KEY_NUM9: {
    f_inputDelay = 0;
    Actor self;
    if ((self = findUnit(f_selfId)) == null) {
     System.out.println("自己不存在");

     break;
    }

    Object obj;
    int index;

    // The command must exist, and the unit must not have flags 0x10, 0x20 or 0x40 unless escaping
    // or the type is 34. While escaping only 117 passes; it must also pass canAct and be in
    // skillList.
    if (((obj = GameState2.skillTable.get(new Integer(f_selectedCommand))) != null)
        && (f_escaping || (self.flags & 0x10) != 16 && (self.flags & 0x20) != 32
            && (self.flags & 0x40) != 64 || ((UnitInfo) obj).typeId == 34)
        && (!f_escaping || ((UnitInfo) obj).typeId == 117)
        && canAct(self, (UnitInfo) obj)
        && (index = GameState2.skillList.indexOf(obj)) > -1) {
     UnitInfo unit;

     // Type 120 adds every ready command bound to hotkeys 1 to 9, and only when the queue is
     // empty.
     if ((unit = (UnitInfo) GameState2.skillList.elementAt(index)).typeId == 120) {
      // 将所有已冷却的快捷指令加入队列
      if (f_mainCommands.isEmpty()) {
       for (int i = 0; i < 9; i++) {
        UnitInfo hotkeyUnit = (UnitInfo) GameState2.linkedTable.get(new Integer(i + 1));
        int hotkeyIndex;
        UnitInfo readyUnit;

        if ((hotkeyIndex = GameState2.skillList.indexOf(hotkeyUnit)) > -1
            && (readyUnit = (UnitInfo) GameState2.skillList.elementAt(hotkeyIndex)).times[0] == readyUnit.times[1]) {
         f_mainCommands.addElement(readyUnit);
        }
       }
      }

      break;
     }

     // A ready command replaces the whole queue, so only the latest choice waits.
     if (unit.times[0] == unit.times[1]) {
      if (!f_mainCommands.isEmpty()) {
       f_mainCommands.removeAllElements();
      }
      f_mainCommands.addElement(unit);
     }
    }

    break;
   }
   default:
    // A key outside 1 to 9 becomes the navigation key handled below.
    if (f_mainKey != 0) {
     navKey = f_mainKey;
    }
    break;
  }

  // Runs every call even with no key, so a queued command fires as soon as its cooldown finishes.
  runMainCommand();

  switch (f_skillKey) {
   case Canvas.KEY_NUM1: // 物品
   case Canvas.KEY_NUM2:
   case Canvas.KEY_NUM3:
   case Canvas.KEY_NUM4:
   case Canvas.KEY_NUM5:
   case Canvas.KEY_NUM6:
   case Canvas.KEY_NUM7:
   case Canvas.KEY_NUM8:
   case Canvas.KEY_NUM9: {
    f_inputDelay = 0;
    Actor self;

    // 非正常状态禁止使用
    if (f_escaping || (self = findUnit((byte) -f_selfId)) == null
        || (self.flags & 0x10) == 0x10 || (self.flags & 0x20) == 0x20
        || (self.flags & 0x40) == 0x40) {
     break;
    }

    int slot = f_skillKey - Canvas.KEY_NUM1;
    Object obj;
    int index;
    UnitInfo unit;

    // The slot must hold a usable, ready attachment that is not queued yet.
    if ((obj = f_pet.props.get(new Integer(slot + 1))) != null && canAct(self, (UnitInfo) obj)
        && (index = f_pet.attachments.indexOf(obj)) > -1
        && (unit = (UnitInfo) f_pet.attachments.elementAt(index)).times[0] == unit.times[1]
        && f_skillCommands.indexOf(unit) == -1) {
     if (!isCommandCode(unit.typeId) && !isCooldownSkill(unit.typeId)) {
      f_skillCommands.addElement(unit);
      break;
     }
     // Cooldown skills and command codes go to the front; other skills wait at the back.
     f_skillCommands.insertElementAt(unit, 0); // 主动技能优先
    }

    break;
   }
   default:
    if (f_skillKey != 0) {
     navKey = f_skillKey;
    }
    break;
  }

  runSkillCommand();

  switch (navKey) {
   case -7:
    // With captcha data present, the image is shown with an input dialog. Otherwise this key stops
    // the saved keys from repeating.
    if (GameState2.captchaData != null) {
     GameState.dirty = true;
     GameState.bgImage = Image.createImage(
                            GameState2.captchaData, 0, GameState2.captchaData.length);
     GameState2.captchaData = null;

     GameState2.addDialog(179, 0,
                        "输入验证码\r\n<验证>\r\n<输入文字" + GameState2.inputBuffer + ">\r\n<确定确定>", 2);
     break;

    }
    f_savedMainKey = 0;
    f_savedSkillKey = 0;
    break;
   case -4:
    // 光标换到右边一排
    if (!f_targetRight) {
     if (f_targetBack) {
      // More than 4 on the right means two rows kept in one list: indices below f_upperRowCount
      // are the upper row. With 7 units, upper is 4 and lower 3, so index 5 is lower position 1.
      if (f_rightFront.size() > 4) {
       f_targetBack = false;
       if (!f_targetRight) {
        f_cursor = f_upperRowCount + GameDraw.wrapIndex(f_cursor, f_rightFront.size() - f_upperRowCount);
       }
       else {
        f_cursor = GameDraw.wrapIndex(f_cursor, f_upperRowCount);
       }
      }
      else if (f_rightBack.size() > 0) {
       f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
      }
      else {
       f_targetBack = false;
       f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
      }
      f_targetRight = true;
     }
     else if (f_leftBack.size() > 0) {
      f_targetBack = true;
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
     }
     else {
      f_targetRight = true;
      if (f_rightFront.size() > 4) {
       f_cursor = f_upperRowCount + GameDraw.wrapIndex(f_cursor, f_rightFront.size() - f_upperRowCount);
      }
      else if (f_rightBack.size() > 0) {
       f_targetBack = true;
       f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
      }
      else {
       f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
      }
     }
    }
    else if (f_targetBack) {
     f_targetBack = false;
     f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
    }
    else if (f_rightFront.size() > 4 && f_cursor >= f_upperRowCount) {
     f_cursor = GameDraw.wrapIndex(f_cursor - f_upperRowCount, f_upperRowCount);
    }

    // The final wrap keeps the cursor inside whichever list is now targeted.
    if (f_targetRight) {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
     }
    }
    else {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
     }
    }

    break;
   case -3:
    // 光标换到左边一排
    if (f_targetRight) {
     if (f_rightFront.size() > 4) {
      if (f_cursor < f_upperRowCount) {
       f_cursor = f_upperRowCount + GameDraw.wrapIndex(f_cursor, f_rightFront.size() - f_upperRowCount);
      }
      else {
       f_targetRight = false;
       if (f_leftBack.size() > 0) {
        f_targetBack = true;
        f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
       }
       else {
        f_targetBack = false;
        f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
       }
      }
     }
     else if (f_targetBack) {
      f_targetRight = false;
      if (f_leftBack.size() > 0) {
       f_targetBack = true;
       f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
      }
      else {
       f_targetBack = false;
       f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
      }
     }
     else if (f_rightBack.size() > 0) {
      f_targetBack = true;
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
     }
     else {
      f_targetRight = false;
      if (f_leftBack.size() > 0) {
       f_targetBack = true;
       f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
      }
      else {
       f_targetBack = false;
       f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
      }
     }
    }
    else if (f_targetBack) {
     f_targetBack = false;
     f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
    }

    if (f_targetRight) {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
     }
    }
    else {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
     }
    }

    break;
   case -2:
    // The cursor steps forward and is passed through wrapIndex with the current list size.
    f_cursor++;
    if (f_targetRight) {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
     }
    }
    else {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
     }
    }

    break;
   case -1:
    f_cursor--;
    // The cursor is held at 0 first, so wrapIndex never gets a negative value.
    if (f_cursor < 0) {
     f_cursor = 0;
    }

    if (f_targetRight) {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_rightFront.size());
     }
    }
    else {
     if (f_targetBack) {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftBack.size());
     }
     else {
      f_cursor = GameDraw.wrapIndex(f_cursor, f_leftFront.size());
     }
    }

    break;
   case Canvas.KEY_POUND: //按'#'显示/隐藏暂停标志
    if (f_pause == true) {
     f_pause = false;
     break;
    }
    // Pause can be switched on only when Role.activePetId is positive; switching off always works.
    if (Role.activePetId > 0) {
     f_pause = true;
    }
    break;
   case Canvas.KEY_STAR:
    // Forces every queued result to apply, and keeps later ones immediate, before pushing state
    // 27.
    f_flushing = true;
    flushActions();

    GameState.push(null, 27);

    break;
   case Canvas.KEY_NUM0:
    // While not paused, key 0 turns the command page, going from the last page back to 0, or
    // scrolls by 4 when there are no pages.
    if (!f_pause) {
     if (GameState2.pageCount > 0) {
      GameState2.scrollPos = 0;
      GameState2.pageIndex = (GameState2.pageIndex + 1) % GameState2.pageCount;
      break;
     }
     GameState2.scrollPos += 4;
    }

    break;
   default:
    break;
  }

  // Keys act only once; saved keys refill the cache on the next call.
  f_selectedCommand = 0;
  f_mainKey = 0;
  f_skillKey = 0;

 }

 // 进入渲染函数
 public final void paint(Graphics graphics) {
  // Cleared every frame; addAction queues results only while it is false.
  GameState2.busy = false;
  f_tickCount += 1L;
  try {
   Actor self;
   if ((self = findUnit(f_selfId)) == null) {
    System.out.println("bp=null，自己没找到");
    return;
   }

   // The old target is cleared first, so only one unit stays marked.
   if (f_highlightedUnit != null) {
    f_highlightedUnit.highlighted = false; // 恢复原被染色对象
   }

   // 被选中
   if (f_targetRight) {
    if (f_targetBack) {
     if ((f_rightBack.size() > f_cursor)) {
      f_highlightedUnit = ((Actor) f_rightBack.elementAt(f_cursor));

      // 染色
      f_highlightedUnit.highlighted = true;
     }

    }
    else {
     if ((f_rightFront.size() > f_cursor)) {
      f_highlightedUnit = ((Actor) f_rightFront.elementAt(f_cursor));
      // 染色
      f_highlightedUnit.highlighted = true;
     }

    }
   }
   else {
    if (f_targetBack) {

     if ((f_leftBack.size() > f_cursor)) {
      f_highlightedUnit = ((Actor) f_leftBack.elementAt(f_cursor));
      // 染色
      f_highlightedUnit.highlighted = true;
     }

    }
    else {

     if ((f_leftFront.size() > f_cursor)) {
      f_highlightedUnit = ((Actor) f_leftFront.elementAt(f_cursor));
      // 染色
      f_highlightedUnit.highlighted = true;
     }

    }
   }

   if (!f_pendingActions.isEmpty()) {
    // 队列中积压超过20个时立即取出到只剩8个，追帧
    if (f_pendingActions.size() > 20) {
     while (f_pendingActions.size() > 8) {
      dequeueAction(); // 取出队列
     }

    }
    else {

     int delay_frame;

     // The delay is 40 divided by the unit count, capped at 6. With 4 units, 10 is capped to 6;
     // with 10 units it is 4. Between 9 and 20 waiting entries, one is taken every frame.
     if ((delay_frame = 40
                   / (f_rightFront.size() + f_leftFront.size() + f_rightBack.size() +
                      f_leftBack.size())) > 6) {
      delay_frame = 6;
     }

     // The counter must go past the delay, so a delay of 6 means one dequeue every 7 frames.
     if (f_framesSinceDequeue > delay_frame || f_pendingActions.size() > 8) {
      dequeueAction(); // 取出队列
     }
    }
   }

   f_framesSinceDequeue++;

   drawUnits(graphics);

   if (self != null) {
    Tribe.canvas.drawStatus(graphics, f_drawState, 1, self.hp, self.maxHp,
                            self.energy, self.maxEnergy);

   }
  }
  catch (Exception e) {
   e.printStackTrace();
  }
 }

 // 放置一排单位，替身放在其旁边
 private void placeRow(int start, int count, int spacing, int offsetX, int offsetY, boolean left) {
  // Left units start 40 pixels in (20 on a 176-wide screen). The right side mirrors this, and
  // partners sit on the inner side.
  int x = 40 + offsetX;
  int partnerOffset = 40;
  if (f_screenWidth == 176) {
   x = 20 + offsetX;
   partnerOffset = 20;
  }
  if (!left) {
   x = f_screenWidth - 40 - offsetX;
   if (f_screenWidth == 176) {
    x = f_screenWidth - 20 - offsetX;
   }
   partnerOffset = -partnerOffset;
  }

  for (int i = 0; i < count; i++) {
   Actor actor;

   (actor = (Actor) (left ? f_leftFront
                          : f_rightFront).elementAt(i + start)).phase = 0;
   actor.homeX = x;
   // 基准点X
   actor.x = x;

   // Rows are centered in their slots: spacing 50 at i = 1 gives y = 40 + 50 + 25 = 115.
   actor.y = actor.homeY = 40 + spacing * i + spacing / 2 + offsetY;

   Actor partner;

   // A partner's group is the negation of its front unit's group. Each phase reset restarts the
   // unit's animation position.
   if ((partner = findUnit((byte) -actor.group)) != null) {
    partner.phase = 0;
    partner.x = partner.homeX = actor.x + partnerOffset;
    partner.y = partner.homeY = actor.y;
   }
  }
 }

 // 超过4人时分两排布置
 private void layoutSide(int count, boolean left) {
  // Seven units split into an upper row of 4 and a lower row of 3. Both rows use the upper row's
  // spacing, and the lower row is shifted 40 pixels inward and half a slot down.
  if (count > 4) {
   int lowerCount = count / 2;
   int upperCount = count - lowerCount;
   int spacing = (GameDraw.screenHeight - 60) / upperCount;
   // Shared by both sides; layoutRows lays out the right side last, so the value describes the
   // right front.
   f_upperRowCount = (byte) upperCount;

   placeRow(0, upperCount, spacing, 0, 0, left);

   placeRow(upperCount, lowerCount, spacing, 40, spacing / 2, left);
  }
  else {
   int spacing = (GameDraw.screenHeight - 60) / count;

   placeRow(0, count, spacing, 0, 0, left);
  }

 }

 // 队列调整
 public final void layoutRows() {
  int size;

  // An empty left side returns before the right side is laid out or the cursor is re-wrapped.
  if ((size = f_leftFront.size()) == 0) {
   return;
  }

  layoutSide(size, true);

  if ((size = f_rightFront.size()) == 0) {
   return;
  }

  layoutSide(size, false);

  // Removals can shrink a row, so the cursor is wrapped to the current row size.
  if (f_targetRight) {
   if (f_targetBack) {

    f_cursor = GameDraw.wrapIndex(f_cursor,
                                     f_rightBack.size());
   }
   else {
    f_cursor = GameDraw.wrapIndex(f_cursor,
                                     f_rightFront.size());
   }
  }
  else {
   if (f_targetBack) {

    f_cursor = GameDraw.wrapIndex(f_cursor,
                                     f_leftBack.size());
   }
   else {

    f_cursor = GameDraw.wrapIndex(f_cursor,
                                     f_leftFront.size());
   }
  }
 }

 // 绘制充能百分比的条
 public static void drawBar(Graphics painter, int x, int y, int width, int color, int fill) {
  // White outline one pixel larger than the fill, with corners left open. The colored fill is 2
  // pixels high and fill pixels wide.
  painter.setColor(0x00ffffff);
  painter.drawLine(x + 1, y, x + width, y);
  painter.drawLine(x + 1, y + 3, x + width, y + 3);
  painter.drawLine(x, y + 1, x, y + 2);
  painter.drawLine(x + width + 1, y + 1, x + width + 1, y + 2);
  painter.setColor(color);
  painter.fillRect(x + 1, y + 1, fill, 2);

 }

 // 根据id查找单位
 public final Actor findUnit(byte group) {
  // Vector.indexOf compares with equals, so this probe finds a match only through Actor's equals.
  // Lists are searched left front, left back, right front, right back, and the first hit is
  // returned.
  Actor key = new Actor();
  int index;

  (key).group = group;
  if ((index = f_leftFront.indexOf(key)) != -1) {
   return (Actor) f_leftFront.elementAt(index);
  }

  if ((index = f_leftBack.indexOf(key)) != -1) {
   return (Actor) f_leftBack.elementAt(index);
  }
  if ((index = f_rightFront.indexOf(key)) != -1) {
   return (Actor) f_rightFront.elementAt(index);
  }
  if ((index = f_rightBack.indexOf(key)) != -1) {
   return (Actor) f_rightBack.elementAt(index);
  }
  return null;
 }

 private void endBattle() {
  // Only an escape ends the battle here, by setting screen 5 and battle state 3.
  if (f_escaping) {
   GameState2.screenId = 5;
   GameState2.battleState = 3;
  }
 }

 private static boolean isIdle(Actor actor) {
  // An actor counts as idle when its move and event queues are empty and its body has no links or
  // events.
  return actor.moveQueue.isEmpty()
         && actor.eventQueue.isEmpty() && actor.body.links.isEmpty()
         && actor.body.events.isEmpty();
 }

 // 绘制所有在场单位
 private void drawUnits(Graphics painter) {
  boolean allIdle = true;

  for (int i = 0; i < f_leftBack.size(); i++) {
   Actor actor;

   // When finishIfDone returns true the index steps back, so the same slot is visited again if the
   // actor was taken out of the list.
   if ((actor = (Actor) f_leftBack.elementAt(i)).finishIfDone(painter, f_drawState)) {
    i--;
   }
   else if (!isIdle(actor)) {
    allIdle = false;
   }
  }

  for (int i = 0; i < f_leftFront.size(); i++) {
   Actor actor;

   if ((actor = (Actor) f_leftFront.elementAt(i)).finishIfDone(painter, f_drawState)) {
    i--;
   }
   else if (!isIdle(actor)) {
    allIdle = false;
   }
  }

  for (int i = 0; i < f_rightBack.size(); i++) {
   Actor actor;

   if ((actor = (Actor) f_rightBack.elementAt(i)).finishIfDone(painter, f_drawState)) {
    i--;
   }
   else if (!isIdle(actor)) {
    allIdle = false;
   }
  }

  for (int i = 0; i < f_rightFront.size(); i++) {
   Actor actor;

   if ((actor = (Actor) f_rightFront.elementAt(i)).finishIfDone(painter, f_drawState)) {
    i--;
   }
   else if (!isIdle(actor)) {
    allIdle = false;
   }
  }

  // 全部动作播放完毕
  if (allIdle) {
   endBattle();
  }

 }

 // 绘制指令图标及冷却遮罩
 public final void drawCommandIcon(Graphics graphics, int x, int y, Hashtable table, Vector units,
                           Actor actor, int[] values, int commandId) {
  Object obj;
  int idx;

  // The icon is drawn only when the table maps commandId to an entry present in units.
  if ((obj = table.get(new Integer(commandId))) != null && (idx = units.indexOf(obj)) > -1) {
   UnitInfo ui = (UnitInfo) units.elementAt(idx);

   // 指令图标
   GameState.drawIcon(graphics, ui.group, x, y, null);

   if (ui.typeId == 120) {
    return;
   }

   if (actor == null) {
    // 找不到自己
    return;
   }

   // A command that cannot act is greyed out completely.
   if (!canAct(actor, ui)) {
    // 完全的灰色
    GameState2.drawFill(
     graphics, x, y, 18, 18, true);

   }
   else {

    if (ui.times[1] > 0) {
     // The mask covers the part not yet recovered: times {300, 1200} give 4 pixels, so the mask
     // starts 4 pixels down and is 14 pixels high.
     int surplus = (ui.times[0] * 18) / ui.times[1]; // 未恢复部分像素
     GameState2.drawFill(graphics, x,
                         y + surplus, 18,
                         18 - surplus, true);

    }

    // Command codes get a glow that steps through f_glowOffsets each frame.
    if (isCommandCode(ui.typeId)) {
     // 主动施法，有朦胧效果
     GameDraw.drawTransformedImage(graphics,
                                   GameState.loadImage, x - 2
                                   + f_glowOffsets[(int) (f_tickCount % 8L)][0],

                                   y - 2
                                   + f_glowOffsets[(int) (f_tickCount % 8L)][1], 0, 0, 10, 2,
                                   f_glowOffsets[(int) (f_tickCount % 8L)][2]);

    }

   }

   // 普通指令还受公共冷却限制
   if (!isCooldownSkill(ui.typeId) && !isCommandCode(ui.typeId) && values[1] > 0) {
    int surplus = (values[0] * 18) / values[1]; // 未恢复部分像素

    GameState2.drawFill(graphics, x,
                        y + surplus, 18,
                        18 - surplus, true);
   }
  }

 }
}
