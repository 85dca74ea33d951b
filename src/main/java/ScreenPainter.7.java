import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends BaseScreen {

    /**
     * Handles one key press and then draws two grids. The upper grid shows tasks and has focus
     * when activeList is 1. The lower grid shows items and has focus when activeList is 0. A
     * middle strip between the grids is one lineHeight tall.
     */
    private static void paintItemScreen(Graphics graphics, ScreenState state, Vector tasks, Vector items) {
        // Throws ClassCastException if state.data is not a String.
        state.buttonLabels[0] = (String) state.data;
        // The two grids split this height in half. Three lines of height and a 25 px margin are
        // taken off first.
        int panelHeight = screenHeight - UiUtils.lineHeight * 3 - 25;
        // Each cell is 24 px square. For example, a 240 px wide screen gives (240 - 25) / 24 = 8
        // columns.
        int cols = (screenWidth - 25) / 24;
        int rows = (panelHeight / 2 - 8) / 24;
        // soft keys, arrow keys and the keypad digits 2, 4, 5, 6, 8
        switch (state.pendingButton) {
            // Returns before any drawing, so no frame is painted after close().
            case -7:
                PendingQueue.flushPending();
                UiUtils.settings = null;
                close();
                return;
            case -6:
            case -5:
            case 53:
                // The action picks the code passed to openItem, and the code also depends on which
                // grid has focus. Items use 188 for actions 85, 186, 79 and 232, while tasks get a
                // different code for each.
                if (state.action == 60) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            openItem(items.elementAt(state.selectedIndex), 61);
                        }
                    } else if (!tasks.isEmpty()) {
                        openItem(tasks.elementAt(state.listIndex), 62);
                    }
                } else if (state.action == 85) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            openItem(items.elementAt(state.selectedIndex), 188);
                        }
                    } else if (!tasks.isEmpty()) {
                        openItem(tasks.elementAt(state.listIndex), 187);
                    }
                } else if (state.action == 186 || state.action == 79) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            openItem(items.elementAt(state.selectedIndex), 188);
                        }
                    } else if (!tasks.isEmpty()) {
                        openItem(tasks.elementAt(state.listIndex), 225);
                    }
                } else if (state.action == 232) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            openItem(items.elementAt(state.selectedIndex), 188);
                        }
                    } else if (!tasks.isEmpty()) {
                        openItem(tasks.elementAt(state.listIndex), 280);
                    }
                } else if (state.action == 80) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            openItem(items.elementAt(state.selectedIndex), 189);
                        }
                    } else if (!tasks.isEmpty()) {
                        openItem(tasks.elementAt(state.listIndex), 190);
                    }
                }
                break;
            case -4:
            case 54:
                if (state.activeList == 0) {
                    state.selectedIndex++;
                    // The item selection wraps over UiUtils.cellSize cells rather than over the
                    // number of items.
                    state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                    // This keeps the selected row visible. With 8 columns, index 17 gives row 2.
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    state.listIndex++;
                    state.listIndex = UiUtils.wrapIndex(state.listIndex, tasks.size());
                    // The task grid's scroll row is stored in scrollColOffset.
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
            case -3:
            case 52:
                if (state.activeList == 0) {
                    state.selectedIndex--;
                    state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    state.listIndex--;
                    state.listIndex = UiUtils.wrapIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
            case -2:
            case 56:
                if (state.activeList == 0) {
                    state.selectedIndex += cols;
                    state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    // This is the number of task rows, rounded up. For example, 10 tasks in 8
                    // columns give 2 rows.
                    int tasksPerPage = tasks.size() / cols + (tasks.size() % cols == 0 ? 0 : 1);
                    state.listIndex += cols;
                    // Moving down past the last task row moves focus to the first cell of the item
                    // grid.
                    if (state.listIndex / cols > tasksPerPage - 1){
                        state.selectedIndex = 0;
                        state.activeList = 0;
                        state.listIndex = 0;
                    }
                    // Vertical moves in the task grid clamp at the ends, while horizontal moves
                    // wrap around.
                    state.listIndex = UiUtils.clampIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
            case -1:
            case 50:
                if (state.activeList == 0) {
                    state.selectedIndex -= cols;
                    // Moving up past the top item row moves focus to the first task.
                    if (state.selectedIndex < 0) {
                        state.listIndex = 0;
                        state.activeList = 1;
                        state.selectedIndex = 0;
                    }
                    state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    state.listIndex -= cols;
                    state.listIndex = UiUtils.clampIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
        }
        // Both indices are brought back into range on every call, even when no key was pressed.
        // This keeps them valid if the list sizes change between frames.
        state.listIndex = UiUtils.wrapIndex(state.listIndex, tasks.size());
        state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
        int panelY = UiUtils.lineHeight + 15;
        // Centres the cols * 24 px grid inside the 10 px inset. A width of 240 gives (215 - 192) /
        // 2 + 10 = 21.
        int gridX = (screenWidth - 25 - cols * 24) / 2 + 10;
        int gridY = panelY + (panelHeight / 2 - rows * 24) / 2;
        int tabStyle = 0;
        // Screens 220 px tall or shorter draw the grid tabs in style 2.
        if (screenHeight <= 220) {
            tabStyle = 2;
        }
        drawPanel(graphics, state, 0, 0, screenWidth, screenHeight, true);
        drawTab(graphics, 10, panelY, screenWidth - 20, panelHeight / 2, tabStyle);
        drawTab(graphics, 10, panelY + panelHeight / 2, screenWidth - 20, UiUtils.lineHeight, 2);
        drawTab(graphics, 10, panelY + UiUtils.lineHeight + panelHeight / 2, screenWidth - 20, panelHeight / 2, tabStyle);

        // For action 60, the tooltip scrolls in the bottom bar. The width of the wider soft key
        // label plus 8 px is reserved on each side. For every other action it scrolls in the
        // middle strip.
        if (state.action == 60) {
            int openWidth = UiUtils.font.stringWidth(state.buttonLabels[1]);
            int useWidth = UiUtils.font.stringWidth(state.buttonLabels[2]);
            if (openWidth <= useWidth) {
                openWidth = useWidth;
            }
            int labelWidth = openWidth + 8;
            UiUtils.drawScrollingText(graphics, tooltipText, 16 + labelWidth,
                    screenHeight - UiUtils.lineHeight + (UiUtils.lineHeight - UiUtils.fontHeight) / 2,
                    screenWidth - 32 - labelWidth * 2, UiUtils.fontHeight, 16777215, GameData.levelNames);
        } else {
            UiUtils.drawScrollingText(graphics, tooltipText, 15,
                    panelY + panelHeight / 2 + (UiUtils.lineHeight - UiUtils.fontHeight) / 2,
                    screenWidth - 30, UiUtils.fontHeight, 5717328, GameData.levelNames);
        }

        // These actions show PlayerStats.tempIndex in the bottom bar. Action 60 shows speed and
        // defense in the middle strip instead.
        if (state.action == 186 || state.action == 232 || state.action == 85 || state.action == 79) {
            drawIcon(graphics, 140, screenWidth / 2 - 38, screenHeight - UiUtils.lineHeight + 2, null);
            UiUtils.drawDigitImages(graphics, ScreenState.levelNumImage, PlayerStats.tempIndex,
                    screenWidth / 2 - 20, screenHeight - UiUtils.lineHeight / 2 - 2,
                    6, 7, 0, 1);
        } else if (state.action == 60) {
            graphics.drawImage(UiUtils.gemImage, screenWidth / 2,
                    panelY + panelHeight / 2 + (UiUtils.lineHeight - 18) / 2, 0);
            UiUtils.drawDigitImages(graphics, ScreenState.levelNumImage, PlayerStats.speed,
                    screenWidth / 2 + 19, panelY + panelHeight / 2 + UiUtils.lineHeight - 10,
                    6, 7, 0, 1);
            drawIcon(graphics, 150, 16, panelY + panelHeight / 2 + (UiUtils.lineHeight - 18) / 2, null);
            UiUtils.drawDigitImages(graphics, ScreenState.levelNumImage, PlayerStats.defense,
                    33, panelY + panelHeight / 2 + UiUtils.lineHeight - 10,
                    6, 7, 0, 1);
        }

        // For action 80, the upper grid's cell count comes from UiUtils.tileSize rather than from
        // the number of tasks.
        if (state.action == 80) {
            drawItemGrid(graphics, tasks, state, gridX, gridY, cols, rows, UiUtils.tileSize, 1);
        } else {
            drawItemGrid(graphics, tasks, state, gridX, gridY, cols, rows, tasks.size(), 1);
        }
        drawItemGrid(graphics, items, state, gridX, gridY + UiUtils.lineHeight + panelHeight / 2, cols, rows, UiUtils.cellSize, 0);
    }

    /**
     * A single item grid that fills the whole panel height, with a strip of stats above it.
     */
    private static void paintItemPanel(Graphics graphics, ScreenState state, Vector items) {
        state.buttonLabels[0] = "\u9053\u5177";
        int panelHeight = screenHeight - UiUtils.lineHeight * 3 - 25;
        int cols = (screenWidth - 25) / 24;
        // Rows use the full panel height because there is no second grid.
        int rows = (panelHeight - 8) / 24;
        switch (state.pendingButton) {
            case -7:
                PendingQueue.flushPending();
                UiUtils.settings = null;
                close();
                return;
            case -6:
            case -5:
            case 53:
                if (!items.isEmpty()) {
                    openItem(items.elementAt(state.selectedIndex), 61);
                }
                break;
            case -4:
            case 54:
                state.selectedIndex++;
                state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
            case -3:
            case 52:
                state.selectedIndex--;
                state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
            case -2:
            case 56:
                state.selectedIndex += cols;
                state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
            case -1:
            case 50:
                state.selectedIndex -= cols;
                if (state.selectedIndex < 0) {
                    state.listIndex = 0;
                    state.activeList = 1;
                    state.selectedIndex = 0;
                }
                state.selectedIndex = UiUtils.wrapIndex(state.selectedIndex, UiUtils.cellSize);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
        }
        drawPanel(graphics, state, 0, 0, screenWidth, screenHeight, true);
        int panelY = UiUtils.lineHeight + 15;
        int gridX = (screenWidth - 25 - cols * 24) / 2 + 10;
        // The grid starts below the stats strip and is centred vertically in the space that is
        // left.
        int gridY = panelY + UiUtils.lineHeight + (panelHeight - rows * 24) / 2;
        drawTab(graphics, 10, panelY, screenWidth - 20, UiUtils.lineHeight, 2);
        drawTab(graphics, 10, panelY + UiUtils.lineHeight, screenWidth - 20, panelHeight, 0);
        drawItemGrid(graphics, items, state, gridX, gridY, cols, rows, UiUtils.cellSize, 0);
        graphics.drawImage(UiUtils.gemImage, screenWidth / 2, panelY + (UiUtils.lineHeight - 18) / 2, 0);
        UiUtils.drawDigitImages(graphics, ScreenState.levelNumImage, PlayerStats.speed,
                screenWidth / 2 + 19, panelY + UiUtils.lineHeight - 10,
                6, 7, 0, 1);
        drawIcon(graphics, 150, 16, panelY + (UiUtils.lineHeight - 18) / 2, null);
        UiUtils.drawDigitImages(graphics, ScreenState.levelNumImage, PlayerStats.defense,
                33, panelY + UiUtils.lineHeight - 10,
                6, 7, 0, 1);
        // The tooltip is kept clear of the wider of the two soft key labels, plus 8 px on each
        // side.
        int openWidth = UiUtils.font.stringWidth(state.buttonLabels[1]);
        int useWidth = UiUtils.font.stringWidth(state.buttonLabels[2]);
        if (openWidth <= useWidth) {
            openWidth = useWidth;
        }
        int labelWidth = openWidth + 8;
        UiUtils.drawScrollingText(graphics, tooltipText, 16 + labelWidth,
                screenHeight - UiUtils.lineHeight + (UiUtils.lineHeight - UiUtils.fontHeight) / 2,
                screenWidth - 32 - labelWidth * 2, UiUtils.fontHeight, 16777215, GameData.levelNames);
    }

}
