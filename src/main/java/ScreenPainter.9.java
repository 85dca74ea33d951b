import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends ActionPanel {
   public static PlayerState[] panels = new PlayerState[3];

   private static void drawMailboxList(Graphics gfx, GameState state) {
      switch(state.touchState) {
      case 0:
         state.buttonLabels[0] = "邮件";
         String[] tabNames = new String[]{"收快递箱", "发货清单"};
         Mail.outbox.removeAllElements();
         Mail.inbox.removeAllElements();
         // Tab 0 requests page 1 and tab 1 page 2; both lists are emptied first so the old tab's
         // entries never show under the new one.
         Mail.setPage((byte)(state.menuIndex + 1));
         Object placeholder = null;
         state.data = new Object[]{tabNames};
         state.touchState = 1;
         return;
      case 1:
         Object[] data = (Object[])state.data;
         String[] tabs = (String[])data[0];
         Vector mails = state.menuIndex == 0 ? Mail.inbox : Mail.outbox;
         switch(state.pendingButton) {
         case -7:
            resetView();
            return;
         case -6:
         case -5:
         case 53:
            if(mails.isEmpty()) {
               return;
            }

            if(state.menuIndex == 0) {
               // Inbox mails open as action 114 and sent mails as 113; drawMailCompose uses 113 to
               // show the cancel-send choice.
               openDetail(mails.elementAt(state.selectedIndex), 114);
            } else if(state.menuIndex == 1) {
               openDetail(mails.elementAt(state.selectedIndex), 113);
            }
            break;
         case -4:
         case 54:
            // Left/right switch tabs only while focus is on the tab row; returning to phase 0
            // refetches the mail for the new tab.
            if(state.activeList == 0) {
               ++state.menuIndex;
               state.touchState = 0;
            }
            break;
         case -3:
         case 52:
            if(state.activeList == 0) {
               --state.menuIndex;
               state.touchState = 0;
            }
            break;
         case -2:
         case 56:
            if(state.activeList == 1) {
               ++state.selectedIndex;
            } else {
               state.activeList = 1;
            }
            break;
         case -1:
         case 50:
            if(state.activeList == 1) {
               // Moving up from the first mail hands focus back to the tab row instead of wrapping
               // to the last mail.
               if(state.selectedIndex == 0) {
                  state.activeList = 0;
               } else {
                  --state.selectedIndex;
               }
            }
            break;
         }

         gfx.setColor(16049627);
         gfx.fillRect(0, 0, screenWidth, 45);
         gfx.setColor(14404288);
         gfx.fillRoundRect(3, 43, screenWidth - 6, screenHeight - 43, 5, 5);
         int x = GameDraw.lineHeight + 10;
         int y = x + GameDraw.fontHeight + 4;
         int width = screenWidth - 40;
         int height = screenHeight - y - GameDraw.lineHeight - RichTextView.lineHeight - 5;
         int visibleRows = (height - 10) / RichTextView.lineHeight;
         // Wrapping runs before the next phase-0 pass, so a tab change from 0 to -1 becomes 1 and
         // setPage still receives 1 or 2.
         state.menuIndex = GameDraw.wrapIndex(state.menuIndex, tabs.length);
         state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, mails.size());
         int[] range = GameDraw.scrollRange(state.scrollRowOffset, mails.size(), visibleRows);
         drawListFrame(gfx, state, 20, y, width, height, 1, false);
         gfx.setColor(10321798);

         int rowY;
         // The rows are centred vertically: the space left under the last whole row is split above
         // and below.
         int centerY = y + (height - visibleRows * RichTextView.lineHeight) / 2;

         // Starts at 1 so only the visibleRows-1 separators between rows are drawn, with no line
         // at the top edge.
         for(rowY = 1; rowY < visibleRows; ++rowY) {
            drawHLines(gfx, 30, centerY + rowY * RichTextView.lineHeight, width - 20, (width - 20) / 8);
         }

         for(rowY = range[0]; rowY < range[1]; ++rowY) {
            int rowTop = centerY + (rowY - range[0]) * RichTextView.lineHeight;
            if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 30, rowTop, width - 20, RichTextView.lineHeight)) {
               if(state.touchEvent == 1) {
                  state.selectedIndex = rowY;
               } else if(state.touchEvent == 2) {
                  // The release is consumed before the synthetic confirm key is sent, so one tap
                  // opens the mail only once.
                  state.touchEvent = 0;
                  Tribe.canvas.keyPressed(-5);
               }
            }

            Mail mail = (Mail)mails.elementAt(rowY);
            if(state.activeList == 1 && rowY == state.selectedIndex) {
               gfx.setColor(13349041);
               gfx.fillRoundRect(30, rowTop, width - 20, RichTextView.lineHeight, 5, 5);
            }

            gfx.setColor(7031905);
            gfx.drawString(mail.subject, 30, rowTop, 0);
         }

         drawPanelFrame(gfx, state, 0, 0, screenWidth, screenHeight, false);
      default:
      }
   }

   // Phases 0 and 2 fill the text view for a new or opened mail; phase 1 handles keys and draws it.
   private static void drawMailCompose(Graphics gfx, GameState state) {
      switch(state.touchState) {
      case 0:
      case 2:
         // The widget is created once and reused by every later pass through phase 0 or 2.
         if(state.widget == null) {
            state.widget = new RichTextView(15, GameDraw.lineHeight + 20, screenWidth - 35, screenHeight - GameDraw.lineHeight * 2 - RichTextView.lineHeight - 30);
         }

         // Phase 0 fully resets the reused widget; phase 2 only clears its contents.
         if(state.touchState == 0) {
            state.widget.reset();
         } else {
            state.widget.clearContents();
         }

         if(state.action != 113 && state.action != 114) {
            if(state.action == 108) {
               state.buttonLabels[0] = "赠送金钱";
               ListEntry entry = (ListEntry)state.data;
               state.widget.setTitle("收信人：" + entry.name);
               state.widget.setTitle("赠送：<输入文字" + giftMoneyInput + ">");
            } else if(state.action == 109) {
               activeState.buttonLabels[0] = "物品交易";
               ListEntry entry = (ListEntry)state.data;
               state.widget.setTitle("收信人：" + entry.name);
               state.widget.setTitle("附件：" + attachmentText + "<定位" + (state.widget.width - 30) + "><包裹>");
               state.widget.setTitle("付款：<输入文字" + paymentInput + ">");
            } else {
               // Actions other than 108, 109, 110, 113 and 114 show the widget with whatever it
               // already holds.
               if(state.action != 110) {
                  presentWidget(state.widget);
                  state.touchState = 1;
                  return;
               }

               activeState.buttonLabels[0] = "文字邮件";
               ListEntry entry = (ListEntry)state.data;
               state.widget.setTitle("收信人：" + entry.name);
               state.widget.setTitle("内容：<输入文字" + mailContent + ">");
            }

            state.widget.setTitle("<颜色ffff00><确定发送邮件>");
         } else {
            Mail mail = (Mail)state.data;
            int gift = 0;
            int price = 0;
            if(mail.kind == 1) {
               gift = mail.amount;
            } else if(mail.kind == 2) {
               price = mail.amount;
               attachmentText = "<物品" + mail.attachment.item.id + "数量" + mail.attachment.quantity + ">";
            } else if(mail.kind == 3) {
               // mailContent is also the text-mail form's field (action 110), so opening a text
               // mail replaces what that form will show.
               mailContent = mail.body;
            } else if(mail.kind == 4) {
               price = mail.amount;
               int unusedSlot = 0;
               attachedItem = mail.attachment.item;
               attachmentText = "<物品" + -23 + "数量" + mail.attachment.quantity + ">";
            }

            if(state.action == 113) {
               state.buttonLabels[0] = "已发邮件";
               state.widget.setTitle("已发邮件");
               state.widget.setTitle("发件人：" + GameState2.player.score);
            } else if(mail.senderLevel <= 0) {
               state.buttonLabels[0] = "官方邮件";
               state.widget.setTitle("系统邮件");
            } else {
               activeState.buttonLabels[0] = "普通邮件";
               state.widget.setTitle("警告：官方人员不会以任何方式索要玩家<颜色ff0000>帐号密码及密码锁<颜色6b4c61>，请玩家提高警惕！");
            }

            currentMailSubject = mail.subject;
            if(mail.kind == 1) {
               state.widget.setTitle("赠送：<金钱" + gift + ">");
            } else if(mail.kind != 2 && mail.kind != 4) {
               if(mail.kind == 3) {
                  state.widget.setTitle("内容:");
                  // The widget reads <...> in text as markup tags, so angle brackets in a received
                  // body become spaces to keep it shown as plain text.
                  mailContent = mailContent.replace('<', ' ');
                  mailContent = mailContent.replace('>', ' ');
                  state.widget.setTitle(mailContent);
               }
            } else {
               state.widget.setTitle("附件：" + attachmentText);
               state.widget.setTitle("付款：<金钱" + price + ">");
            }

            if(state.action == 113) {
               state.widget.setTitle("<颜色ffff00><确定取消发送><颜色ffffff>");
            } else {
               // Text mails (kind 3) can only be deleted; gift and trade mails get accept and
               // reject.
               if(mail.kind == 3) {
                  state.widget.setTitle("<颜色ffff00><确定删除><颜色ffffff>");
               } else {
                  state.widget.setTitle("<颜色ffff00><确定接受><颜色ffffff>");
                  state.widget.setTitle("<颜色ffff00><确定拒绝><颜色ffffff>");
               }

               if(mail.senderLevel > 0) {
                  state.widget.setTitle("<颜色ffff00><确定回复><颜色ffffff>");
               }
            }

            state.widget.setTitle("<颜色ffff00><确定返回><颜色ffffff>");
         }

         presentWidget(state.widget);
         state.touchState = 1;
         return;
      case 1:
         switch(state.pendingButton) {
         case -7:
            resetView();
            closeView();
            return;
         case -6:
         case -5:
         case 53:
            handleWidgetTouch(state.widget);
            break;
         case -4:
         case 54:
            state.widget.scrollRight();
            break;
         case -3:
         case 52:
            state.widget.scrollLeft();
            break;
         case -2:
         case 56:
            state.widget.selectNext();
            break;
         case -1:
         case 50:
            state.widget.selectPrevious();
         }

         gfx.setColor(16049627);
         gfx.fillRect(0, 0, screenWidth, 45);
         gfx.setColor(14404288);
         gfx.fillRoundRect(3, 43, screenWidth - 6, screenHeight - 43, 5, 5);
         int left = 0;
         int top = GameDraw.lineHeight + 15;
         int width = screenWidth - 20;
         int height = screenHeight - top - GameDraw.lineHeight - RichTextView.lineHeight - 5;
         drawContentPanel(gfx, 10, top, width, height, 0, true);
         drawPanelFrame(gfx, state, 0, 0, screenWidth, screenHeight, false);
         if(state.widget != null) {
            drawWidgetPanel(gfx, state, state.widget, false);
         }

         // Actions with no hint leave the bottom bar empty.
         String hint = "";
         String message;
         if(state.action == 108) {
            message = "金钱赠送会直接从你身上扣除！";
            hint = message;
         } else if(state.action == 109) {
            message = "交易物品时请填写价格！";
            hint = message;
         } else if(state.action == 110) {
            message = "文字邮件，内容不得超过50字！";
            hint = message;
         }

         gfx.setColor(16773062);
         gfx.fillRoundRect(10, top + height + 2, width, RichTextView.lineHeight, 5, 5);
         GameDraw.drawScrollingText(gfx, hint, 15, top + height + 4, width - 10, GameDraw.fontHeight, 6306903, GameState2.fontName);
      default:
      }
   }

   private static void drawNewsActivity(Graphics gfx, GameState state) {
      switch(state.pendingButton) {
      case -7:
         // The exit key also clears the pause flag; confirm only stops the canvas loop.
         Tribe.canvas.running = false;
         GameState2.paused = false;
         break;
      case -6:
      case -5:
         Tribe.canvas.running = false;
      }

      gfx.setColor(0);
      gfx.fillRect(0, 0, GameDraw.displayWidth, GameDraw.displayHeight);
      gfx.setColor(16777215);
      gfx.drawString("新闻活动攻略", GameDraw.displayWidth / 2, GameDraw.displayHeight / 2 - 45, 17);
      gfx.drawString("登陆魔力2专区", GameDraw.displayWidth / 2, GameDraw.displayHeight / 2 - 20, 17);
      gfx.setColor(7031905);
      gfx.drawString("退出", GameDraw.displayWidth - 5, GameDraw.displayHeight - 20, 24);
      gfx.drawString("确定", 5, GameDraw.displayHeight - 20, 20);
      int keyCode;
      // A tap released on the bottom-left third acts as confirm (-6) and one on the bottom-right
      // third as exit (-7), matching the labels drawn there.
      if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, GameDraw.displayHeight - GameDraw.lineHeight, GameDraw.displayWidth / 3, GameDraw.lineHeight)) {
         if(state.touchEvent != 2) {
            return;
         }

         state.touchEvent = 0;
         keyCode = -6;
      } else {
         if(!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, GameDraw.displayWidth * 2 / 3, GameDraw.displayHeight - GameDraw.lineHeight, GameDraw.displayWidth / 3, GameDraw.lineHeight) || state.touchEvent != 2) {
            return;
         }

         state.touchEvent = 0;
         keyCode = -7;
      }

      // The key is posted to pendingAction, not handled here, so it takes effect on a later frame.
      GameState2.pendingAction = keyCode;
   }

   private static void drawRewardList(Graphics gfx, GameState state) {
      switch(state.touchState) {
      case 0:
         if(state.action == 170) {
            state.buttonLabels[0] = "终身事迹";
            int[] args = new int[]{3, -1};
            GameState2.openTaskPanel(args, 146);
         } else if(state.action == 173) {
            // Under parent action 171, data is an Integer city index that must be at least 2,
            // since index 2 maps to cityNames[0]; otherwise data is the label String.
            if(state.parent.action == 171) {
               int cityIndex = ((Integer)state.data).intValue();
               state.buttonLabels[0] = cityNames[cityIndex - 2];
            } else {
               state.buttonLabels[0] = (String)state.data;
            }
         }

         state.touchState = 1;
         return;
      case 1:
         Vector records = GameState2.records;
         switch(state.pendingButton) {
         case -7:
            resetView();
            return;
         case -6:
         case -5:
         case 53:
            if(records.isEmpty()) {
               return;
            }

            UnitRecord selected = (UnitRecord)records.elementAt(state.selectedIndex);
            // menuIndex 0 is the title column, which opens the record; menuIndex 1 is the claim
            // button.
            if(state.menuIndex == 0) {
               openDetail(selected, 179);
            } else if(state.menuIndex == 1) {
               // Level 1 is claimable, 0 is not yet earned and 2 is already claimed; each shows a
               // different dialog or submits the claim.
               if(selected.level == 1) {
                  GameState2.claims.submit(selected, 156);
               } else if(selected.level == 0) {
                  GameState2.addDialog(-1, 1, "你还不能领取事迹点数！", -1);
               } else if(selected.level == 2) {
                  GameState2.addDialog(-1, 1, "你已经领取事迹点数！", -1);
               }
            }
            break;
         case -4:
         case 54:
            ++state.menuIndex;
            break;
         case -3:
         case 52:
            --state.menuIndex;
            break;
         case -2:
         case 56:
            ++state.selectedIndex;
            // The scroll offset follows the selection so the selected record stays in view.
            state.scrollRowOffset = state.selectedIndex;
            break;
         case -1:
         case 50:
            --state.selectedIndex;
            state.scrollRowOffset = state.selectedIndex;
         }

         state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, records.size());
         state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, records.size());
         state.menuIndex = GameDraw.wrapIndex(state.menuIndex, 2);
         drawPanelFrame(gfx, state, 0, 0, screenWidth, screenHeight, true);
         int left = 0;
         int top = GameDraw.lineHeight + 15;
         int width = screenWidth - 25;
         int height = screenHeight - GameDraw.lineHeight * 2 - 25;
         drawContentPanel(gfx, 10, top, width + 5, height, 0, false);
         // Each row holds two text lines plus a 4px gap: the upper half has the title, the lower
         // half has the progress bar and button.
         int rowHeight = RichTextView.lineHeight * 2 + 4;
         int visibleRows = (height - 10) / rowHeight;
         int count = records.size();
         int buttonWidth = GameDraw.font.stringWidth("领取点数") + 6;
         int[] range = GameDraw.scrollRange(state.scrollRowOffset, records.size(), visibleRows);
         width -= 10;
         int listTop = top + (height - visibleRows * rowHeight) / 2;
         // With no records only the frame and panel are drawn; the row loop and the scrollbar are
         // skipped.
         if(records.isEmpty()) {
            return;
         }

         for(int index = range[0]; index < range[1]; ++index) {
            int rowTop = listTop + rowHeight * (index - range[0]);
            gfx.setColor(13349041);
            gfx.fillRoundRect(15, rowTop, width, rowHeight - 4, 10, 10);
            gfx.setColor(12228761);
            gfx.drawRoundRect(15, rowTop, width - 1, rowHeight - 5, 10, 10);
            gfx.setColor(16049627);
            gfx.drawLine(20, rowTop + (rowHeight - 4) / 2, 15 + width - 5 - buttonWidth, rowTop + (rowHeight - 4) / 2);
            UnitRecord record = (UnitRecord)records.elementAt(index);
            gfx.setColor(6306903);
            gfx.drawString(record.title, 20, rowTop + 2, 0);
            int titleWidth = GameDraw.font.stringWidth(record.title) + 4;
            int titleHeight = GameDraw.fontHeight + 4;
            if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 18, rowTop, titleWidth, titleHeight)) {
               if(state.touchEvent == 1) {
                  state.menuIndex = 0;
                  state.selectedIndex = index;
               } else if(state.touchEvent == 2) {
                  state.touchEvent = 0;
                  Tribe.canvas.keyPressed(-5);
               }
            }

            if(state.menuIndex == 0 && state.selectedIndex == index) {
               GameDraw.drawBlinkFrame(gfx, 18, rowTop, titleWidth, titleHeight, true);
            }

            // The 10px bar is centred in the lower half; with lineHeight 20 the row is 44, the
            // half is 20, and the bar starts 20 + (20 - 10) / 2 = 25 below rowTop.
            int barY = listTop + rowHeight * (index - range[0]) + (rowHeight - 4) / 2 + ((rowHeight - 4) / 2 - 10) / 2;
            gfx.setColor(9464441);
            gfx.fillRoundRect(20, barY, width - 15 - buttonWidth, 10, 5, 5);
            gfx.setColor(16767618);
            // tier is treated as a percentage: with a 200px track, tier 50 fills 100px.
            gfx.fillRoundRect(20, barY, record.tier * (width - 15 - buttonWidth) / 100, 10, 5, 5);
            gfx.setColor(7491165);
            gfx.drawRoundRect(20, barY, width - 15 - buttonWidth, 10, 5, 5);
            // The ratio text is centred with an estimated width of 4px per character; tier 75
            // gives (2 + 3) * 4 + 4 = 24px.
            GameDraw.drawValueRatio(gfx, 23 + (width - 15 - buttonWidth - ((GameDraw.countDigits(record.tier) + 3) * 4 + 4)) / 2, barY + 4, record.tier, 100, 5449541, false);
            int buttonStyle = 3;
            String label = "未完成";
            if(record.level == 1) {
               buttonStyle = 2;
               label = "领取点数";
            } else if(record.level == 2) {
               buttonStyle = 2;
               label = "已领取";
            }

            int buttonX = 15 + width - 5 - buttonWidth;
            int buttonY = listTop + rowHeight * (index - range[0]) + (rowHeight - 4) / 2;
            if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, buttonX, buttonY - 2, buttonWidth, (rowHeight - 4) / 2)) {
               if(state.touchEvent == 1) {
                  state.menuIndex = 1;
                  state.selectedIndex = index;
               } else if(state.touchEvent == 2) {
                  state.touchEvent = 0;
                  Tribe.canvas.keyPressed(-5);
               }
            }

            drawContentPanel(gfx, buttonX, buttonY - 2, buttonWidth, (rowHeight - 4) / 2, buttonStyle, false);
            gfx.setColor(16508852);
            gfx.drawString(label, buttonX + (buttonWidth - GameDraw.font.stringWidth(label)) / 2, buttonY + 1, 0);
            if(state.menuIndex == 1 && state.selectedIndex == index) {
               GameDraw.drawBlinkFrame(gfx, buttonX, buttonY - 2, buttonWidth, (rowHeight - 4) / 2, true);
            }

            // The rank badge is 6px per digit plus 4px padding, drawn just above the button and
            // centred on it.
            int digitsWidth = GameDraw.countDigits(record.rank) * 6;
            drawButton(gfx, buttonX + (buttonWidth - digitsWidth) / 2 - 2, buttonY - 13, 4 + digitsWidth, 11, false);
            GameDraw.drawDigitImages(gfx, levelNumImage, record.rank, buttonX + (buttonWidth - digitsWidth) / 2, buttonY - 11, 6, 7, 0, 1);
         }

         // The offset returned by the scrollbar is kept, so the next frame starts from it.
         state.scrollRowOffset = GameDraw.drawListScrollbar(gfx, state, state.scrollRowOffset, screenWidth - 18, listTop, 5, visibleRows * rowHeight, count, visibleRows);
      default:
      }
   }

}
