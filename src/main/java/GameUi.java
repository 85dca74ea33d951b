/*
 * Builds, handles and draws a scrolling list screen whose rows depend on screen.action: game
 * settings, rankings, record categories, battlefield modes or mall categories. It also switches
 * the visible chat channel. drawListMenu runs in two phases keyed on touchState. Phase 0 builds
 * the label and code arrays, stores them in screen.data and falls through into phase 1. Phase 1
 * applies pendingButton, wraps the selection, draws the visible rows and hit-tests touches.
 * Settings edits set touchState back to 0, so the next call rebuilds the labels with the new
 * values. selectChannel moves chatChannel and scrolls that channel's panel to its newest line.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameUi extends GameState {

   /**
    * Called with the screen being drawn; touchState 0 means its rows still have to be built, and 1
    * means screen.data already holds them.
    */
   public static void drawListMenu(Graphics g, GameState screen) {
      switch(screen.touchState) {
      case 0:
         String[] names = null;
         int[] codes = null;
         switch(screen.action) {
         case 23:
            screen.buttonLabels[0] = "\u7cfb\u7edf\u8bbe\u7f6e";
            screen.buttonLabels[1] = "\u4fee\u6539";
            String[] settings = new String[]{"\u7ec4\u961f\u5f00\u5173", "\u6311\u6218\u5f00\u5173", "\u533a\u57df\u9891\u9053", "\u4e16\u754c\u9891\u9053", "\u516c\u4f1a\u9891\u9053", "\u8d38\u6613\u9891\u9053", "\u5f00\u5fc3\u8336\u9986", "\u9644\u8fd1\u73a9\u5bb6", "\u8ff7\u4f60\u5730\u56fe", "\u6218\u6597\u52a8\u753b", "\u804a\u5929\u884c\u6570", "\u753b\u9762\u8d28\u91cf", "\u6eda\u5c4f\u901f\u5ea6"};
            String[] qualityNames = new String[]{"\u9ad8\u8d28\u91cf", "\u4e2d\u8d28\u91cf", "\u4f4e\u8d28\u91cf"};
            // Codes line up with settings by index. Phase 1 finds the three value rows by the
            // codes 160, 161 and 162, and toggles any other row in settingFlags by its position.
            codes = new int[]{151, 152, 155, 156, 157, 159, 158, 153, 154, 277, 160, 161, 162};

            for(int index = 0; index < settings.length; ++index) {
               // The first ten entries are on/off switches read by position from settingFlags; a
               // position past its end shows as off. The last three show chatLineCount, graphicsQuality and
               // scrollSpeed, in that order.
               if(index < settings.length - 3) {
                  String state = "\uff1a\u5173\u95ed";
                  if(GameState2.settingFlags.length > index && GameState2.settingFlags[index]) {
                     state = "\uff1a\u5f00\u542f";
                  }

                  settings[index] = settings[index] + state;
               } else if(index == settings.length - 3) {
                  settings[index] = settings[index] + "\uff1a" + chatLineCount;
               } else if(index == settings.length - 2) {
                  // The modulo keeps the lookup inside the three names for any non-negative graphicsQuality.
                  settings[index] = settings[index] + "\uff1a" + qualityNames[graphicsQuality % qualityNames.length];
               } else if(index == settings.length - 1) {
                  settings[index] = settings[index] + "\uff1a" + scrollSpeed;
               }
            }

            names = settings;
            break;
         case 57:
            screen.buttonLabels[0] = "\u6392\u884c\u699c";
            names = new String[]{"\u7b49\u7ea7\u6392\u884c", "\u6218\u58eb\u7b49\u7ea7", "\u6cd5\u5e08\u7b49\u7ea7", "\u9a91\u58eb\u7b49\u7ea7", "\u523a\u5ba2\u7b49\u7ea7", "\u8d22\u5bcc\u6392\u884c", "\u4e8b\u8ff9\u6392\u884c", "\u516c\u4f1a\u6392\u884c"};
            codes = new int[]{234, 235, 236, 237, 238, 134, 135, 136};
            break;
         case 167:
            screen.buttonLabels[0] = "\u4e2a\u4eba\u4e8b\u8ff9";
            names = new String[]{"\u4e2a\u4eba\u5347\u7ea7", "\u4e2a\u4eba\u4efb\u52a1", "\u4e2a\u4eba\u91d1\u94b1", "\u4e2a\u4eba\u7cbe\u70bc", "\u4e2a\u4eba\u6392\u884c", "\u4e2a\u4eba\u793e\u4ea4", "\u4e2a\u4eba\u6218\u6597", "\u4e2a\u4eba\u7efc\u5408"};
            // Codes stay null for this action and the next two. Their confirm branch reads only
            // labels and the selected index.
            break;
         case 168:
            screen.buttonLabels[0] = "\u526f\u672c\u4e8b\u8ff9";
            names = new String[]{"\u5bc6\u8bed\u77f3\u7a9f", "\u98de\u4e91\u8c37", "\u9ec4\u6cc9\u6cbc\u6cfd", "\u82f1\u96c4\u51a2", "\u5357\u51a5\u795e\u6bbf", "\u8bc5\u5492\u6df1\u6e0a", "\u9f99\u8c37", "\u57cb\u9aa8\u76c6\u5730", "\u9ed1\u72f1\u5821", "\u96f7\u795e\u4e4b\u5dc5", "\u53e4\u6218\u573a", "\u5929\u7a7a\u4e4b\u57ce", "\u5854\u7eb3\u57ce", "\u9f99\u4e4b\u5893", "\u7efc\u5408"};
            break;
         case 169:
            screen.buttonLabels[0] = "\u5ba0\u7269\u4e8b\u8ff9";
            names = new String[]{"\u5ba0\u7269\u6536\u96c6", "\u5ba0\u7269\u517b\u6210", "\u5ba0\u7269\u5f3a\u5316", "\u5ba0\u7269\u7efc\u5408"};
            break;
         case 255:
            screen.buttonLabels[0] = "\u6218\u573a\u6a21\u5f0f";
            names = new String[]{"1.\u6218.\u7eff\u91ce\u65f6\u7a7a(\u65b0)", "2.\u51b0\u971c\u6218\u76df(\u76df\u6218)", "3.\u6c99\u56fd\u8ff7\u8e2a(\u591a\u516c\u4f1a\u6df7\u6218)"};
            break;
         case 20:
            screen.buttonLabels[0] = "\u5546\u57ce";
            // The categories are asked for as the mall opens; reply 116 builds the list again.
            if(screen.data == null) {
               GameState2.postEvent(null, 116);
            }
            // Each tabList entry is an Object[] holding the display name at [0] and a Byte
            // category type at [1], which the confirm branch reads.
            names = new String[GameState2.tabList.size()];

            for(int index = 0; index < GameState2.tabList.size(); ++index) {
               names[index] = (String)((Object[])GameState2.tabList.elementAt(index))[0];
            }
         }

         // The pair is read back as labels and ids in phase 1. With touchState 1, later calls skip
         // rebuilding, and the missing break lets this first call draw at once.
         screen.data = new Object[]{names, codes};
         screen.touchState = 1;
      case 1:
         Object[] data = (Object[])screen.data;
         String[] labels = (String[])data[0];
         int[] ids = (int[])data[1];
         // Number keys share branches with the negative codes. 2 and 8 move up and down, 4 and 6
         // step a setting back and forward, and 5 confirms.
         switch(screen.pendingButton) {
         case -7:
            if(screen.action == 23) {
               // The panel height follows the chosen line count, e.g. chatLineCount 3 with a line height
               // of 16 gives 48 pixels, placed 24 pixels above the bottom edge.
               GameDraw.systemChatPanel.setBounds(GameDraw.systemChatPanel.x, GameDraw.screenHeight - 24 - chatLineCount * RichTextView.lineHeight, GameDraw.screenWidth, chatLineCount * RichTextView.lineHeight);
               GameDraw.systemChatPanel.topIndex = 0;
               GameDraw.systemChatPanel.clearContents();
               GameDraw.systemChatPanel.spareCounter = 0;
               GameDraw.hasNewMessage = false;
               GameState2.saveRecord(2);
               byte flags = 0;

               // pack the first eight switches into a bitmask, a set bit meaning "off"
               for(int bit = 0; bit < 8; ++bit) {
                  // For example, with only settingFlags[0] true, bit 0 stays clear and bits 1 to 7
                  // are set. That gives 254, which the byte cast stores as -2.
                  flags = (byte)(GameState2.settingFlags[bit]?flags & ~(1 << bit):flags | 1 << bit);
               }

               GameState2.postEventAlt(new Byte(flags), 88);
            }

            // The -7 code always closes the screen; only the settings list saves and sends its
            // values first.
            pop();
            return;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            if(screen.action == 20) {
               // The selected row indexes tabList directly, since the labels were built from it in
               // the same order.
               Object[] entry = (Object[])GameState2.tabList.elementAt(screen.selectedIndex);
               byte type = ((Byte)entry[1]).byteValue();
               if(GameState2.currentType != type) {
                  GameState2.shopItems.removeAllElements();
               }

               // A request goes out when the category changes or the cached item list is empty.
               // Reopening the same category with items already loaded reuses them.
               if(GameState2.currentType != type || GameState2.shopItems.isEmpty()) {
                  GameState2.postEvent(entry[1], 92);
                  GameState2.currentType = type;
               }

               push(labels[screen.selectedIndex], 60);
            } else if(screen.action == 23) {
               // Resetting the phase makes the next call rebuild the labels, so the changed value
               // shows. The selected index is kept.
               screen.touchState = 0;
               if(ids[screen.selectedIndex] == 161) {
                  // Cycles through 0, 1, 2 and back to 0, matching the three quality names.
                  graphicsQuality = (byte)((graphicsQuality + 1) % 3);
               } else if(ids[screen.selectedIndex] == 162) {
                  scrollSpeed = (byte)((scrollSpeed + 1) % 5);
               } else if(ids[screen.selectedIndex] == 160) {
                  // For chatLineCount 0 to 4 this equals (chatLineCount + 1) % 5.
                  chatLineCount = (byte)((chatLineCount + 1 + 5) % 5);
               } else if(screen.selectedIndex < GameState2.settingFlags.length) {
                  GameState2.settingFlags[screen.selectedIndex] = !GameState2.settingFlags[screen.selectedIndex];
               }
            } else if(screen.action != 167 && screen.action != 168 && screen.action != 169) {
               if(screen.action == 57) {
                  ActionPanel.openCategoryScreen(labels[screen.selectedIndex], ids[screen.selectedIndex]);
               } else if(screen.action == 255) {
                  if(screen.selectedIndex == 0) {
                     GameState2.postEvent(null, 162);
                  } else if(screen.selectedIndex == 1) {
                     GameState2.postEvent(null, 164);
                  } else if(screen.selectedIndex == 2) {
                     GameState2.postEvent(null, 166);
                  }

                  pop();
               }
            } else {
               // Sends the action's offset from 167 with the row. For example, action 168 and row
               // 3 give {1, 3}.
               GameState2.postEvent(new int[]{screen.action - 167, screen.selectedIndex}, 146);
               push(labels[screen.selectedIndex], 173);
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // Right behaves like confirm on the settings list. On/off rows toggle whichever
            // direction is pressed.
            if(screen.action == 23) {
               screen.touchState = 0;
               if(ids[screen.selectedIndex] == 161) {
                  graphicsQuality = (byte)((graphicsQuality + 1) % 3);
               } else if(ids[screen.selectedIndex] == 162) {
                  scrollSpeed = (byte)((scrollSpeed + 1) % 5);
               } else if(ids[screen.selectedIndex] == 160) {
                  chatLineCount = (byte)((chatLineCount + 1 + 5) % 5);
               } else if(screen.selectedIndex < GameState2.settingFlags.length) {
                  GameState2.settingFlags[screen.selectedIndex] = !GameState2.settingFlags[screen.selectedIndex];
               }
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if(screen.action == 23) {
               screen.touchState = 0;
               if(ids[screen.selectedIndex] == 161) {
                  // Adding the modulus before taking the remainder keeps it non-negative:
                  // graphicsQuality 0 steps back to (0 - 1 + 3) % 3 = 2.
                  graphicsQuality = (byte)((graphicsQuality - 1 + 3) % 3);
               } else if(ids[screen.selectedIndex] == 162) {
                  scrollSpeed = (byte)((scrollSpeed - 1 + 5) % 5);
               } else if(ids[screen.selectedIndex] == 160) {
                  chatLineCount = (byte)((chatLineCount - 1 + 5) % 5);
               } else if(screen.selectedIndex < GameState2.settingFlags.length) {
                  GameState2.settingFlags[screen.selectedIndex] = !GameState2.settingFlags[screen.selectedIndex];
               }
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            // This may leave the index one past either end; wrapIndex below brings it back into
            // range before drawing.
            ++screen.selectedIndex;
            screen.scrollRowOffset = screen.selectedIndex;
            break;
         case -1:
         case Canvas.KEY_NUM2:
            --screen.selectedIndex;
            screen.scrollRowOffset = screen.selectedIndex;
         }

         int count = labels.length;
         // Rows that fit below the header and above the bottom margin. For example, screenHeight
         // 320, GameDraw.lineHeight 16 and RichTextView.lineHeight 20 give (320 - 25 - 32) / 20 =
         // 13.
         int visibleRows = (GameDraw.screenHeight - 25 - 2 * GameDraw.lineHeight) / RichTextView.lineHeight;
         screen.selectedIndex = GameDraw.wrapIndex(screen.selectedIndex, labels.length);
         screen.scrollRowOffset = GameDraw.wrapIndex(screen.scrollRowOffset, labels.length);
         // range[0] is the first row drawn and range[1] is one past the last, as the loop below
         // uses them.
         int[] range = GameDraw.scrollRange(screen.scrollRowOffset, count, visibleRows);
         drawScrollPanel(g, screen, 0, 0, screenWidth, screenHeight);

         for(int row = range[0]; row < range[1]; ++row) {
            // For example, with GameDraw.lineHeight 16, RichTextView.lineHeight 20 and the third
            // visible row, rowY = 15 + 16 + 40 + 1 = 72.
            int rowY = 15 + GameDraw.lineHeight + (row - range[0]) * RichTextView.lineHeight + 1;
            // The touch point is tested as a 1x1 rectangle against the row. The hit area is 40
            // pixels narrower than the screen, which leaves room for the scrollbar.
            if(GameDraw.rectsIntersect(screen.touchX, screen.touchY, 1, 1, 10, rowY, GameDraw.screenWidth - 40, RichTextView.lineHeight)) {
               if(screen.touchEvent == 1) {
                  screen.selectedIndex = row;
               } else if(screen.touchEvent == 2) {
                  // Clearing the event first makes a release act only once. The canvas then gets
                  // -5, the code this method handles as confirm.
                  screen.touchEvent = 0;
                  Tribe.canvas.keyPressed(-5);
               }
            }

            if(row == screen.selectedIndex) {
               g.setColor(13349041);
               g.fillRect(10, rowY, GameDraw.screenWidth - 20, RichTextView.lineHeight - 1);
            }

            g.setColor(5717328);
            // The label is centred vertically in its row by half the gap between row height and
            // font height.
            g.drawString(labels[row], 10, rowY + (RichTextView.lineHeight - GameDraw.fontHeight) / 2, 0);
         }

         // The scrollbar returns the offset to use next, and it is stored back so a drag on the
         // bar carries over to the next call.
         screen.scrollRowOffset = GameDraw.drawListScrollbar(g, screen, screen.scrollRowOffset, screenWidth - 10, 15 + GameDraw.lineHeight, 5, visibleRows * RichTextView.lineHeight, count, visibleRows);
      }

   }

   /**
    * Switches chat to the given page, wrapped to the number of panels. force re-applies the switch
    * even when the page is already current. The comparison uses the raw page, before wrapping.
    */
   public static void selectChannel(int page, boolean force) {
      if(chatChannel != page || force) {
         chatChannel = GameDraw.wrapIndex(page, GameDraw.panelUnread.length);
         RichTextView panel = GameDraw.chatPanels[chatChannel];
         // Viewing the channel clears its unread mark.
         GameDraw.panelUnread[chatChannel] = false;
         if(panel.lines.isEmpty()) {
            panel.resetCursor();
         } else {
            // Selects the newest line and scrolls so it sits at the top.
            panel.selectedIndex = panel.lines.size() - 1;
            panel.topIndex = panel.selectedIndex;

            // focus the last item whose third value is zero
            for(int itemIndex = panel.items.size() - 1; itemIndex >= 0; --itemIndex) {
               int[] info = (int[])((Object[])panel.items.elementAt(itemIndex))[0];
               if(info[2] == 0) {
                  // The same item becomes both the focus and its base. If no item matches, the
                  // panel's focus fields keep their earlier values.
                  panel.linkOffset = 0;
                  panel.focusIndex = itemIndex;
                  panel.focusBase = panel.focusIndex;
                  break;
               }
            }

         }
      }
   }

}
