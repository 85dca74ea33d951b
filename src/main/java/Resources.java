/*
 * Holds constant four-byte tags, three parallel skill tables indexed by the same skill number, and
 * cooldown timers stored as two-int arrays of current and maximum time. Cooldowns count upward:
 * tickCooldown and tickAllCooldowns add elapsed time until the current value reaches the maximum.
 * resetAllCooldowns sets the current value straight to the maximum.
 */
import java.util.Vector;

public final class Resources {

   /**
    * The tags are public static arrays shared by every user, so changing an element changes it for
    * all of them.
    */
   public static byte[] strikeTag     = {100, 0, 0, 0};
   public static byte[] pierceTag     = {101, 0, 0, 0};
   public static byte[] cleaveTag     = {102, 0, 0, 0};
   public static byte[] cleaveAltTag  = {102, 1, 0, 0};
   public static byte[] crushTag      = {103, 0, 0, 0};
   public static byte[] burstTag      = {104, 0, 0, 0};
   public static byte[] surgeTag      = {105, 0, 0, 0};

   public static byte[] shieldTag     = {0, 11, 0, 0};
   public static byte[] guardTag      = {0, 12, 0, 0};
   public static byte[] wardTag       = {0, 13, 0, 0};
   public static byte[] barrierTag    = {0, 14, 0, 0};

   public static byte[] rendTag       = {1, 11, 0, 0};
   public static byte[] boltTag       = {1, 12, 0, 0};
   public static byte[] flareTag      = {1, 13, 0, 0};
   public static byte[] blazeTag      = {1, 15, 0, 0};

   public static byte[] aegisTag      = {2, 16, 0, 0};
   public static byte[] vowTag        = {2, 11, 0, 0};
   public static byte[] sigilTag      = {2, 12, 0, 0};
   public static byte[] mendTag       = {2, 13, 0, 0};
   public static byte[] waveTag       = {2, 14, 0, 0};
   public static byte[] lanceTag      = {2, 15, 0, 0};

   public static byte[] slumberTag    = {3, 10, 0, 0};
   public static byte[] bindTag       = {3, 11, 0, 0};
   public static byte[] drainTag      = {3, 6,  0, 0};
   public static byte[] furyTag       = {3, 13, 0, 0};

   public static byte[] rallyTag      = {1, 4, 0, 0};

   /**
    * skillModes, slotTable and skillNames each hold 54 entries, so an index valid in one is in
    * range for the other two.
    */
   public static final byte[] skillModes = {
           0, 1, 1, 3, 2, 2, 3, 1, 2, 2, 1, 3, 2, 1, 2, 2,
           3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2,
           2, 2, 2, 2, 2, 2, 2, 1, 2, 1, 1, 3, 2, 2, 1, 3,
           4, 1, 3, 2, 2, 2
   };

   /**
    * Gives a number for each skill index, with -1 at indexes 0, 40, 48 and 50.
    */
   public static final byte[] slotTable = {
           -1, 0, 1, 2, 3, 4, 5, 6, 7, 16,
            8, 9, 10, 15, 0, 1, 2, 3, 4, 5,
            6, 7, 17, 8, 9, 16, 10, 8, 7, 0,
            10, 1, 5, 3, 2, 6, 17, 5, 4, 9,
            -1, 0, 1, 2, 3, 4, 5, 6, -1, 7,
            -1, 8, 9, 12
   };

   public static final String[] skillNames = {
           "普通攻击", "猛攻", "割裂", "蓄力", "乱斩", "缴械", "热血", "破胆怒吼", "巨剑暴风",
           "刺耳怒吼", "破甲", "格挡", "横扫千军", "野蛮冲撞", "混沌箭", "燃烧", "念力盾",
           "混沌爆炸", "沉默诅咒", "反射盾", "燃烧爆炸", "混沌地狱", "冻结", "灵魂震击",
           "精神鞭挞", "昏睡", "灵魂尖啸", "痛击", "治愈圣印", "利刃祝福", "铁壁祝福",
           "制裁", "审判", "复活", "圣光术", "命令圣印", "忏悔", "戒律圣印", "守护之光",
           "盾牌猛击", "庇护结界", "突袭", "要害打击", "闪避", "乱刃飞舞", "摔绊", "瓦解",
           "分身", "闪避反击", "凿击", "涂抹毒药", "散射", "疯狂打击", "诱捕"
   };

   /**
    * Each timer is {current, max}. Both start at 3000, so tickCooldown leaves them unchanged until
    * the current value is lowered below the max.
    */
   public static int[] sharedCooldown    = {3000, 3000};
   public static int[] petSharedCooldown = {3000, 3000};


   /**
    * Raises timer[0] toward timer[1] and clamps it there. Nothing changes once the current value
    * has reached the max. For example, {2500, 3000} with a slice of 800 becomes {3000, 3000}, not
    * 3300.
    */
   public static void tickCooldown(int timeSlice, int[] timer) {
      if (timer[0] != timer[1] && timer[0] < timer[1]) {
         timer[0] += timeSlice;
         if (timer[0] >= timer[1]) {
            timer[0] = timer[1];
         }
      }
   }

   /**
    * Every element must be a UnitInfo whose times array has at least two entries, or the cast or
    * the indexing throws.
    */
   public static void tickAllCooldowns(int timeSlice, Vector list) {
      for (int i = 0; i < list.size(); i++) {
         tickCooldown(timeSlice, ((UnitInfo)list.elementAt(i)).times);
      }
   }

   /**
    * Sets every element's times[0] to its times[1], with the same element requirements as
    * tickAllCooldowns. An empty list changes nothing.
    */
   public static void resetAllCooldowns(Vector list) {
      for (int i = 0; i < list.size(); i++) {
         UnitInfo skill;
         (skill = (UnitInfo)list.elementAt(i)).times[0] = skill.times[1];
      }
   }
}
