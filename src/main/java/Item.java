/*
 * Models game items and pet records: it renders an item's details as colour-tagged rich text,
 * keeps the static inventory and warehouse vectors of Envelope stacks, and builds and parses item
 * messages for the game connection. getById looks in the id cache first, then in the inventory; on
 * a miss it enqueues a placeholder under action 45, and readFrom later fills that placeholder from
 * the reply. describe and describeCompare decode the packed attributes array that readFrom stores.
 * equip checks whether an item may be used or worn and sends the request. equipItem, discardItem
 * and removeItem change the stacks and queue events, and flushPending posts whatever those queues
 * hold. Lookups in the vectors pass a bare Item key and rely on equals matching an Envelope
 * through its payload's itemId.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Item implements Drawable {
	public static int counter;
	/**
	 * Holds Envelope entries, not bare Items; getById, discardItem and equipItem cast each element
	 * to Envelope and read its payload and count.
	 */
	public static Vector inventory = new Vector(0x18);
	public static Vector equipped = new Vector(0x18);
	public static Vector warehouse = new Vector(0xa);
	/**
	 * Selected pet; equip refuses types 13, 19 and 20 while it is null, because writeTo sends its
	 * itemId for those types under action 78.
	 */
	public static Item pet;
	/**
	 * Indexed by the low byte of attributes[0] on equipment; describe draws index 3 in red and
	 * isUniqueEquip tests for index 2.
	 */
	public static final String[] bindStates = {
		"未绑定",
		"拾取绑定",
		"装备绑定",
		"已绑定"
	};
	public static String[] gemNames = {
		"绿宝石",
		"蓝宝石",
		"红宝石",
		"黄宝石",
		"紫宝石",
		"符文石"
	};
	/**
	 * Indexed by either byte of attributes[7] on equipment; a byte value of 255 means no element
	 * is present.
	 */
	public static String[] elementNames = {
		"火",
		"土",
		"风",
		"水",
		"雷",
		"光明",
		"黑暗",
		"精神"
	};
	/**
	 * Indexed by the first char of each three-char entry that follows the gem pairs in attributes;
	 * 65535 marks an empty entry.
	 */
	public static String[] attributeNames = {
		"生命",
		"火易伤",
		"火免伤",
		"土易伤",
		"土免伤",
		"风易伤",
		"风免伤",
		"水易伤",
		"水免伤",
		"雷易伤",
		"雷免伤",
		"光明易伤",
		"光明免伤",
		"黑暗易伤",
		"黑暗免伤",
		"精神易伤",
		"精神免伤"
	};
	/**
	 * Indexed by either byte of attributes[10]; 255 means no race, and the matching rates are
	 * stored in hundredths of a percent.
	 */
	public static String[] raceNames = {
		"人",
		"亡灵",
		"野兽",
		"植物"
	};
	/**
	 * Indexed by a gem's property code minus one, so the codes run from 1; describe shows codes
	 * 0x18 to 0x1f as percentages.
	 */
	public static String[] propertyNames = {
		"物理攻击",
		"魔法攻击",
		"生命上限",
		"物理防御",
		"魔法防御",
		"重击",
		"闪避",
		"火伤害",
		"风伤害",
		"水伤害",
		"土伤害",
		"雷伤害",
		"光伤害",
		"暗伤害",
		"精神伤害",
		"火抗性",
		"风抗性",
		"水抗性",
		"土抗性",
		"雷抗性",
		"光抗性",
		"暗抗性",
		"精神抗性",
		"人型易伤",
		"植物易伤",
		"亡灵易伤",
		"野兽易伤",
		"人型免伤",
		"植物免伤",
		"亡灵免伤",
		"野兽免伤",
		"韧性"
	};
	/**
	 * Indexed by the refine bonus index minus one, taken from the low byte of attributes[13]; an
	 * index of 0 means there is no bonus.
	 */
	public static String[] combatNames = {
		"攻击",
		"重击",
		"命中",
		"最大生命",
		"闪避",
		"韧性"
	};
	/**
	 * Indexed by attributes[5] on equipment; describe checks the 0 to 7 range before indexing, but
	 * describeCompare does not.
	 */
	public static String[] shortStatNames = {
		"物攻",
		"魔攻",
		"物防",
		"魔防",
		"闪避",
		"重击",
		"韧性",
		"命中"
	};
	/**
	 * Indexed by the type minus the first of each class's five armour types (0x1D, 0x25, 0x2D,
	 * 53). For example, type 0x27 gives index 2.
	 */
	public static String[] equipSlotNames = {
		"上装",
		"头",
		"护手",
		"护腿",
		"鞋子"
	};
	/**
	 * Labels the indices that getSlotIndex returns into Role.itemSlots. For example, 73 maps to
	 * index 0 and 79 maps to index 13.
	 */
	public static String[] equipSlotAll = {
		"左图腾",
		"披风",
		"护腿",
		"护手",
		"上装",
		"武器",
		"鞋子",
		"帽子",
		"项链",
		"勋章",
		"戒指",
		"手镯",
		"右图腾",
		"翅膀",
		"时装",
		"特殊"
	};
	/**
	 * Maps an Integer itemId to an Item; getById fills it, and removeItem adds the payload when a
	 * whole inventory stack is removed.
	 */
	public static LruCache cache = new LruCache(0x40);
	/**
	 * Type code that chooses the attributes layout in describe, the label in getTypeName, the
	 * checks in equip and the slot in getSlotIndex.
	 */
	public byte type;
	public String name;
	
	public int itemId;

	/**
	 * Packed chars whose layout depends on type. For equipment: [0] level in the high byte and
	 * bind state in the low byte; [1..4] physical attack, physical defence, magic attack and magic
	 * defence; [5,6] extra stat index and value; [7..9] element pair and its two values; [10..12]
	 * race pair and its two rates; [13,14] refine level/bonus index and bonus value; [15,16]
	 * durability current and max; [17] gem slots total/used; then two chars per used gem, then
	 * five triples. For other types the chars are plain text.
	 */
	public char[] attributes;
	
	// Pet fields
	public byte state;
	public byte petLevel;
	public boolean male;
	public boolean magicAttack;
	public byte rebirths;
	public int currentHp;
	public int maxHp;
	public int currentExp;
	public int maxExp;
	
	public byte fireProgress;
	public byte earthProgress;
	public byte windProgress;
	public byte waterProgress;
	public byte thunderProgress;
	public byte lightProgress;
	public byte darkProgress;
	public byte spiritProgress;
	/**
	 * Item ids of the pet's three gear slots, indexed by gear type minus 81; 0 means the slot is
	 * empty, and getById returns null for 0.
	 */
	public int[] petSlots = new int[3];
	
	public byte flag;
	
	public Vector attachments = new Vector();
	public Hashtable props = new Hashtable();
	public Hashtable extraProps = new Hashtable();

	/**
	 * The "???" name lasts until readFrom fills the item. A bare Item also serves as a lookup key,
	 * since equals compares only itemId.
	 */
	public Item() {
		this.stackCount = 0;
		this.name = "???";
	}

	public int stackCount;

	public short icon;
	/**
	 * Filled from an unsigned short in readFrom, then replaced if the name carries a parsed unit
	 * price.
	 */
	public int price;
	public byte rank;
	public byte loyalty;
	public byte grade;
	public short lifespan;

	
	public short physAtk;
	public short physDef;
	public short magAtk;
	public short magDef;
	public short crit;
	public short dodge;
	public short strengthPoints;
	public short intellectPoints;
	public short constitutionPoints;
	public short spiritPoints;
	public short agilityPoints;
	public byte strengthLevel;
	public byte intellectLevel;
	public byte constitutionLevel;
	public byte spiritLevel;
	public byte agilityLevel;
	public short fireElement;
	public short earthElement;
	public short windElement;
	public short waterElement;
	public short thunderElement;
	public short lightElement;
	public short darkElement;
	public short spiritElement;

	/**
	 * Checks the name for the grade markers from the highest grade down and returns the letter of
	 * the first match. A name with no marker returns the empty string, and describe skips the
	 * quality line in that case.
	 */
	private static String getQualityName(String s) {
		String quality = "";
		if (s.indexOf("逆天") > -1) quality = "S";
		else if (s.indexOf("传说") > -1) quality = "A";
		else if (s.indexOf("史诗") > -1) quality = "B";
		else if (s.indexOf("稀世") > -1) quality = "C";
		else if (s.indexOf("精良") > -1) quality = "D";
		else if(s.indexOf("优质") > -1) quality = "E";
		else if(s.indexOf("加固") > -1) quality = "F";
		 else {
			if (s.indexOf("普通") > -1) {
				 return "G";
			}
		}
		return quality;
	}
	/**
	 * Rebuilds the view line by line with <颜色RRGGBB> colour tags. The layout is chosen by type:
	 * potions, feed, the equipment block, or plain text. Items with no attributes show only the
	 * name and type line.
	 */
	public final void describe(RichTextView pool) {
		pool.clearContents();

		// The name colour follows getQualityColor, so it can differ from the letter when the name
		// holds more than one marker.
		pool.appendText("<颜色" + getQualityColor( this.name) + ">" + this.name);
		// The quality line appears only for types 26 to 76, so pet gear (81 to 83) shows no
		// quality letter.
		if(this.type  >= 26 && this.type <= 76) {
			if (!getQualityName(this.name).equals("")) {
				pool.appendText("<颜色6b4c61>品质：" + getQualityName(this.name));
			}
		}

		pool.appendText("<颜色6b4c61>" + getTypeName());

		// An item with no attributes returns here, so it shows no price line either.
		if (this.attributes == null || this.attributes.length <= 0) {
			return;
		}

		if (this.type == 1 || this.type == 4) {
			pool.appendText("需要等级：" + (int) this.attributes[0]);
			pool.appendText("恢复生命：" + (int) this.attributes[1]);
		} else if (this.type == 2 || this.type == 5) {
			pool.appendText("需要等级：" + (int) this.attributes[0]);
			pool.appendText("恢复魔力：" + (int) this.attributes[1]);
		} else if (this.type == 19 || this.type == 20) {
			// Feed packs the level in the high byte and the amount restored in the low byte. For
			// example, 0x0A32 gives level 10 and amount 50.
			pool.appendText("需要等级：" + (this.attributes[0] >> 8 & 0xff));
			pool.appendText("恢复忠诚度：" + (this.attributes[0] & 0xff));
		} else if ((this.type >= 26 && this.type <= 76)
				|| (this.type >= 81 && this.type <= 83)) {
			// row walks the fixed equipment layout. Each skipped row++ steps past a value that was
			// already read at row + 1 or row + 2.
			int row = 0;

			String levelColor = "ff0000";
			// The level line is red unless the local role's grade meets the required level in the
			// high byte.
			if (GameState2.localRole.grade >= (this.attributes[row] >> 8 & 0xff)) {
				levelColor = "6b4c61";
			}
			pool.appendText("<颜色" + levelColor + ">需要等级："
					+ (this.attributes[row] >> 8 & 0xff));

			// 低八位为绑定状态
			String bindColor = ((this.attributes[row] & 0xff) == 3) ? "ff0000"
					: "6b4c61";
			pool.appendText("<颜色" + bindColor + ">"
					+ bindStates[this.attributes[row] & 0xff]);

			row++;
			if (this.attributes[row] > 0) {
				pool.appendText("<颜色6b4c61>物理攻击：" + (int) this.attributes[row]);
			}

			row++;
			if (this.attributes[row] > 0) {
				pool.appendText("<颜色6b4c61>物理防御：" + (int) this.attributes[row]);
			}

			row++;
			if (this.attributes[row] > 0) {
				pool.appendText("<颜色6b4c61>魔法攻击：" + (int) this.attributes[row]);
			}

			row++;
			if (this.attributes[row] > 0) {
				pool.appendText("<颜色6b4c61>魔法防御：" + (int) this.attributes[row]);
			}

			// add stats
			row++;
			char typeFlag = this.attributes[row];

			// The range check keeps the index within shortStatNames' eight entries, and a zero
			// value suppresses the line.
			if (typeFlag >= 0 && typeFlag <= 7 && this.attributes[row + 1] > 0) {
				pool.appendText("<颜色0000ff>附加" + Item.shortStatNames[typeFlag]
						+ "：" + (int) this.attributes[row + 1]);
			}
			row++;
			row++;

			// 元素易伤/免伤
			char elementPair = this.attributes[row];
			// The high byte is the weak-to element and the low byte the resist element; the values
			// shown come from row + 1 and row + 2.
			int hitElem = elementPair >> 8;
			int defElem = elementPair & 0xff;

			if (hitElem != 255) {
				pool.appendText("<颜色36ae18>" + elementNames[hitElem] + "易伤："
						+ (int) this.attributes[row + 1]);
			}
			if (defElem != 255) {
				pool.appendText("<颜色36ae18>" + elementNames[defElem] + "免伤："
						+ (int) this.attributes[row + 2]);
			}
			row++;
			row++;

			row++;
			// 种族易伤/免伤
			char racePair = this.attributes[row];
			int hitRace = racePair >> 8;
			int defRace = racePair & 0xff;

			if (hitRace != 255) {
				// Rates are in hundredths of a percent, with the remainder zero-padded. For
				// example, 1205 shows as 12.05% and 7 shows as 0.07%.
				pool.appendText("<颜色36ae18>" + raceNames[hitRace] + "易伤："
						+ (this.attributes[row + 1] / 100 + "."
								+ (this.attributes[row + 1] % 100 < 10 ? "0" : "") + this.attributes[row + 1] % 100 + "%"));
			}
			if (defRace != 255) {
				pool.appendText("<颜色36ae18>" + raceNames[defRace] + "免伤："
						+ (this.attributes[row + 2] / 100 + "."
								+ (this.attributes[row + 2] % 100 < 10 ? "0" : "") + this.attributes[row + 2] % 100 + "%"));
			}
			row++;
			row++;

			row++;
			// 精炼等级
			int refineLevel = this.attributes[row] >> 8;
			if (refineLevel > 0) {
				String refineText = "精炼等级：";
				int refineIcon = 0x95;

				// Levels 10 and 11 use icon 0x94 and level 12 uses 0x96; all other levels use
				// 0x95.
				if (refineLevel >= 10 && refineLevel <= 11) {
					refineIcon = 0x94;
				} else if (refineLevel == 12) {
					refineIcon = 0x96;
				}

				// Always draws 12 cells, filling the first refineLevel of them. For example, level
				// 10 gives ten 0x94 icons and then two 151 icons.
				for (int i = 0; i < 12; i++) {
					if (i < refineLevel) {
						refineText += "<图标" + refineIcon + ">";
					} else {
						refineText += "<图标151>";
					}
				}
				pool.appendText(refineText);

				int bonusIndex = this.attributes[row] & 0xff;
				if (bonusIndex > 0) {
					pool.appendText("<颜色36ae18>" + combatNames[bonusIndex - 1]
							+ "加成：" + (int) this.attributes[row + 1]);
				}
			}
			row++;

			// 耐久
			row++;
			pool.appendText("<颜色6b4c61>耐久：" + (int) this.attributes[row] + "/"
					+ (int) this.attributes[row + 1]);

			// attributes[17] holds the total gem slots in its high byte and the used slots in its
			// low byte. A zero value skips the gem block entirely.
			if (attributes[17] > 0) {

				int gemTotal = (this.attributes[17] >> 8 & 0xff);
				int gemUsed = (this.attributes[17] & 0xff);

				// Used slots are listed first, as code/value pairs starting at index 18; the
				// remaining slots are drawn as empty sockets.
				for (int gi = 0; gi < gemTotal; gi++) {
					if (gi < gemUsed) {
						// 已镶嵌
						int gemIcon = getIconBySlot(this.attributes[18 + gi * 2]);
						String gemProp = "";
						// Property codes 0x18 to 0x1f hold hundredths of a percent, as the race
						// rates do; every other code is shown as a whole number.
						if (this.attributes[18 + gi * 2] >= 0x18
								&& this.attributes[18 + gi * 2] <= 0x1f) {
							gemProp += this.attributes[19 + gi * 2] / 100 + "."
									+ (this.attributes[19 + gi * 2] % 100 < 10 ? "0" : "") + this.attributes[19 + gi * 2] % 100 + "%";
						} else {
							gemProp += (int) this.attributes[19 + gi * 2];
						}
						pool.appendText("<宝石" + gemIcon + "><颜色80e6e6>"
								+ propertyNames[this.attributes[18 + gi * 2] - 1]
								+ gemProp);
					} else {
						// 未镶嵌
						pool.appendText("<宝石0><颜色6b4c61>镶嵌孔");
					}
				}
			}

			// The triples start after the used gem pairs. For example, with 2 used gems baseIndex
			// is 22, and the triples sit at 22, 25, 28, 31 and 34.
			int baseIndex = 18 + (this.attributes[17] & 0xff) * 2;
			for (int i = 0; i < 5; i++) {

				char attrIndex = this.attributes[baseIndex + i * 3];

				if (attrIndex != 65535) {
					char value1 = attributes[baseIndex + 1 + i * 3];
					char value2 = attributes[baseIndex + 2 + i * 3];

					// Each triple shows its third char before its second, as value2/value1.
					pool.appendText("<颜色36ae18>" + this.attributeNames[attrIndex]
							+ "：" + (int) value2 + "/" + (int) value1 + "");
				}
			}

		} else {
			// Types outside the numeric layouts keep plain description text in attributes, which
			// is shown as one line.
			String desc = new String(this.attributes);
			pool.appendText(desc);

		}

		// Types 17, 18 and 21 end before the price line.
		if (this.type == 17 || this.type == 18 || this.type == 21) {
			return;
		}
		pool.appendText("<颜色6b4c61>价格：" + this.price);
	}

	/**
	 * Shows the item passed in on the left and this item on the right of each ">>" line. It uses
	 * the same fixed attribute indices as describe and assumes the other item has the same layout.
	 * Each row is printed only when at least one side has a value, with "无" filling the side that
	 * lacks one.
	 */
	public final void describeCompare(Item item, RichTextView rtv) {
		rtv.clearContents();
		rtv.appendText("未装备>>已装备");

		rtv.appendText(item.name + ">>" + this.name);

		rtv.appendText("<颜色6b4c61>品质：" + Item.getQualityName(item.name) + ">>"
				+ Item.getQualityName(this.name));

		if (this.attributes == null || this.attributes.length <= 0) {
			return;
		}

		// Types 0x4d to 0x4f hold text, so both descriptions are printed whole and the method
		// stops there.
		if (this.type >= 0x4d && this.type <= 0x4f) {
			rtv.appendText(new String(item.attributes));
			rtv.appendText(">>" + new String(this.attributes));
			return;
		}

		// Every type from 0x1a to 0x53 passes this check, including 80, which getTypeName does not
		// name.
		if (this.type < 0x1a || this.type > 0x53)
			return;

		String newLevelColor = "ff0000";
		if (GameState2.localRole.grade >= (this.attributes[0] >> 8 & 0xff)) {
			newLevelColor = "6b4c61";
		}

		String oldLevelColor = "ff0000";
		if (GameState2.localRole.grade >= (item.attributes[0] >> 8 & 0xff)) {
			oldLevelColor = "6b4c61";
		}

		rtv.appendText("需要等级：<颜色" + oldLevelColor + ">"
				+ (item.attributes[0] >> 8 & 0xff) + ">>" + "<颜色"
				+ newLevelColor + ">" + (this.attributes[0] >> 8 & 0xff));

		if (this.attributes[1] > 0 || item.attributes[1] > 0) {
			rtv.appendText("物理攻击：" + (int) item.attributes[1] + ">>"
					+ (int) this.attributes[1]);
		}

		if (this.attributes[2] > 0 || item.attributes[2] > 0) {
			rtv.appendText("物理防御：" + (int) item.attributes[2] + ">>"
					+ (int) this.attributes[2]);
		}

		if (this.attributes[3] > 0 || item.attributes[3] > 0) {
			rtv.appendText("魔法攻击：" + (int) item.attributes[3] + ">>"
					+ (int) this.attributes[3]);
		}

		if (this.attributes[4] > 0 || item.attributes[4] > 0) {
			rtv.appendText("魔法防御：" + (int) item.attributes[4] + ">>"
					+ (int) this.attributes[4]);
		}

		// 附加属性
		String oldText = "<颜色0000ff>无";
		String newText = "无";
		char newStat = this.attributes[5];
		char oldStat = item.attributes[5];
		if (item.attributes[6] > 0) {
			oldText = "<颜色0000ff>附加" + shortStatNames[oldStat]
					+ "：" + (int) item.attributes[6];
		}

		if (this.attributes[6] > 0) {
			newText = "<颜色0000ff>附加" + shortStatNames[newStat]
					+ "：" + (int) this.attributes[6];
		}

		if (this.attributes[6] > 0 || item.attributes[6] > 0) {
			rtv.appendText(oldText + ">>" + newText);
		}

		// 元素易伤
		oldText = "<颜色36ae18>无";
		newText = "无";
		int newElem = this.attributes[7] >> 8;
		int oldElem = item.attributes[7] >> 8;
		if (oldElem != 255) {
			oldText = "<颜色36ae18>" + elementNames[oldElem] + "易伤："
					+ (int) item.attributes[8];
		}

		if (newElem != 255) {
			newText = elementNames[newElem] + "易伤："
					+ (int) this.attributes[8];
		}

		if (newElem != 255 || oldElem != 255) {
			rtv.appendText(oldText + ">>" + newText);
		}

		// 元素免伤
		oldText = "<颜色36ae18>无";
		newText = "无";
		newElem = this.attributes[7] & 0xff;
		oldElem = item.attributes[7] & 0xff;
		if (oldElem != 255) {
			oldText = "<颜色36ae18>" + elementNames[oldElem] + "免伤："
					+ (int) item.attributes[9];
		}

		if (newElem != 255) {
			newText = elementNames[newElem] + "免伤："
					+ (int) this.attributes[9];
		}

		if (newElem != 255 || oldElem != 255) {
			rtv.appendText(oldText + ">>" + newText);
		}

		// 种族易伤
		oldText = "<颜色36ae18>无";
		newText = "无";
		int newRace = this.attributes[10] >> 8;
		int oldRace = item.attributes[10] >> 8;
		char newRate = this.attributes[11];
		char oldRate = item.attributes[11];
		if (oldRace != 255) {
			oldText = "<颜色36ae18>" + raceNames[oldRace] + "易伤："
					+ (oldRate / 100 + "." + (oldRate % 100 < 10 ? "0" : "") + oldRate % 100 + "%");
		}

		if (newRace != 255) {
			newText = raceNames[newRace] + "易伤："
					+ (newRate / 100 + "." + (newRate % 100 < 10 ? "0" : "") + newRate % 100 + "%");
		}

		if (newRace != 255 || oldRace != 255) {
			rtv.appendText(oldText + ">>" + newText);
		}

		// 种族免伤
		oldText = "<颜色36ae18>无";
		newText = "无";
		newRace = this.attributes[10] & 0xff;
		oldRace = item.attributes[10] & 0xff;
		newRate = this.attributes[12];
		oldRate = item.attributes[12];
		if (oldRace != 255) {
			oldText = "<颜色36ae18>" + raceNames[oldRace] + "免伤："
					+ (oldRate / 100 + "." + (oldRate % 100 < 10 ? "0" : "") + oldRate % 100 + "%");
		}

		if (newRace != 255) {
			newText = raceNames[newRace] + "免伤："
					+ (newRate / 100 + "." + (newRate % 100 < 10 ? "0" : "") + newRate % 100 + "%");
		}

		if (newRace != 255 || oldRace != 255) {
			rtv.appendText(oldText + ">>" + newText);
		}

		// 精炼
		oldText = "<颜色36ae18>无";
		newText = "无";
		int newBonus = this.attributes[13] & 0xff;
		int oldBonus = item.attributes[13] & 0xff;
		if (oldBonus > 0) {
			oldText = combatNames[oldBonus - 1] + "加成："
					+ (int) item.attributes[14];
		}

		if (newBonus > 0) {
			newText = combatNames[newBonus - 1] + "加成："
					+ (int) this.attributes[14];
		}

		// If neither item is refined, the method returns before printing both refine lines, even
		// when bonus text was prepared.
		int newRefine = this.attributes[13] >> 8;
		int oldRefine = item.attributes[13] >> 8;
		if (newRefine <= 0 && oldRefine <= 0) {
			return;
		}
		rtv.appendText("<颜色36ae18>精炼等级：" + oldRefine + ">> " + newRefine);
		rtv.appendText("精炼效果：" + oldText + ">>" + newText);
	}



	/**
	 * Matching an Envelope by its payload's id lets Vector.indexOf, which calls the key's equals
	 * on each element, find a stack using a bare Item key.
	 */
	public final boolean equals(Object item) {

		if (this == item) {
			return true;
		}

		if (item instanceof Item) {
			return ((Item) item).itemId == this.itemId ? true : false;
		}

		if (item instanceof Envelope) {
			return ((Envelope) item).payload.itemId == this.itemId ? true
					: false;
		}

		return false;
	}

	/**
	 * Checks the markers from the lowest grade upward, the reverse of getQualityName, and falls
	 * back to 6b4c61.
	 */
	private static String getQualityColor(String name) {

		String color = "6b4c61";

		if (name.indexOf("普通") > -1)
			color = "6b4c61";
		 else if(name.indexOf("加固") > -1) 
			 color = "80e6e6";
		else if(name.indexOf("优质") > -1) 
			 color = "36ae18";
		else if(name.indexOf("精良") > -1) 
				 color = "3399ff";
		
		else if (name.indexOf("稀世") > -1)
			color = "ff4cff";
		else if (name.indexOf("史诗") > -1)
			color = "ff00ff";
		else if (name.indexOf("传说") > -1)
			color = "ff6633";
		else if (name.indexOf("逆天") > -1)
			color = "ff0000";

		return color;

	}

	/**
	 * Maps each type code to its label. Codes with no branch (6 to 10, 12, 21, 61 to 72, 80, and
	 * anything above 83) return the empty string.
	 */
	private String getTypeName() {
		String stype = "";

		if (this.type == 0) {
			stype = "原料";
		} else if (this.type == 1) {
			stype = "加血药";
		} else if (this.type == 2) {
			stype = "加魔药";
		} else if (this.type == 3) {
			stype = "食物";
		} else if (this.type == 4) {
			stype = "加血药(绑)";
		} else if (this.type == 5) {
			stype = "加魔药(绑)";
		} else if (this.type == 11) {
			stype = "传送卷";
		} else if (this.type == 13) {
			stype = "增寿卡";
		} else if (this.type == 14) {
			stype = "任务书";
		} else if (this.type == 15) {
			stype = "变身";
		} else if (this.type == 16) {
			stype = "特殊物品";
		} else if (this.type == 17) {
			stype = "任务物品";
		} else if (this.type == 18) {
			stype = "任务物品(可交易)";
		} else if (this.type == 19) {
			stype = "口粮";
		} else if (this.type == 20) {
			stype = "口粮(绑)";
		} else if (this.type == 22) {
			stype = "请帖";
		} else if (this.type == 23) {
			stype = "宠物";
		} else if (this.type == 24) {
			stype = "已绑定";
		} else if (this.type == 25) {
			stype = "宠物蛋";
		} else if (this.type == 0x1A) {
			stype = "武器(战士，斩魔者，角斗者)";
		} else if (this.type == 0x1B) {
			stype = "武器(斩魔者)";
		} else if (this.type == 0x1C) {
			stype = "武器(角斗者)";
		} else if (this.type >= 0x1D && this.type <= 0x21) {
			stype = Item.equipSlotNames[this.type - 0x1D] + "(战士，斩魔者，角斗者)";
		} else if (this.type == 0x22) {
			stype = "武器(法师，破坏者，操控者)";
		} else if (this.type == 0x23) {
			stype = "武器(破坏者)";
		} else if (this.type == 0x24) {
			stype = "法师武器(操控者)";
		} else if (this.type >= 0x25 && this.type <= 0x29) {
			stype = Item.equipSlotNames[this.type - 0x25] + "(法师，破坏者，操控者)";
		} else if (this.type == 0x2A) {
			stype = "武器(骑士，救赎者，守护者)";
		} else if (this.type == 0x2B) {
			stype = "武器(救赎者)";
		} else if (this.type == 0x2C) {
			stype = "武器(守护者)";
		} else if (this.type >= 0x2D && this.type <= 0x31) {
			stype = Item.equipSlotNames[this.type - 0x2D] + "(骑士，救赎者，守护者)";
		} else if (this.type == 50) {
			stype = "武器(刺客，袭击者，游荡者)";
		} else if (this.type == 51) {
			stype = "武器(袭击者)";
		} else if (this.type == 52) {
			stype = "武器(游荡者)";
		} else if (this.type >= 53 && this.type <= 57) {
			stype = Item.equipSlotNames[this.type - 53] + "(刺客，袭击者，游荡者)";
		} else if (this.type == 58) {
			stype = "项链";
		} else if (this.type == 59) {
			stype = "戒指";
		} else if (this.type == 60) {
			stype = "手镯";
		} else if (this.type == 73) {
			stype = "左图腾";
		} else if (this.type == 74) {
			stype = "右图腾";
		} else if (this.type == 75) {
			stype = "勋章";
		} else if (this.type == 76) {
			stype = "披风";
		} else if (this.type == 77) {
			stype = "外装";
		} else if (this.type == 78) {
			stype = "特殊";

		} else if (this.type == 79) {
			stype = "羽翼";
		} else if (this.type == 0x51) {
			stype = "项圈（宠物）";
		} else if (this.type == 0x52) {
			stype = "护符（宠物）";
		} else if (this.type == 0x53) {
			stype = "护甲（宠物）";
		}

		return stype;
	}

	/**
	 * Id 0 means no item. On a cache miss, an inventory stack supplies the payload; otherwise a
	 * "???" placeholder is enqueued under action 45 and cached at once. The caller may therefore
	 * receive an item that readFrom has not filled yet, and a repeat call returns the same object
	 * rather than sending a second request.
	 */
	public static Item getById(int itemId) {

		if (itemId == 0) {
			return null;
		}

		Integer key = new Integer(itemId);
		Item item = (Item) cache.get(key);
		if (item == null) {
			item = new Item();
			item.itemId = itemId;
			int index = inventory.indexOf(item);
			if (index != -1) {
				Envelope envelope = (Envelope) inventory.elementAt(index);
				item = envelope.payload;
			} else {
				GameState2.gameConnection.enqueue(item, 45);
			}
			cache.put(key, item);
		}

		return item;
	}

	/**
	 * Looks only in the warehouse vector; it neither touches the cache nor sends a request, so an
	 * id not found there returns null.
	 */
	public static Item findInWarehouse(int itemId) {
		if (itemId <= 0) {
			return null;
		}

		Item search = new Item();
		search.itemId = itemId;

		int index;
		if ((index = Item.warehouse.indexOf(search)) != -1) {
			Envelope envelope = (Envelope) Item.warehouse.elementAt(index);
			return envelope.payload;
		}

		return null;
	}

	/**
	 * Envelope.count holds the stack count. A new entry is refused once the container has
	 * maxCapacity entries, and an existing stack refuses a total above 99. Either refusal leaves
	 * the container unchanged. The count is later passed to new Byte, so the 99 cap keeps it
	 * within byte range.
	 */
	public static boolean addItem(Item item, int quantity, Vector container,
			int maxCapacity) {

		int index;
		if ((index = container.indexOf(item)) == -1) {
			if (container.size() >= maxCapacity) {
				return false;
			}

			Envelope newEnvelope = new Envelope();
			newEnvelope.payload = item;
			newEnvelope.count += quantity;
			container.addElement(newEnvelope);
		} else {

			int total = ((Envelope) container.elementAt(index)).count
					+ quantity;
			if (total > 99) {
				return false;
			}
			((Envelope) container.elementAt(index)).count += quantity;
		}

		return true;
	}

	/**
	 * Removes the whole Envelope only when quantity equals its count; otherwise it just subtracts.
	 * When the container equals inventory, the payload is cached first so that getById can still
	 * resolve the id without a request.
	 */
	public static void removeItem(Envelope envelope, int quantity,
			Vector container) {

		if (envelope.count == quantity) {
			if (container.equals(inventory)) {
				cache.put(new Integer(envelope.payload.itemId),
						envelope.payload);
			}
			container.removeElement(envelope);
			return;
		}
		envelope.count -= quantity;
	}

	/**
	 * Checks level, class or pet state, then sends or posts the request for usable types.
	 * Equipment types have no case in the switch, so for them the method only checks and returns
	 * true. Each refusal adds a red message line and returns false.
	 */
	public final boolean equip() {
		if (this.type >= 26 && this.type <= 0x4c) {

			int equipLevelRequired = this.attributes[0] >> 8 & 0xff;
			if (equipLevelRequired > GameState2.localRole.grade) {
				GameState2.messageBar.addLine("人物等级不够！", 16711680);
				return false;
			}

			// The branches are tried in order and the first match decides. Each class's shared
			// weapon and armour types accept three job ids, and each specialised weapon accepts
			// only one.
			if (this.type == 26 || this.type >= 0x1d && this.type <= 0x21) {
				if (GameState2.localRole.job != 0
						&& GameState2.localRole.job != 4
						&& GameState2.localRole.job != 5) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 34 || this.type >= 0x25 && this.type <= 0x29) {
				if (GameState2.localRole.job != 1
						&& GameState2.localRole.job != 6
						&& GameState2.localRole.job != 7) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 42 || this.type >= 45 && this.type <= 49) {
				if (GameState2.localRole.job != 2
						&& GameState2.localRole.job != 8
						&& GameState2.localRole.job != 9) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 50 || this.type >= 53 && this.type <= 57) {
				if (GameState2.localRole.job != 3
						&& GameState2.localRole.job != 10
						&& GameState2.localRole.job != 11) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}

			} else if (this.type == 27 || this.type >= 29 && this.type <= 33) {
				if (GameState2.localRole.job != 4) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}

			} else if (this.type == 28 || this.type >= 29 && this.type <= 33) {
				if (GameState2.localRole.job != 5) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}

			} else if (this.type == 35 || this.type >= 37 && this.type <= 41) {
				if (GameState2.localRole.job != 6) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 36 || this.type >= 37 && this.type <= 41) {
				if (GameState2.localRole.job != 7) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 43 || this.type >= 45 && this.type <= 49) {
				if (GameState2.localRole.job != 8) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 44 || this.type >= 45 && this.type <= 49) {
				if (GameState2.localRole.job != 9) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if (this.type == 51 || this.type >= 53 && this.type <= 57) {
				if (GameState2.localRole.job != 10) {
					GameState2.messageBar.addLine("职业不相符！", 16711680);
					return false;
				}
			} else if ((this.type == 52 || this.type >= 53 && this.type <= 57)
					&& GameState2.localRole.job != 11) {
				GameState2.messageBar.addLine("职业不相符！", 16711680);
				return false;
			}
		} else if (this.type >= 0x51 && this.type <= 0x53) {

			// Pet gear needs the pet held in GameState.lockObject to be in state 3. Its level
			// requirement is compared against the pet's petLevel field.
			Item pet = (Item) GameState.lockObject;
			if (pet.state != 3) {
				GameState2.messageBar.addLine("宠物必须在召唤状态下才能穿戴装备！", 16711680);
				return false;
			}

			int petEquipLevelRequired = this.attributes[0] >> 8 & 0xff;
			if (petEquipLevelRequired > pet.petLevel) {
				GameState2.messageBar.addLine("宠物等级不够！", 16711680);
				return false;
			}

		}

		switch (this.type) {
		case 2:
		case 5:
			// Potions compare the whole first char against the grade, whereas equipment uses only
			// its high byte.
			int itemLevelRequired2 = this.attributes[0] & 0xffff;
			if (itemLevelRequired2 > GameState2.localRole.grade) {
				GameState2.messageBar.addLine("等级不够！", 16711680);
				return false;
			}
			GameState2.gameConnection.sendIfNotPending(this, 47);
			break;
		case 1:
		case 4:
			int itemLevelRequired = this.attributes[0] & 0xffff;
			if (itemLevelRequired > GameState2.localRole.grade) {
				GameState2.messageBar.addLine("等级不够！", 16711680);
				return false;
			}
			GameState2.gameConnection.sendIfNotPending(this, 47);
			break;
		case 11:
		case 14:
		case 16:
			GameState2.gameConnection.sendIfNotPending(this, 78);
			break;
		case 15:
			GameState2.gameConnection.sendIfNotPending(this, 47);
			// After sending, the current state is popped from GameState.
			GameState.pop();
			break;
		case 13: {
			if (Item.pet == null) {
				GameState2.addDialog(-1, 1, "没有选择宠物！", -1);
				return false;
			}

			GameState2.gameConnection.sendIfNotPending(this, 78);
			break;
		}
		// Type 21 posts event 102 with {1, itemId} instead of sending through the connection.
		case 21: {
			int[] args = { 1, this.itemId };
			GameState2.postEvent(args, 102);
			break;
		}
		case 19:
		case 20: {
			if (Item.pet == null) {
				GameState2.addDialog(-1, 1, "没有选择宠物！", -1);
				return false;
			}

			GameState2.gameConnection.sendIfNotPending(this, 78);
			break;
		}
		}


		return true;
	}

	/**
	 * Returns true only for equipment or pet gear whose bind state, in the low byte of
	 * attributes[0], equals 2.
	 */
	public static boolean isUniqueEquip(Item item) {
		if ((item.type < 26 || item.type > 76)
				&& (item.type < 81 || item.type > 83)) {
			return false;
		}

		if (item.attributes != null && item.attributes.length > 0) {
			if (item.attributes[0] != 0) {
				int uniqueFlag = item.attributes[0] & 0xff;

				if ((uniqueFlag & 0xff) == 2) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Maps a gem property code to its gem icon: codes 8 to 15, 16 to 23 and 24 to 31 each form one
	 * group, and a few low codes share three icons. Any other code returns 0, the same number
	 * describe uses for an empty socket.
	 */
	public static int getIconBySlot(int slot) {
		if (slot == 1 || slot == 2 || slot == 6) {
			return 0xb9;
		}
		if (slot == 3 || slot == 32) {
			return 0xba;
		}
		if (slot == 4 || slot == 5 || slot == 7) {
			return 0xbb;
		}
		if (slot >= 8 && slot <= 15) {
			return 188;
		}
		if (slot >= 16 && slot <= 23) {
			return 189;
		}
		if (slot >= 24 && slot <= 31) {
			return 152;
		}
		return 0;
	}

	/**
	 * Returns the Role.itemSlots index for an equipment type, labelled by equipSlotAll. For
	 * example, 37, a class's first armour type, maps to 4. Types with no rule are returned
	 * unchanged.
	 */
	public static int getSlotIndex(int itemType) {
		int slotIndex;

		if (itemType == 73) {
			slotIndex = 0;
		} else if (itemType == 76) {
			slotIndex = 1;

		} else if (itemType != 32 && itemType != 40 && itemType != 48
				&& itemType != 56) {
			if (itemType != 31 && itemType != 39 && itemType != 47
					&& itemType != 55) {
				if (itemType == 29 || itemType == 37 || itemType == 45
						|| itemType == 53) {
					slotIndex = 4;
				} else if (itemType >= 26 && itemType <= 28 || itemType >= 34
						&& itemType <= 36 || itemType >= 42 && itemType <= 44
						|| itemType >= 50 && itemType <= 52) {
					slotIndex = 5;
				} else if (itemType != 33 && itemType != 41 && itemType != 49
						&& itemType != 57) {
					if (itemType == 30 || itemType == 38 || itemType == 46
							|| itemType == 54) {
						slotIndex = 7;
					} else if (itemType == 58) {
						slotIndex = 8;
					} else if (itemType == 75) {
						slotIndex = 9;
					} else if (itemType == 59) {
						slotIndex = 10;
					} else if (itemType == 60) {
						slotIndex = 11;
					} else if (itemType == 74) {
						slotIndex = 12;
					} else if (itemType == 79) {
						slotIndex = 13;
					} else if (itemType == 77) {
						slotIndex = 14;
					} else if (itemType == 78) {
						slotIndex = 15;
					} else {
						return itemType;
					}
				} else {
					slotIndex = 6;
				}
			} else {
				slotIndex = 3;
			}
		} else {
			slotIndex = 2;
		}

		return slotIndex;
	}

	/**
	 * Equips the Envelope in GameState.cachedObject: pet gear goes into the locked pet's petSlots,
	 * and other gear into Role.itemSlots. Any item already in the slot is returned to the
	 * inventory before one unit of the selected stack is removed. An {itemId, 1, 0} entry is then
	 * queued for flushPending to post.
	 */
	public static void equipItem() {
		Envelope selected = (Envelope) GameState.cachedObject;

		byte itemType = selected.payload.type;
		if (itemType >= 81 && itemType <= 83) {
			int petSlotIndex = itemType - 81;
			Item pet = (Item) GameState.lockObject;

			// A zero slot id makes getById return null, so an empty pet slot returns nothing to
			// the inventory.
			Item currentEquip = Item.getById(pet.petSlots[petSlotIndex]);
			if (currentEquip != null) {
				Item.addItem(
						Item.getById(pet.petSlots[petSlotIndex]),
						1, Item.inventory, 100);
			}

			pet.petSlots[petSlotIndex] = selected.payload.itemId;
		} else {

			int slotIndex = Item
					.getSlotIndex(itemType);

			if (Role.itemSlots[slotIndex] != null) {
				Item.addItem(Role.itemSlots[slotIndex], 1,
						Item.inventory, 100);
			}

			Role.itemSlots[slotIndex] = selected.payload;
		}

		Item.removeItem(selected, 1, Item.inventory);

		GameState2.eventQueue.addElement(new Object[] { 
				new Integer(selected.payload.itemId), new Byte((byte) 1),
				new Byte((byte) 0) });
	}

	/**
	 * Queues {itemId, count, 2} before removing the whole stack, so the event carries the full
	 * count. An unknown id only shows a dialog.
	 */
	public static void discardItem(int itemId) {
        Item key = new Item();
        key.itemId = itemId;
        int idx = Item.inventory.indexOf(key);
        Envelope env = (idx > -1) ? (Envelope) Item.inventory.elementAt(idx) : null;
        if (env != null) {
            GameState2.eventQueue.addElement(new Object[]{
                new Integer(itemId), new Byte(env.count), new Byte((byte) 2)});
            Item.removeItem(env, env.count, Item.inventory);
        } else {
            GameState2.addDialog(-1, 1, "物品不存在！", -1);
        }
	}

	/**
	 * Posts action 47 for the event queue and action 94 for the pet card queue, each only when
	 * that queue has entries.
	 */
	public static void flushPending() {
        if (GameState2.eventQueue.size() > 0) {
            GameState2.postEvent(null, 47);
        }
        if (PetCard.pendingItems.size() > 0) {
            GameState2.postEventAlt(null, 94);
        }
	}

	public final void writeTo(int action, DataOutputStream out) throws Exception {

		// Action 47 writes a fixed record of -1, 1, the item id, 1 and 0, then stops.
		if (action == 47) {
			out.writeInt(-1);
			out.writeByte(1);
			out.writeInt(this.itemId);
			out.writeByte(1);
			out.writeByte(0);
			return;
		}

		// Action 78 starts with a target pet id for types 13, 19 and 20 and -1 for all other
		// types. This is why equip checks that Item.pet is set for those types.
		if (action == 78) {
			if (this.type != 13 && this.type != 19 && this.type != 20) {
				out.writeInt(-1);
			} else {
				out.writeInt(Item.pet.itemId);
			}
		}

		out.writeInt(this.itemId);
		// Action 82 appends two long timestamps after the id; readFrom expects no body for this
		// action.
		if (action == 82) {
			out.writeLong(GameState2.lastTickTime);
			out.writeLong(GameState2.frameStartTime);
		}
	}

	public final void readFrom(int action, DataInputStream stream)
		throws Exception {
		// Any exception, including a truncated stream, is caught and printed, so a failed read
		// leaves the item partly filled and never reaches the caller.
		try {
			if (action == 82) {
				return;
			}

			if (action == 45) {

				this.type = stream.readByte();
				this.itemId = stream.readInt();
				// Read as an unsigned short, so the price ranges from 0 to 65535 unless the name
				// supplies a larger one.
				this.price = 0xffff & stream.readShort();
				this.name = GameState2.readString(stream);

				// A unit price can follow the marker inside the name. For example, "X单价: 1500"
				// becomes the name "X" and the price 1500; non-numeric text keeps the short value.
				int index = this.name.indexOf("单价:");
				if (index > -1) {
					String price_str = this.name.substring(index + 3,
							this.name.length());

					this.name = this.name.substring(0, index);

					price_str = price_str.trim();
					if (GameDraw.isNumeric(price_str)) {
						this.price = Integer.parseInt(price_str);
					}

				}

				this.icon = stream.readShort();
				// The length is in bytes, so the attribute array gets length / 2 chars.
				short length = stream.readShort();

				// With no body, the state's widget is resized while action 78 is current, and the
				// method returns before the attributes are set.
				if (length == 0) {
					if (GameState.current.action == 78) {
						if (GameState.current.widget != null) {
							// Places the widget at 7/8 of the screen height, centred vertically
							// and inset 20 on each side. For example, a height of 320 gives a
							// 280-tall widget at y 20.
							GameState.current.widget.setBounds(
									20,
									(GameState.screenHeight - GameState.screenHeight
											* 7 / 8) / 2,
									GameState.screenWidth - 40,
									GameState.screenHeight * 7 / 8);
						}
						GameState.current.touchState = 0;
					}
					return;
				}
				// Type 23 is a pet record with its own layout, and its id, icon and name replace
				// those read above. Each nonzero slot id is passed to getById so it is cached
				// before it is shown.
				if (this.type == 23) {
					stream.readByte();
					int petSlot = 0;
					this.itemId = stream.readInt();
					this.icon = stream.readShort();
					this.name = GameState2.readString(stream);
					this.petLevel = stream.readByte();
					this.male = stream.readBoolean();
					this.magicAttack = stream.readBoolean();
					this.rebirths = stream.readByte();
					this.currentHp = stream.readInt();
					this.maxHp = stream.readInt();
					this.currentExp = stream.readInt();
					this.maxExp = stream.readInt();
					this.state = stream.readByte();
					this.flag = stream.readByte();
					int idx = 0;
					for (; idx < 3; idx++) {
						this.petSlots[idx] = stream.readInt();
						if (this.petSlots[idx] != 0) {
							Item.getById(this.petSlots[idx]);
						}
					}

					// A pet in state 3 becomes the role's active pet. Its sprite resource (icon %
					// 100) is loaded, and event 139 is posted with its id.
					if (this.state == 3) {
						Role.activePetId = this.itemId;
						GameState2.localRole.petSprite = this.icon;
						if (this.icon > 0) {
							ResourceData.ensureLoaded(this.icon % 100);
						}
						GameState2.postEvent(new Integer(this.itemId), 139);
					}
				} else {
					this.attributes = new char[length / 2];
					for (int i = 0; i < length / 2; i++) {
						char attr = stream.readChar();
						this.attributes[i] = attr;
					}
				}
				if (GameState.current.action == 78) {
					if (GameState.current.widget != null) {
						GameState.current.widget.setBounds(
								20,
								(GameState.screenHeight - GameState.screenHeight
										* 7 / 8) / 2,
								GameState.screenWidth - 40,
								GameState.screenHeight * 7 / 8);
					}
					GameState.current.touchState = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
