import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ActionPanel extends GameState {

    /**
     * On the first tick builds the option texts and action codes for the current screen;
     * on later ticks handles key input and draws the chosen menu.
     */
    public static void drawMenu(Graphics g, GameState lg) {
        lg.active = false;
        switch (lg.touchState) {
            case 0:
                String[] labels = null;
                // labels and commands are parallel arrays: entry i shows labels[i] and runs
                // commands[i]. A negative code keeps the entry on screen but blocks it, because
                // case 1 only calls handleCommand for codes of zero or more.
                int[] commands = null;
                switch (lg.action) {
                    case 12: // 选择人物
                        if (lg.data == null) {
                            labels = new String[]{"1.创建角色"};
                            commands = new int[]{13};
                        } else {
                            labels = new String[]{"1.进入游戏", "2.删除人物"};
                            commands = new int[2];
                            commands[0] = 37;
                            commands[1] = 38;
                        }
                        break;
                    case 17: // 角色菜单
                        labels = new String[]{"1.属性", "2.包裹", "3.道具", "4.宠物", "5.技能", "6.锁定", "7.解锁", "8.密码"};
                        commands = new int[]{33, 34, 264, 43, 48, 35, 36, 10};
                        // An empty Item.warehouse disables the fourth entry, code 43.
                        if (Item.warehouse.isEmpty())
                            commands[3] = -commands[3];
                        break;
                    case 15:
                        {
                            Vector items = new Vector();
                            // The record entry is added only when clickCount is exactly 5 and
                            // dialogState is not negative. Its label depends on whether lg.data is
                            // null.
                            if (clickCount == 5 && GameState2.dialogState >= 0)
                                items.addElement(new Object[]{lg.data == null ? "聊天记录" : "刷新记录", new Integer(81)});
                            if (lg.data != null) {
                                // formHandler is assigned as a side effect of building this menu.
                                formHandler = (ListEntry) lg.data;
                                items.addElement(new Object[]{formHandler.name, new Integer(83)});
                            }
                            labels = new String[items.size()];
                            commands = new int[items.size()];
                            for (int i2 = 0; i2 < items.size(); i2++) {
                                Object[] item = (Object[]) items.elementAt(i2);
                                labels[i2] = (i2 + 1) + "." + item[0];
                                commands[i2] = ((Integer) item[1]).intValue();
                            }
                            items.removeAllElements();
                        }
                        break;
                    case 105:
                        labels = new String[]{"1.查看", "2.密语", "3.商店", "4.决斗", "5.组队", "6.招募", "7.举报", "8.交友", "9.屏蔽"};
                        commands = new int[]{84, 91, 85, 260, 86, 87, 107, 89, 90};
                        break;
                    case 116:
                        {
                            labels = new String[]{"1.查看", "2.商店", "3.密语", "4.组队", "5.邮寄", "6.密友", "7.绝交", "8.传送"};
                            commands = new int[]{84, 85, 91, 86, 88, 117, 118, 119};
                            ListEntry partner = (ListEntry) lg.data;
                            // Any nameKnown value other than 89 disables the first two entries,
                            // view and shop.
                            if (partner.nameKnown != 89) {
                                commands[0] = -commands[0];
                                commands[1] = -commands[1];
                            }
                        }
                        break;
                    case 133: // 公会
                        // The button label is set before the rank check, so it is changed even
                        // when the menu is then popped.
                        lg.buttonLabels[0] = "公会管理";
                        {
                            Vector items = new Vector();
                            if (Role.stamina == 1) {
                                items.addElement(new Object[]{"任副会长", new Integer(143), new Integer(2)});
                                items.addElement(new Object[]{"任命长老", new Integer(144), new Integer(3)});
                                items.addElement(new Object[]{"任命执事", new Integer(145), new Integer(4)});
                                items.addElement(new Object[]{"任命勇士", new Integer(146), new Integer(5)});
                                items.addElement(new Object[]{"罢免职务", new Integer(147), new Integer(6)});
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});
                                items.addElement(new Object[]{"禅让会长", new Integer(149), new Integer(1)});
                            } else if (Role.stamina == 2) {
                                items.addElement(new Object[]{"任命执事", new Integer(146), new Integer(4)});
                                items.addElement(new Object[]{"罢免职务", new Integer(147), new Integer(6)});
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});
                            } else if (Role.stamina == 3) {
                                items.addElement(new Object[]{"任命勇士", new Integer(146), new Integer(5)});
                                items.addElement(new Object[]{"罢免职务", new Integer(147), new Integer(6)});
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});
                            } else if (Role.stamina == 4)
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});

                            // A rank value other than 1 to 4 adds no entries. The player gets the
                            // notice and the menu is popped.
                            if (items.size() == 0) {
                                GameState2.notice.show("您无足够权力管理该成员！", 0xff0000);
                                pop();
                                break;
                            }

                            labels = new String[items.size()];
                            // commands is twice as long as labels. The first half holds action
                            // codes and the second half holds the rank value for the same entry at
                            // i plus the entry count. With 3 entries, commands[0..2] are actions
                            // and commands[3..5] are ranks. Selection is bounded by labels.length,
                            // so only the first half is picked by keys.
                            commands = new int[labels.length * 2];
                            for (int i2 = 0; i2 < items.size(); i2++) {
                                Object[] item = (Object[]) items.elementAt(i2);
                                labels[i2] = (i2 + 1) + "." + (String) item[0];
                                commands[i2] = ((Integer) item[1]).intValue();
                                commands[i2 + items.size()] = ((Integer) item[2]).intValue();
                            }

                            items.removeAllElements();
                        }
                        break;
                    case 187: // 商店
                        labels = new String[]{"1.购买", "2.查看", "3.刷新"};
                        commands = new int[]{198, 78, 104};
                        break;
                    case 188:
                        {
                            Envelope item = (Envelope) lg.data;
                            // When the parent's action is 85, only viewing is offered. Otherwise
                            // payload types 26 to 77 and 81 to 83 also get the compare entry, 181.
                            if (lg.parent.action == 85) {
                                labels = new String[]{"1.查看"};
                                commands = new int[]{78};
                            } else if (item.payload.type >= 26 && item.payload.type <= 77
                                    || item.payload.type >= 81 && item.payload.type <= 83) {
                                labels = new String[]{"1.出售", "2.查看", "3.对比"};
                                commands = new int[]{77, 78, 181};
                            } else {
                                labels = new String[]{"1.出售", "2.查看"};
                                commands = new int[]{77, 78};
                            }
                        }
                        break;
                    case 189:
                        labels = new String[]{"1.存入", "2.查看"};
                        commands = new int[]{192, 78};
                        break;
                    case 180:
                    case 221: // 角色背包
                        // activeList picks the menu: 1 gives use, 2 gives equip with compare, 3
                        // gives unload, and any other value gives view and discard only.
                        if (lg.activeList == 1) {
                            labels = new String[]{"1.使用", "2.查看", "3.丢弃"};
                            commands = new int[]{64, 78, 63};
                        } else if (lg.activeList == 2) {
                            labels = new String[]{"1.装备", "2.查看", "3.对比", "4.丢弃"};
                            commands = new int[]{65, 78, 181, 63};
                        } else if (lg.activeList == 3) {
                            labels = new String[]{"1.卸载", "2.查看"};
                            commands = new int[]{66, 78};
                            Envelope item;
                            // A payload of type 79 disables unload.
                            if ((item = (Envelope) lg.data) != null && item.payload.type == 79)
                                commands[0] = -commands[0];
                        } else {
                            labels = new String[]{"1.查看", "2.丢弃"};
                            commands = new int[]{78, 63};
                        }
                        break;
                    case 124:
                        labels = new String[]{"1.清空所有", "2.合成单个", "3.合成所有", "4.查看物品"};
                        commands = new int[]{214, 215, 262, 78};
                        break;
                    case 275:
                        {
                            Vector menu = new Vector();
                            // Each number prefix is built from menu.size() before its entry is
                            // added, so the numbering stays consecutive when optional entries are
                            // left out.
                            menu.addElement(new Object[]{(menu.size() + 1) + ".查看", new Integer(78)});
                            menu.addElement(new Object[]{(menu.size() + 1) + ".清除", new Integer(276)});

                            Object[] data = (Object[]) lg.data;
                            Envelope target = (Envelope) data[0];
                            int station = ((Integer) data[1]).intValue();
                            // The recipe entry appears only when the target's payload is the very
                            // object in sprites[0] and the station is 3 or 5.
                            if (target.payload == sprites[0] && (station == 3 || station == 5))
                                menu.addElement(new Object[]{(menu.size() + 1) + ".配方", new Integer(278)});

                            labels = new String[menu.size()];
                            commands = new int[menu.size()];
                            for (int i2 = 0; i2 < menu.size(); i2++) {
                                Object[] item = (Object[]) menu.elementAt(i2);
                                labels[i2] = (String) item[0];
                                commands[i2] = ((Integer) item[1]).intValue();
                            }
                        }
                        break;
                    case 274:
                        {
                            Object[] data = (Object[]) lg.data;
                            Envelope target = (Envelope) data[0];
                            int station = ((Integer) data[1]).intValue();
                            String s = "";
                            Vector menu = new Vector();
                            menu.addElement(new Object[]{(menu.size() + 1) + ".清空", new Integer(214)});
                            // A station not listed here leaves s empty, so the second entry shows
                            // only its number and still carries code 215.
                            switch (station) {
                                case 0:
                                case 10:
                                case 18:
                                case 19:
                                    s = "合成";
                                    break;
                                case 1:
                                    s = "打孔";
                                    break;
                                case 2:
                                    s = "镶嵌";
                                    break;
                                case 3:
                                case 4:
                                    s = "改良";
                                    break;
                                case 5:
                                case 6:
                                    s = "升级";
                                    break;
                                case 7:
                                    s = "分离";
                                    break;
                                case 8:
                                case 9:
                                    s = "修理";
                                    break;
                                case 11:
                                    s = "精炼";
                                    break;
                                case 15:
                                    s = "解封";
                                    break;
                                case 16:
                                    s = "洗练";
                                    break;
                                case 17:
                                    s = "分解";
                                    break;
                            }
                            menu.addElement(new Object[]{(menu.size() + 1) + "." + s, new Integer(215)});

                            if (target != null)
                                menu.addElement(new Object[]{(menu.size() + 1) + ".查看", new Integer(78)});

                            // Unlike action 275, this only requires sprites[0] to be non-null
                            // before offering the recipe entry at station 3 or 5.
                            if (sprites[0] != null && (station == 3 || station == 5))
                                menu.addElement(new Object[]{(menu.size() + 1) + ".配方", new Integer(278)});

                            labels = new String[menu.size()];
                            commands = new int[menu.size()];
                            for (int i2 = 0; i2 < menu.size(); i2++) {
                                Object[] item = (Object[]) menu.elementAt(i2);
                                labels[i2] = (String) item[0];
                                commands[i2] = ((Integer) item[1]).intValue();
                            }
                        }
                        break;
                    case 282:
                        {
                            Vector<Object[]> options = new Vector<Object[]>();
                            Envelope stone = (Envelope) lg.data;

                            // The attribute slots start after a header whose size comes from
                            // cache[17]. If cache[17] is 3, s1 is 24 and the five slots are read
                            // at 24, 27, 30, 33 and 36, three chars apart.
                            int s1 = 18 + (sprites[0].cache[17] & 0xff) * 2;
                            for (int idx = 0; idx < 5; idx++) {
                                char attrId;
                                // 65535 is the largest char value and marks an empty slot. Codes
                                // run from 283 in order over the filled slots only, so if slots 0
                                // and 2 are filled they get 283 and 284, not 283 and 285.
                                if ((attrId = sprites[0].cache[s1 + idx * 3]) != 65535)
                                    options.addElement(new Object[]{(options.size() + 1) + "." + Item.attributeNames[attrId] + "添加" + stone.payload.name, new Integer(283 + options.size())});
                            }

                            labels = new String[options.size()];
                            commands = new int[options.size()];
                            for (int i2 = 0; i2 < options.size(); i2++) {
                                Object[] item = options.elementAt(i2);
                                labels[i2] = (String) item[0];
                                commands[i2] = ((Integer) item[1]).intValue();
                            }
                        }
                        break;
                    case 182:
                        labels = new String[]{"1.技能描述", "2.托管技能"};
                        commands = new int[]{51, 52};
                        break;
                    case 19: // 社交
                        labels = new String[]{"1.附近", "2.好友", "3.公会", "4.队伍", "5.榜单", "6.黑榜", "7.仇敌"};
                        commands = new int[]{53, 54, 55, 56, 57, 58, 59};
                        // A prestige of 0 disables the guild entry, and an empty team list
                        // disables the team entry.
                        if (Role.prestige == 0)
                            commands[2] = -commands[2];
                        if (GameState2.teamMembers.isEmpty())
                            commands[3] = -commands[3];
                        break;
                    case 260: // 决斗
                        labels = new String[]{"1.偷袭", "2.切磋"};
                        commands = new int[]{106, 261};
                        break;
                    case 200:
                        labels = new String[]{"1.查看", "2.学习"};
                        commands = new int[]{51, 201};
                        break;
                    case 39: // 确认技能
                        labels = new String[]{"1.快捷设置", "2.技能描述", "3.连续技能"};
                        commands = new int[]{49, 51, 52};
                        UnitInfo unit;
                        // typeId is checked against the length of SkillTable.kinds before indexing
                        // it. Skills of kind 4 get the shortcut entry disabled.
                        if ((unit = (UnitInfo) lg.data) != null && unit.typeId < SkillTable.kinds.length && SkillTable.kinds[unit.typeId] == 4)
                            commands[0] = -commands[0];
                        break;
                    case 84:
                        labels = new String[]{"1.人物", "2.宠物"};
                        commands = new int[]{115, 103};
                        break;
                    case 61: // 确认道具
                        {
                            Envelope item;
                            int p = (item = (Envelope) lg.data).payload.price;
                            Vector info = new Vector();
                            // Bit 15 of price enables Use and bit 14 enables View. The low 8 bits
                            // choose an Open entry for types 1 to 4. For example, p = 0xC003 gives
                            // Use, View and Open with code 69, followed by the two entries that
                            // are always present, five entries in all.
                            if ((p & 0x8000) == 0x8000)
                                info.addElement(new String[]{"使用", String.valueOf(64)});
                            if ((p & 0x4000) == 0x4000)
                                info.addElement(new String[]{"查看", String.valueOf(75)});
                            int type = p & 0x00FF;
                            if (type == 1)
                                info.addElement(new String[]{"打开", String.valueOf(67)});
                            if (type == 2)
                                info.addElement(new String[]{"打开", String.valueOf(68)});
                            if (type == 3)
                                info.addElement(new String[]{"打开", String.valueOf(69)});
                            // For type 4 the label switches on BattleView.retainState, but the
                            // code is 71 either way.
                            if (type == 4)
                                info.addElement(new String[]{!BattleView.retainState ? "开启" : "关闭", String.valueOf(71)});
                            info.addElement(new String[]{"说明", String.valueOf(72)});
                            info.addElement(new String[]{"充值", String.valueOf(22)});
                            labels = new String[info.size()];
                            commands = new int[info.size()];
                            for (int i2 = 0; i2 < info.size(); i2++) {
                                String[] entry = (String[]) info.elementAt(i2);
                                labels[i2] = (i2 + 1) + "." + entry[0];
                                commands[i2] = Integer.parseInt(entry[1]);
                            }
                            info.removeAllElements();
                        }
                        break;
                    case 205:
                        labels = new String[]{"1.请求结盟", "2.发动战争", "3.向上翻页", "4.向下翻页"};
                        commands = new int[]{207, 208, 82, 81};
                        // Pages are 20 entries apart. With listOffset 40 and dialogState 55, page
                        // up stays enabled while page down is disabled because 60 >= 55.
                        if (GameState2.listOffset - 20 < 0)
                            commands[2] = -commands[2];
                        if (GameState2.listOffset + 20 >= GameState2.dialogState)
                            commands[3] = -commands[3];
                        break;
                    case 129:
                        labels = new String[]{"1.查看", "2.聊天", "3.提升", "4.踢人", "5.传送"};
                        commands = new int[]{84, 91, 120, 121, 119};
                        break;
                    case 123:
                        // When the parent's activeList is 0, the clear-current entry is left out.
                        if (lg.parent.activeList == 0) {
                            labels = new String[]{"1.恢复默认", "2.清空所有"};
                            commands = new int[]{142, 256};
                        } else {
                            labels = new String[]{"1.恢复默认", "2.清空所有", "3.清除当前"};
                            commands = new int[]{142, 256, 202};
                        }
                        break;
                    case 248:
                        labels = new String[]{"1.物品查看", "2.向上翻页", "3.向下翻页"};
                        commands = new int[]{244, 82, 81};
                        // A negative prevPage disables page up, and a dialogState of zero or less
                        // disables page down.
                        if (GameState2.prevPage < 0)
                            commands[1] = -commands[1];
                        if (GameState2.dialogState <= 0)
                            commands[2] = -commands[2];
                        break;
                    case 252:
                        // lg.data must be an Integer from 1 to 4. Any other value leaves labels
                        // and commands null.
                        switch (((Integer) lg.data).intValue()) {
                            case 1:
                                labels = new String[]{"1.斩魔者装备", "2.角斗者装备"};
                                commands = new int[]{253, 254};
                                break;
                            case 2:
                                labels = new String[]{"1.破坏者装备", "2.操控者装备"};
                                commands = new int[]{253, 254};
                                break;
                            case 3:
                                labels = new String[]{"1.救赎者装备", "2.守护者装备"};
                                commands = new int[]{253, 254};
                                break;
                            case 4:
                                labels = new String[]{"1.袭击者装备", "2.游荡者装备"};
                                commands = new int[]{253, 254};
                        }
                        break;
                    case 263:
                        labels = new String[]{"1.战士系列", "2.法师系列", "3.骑士系列", "4.刺客系列", "5.通用装备"};
                        commands = new int[]{258, 258, 258, 258, 258};
                        break;
                    case 223: {
                        byte dualClass;
                        // A jobClass outside 0 to 3 leaves labels null while commands is still
                        // set.
                        if ((dualClass = GameState2.role.jobClass) == 0)
                            labels = new String[]{"1.转职为斩魔者", "2.转职为角斗者"};
                        else if (dualClass == 1)
                            labels = new String[]{"1.转职为破坏者", "2.转职为操控者"};
                        else if (dualClass == 2)
                            labels = new String[]{"1.转职为救赎者", "2.转职为守护者"};
                        else if (dualClass == 3)
                            labels = new String[]{"1.转职为袭击者", "2.转职为游荡者"};
                        // Both entries carry the same code, so only their position tells them
                        // apart. The same holds for the repeated codes of actions 263, 222, 219,
                        // 216 and 208.
                        commands = new int[]{223, 223};
                        break;
                    }
                    case 222:
                        labels = new String[]{"1.强化力量  ", "2.强化敏捷  ", "3.强化智力  ", "4.强化精神  ", "5.强化体质  "};
                        commands = new int[]{218, 218, 218, 218, 218};
                        break;
                    case 100:
                        labels = new String[]{"1.密聊", "2.商店", "3.邮寄", "4.查看"};
                        commands = new int[]{91, 85, 88, 84};
                        break;
                    case 83:
                        labels = new String[]{"1.查看", "2.组队", "3.招募", "4.交友", "5.屏蔽", "6.密语"};
                        commands = new int[]{84, 86, 87, 89, 90, 91};
                        break;
                    case 88:
                        labels = new String[]{"1.赠送金钱", "2.物品交易", "3.文字邮件"};
                        commands = new int[]{108, 109, 110};
                        break;
                    case 95:
                        labels = new String[]{"1.查看", "2.发布", "3.刷新", "4.取消"};
                        commands = new int[]{96, 97, 98, 99};
                        break;
                    case 166:
                        // These labels have no number prefix, but the digit keys still choose
                        // entries by position.
                        labels = new String[]{"个人事迹", "副本事迹", "宠物事迹", "终身事迹", "区域征服", "可用称号"};
                        commands = new int[]{167, 168, 169, 170, 171, 172};
                        break;
                    case 190:
                        labels = new String[]{"1.取出", "2.查看", "3.标价", "4.刷新"};
                        commands = new int[]{191, 78, 193, 194};
                        break;
                    case 62: // 商店道具
                        labels = new String[]{"1.购买", "2.说明", "3.赠送", "4.许愿", "5.充值"};
                        commands = new int[]{198, 72, 74, 73, 22};
                        break;
                    case 239:
                        // Under a parent whose action is 240, only the abort entry is shown.
                        if (lg.parent.action == 240) {
                            labels = new String[]{"中止"};
                            commands = new int[]{242};
                        } else {
                            labels = new String[]{"1.买金", "2.卖金", "3.撤单", "4.刷新"};
                            commands = new int[]{196, 197, 240, 241};
                        }
                        break;
                    case 28: // 交易市场
                        labels = new String[]{"1.市场", "2.公告", "3.竞拍", "4.拍卖"};
                        commands = new int[]{226, 93, 227, 228};
                        break;
                    case 132:
                        labels = new String[]{"1.查看", "2.聊天", "3.商店", "4.组队", "5.邮寄", "6.交友", "7.管理", "8.上翻", "9.下翻"};
                        commands = new int[]{84, 91, 85, 86, 88, 89, 133, 82, 81};
                        // These are the same page rules as action 248, applied to the eighth and
                        // ninth entries.
                        if (GameState2.prevPage < 0)
                            commands[7] = -commands[7];
                        if (GameState2.dialogState <= 0)
                            commands[8] = -commands[8];
                        break;
                    case 225:
                        labels = new String[]{"1.购买", "2.查看"};
                        commands = new int[]{198, 78};
                        break;
                    case 280:
                        labels = new String[]{"1.购买", "2.查看", "3.详情"};
                        commands = new int[]{198, 78, 279};
                        break;
                    case 243:
                        labels = new String[]{"1.设置"};
                        commands = new int[]{243};
                        break;
                    case 247:
                        labels = new String[]{"1.物品查看"};
                        commands = new int[]{244};
                        break;
                    case 229:
                        labels = new String[]{"1.查看", "2.兑换"};
                        commands = new int[]{230, 231};
                        break;
                    case 44:
                        labels = new String[]{"1.属性", "2.包裹", "3.技能", "4.命名", "5.放生", "6.操作"};
                        commands = new int[]{40, 45, 42, 46, 47, 219};
                        break;
                    case 219: // 宠物操作
                        labels = new String[]{"1.武化", "2.铠化", "3.召唤", "4.召回"};
                        commands = new int[]{220, 220, 220, 220};
                        break;
                    case 30:
                        labels = new String[]{"1.登陆界面", "2.退出游戏"};
                        commands = new int[]{0, 5};
                        break;
                    case 216:
                        labels = new String[]{"1.清除绿色结晶", "2.清除蓝色结晶", "3.清除红色结晶", "4.清除黄色结晶",
                                "5.清除紫色结晶", "6.清除符文结晶"};
                        commands = new int[]{217, 217, 217, 217, 217, 217};
                        break;
                    case 250:
                        labels = new String[]{"1.捐献", "2.查看", "3.丢弃"};
                        commands = new int[]{251, 78, 63};
                        break;
                    case 208:
                        labels = new String[]{"1.5000押金", "2.20000押金", "3.50000押金"};
                        commands = new int[]{257, 257, 257};
                        break;
                    case 212: {
                        labels = new String[]{"1.填入", "2.清空", ""};
                        int skillCount = ((Integer) ((Object[]) lg.data)[1]).intValue();
                        // The third label takes the last two characters of petActions[skillCount].
                        // A string shorter than two characters makes substring throw
                        // StringIndexOutOfBoundsException.
                        labels[2] = "3." + PetData.petActions[skillCount].substring(
                                PetData.petActions[skillCount].length() - 2,
                                PetData.petActions[skillCount].length());
                        // Four codes are given for three labels. Selection is bounded by
                        // labels.length, so code 78 is never picked from this menu.
                        commands = new int[]{213, 214, 215, 78};
                        break;
                    }
                }
                // The built arrays and the original lg.data are packed together here. From now on
                // the original target sits at index 2, so anything reading lg.data for this menu
                // must look there and not at the old object.
                lg.data = new Object[]{labels, commands, lg.data};
                // Moving to touchState 1 makes the build step run once per menu. Later ticks only
                // read the packed arrays.
                lg.touchState++;
                break;
            case 1:
                Object[] data = (Object[]) lg.data;
                labels = (String[]) data[0];
                commands = (int[]) data[1];
                switch (lg.pendingButton) {
                    case -7: // 右软
                        // Returning skips the draw because the menu has just been popped.
                        pop();
                        return;
                    // 49 to 57 are the key codes of the number keys 1 to 9. Each one picks the
                    // entry at key minus 49, so entries past the ninth can only be reached with up
                    // and down.
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        // 用数字键快速确定
                        if (lg.pendingButton - 49 >= 0 && lg.pendingButton - 49 < labels.length) {
                            lg.selectedIndex = lg.pendingButton - 49;
                            if (commands[lg.selectedIndex] >= 0)
                                handleCommand(lg, commands[lg.selectedIndex]);
                        }
                        break;
                    case -1: // 上
                        lg.selectedIndex--;
                        break;
                    case -2: // 下
                        lg.selectedIndex++;
                        break;
                    case -6: // 左软
                    case -5: // 确定
                        // Negative codes are skipped, so a disabled entry can be highlighted but
                        // never run. The index used here was wrapped at the end of the previous
                        // tick.
                        if (commands[lg.selectedIndex] >= 0)
                            handleCommand(lg, commands[lg.selectedIndex]);
                        break;
                }
                // Up and down change the index with no bounds check, so it is passed through
                // wrapIndex against labels.length after every key, before drawing.
                lg.selectedIndex = GameDraw.wrapIndex(lg.selectedIndex, labels.length);
                drawMenu(g, lg, labels, commands, 0);
                break;
        }
    }
}
