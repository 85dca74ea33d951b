/*
 * Draws and drives the pet screens: paintPetList shows a scrollable list of pets taken from
 * Item.warehouse or GameState2.itemList, and paintPetInfo shows one pet's tabbed details plus, for
 * action 41, a row of three pet slots. Both run a small state machine on s.touchState, where phase
 * 0 (or 2) fills s.widget and packs s.data and then falls through into phase 1, which handles
 * s.pendingButton and paints through paintPetDetail. Input that changes the content sets
 * touchState back, so the rebuild happens on the next call. The shown pet is shared through the
 * static lockObject, and s.data carries the portrait state in slot 1 and the four summary lines in
 * its last slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static screen methods; extending GameState lets them use the shared statics
 * (screenWidth, lockObject, tooltipText) and helpers such as push, pop and drawPanel unqualified.
 */
public class GameScreens extends GameState
{

    /**
     * Shows the pet held in lockObject, one tab at a time chosen by s.listIndex (0 to 3);
     * s.menuIndex 0 means focus is on the tab row, and with action 41 s.activeList 1 moves focus
     * to the three-slot row.
     */
    public static void paintPetInfo(Graphics g, GameState s)
    {
        int listHeight;
        int listTop;
        switch(s.touchState)
        {
        case 0:
            s.buttonLabels[0] = "\u5BA0\u7269\u4FE1\u606F";
            tooltipText = "";
            // Layout: 15 px header, one GameDraw line, four RichTextView summary rows and a 5 px
            // gap above the list; the list height leaves two GameDraw lines at the bottom.
            listTop = 15 + GameDraw.lineHeight + RichTextView.lineHeight * 4 + 5;
            listHeight = (screenHeight - (15 + RichTextView.lineHeight * 4 + 5)) - GameDraw.lineHeight * 2;
            // Action 41 draws the slot row under the portrait, so the list moves down one line and
            // shrinks by the same amount.
            if(s.action == 41)
            {
                listTop += GameDraw.lineHeight;
                listHeight -= GameDraw.lineHeight;
            } else
            {
                s.buttonLabels[1] = "\u64CD\u4F5C";
            }
            // The widget is built once and reused for every tab; each tab below replaces its text
            // with setText before appending.
            if(s.widget == null)
            {
                s.widget = new RichTextView(30, listTop + 5, screenWidth - 40, listHeight - 10);
            }
            Item pet = (Item)lockObject;
            if(s.listIndex == 0)
            {
                String genders[] = {
                    "\u96CC", "\u96C4"
                };
                String attackTypes[] = {
                    "\u7269\u7406\u653B\u51FB", "\u9B54\u6CD5\u653B\u51FB"
                };
                String temperaments[] = {
                    "\u706B\u7206\u578B", "\u6D3B\u6CFC\u578B", "\u667A\u6167\u578B", "\u50BB\u6839\u578B", "\u52C7\u731B\u578B", "\u51B7\u9177\u578B", "\u72E1\u9EE0\u578B"
                };
                // a grade letter in a trailing "(X)" of the name sets how many quality icons are shown
                int bracketIndex = pet.name.indexOf("(", pet.name.length() - 3);
                String qualityIcons = "";
                if(bracketIndex > -1)
                {
                    int iconCount = 0;
                    char gradeChar;
                    if((gradeChar = pet.name.charAt(bracketIndex + 1)) >= 'A' && gradeChar <= 'F')
                    {
                        // 'A' gives 6 icons and 'F' gives 1, 'S' gives 7 and any other letter 0;
                        // e.g. a name ending "(C)" finds '(' at length-3, 'C' is 67, so 6 - 2 = 4
                        // icons.
                        iconCount = 6 - (gradeChar - 65);
                    } else
                    if(gradeChar == 'S')
                    {
                        iconCount = 7;
                    }
                    for(int k = 0; k < iconCount; k++)
                    {
                        qualityIcons = qualityIcons + "\u003C\u56FE\u6807149\u003E";
                    }

                }
                s.widget.setText("\u54C1\u8D28\uFF1A" + qualityIcons);
                s.widget.appendText("\u5BFF\u547D\uFF1A" + pet.lifespan);
                s.widget.appendText("\u5FE0\u5FC3\u5EA6\uFF1A" + pet.loyalty + "%");
                s.widget.appendText("\u7B49\u7EA7\uFF1A" + pet.petLevel);
                // The booleans index the two-entry arrays (false 0, true 1); pet.grade indexes the
                // seven-entry array below, so it must lie in 0..6.
                s.widget.appendText("\u6027\u522B\uFF1A" + genders[pet.male ? 1 : 0]);
                s.widget.appendText("\u653B\u51FB\u5C5E\u6027\uFF1A" + attackTypes[pet.magicAttack ? 1 : 0]);
                s.widget.appendText("\u8F6C\u751F\uFF1A" + pet.rebirths + "\u8F6C");
                s.widget.appendText("\u6027\u683C\uFF1A" + temperaments[pet.grade]);
                s.widget.appendText("\u51FA\u6218\u7B49\u7EA7\uFF1A" + pet.rank);
                s.widget.appendText("\u751F\u547D\u503C\uFF1A" + pet.maxHp);
                s.widget.appendText("\u7ECF\u9A8C\uFF1A" + pet.currentExp + "/" + pet.maxExp);
            } else
            if(s.listIndex == 1)
            {
                s.widget.setText("\u7269\u7406\u653B\u51FB\uFF1A" + pet.physAtk);
                s.widget.appendText("\u7269\u7406\u9632\u5FA1\uFF1A" + pet.physDef);
                s.widget.appendText("\u9B54\u6CD5\u653B\u51FB\uFF1A" + pet.magAtk);
                s.widget.appendText("\u9B54\u6CD5\u9632\u5FA1\uFF1A" + pet.magDef);
                s.widget.appendText("\u91CD\u51FB\uFF1A" + pet.crit);
                s.widget.appendText("\u95EA\u907F\uFF1A" + pet.dodge);
            } else
            if(s.listIndex == 2)
            {
                s.widget.setText("\u529B\u91CF:" + pet.strengthPoints + "\uFF0C\u7B49\u7EA7\uFF1A" + pet.strengthLevel);
                s.widget.appendText("\u667A\u529B:" + pet.intellectPoints + "\uFF0C\u7B49\u7EA7\uFF1A" + pet.intellectLevel);
                s.widget.appendText("\u4F53\u8D28:" + pet.constitutionPoints + "\uFF0C\u7B49\u7EA7\uFF1A" + pet.constitutionLevel);
                s.widget.appendText("\u7CBE\u795E:" + pet.spiritPoints + "\uFF0C\u7B49\u7EA7\uFF1A" + pet.spiritLevel);
                s.widget.appendText("\u654F\u6377:" + pet.agilityPoints + "\uFF0C\u7B49\u7EA7\uFF1A" + pet.agilityLevel);
            } else
            if(s.listIndex == 3)
            {
                s.widget.setText("\u706B\uFF1A" + pet.fireElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.fireProgress + "%");
                s.widget.appendText("\u571F\uFF1A" + pet.earthElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.earthProgress + "%");
                s.widget.appendText("\u98CE\uFF1A" + pet.windElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.windProgress + "%");
                s.widget.appendText("\u6C34\uFF1A" + pet.waterElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.waterProgress + "%");
                s.widget.appendText("\u96F7\uFF1A" + pet.thunderElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.thunderProgress + "%");
                s.widget.appendText("\u5149\uFF1A" + pet.lightElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.lightProgress + "%");
                s.widget.appendText("\u6697\uFF1A" + pet.darkElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.darkProgress + "%");
                s.widget.appendText("\u7CBE\u795E\uFF1A" + pet.spiritElement + "\uFF0C\u5B8C\u6210\u5EA6\uFF1A" + pet.spiritProgress + "%");
            }
            // Portrait state of kind 1 using the pet's icon as sprite set; paintPetDetail later
            // rewrites spriteSet to icon % 100 before drawing.
            PlayerState preview = new PlayerState();
            preview.kind = 1;
            preview.spriteSet = pet.icon;
            String statusNames[] = {
                "\u6B7B\u4EA1", "\u6B66\u5316", "\u94E0\u5316", "\u53EC\u5524", "\u5F85\u547D", "\u6807\u4EF7", "\u653E\u751F", "\u6539\u540D", "\u91CD\u4F24"
            };
            // pet.state indexes the nine status names unchecked here, so it must be 0..8;
            // paintPetList clamps negative states to 0 instead.
            String summary[] = {
                pet.name, "HP\uFF1A" + pet.currentHp + "/" + pet.maxHp, "\u7ECF\u9A8C\uFF1A" + pet.currentExp + "/" + pet.maxExp, "\u72B6\u6001\uFF1A" + statusNames[pet.state]
            };
            // tab titles, portrait state, summary lines
            s.data = new Object[] {
                new String[] {
                    "\u57FA\u7840\u5C5E\u6027", "\u6218\u6597\u5C5E\u6027", "\u5BA0\u7269\u8D44\u8D28", "\u5143\u7D20\u953B\u70BC"
                }, preview, summary
            };
            // No break: the freshly built data is used by the input and paint phase in the same
            // call.
            s.touchState = 1;
        case 1:
            Object screenData[];
            String tabNames[] = (String[])(screenData = (Object[])s.data)[0];
            String summaryLines[] = (String[])screenData[2];
            // Keys and soft keys share cases, e.g. -5 and KEY_NUM5 both select; touch taps reach
            // here as a -5 key fed in by paintPetDetail.
            switch(s.pendingButton)
            {
            case -7:
                pop();
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Action 40 opens screen 219 for the pet; action 41 opens the pet in the focused
                // slot (screen 78) and sets GameState2's battleState 3, phase 0, doing nothing if
                // the slot id resolves to no item.
                if(s.action == 40)
                {
                    push(lockObject, 219);
                } else
                if(s.action == 41)
                {
                    Item owner;
                    if(Item.getById((owner = (Item)lockObject).petSlots[s.menuIndex]) != null)
                    {
                        push(Item.getById(owner.petSlots[s.menuIndex]), 78);
                        GameState2.battleState = 3;
                        GameState2.phase = 0;
                    }
                }
                break;

            case -4:
            case Canvas.KEY_NUM6:
                s.menuIndex++;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                s.menuIndex--;
                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Down first leaves the slot row; on the tab row it moves to the next tab,
                // otherwise it moves the widget selection.
                if(s.activeList == 1)
                {
                    s.activeList = 0;
                } else
                if(s.menuIndex == 0)
                {
                    // Resetting touchState only marks a rebuild; the rest of this call still
                    // paints the old tab, and the next call rebuilds with the new listIndex.
                    s.touchState = 0;
                    s.listIndex++;
                } else
                {
                    s.widget.selectNext();
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if(s.menuIndex == 0)
                {
                    s.touchState = 0;
                    s.listIndex--;
                    // Going up to tab 0, or to the first widget line, under action 41 hands focus
                    // to the slot row.
                    if(s.listIndex == 0 && s.action == 41)
                    {
                        s.activeList = 1;
                    }
                } else
                {
                    s.widget.selectPrevious();
                    if(s.widget.selectedIndex == 0 && s.action == 41)
                    {
                        s.activeList = 1;
                    }
                }
                break;
            }
            // listIndex may have stepped past either end; it is wrapped over the four tab names
            // before the next rebuild uses it.
            s.listIndex = GameDraw.wrapIndex(s.listIndex, tabNames.length);
            // menuIndex is wrapped to two positions while focus is off the slot row. With
            // activeList 1 it picks one of the three slots.
            if(s.activeList == 0)
            {
                s.menuIndex = GameDraw.wrapIndex(s.menuIndex, 2);
            } else
            {
                s.menuIndex = GameDraw.wrapIndex(s.menuIndex, 3);
            }
            // Passes the summary lines built in phase 0 so the four rows beside the portrait stay
            // in step with s.data.
            paintPetDetail(g, s, summaryLines);
            break;
        }
    }

    /**
     * Lists pets from the warehouse (action 43) or from GameState2.itemList (action 103); phase 2
     * rebuilds the list after a scroll or tap and then falls into phase 1 like phase 0.
     */
    public static void paintPetList(Graphics g, GameState s)
    {
        switch(s.touchState)
        {
        case 0:
        case 2:
            Item selected = null;
            Vector pets = null;
            if(s.action == 43)
            {
                // The title shows the warehouse size over Item.counter.
                s.buttonLabels[0] = "\u5BA0\u7269\u680F(" + Item.warehouse.size() + "/" + Item.counter + ")";
                // With nothing to list only an empty confirm box is drawn and touchState stays
                // put, so every call rechecks until -7 pops the screen.
                if(Item.warehouse.isEmpty())
                {
                    drawConfirmBox(g, s, 0, 0, screenWidth, screenHeight, true);
                    if(s.pendingButton == -7)
                    {
                        pop();
                    }
                    return;
                }
                pets = Item.warehouse;
            } else
            if(s.action == 103)
            {
                if(GameState2.itemList.isEmpty())
                {
                    drawConfirmBox(g, s, 0, 0, screenWidth, screenHeight, true);
                    if(s.pendingButton == -7)
                    {
                        pop();
                    }
                    return;
                }
                pets = GameState2.itemList;
            }
            // Same layout as paintPetInfo but without the slot row, with a wider widget starting
            // at x 15.
            int listTop = 15 + GameDraw.lineHeight + RichTextView.lineHeight * 4 + 5;
            int listHeight = (screenHeight - (15 + RichTextView.lineHeight * 4 + 5)) - GameDraw.lineHeight * 2;
            if(s.widget == null)
            {
                s.widget = new RichTextView(15, listTop + 5, screenWidth - 30, listHeight - 10);
            }
            // After a scroll or tap the list is rebuilt with clearContents instead of reset. The
            // loop below reads widget.selectedIndex to choose the pet.
            if(s.touchState == 2)
            {
                s.widget.clearContents();
            } else
            {
                s.widget.reset();
            }
            for(int idx = 0; idx < pets.size(); idx++)
            {
                String levelText;
                // The level text width sets a positioning tag so levels line up on the right; e.g.
                // screenWidth 240 and a 30 px level text put it at 240 - 40 - 30 = 170.
                int levelWidth = GameDraw.font.stringWidth(levelText = ((Envelope)pets.elementAt(idx)).payload.petLevel + "\u7EA7");
                s.widget.appendText(((Envelope)pets.elementAt(idx)).payload.name + "\u003C\u5B9A\u4F4D" + (screenWidth - 40 - levelWidth) + "\u003E" + levelText);
                // The pet on the selected line becomes both the local choice and lockObject, which
                // the select action and paintPetDetail read; if no line matches, selected stays
                // null and no preview or summary is built.
                if(idx == s.widget.selectedIndex)
                {
                    lockObject = selected = ((Envelope)pets.elementAt(idx)).payload;
                }
            }

            PlayerState preview = null;
            String summary[] = null;
            if(selected != null)
            {
                (preview = new PlayerState()).kind = 1;
                preview.spriteSet = selected.icon;
                String statusNames[] = {
                    "\u6B7B\u4EA1", "\u6B66\u5316", "\u94E0\u5316", "\u53EC\u5524", "\u5F85\u547D", "\u6807\u4EF7", "\u653E\u751F", "\u6539\u540D", "\u91CD\u4F24"
                };
                byte status = 0;
                // A negative state falls back to status name 0 so the array index stays in range.
                if(selected.state >= 0)
                {
                    status = selected.state;
                }
                summary = new String[] {
                    selected.name, "HP\uFF1A" + selected.currentHp + "/" + selected.maxHp, "\u7ECF\u9A8C\uFF1A" + selected.currentExp + "/" + selected.maxExp, "\u72B6\u6001\uFF1A" + statusNames[status]
                };
            }
            // Slot 0 is left null so the preview stays at index 1 as paintPetDetail expects; slot
            // 2 keeps the chosen pet for the select action.
            s.data = new Object[] {
                null, preview, selected, summary
            };
            s.touchState = 1;
        case 1:
            Object screenData[];
            String summaryLines[] = (String[])(screenData = (Object[])s.data)[3];
            switch(s.pendingButton)
            {
            // For action 103 the borrowed list is emptied before leaving.
            case -7:
                if(s.action == 103)
                {
                    GameState2.itemList.removeAllElements();
                }
                pop();
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Warehouse mode records the pet in Item.pet and opens screen 44; the other mode
                // posts event 170 with the pet's itemId to GameState2 and opens screen 41 with no
                // object.
                if(s.action == 43)
                {
                    Item.pet = (Item)screenData[2];
                    push(screenData[2], 44);
                } else
                {
                    Item pet = (Item)lockObject;
                    GameState2.postEvent(new Integer(pet.itemId), 170);
                    push(null, 41);
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Moving the selection sets phase 2, so the next call rebuilds the list and picks
                // the new pet.
                s.widget.selectNext();
                s.touchState = 2;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                s.widget.selectPrevious();
                s.touchState = 2;
                break;
            }
            paintPetDetail(g, s, summaryLines);
            break;
        }
    }

    /**
     * Common painter for both pet screens: summary rows, portrait, the optional slot row for
     * actions 41 and 45, and the list, widget or item grid below; lines must hold at least four
     * entries.
     */
    public static void paintPetDetail(Graphics g, GameState s, String lines[])
    {
        Object screenData[] = (Object[])s.data;
        // Same top as the callers' listTop minus the 5 px gap, which is added back when the list
        // box is drawn.
        int listTop = 15 + GameDraw.lineHeight + RichTextView.lineHeight * 4;
        if(s.action == 41 || s.action == 45)
        {
            listTop += GameDraw.lineHeight;
        }
        drawHeader(g, listTop);
        int top = 15 + GameDraw.lineHeight;
        // The portrait takes a third of the screen width and four summary rows of height; the rows
        // fill the space to its right.
        int portraitWidth = screenWidth / 3;
        int portraitHeight = RichTextView.lineHeight * 4;
        for(int row = 0; row < 4; row++)
        {
            int rowY = top + row * RichTextView.lineHeight;
            drawPanel(g, 10 + portraitWidth + 5, rowY, screenWidth - 25 - portraitWidth, RichTextView.lineHeight - 1, false);
            GameDraw.drawClippedText(g, lines[row], 10 + portraitWidth + 5 + 3, rowY + 2, screenWidth - 25 - portraitWidth - 4, RichTextView.lineHeight - 1, 0xffffff, true);
        }

        drawWindowFrame(g, 10, top, portraitWidth, portraitHeight);
        g.drawImage(GameState.levelImage, 15, top + 5, 0);
        PlayerState preview;
        Item pet = null;
        // With no preview in s.data the portrait frame stays empty and pet remains null.
        if((preview = (PlayerState)screenData[1]) != null)
        {
            // Action 33 shows the local role's grade and its sprite instead of a pet.
            if(s.action == 33)
            {
                GameDraw.drawDigitImages(g, GameState.levelNumImage, GameState2.localRole.grade, 26, top + 5, 6, 7, 0, 1);
                byte kind = preview.kind;
                int spriteId = preview.spriteSet;
                preview.group = 2;
                // A negative appearance[1] switches to sprite kind 1 with id appearance[2] and group 0.
                // Otherwise group 2 with the preview's own kind and id is used.
                if(preview.appearance[1] < 0)
                {
                    kind = 1;
                    spriteId = preview.appearance[2];
                    preview.group = 0;
                }
                // The kind and id chosen above select the sprite set, while the state handed to
                // the renderer is Role.localPlayerState.
                SpriteRenderer.paintActionLayer(g, Actors.loadSpriteSet(kind, spriteId), Role.localPlayerState, 10 + portraitWidth / 2, top + (portraitHeight + 44) / 2, 0, 0, true, (byte)3);
            } else
            {
                pet = (Item)lockObject;
                GameDraw.drawDigitImages(g, GameState.levelNumImage, pet.petLevel, 26, top + 5, 6, 7, 0, 1);
                g.setColor(0xffffff);
                String label = pet.male ? "\u96C4" : "\u96CC";
                // Both labels are placed using one label's width, so they share a right-aligned x
                // inside the portrait.
                g.drawString(label, (10 + portraitWidth) - GameDraw.font.stringWidth("\u96C4") - 5, top + 5, 0);
                g.setColor(0xffde01);
                g.drawString(pet.magicAttack ? "\u9B54" : "\u7269", 15, top + portraitHeight - GameDraw.fontHeight, 0);
                g.setColor(0xd2fa71);
                label = pet.rebirths + "\u8F6C";
                g.drawString(label, (10 + portraitWidth) - GameDraw.font.stringWidth(label) - 5, top + portraitHeight - GameDraw.fontHeight, 0);
                // Only the last two digits of the icon pick the sprite, e.g. icon 257 gives 57; a
                // remainder in -99..99 survives the byte cast unchanged.
                preview.spriteSet = (short)(byte)(pet.icon % 100);
                SpriteRenderer.paintActionLayer(g, Actors.loadSpriteSet(preview.kind, preview.spriteSet), preview, 10 + portraitWidth / 2, top + (portraitHeight + 44) / 2, 0, 0, true, (byte)3);
            }
        }
        if(s.action == 41 || s.action == 45)
        {
            int slotWidth = portraitWidth / 3;
            int textX = 10 + portraitWidth + 5;
            int textWidth = screenWidth - 25 - portraitWidth;
            // Slots never drop below the 24 px slot image; e.g. screenWidth 176 gives
            // portraitWidth 58 and slotWidth 19, so slots become 24 wide and the tooltip starts at
            // 10 + 3 * 24 + 5 = 87.
            if(slotWidth < 24)
            {
                slotWidth = 24;
                textX = 87;
                textWidth = screenWidth - 25 - 72 - 5;
            }
            for(int slot = 0; slot < 3; slot++)
            {
                int slotX = 10 + slot * slotWidth;
                // Centres the 24 px slot image vertically in the GameDraw line under the portrait.
                int slotY = top + portraitHeight + 2 + (GameDraw.lineHeight - 24) / 2;
                g.drawImage(recImage, slotX, slotY, 0);
                g.setColor(0x5d3750);
                g.fillRect(slotX + 3, slotY + 3, 18, 18);
                Item slotPet;
                // An id of 0 or an id that resolves to no item leaves the slot as an empty filled
                // square.
                if(pet.petSlots[slot] != 0 && (slotPet = Item.getById(pet.petSlots[slot])) != null)
                {
                    drawIcon(g, slotPet.icon, slotX + 3, slotY + 3, null);
                }
                // Only the focused slot on the slot row updates the shared tooltipText, which
                // keeps showing that name until something else replaces it.
                if(s.menuIndex == slot && s.activeList == 1)
                {
                    Item focusedPet;
                    if(pet.petSlots[slot] != 0 && (focusedPet = Item.getById(pet.petSlots[slot])) != null)
                    {
                        tooltipText = focusedPet.name;
                    }
                    GameDraw.drawBlinkFrame(g, slotX, slotY, 23, 23, true);
                }
                // A tap marks the slot as focused; a second touch event is consumed and fed in as
                // key -5 so the screen's select branch opens that slot.
                if(GameDraw.rectsIntersect(s.touchX, s.touchY, 1, 1, slotX, slotY, 24, 24))
                {
                    if(s.touchEvent == 1)
                    {
                        s.activeList = 1;
                        s.menuIndex = slot;
                    } else
                    if(s.touchEvent == 2)
                    {
                        s.touchEvent = 0;
                        Tribe.canvas.keyPressed(-5);
                    }
                }
            }

            // Tooltip strip beside the slots showing tooltipText, clipped to the strip width.
            g.setColor(0xfae7b4);
            g.fillRect(textX, top + portraitHeight + 2, textWidth, RichTextView.lineHeight);
            g.setColor(0x5d3750);
            g.drawRect(textX, top + portraitHeight + 2, textWidth, RichTextView.lineHeight);
            GameDraw.drawClippedText(g, tooltipText, textX + 3, (top + portraitHeight + 2) + 2, textWidth - 6, GameDraw.fontHeight, 0x573d50, GameState2.clipToBounds);
        }
        drawConfirmBox(g, s, 0, 0, screenWidth, screenHeight, false);
        if(s.action == 45)
        {
            // Fits as many 24 px cells as the space allows and centres the grid; e.g. screenWidth
            // 240 gives 215 / 24 = 8 columns and gridX = 10 + (215 - 192) / 2 = 21.
            int columns = (screenWidth - 25) / 24;
            int rows = ((screenHeight - listTop) - GameDraw.lineHeight - 20) / 24;
            int gridX = 10 + (((screenWidth - 25) - columns * 24) / 2);
            int gridY = listTop + (((screenHeight - listTop) - GameDraw.lineHeight) - rows * 24) / 2;
            drawTab(g, 10, listTop + 5, screenWidth - 20, (screenHeight - listTop) - 10 - GameDraw.lineHeight, 0);
            drawItemGrid(g, Item.inventory, s, gridX, gridY, columns, rows, GameDraw.bagSlots, 0);
        } else
        {
            drawListBox(g, s, 25, listTop + 5, screenWidth - 30, (screenHeight - listTop) - GameDraw.lineHeight - 10, 0, true);
            // The list modes paint the widget directly and hit-test each line themselves, since
            // tapping must change the chosen pet.
            if(s.action == 43 || s.action == 103)
            {
                s.widget.paint(g, false);
                for(int line = 0; line < s.widget.lines.size(); line++)
                {
                    // Each line is one RichTextView.lineHeight tall starting at the widget's top.
                    if(GameDraw.rectsIntersect(s.touchX, s.touchY, 1, 1, s.widget.x, s.widget.y + RichTextView.lineHeight * line, s.widget.width, RichTextView.lineHeight))
                    {
                        if(s.touchEvent == 1)
                        {
                            // Setting phase 2 makes paintPetList rebuild on its next call and
                            // select the tapped pet through widget.selectedIndex.
                            s.widget.selectedIndex = line;
                            s.touchState = 2;
                        } else
                        if(s.touchEvent == 2)
                        {
                            s.touchEvent = 0;
                            Tribe.canvas.keyPressed(-5);
                        }
                    }
                }

            } else
            {
                // Other screens, such as the info tabs, paint the widget through the shared
                // paintWidget helper.
                paintWidget(g, s, s.widget, false);
            }
        }
    }
}
