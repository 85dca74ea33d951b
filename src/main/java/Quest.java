/*
 * Models one quest received from the server and renders its text into a RichTextView panel.
 * readFrom with command 43 parses the full quest and fills the panel, while writeTo encodes the
 * status and id requests for commands 42 and 35. setStatus records a status and an NPC, then
 * either sends at once for accepted quests or queues the request and updates the NPC menu locally.
 * In that local update, updateProgress removes the quest's menu entry and moves its phase. Quests
 * compare by questId, which findByQuestId relies on to search GameState2.questList.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Quest implements Drawable {

    public short questId;

    public String title;

    public String summary;

    public String targetText;

    public String npcName;

    public int itemIds[];

    public String itemNames[];

    public int itemCounts[];

    public int itemMax[];

    public int rewardIds[];

    public String rewardNames[];

    public byte rewardTypes[];

    public byte rewardAmounts[];

    public boolean accepted;

    public byte phase;

    public byte status;

    public RichTextView panel;

    public short npcId;

    public Quest() {
        accepted = false;
        status = 0;
        // The panel sits 10 pixels from each side, below a title line. On a 240 by 320 screen with
        // 16-pixel lines it is 220 wide, starts at y 31 and is 263 tall.
        panel = new RichTextView(10, 15 + GameDraw.lineHeight, GameDraw.screenWidth - 20, GameDraw.screenHeight - GameDraw.lineHeight * 2 - 25);
    }

    /**
     * Rebuilds the panel from empty, adding the summary, goal and end-NPC sections only when their
     * text is non-empty, then the rewards.
     */
    private void showDetails() {
        panel.reset();
        if (!summary.equals("")) {
            panel.appendText(summary);
        }
        if (!targetText.equals("")) {
            panel.appendText("<颜色ff0000>目标\r\n" + targetText);
        }
        if (!npcName.equals("")) {
            panel.appendText("<颜色6633cc>结束NPC：" + npcName);
        }
        showRewards();
    }

    public void showProgress() {
        if (phase == 6 || phase == 8 || phase == 10) {
            return;
        }
        panel.setText("<颜色ff0000>目标\r\n" + targetText);
        panel.appendText("<颜色6633cc>结束NPC：" + npcName);
        if (itemNames != null) {
            // One line per required item: name, current count and maximum; readFrom allocates
            // these arrays together with the same length.
            for (int i = 0; i < itemNames.length; i++) {
                panel.appendText(itemNames[i] + "  " + itemCounts[i] + "/" + itemMax[i]);
            }

        }
        showRewards();
    }

    private void showSummary() {
        panel.setText(summary);
    }

    private void showRewards() {
        if (rewardIds == null) {
            return;
        }
        panel.appendText("<颜色a94f29>奖赏<颜色6633cc>");
        // Types 2 and 3 show rewardIds[i] itself as the amount. Type 0 shows rewardIds[i] as an
        // item with rewardAmounts[i], and any other type shows the plain rewardNames[i].
        // rewardTypes must cover every rewardIds index.
        for (int i = 0; i < rewardIds.length; i++) {
            int rewardId = rewardIds[i];
            String s;
            byte type;
            if ((type = rewardTypes[i]) == 2) {
                s = "金钱: <数量" + rewardIds[i] + ">";
            } else if (type == 0) {
                s = "<物品" + rewardId + "数量" + rewardAmounts[i] + ">";
            } else if (type == 3) {
                s = "<颜色3366ff>经验: <数量" + rewardIds[i] + ">";
            } else {
                s = rewardNames[i];
            }
            panel.appendText(s);
        }

    }

    /**
     * Builds a throwaway probe with only questId set. Vector.indexOf calls equals, which compares
     * questId, so the stored quest or null is returned; each call also constructs a panel for the
     * probe.
     */
    public static Quest findByQuestId(short questId) {
        Quest quest;
        (quest = new Quest()).questId = questId;
        int i;
        if ((i = GameState2.questList.indexOf(quest)) != -1) {
            return (Quest) GameState2.questList.elementAt(i);
        }
        return null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Quest) {
            return ((Quest) obj).questId == questId ? true : false;
        }
        return false;
    }

    /**
     * Accepted quests send command 42 only when no such request is pending and leave the menu to
     * the reply. Other quests are queued, and their NPC menu is updated immediately with the new
     * status.
     */
    public static void setStatus(Quest quest, int status, short npcId) {
        quest.npcId = npcId;
        quest.status = (byte) status;
        if (quest.accepted) {
            GameState2.gameConnection.sendIfNotPending(quest, 42);
        } else {
            GameState2.gameConnection.enqueue(quest, 42);
            quest.updateProgress(quest.status);
        }
    }

    public static void requestRemove(Quest quest) {
        GameState2.gameConnection.sendIfNotPending(quest, 35);
    }

    /**
     * Action 0 turns phase 10 into 1 and stops. Otherwise, and for action 1 after dropping this
     * quest from questList, it finds the first type-0 menu entry for this questId on NPC npcId. It
     * moves that entry's quest to phase 9, or else to 1 (action 0) or 2 (action 1), removes the
     * entry and refreshes the selection. Any other action does nothing.
     */
    private void updateProgress(byte action) {
        if (action == 0) {
            if (phase == 10) {
                phase = 1;
                return;
            }
            PetCard npc;
            if ((npc = GameMap.findNpcById(npcId)) == null) {
                return;
            }
            int i = npc.menuItems.size();
            for (int j = 0; j < i; j++) {
                Object[] entry;
                byte entryType;
                if ((entryType = ((Byte) (entry = (Object[]) npc.menuItems.elementAt(j))[0]).byteValue()) == 0 && ((Quest) entry[1]).questId == questId) {
                    Quest quest;
                    // The entry's quest object may differ from this one; phase 7 becomes 9 here,
                    // while under action 1 phase 8 becomes 9.
                    if ((quest = (Quest) entry[1]).phase == 7) {
                        quest.phase = 9;
                    } else {
                        quest.phase = 1;
                    }
                    npc.menuItems.removeElementAt(j);
                    npc.updateSelection();
                    return;
                }
            }

        } else if (action == 1) {
            if (GameState2.questList.indexOf(this) != -1) {
                GameState2.questList.removeElement(this);
            }
            PetCard npc;
            if ((npc = GameMap.findNpcById(npcId)) == null) {
                return;
            }
            int j = npc.menuItems.size();
            for (int k = 0; k < j; k++) {
                Object[] entry;
                byte entryType;
                if ((entryType = ((Byte) (entry = (Object[]) npc.menuItems.elementAt(k))[0]).byteValue()) == 0 && ((Quest) entry[1]).questId == questId) {
                    Quest quest;
                    if ((quest = (Quest) entry[1]).phase == 8) {
                        quest.phase = 9;
                    } else {
                        quest.phase = 2;
                    }
                    npc.menuItems.removeElementAt(k);
                    npc.updateSelection();
                    return;
                }
            }
        }
    }

    /**
     * Command 42 writes the status byte and then the questId short, 35 writes only the questId,
     * and 43 writes nothing. A status of 1 also replaces the panel text with the summary.
     */
    public final void writeTo(int cmd, DataOutputStream s) throws Exception {
        if (cmd == 42) {
            s.writeByte(status);
            if (status == 1) {
                showSummary();
            }
        }
        if (cmd != 43) {
            s.writeShort(questId);
        }
    }

    public final void readFrom(int cmd, DataInputStream s) throws Exception {
        try {
            // Wire order: phase byte, questId short, four strings, then the counted item and
            // reward lists.
            if (cmd == 43) {
                phase = s.readByte();
                questId = s.readShort();
                title = GameState2.readString(s);
                summary = GameState2.readString(s);
                targetText = GameState2.readString(s);
                npcName = GameState2.readString(s);
                byte count;
                // A count of zero or below leaves the previous arrays in place, which are null on
                // a fresh quest.
                if ((count = s.readByte()) > 0) {
                    itemIds = new int[count];
                    itemNames = new String[count];
                    itemCounts = new int[count];
                    itemMax = new int[count];
                    for (int i = 0; i < count; i++) {
                        itemIds[i] = s.readInt();
                        itemNames[i] = GameState2.readString(s);
                        // Counts are read unsigned, so a byte of -1 gives 255; reward amounts
                        // below stay signed bytes.
                        itemCounts[i] = 0xFF & s.readByte();
                        itemMax[i] = 0xFF & s.readByte();
                    }

                }
                if ((count = s.readByte()) > 0) {
                    rewardIds = new int[count];
                    rewardNames = new String[count];
                    rewardTypes = new byte[count];
                    rewardAmounts = new byte[count];
                    for (int i = 0; i < count; i++) {
                        rewardIds[i] = s.readInt();
                        rewardNames[i] = GameState2.readString(s);
                        rewardTypes[i] = s.readByte();
                        rewardAmounts[i] = s.readByte();
                    }

                }
                // Phases 4 and 10 reuse the title, summary and goal of the stored quest with the
                // same id. Phase 4 also takes that quest's phase, while phase 10 keeps its own.
                if (phase == 4 || phase == 10) {
                    for (int i = 0; i < GameState2.questList.size(); i++) {
                        Quest quest;
                        if ((quest = (Quest) GameState2.questList.elementAt(i)).questId == questId) {
                            title = quest.title;
                            summary = quest.summary;
                            targetText = quest.targetText;
                            if (phase != 10) {
                                phase = quest.phase;
                            }
                            break;
                        }
                    }

                }
                showDetails();
            } else if (cmd == 42 && accepted) {
                updateProgress(status);
            }
        } catch (Exception ex) {
        }
    }
}
