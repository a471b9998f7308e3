package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The UI state machine. It moves between the states of /flow.bin (resource 100), draws the
 * current state's layout and menu through GameContext, and turns the phone keys into menu
 * moves, item selections and back steps. The current screen (ScreenBase) is called back
 * through its hooks; ScreenBase describes when each one is called.
 *
 * A popup state opens over the state it was entered from; closing it (target -2) shows that
 * state again without entering it anew. A popup entered from a popup with the replace flag
 * takes that popup's place. Entering a state that is not a popup closes every popup.
 *
 * Keys: UP, LEFT, 2 and 4 select the previous item, DOWN, RIGHT, 8 and 6 the next; FIRE and 5
 * select the item; the left soft key selects too and the right soft key goes back. Items whose
 * action the screen reports unavailable are hidden and skipped.
 *
 * /flow.bin, all numbers big-endian:
 * <pre>
 * u16 count
 * count x {
 *   s16 id          state id, 0..255
 *   u8  flags       1 popup, 2 replace
 *   s16 layout      GameContext element drawn for the state, -1 none
 *   s16 next        the select key in a state without items, and the timeout: a state id,
 *                   -1 nothing, -2 close the popup, -3 call screen.onSelect()
 *   s16 back        the right soft key: a state id, -1 nothing, -2 close the popup
 *   u16 timeout     ms after which next is taken, 0 none
 *   u16 hold        ms during which the state is busy after it is entered (keys are ignored)
 *   u8  items       item count
 *   if items > 0 {
 *     4 x { s8 percent, s16 offset }   menu area: left, top, right, bottom, each the percent
 *                                      of the drawn box's width or height plus the offset
 *     u8  rowHeight   pixels per item row
 *     u8  font        font slot of the labels
 *     u8  anchor      Graphics.HCENTER (centred labels) or Graphics.LEFT
 *     s16 itemElement, selectedElement   element drawn behind a row and behind the selected
 *                                        row, -1 none
 *     items x {
 *       u8 labelKind, s16 labelId   0 none, 1 text id, 2 dynamic label (screen.buildLabel)
 *       u8 valueKind, s16 valueId   second label, drawn at the right end of the row
 *       s16 action      -1 none, else hidden while screen.actionAvailable(action) is -1
 *       s16 command     -1 none, else screen.handleCommand(command, (short) arg) on select
 *       s16 arg
 *       s16 target      state entered on select, -1 none, -2 close the popup
 *     }
 *   }
 * }
 * </pre>
 * A state id the flow does not list is a plain state without layout, items or targets.
 */
public final class InputState {
    /**
     * The current state.
     */
    public int stateId;
    public ScreenBase screen;
    /**
     * True while the menu screen is current.
     */
    public boolean inMenu;
    /**
     * Milliseconds since the current state was entered.
     */
    public int stateTime;
    /**
     * Makes the key that went down last repeat while it is held; cleared at each key down
     * before screen.updateKeyMode is called.
     */
    public boolean repeatEnabled;

    /**
     * POPUP and REPLACE are bits of a state's flags byte. The key constants are bits of the key
     * masks. LEFT_SOFT and RIGHT_SOFT are also the key codes that press and act use for the soft
     * keys.
     */
    private static final int POPUP = 1;
    private static final int REPLACE = 2;
    private static final int LEFT_SOFT = 131072;
    private static final int RIGHT_SOFT = 262144;
    private static final int SELECT_KEYS = 4096 | 32;
    private static final int PREVIOUS_KEYS = 8192 | 32768 | 4 | 16;
    private static final int NEXT_KEYS = 16384 | 65536 | 256 | 64;

    // Per state id: flags, layout, next, back, timeout, hold, then the menu area (8 values),
    // rowHeight, font, anchor, itemElement, selectedElement
    private final int[][] states = new int[256][];
    // Per state id, per item: labelKind, labelId, valueKind, valueId, action, command, arg,
    // target
    private final int[][][] items = new int[256][][];
    private final GameContext context;

    // The states under the current one, bottom first, with their selection and time
    private final int[] openStates = new int[8];
    private final int[] openSelections = new int[8];
    private final int[] openTimes = new int[8];
    private int openCount;

    private int selected;
    private int hold;
    private boolean switching;
    private int heldKeys;
    private int softKeys;
    private int repeatKey;
    private int repeatTime;

    public InputState(DataInputStream in, GameContext context) {
        this.context = context;
        // No state is current until enterState or setState. Until then handleKeys ignores keys and
        // draw shows only open states.
        stateId = -1;
        try {
            // An IOException keeps the states read so far. The states after it count as plain
            // states.
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                // 6 header values, 8 menu-area values and 5 menu values. The menu values stay 0
                // when the state has no items.
                int[] state = new int[19];
                state[0] = in.readUnsignedByte();
                state[1] = in.readShort();
                state[2] = in.readShort();
                state[3] = in.readShort();
                state[4] = in.readUnsignedShort();
                state[5] = in.readUnsignedShort();
                int itemCount = in.readUnsignedByte();
                // Allocated even for zero items, so a listed state always has a list and itemCount
                // gives 0.
                int[][] list = new int[itemCount][8];
                if (itemCount > 0) {
                    // Reads j = 6, 8, 10, 12 as left, top, right and bottom, each a percent
                    // followed by an offset.
                    for (int j = 6; j < 14; j += 2) {
                        state[j] = in.readByte();
                        state[j + 1] = in.readShort();
                    }
                    state[14] = in.readUnsignedByte();
                    state[15] = in.readUnsignedByte();
                    state[16] = in.readUnsignedByte();
                    state[17] = in.readShort();
                    state[18] = in.readShort();
                    for (int j = 0; j < itemCount; j++) {
                        int[] item = list[j];
                        item[0] = in.readUnsignedByte();
                        item[1] = in.readShort();
                        item[2] = in.readUnsignedByte();
                        item[3] = in.readShort();
                        item[4] = in.readShort();
                        item[5] = in.readShort();
                        item[6] = in.readShort();
                        item[7] = in.readShort();
                    }
                }
                // A state id listed twice keeps the later entry.
                states[id] = state;
                items[id] = list;
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Forgets the current state and every popup; called when the screen is replaced.
     */
    public void reset() {
        stateId = -1;
        openCount = 0;
        // Clears a pending screen switch, which nothing else in this class clears.
        switching = false;
        hold = 0;
        repeatKey = 0;
    }

    /**
     * Makes the state current at once, closing every popup; no hook is called.
     */
    public void setState(int state) {
        openCount = 0;
        show(state);
        // Zeroed after show, so this state takes keys at once whatever hold the flow gives it.
        hold = 0;
    }

    /**
     * Enters the state: the current state is left (screen.onKeyUp), then the state is shown and
     * screen.handleCommand(state) is called. A popup state opens over the current state; any
     * other state closes every popup. Entering the current state again restarts it without
     * leaving it.
     */
    public void enterState(int state) {
        // Re-entering the current state skips onKeyUp and the popup bookkeeping. show still resets
        // its time, hold and selection.
        if (state != stateId) {
            if (stateId >= 0) {
                screen.onKeyUp();
            }
            if ((flags(state) & POPUP) == 0) {
                openCount = 0;
            } else if (stateId >= 0 && (flags(stateId) & (POPUP | REPLACE)) != (POPUP | REPLACE)
                    && openCount < openStates.length) {
                openStates[openCount] = stateId;
                openSelections[openCount] = selected;
                openTimes[openCount] = stateTime;
                openCount++;
            }
        }
        show(state);
        // Also called when the state was re-entered.
        screen.handleCommand(state);
    }

    /**
     * Switches to another screen (0 menu, 1 race), which starts in the state; GameCanvas makes
     * the switch at its next tick. The machine is busy until then.
     */
    public void changeState(int screenIndex, int state) {
        GameCanvas.setNextScreen(screenIndex, state);
        // Stays true until reset, so isBusy blocks keys and advance takes no timeout meanwhile.
        switching = true;
    }

    /**
     * True while a state's hold time runs or a screen switch is pending; keys are ignored then.
     */
    public boolean isBusy() {
        return hold > 0 || switching;
    }

    /**
     * True when the state is the current one or a popup is open over it.
     */
    public boolean isOpen(short state) {
        if (state == stateId) {
            return true;
        }
        for (int i = 0; i < openCount; i++) {
            if (openStates[i] == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys come from the phone keypad only; GameCanvas has no pointer input.
     */
    public boolean isTouch() {
        return false;
    }

    /**
     * The back target of the state (a state id, or -2 when back closes it), -1 when it has none.
     */
    public int getBackTarget(int state) {
        return state >= 0 && states[state] != null ? states[state][3] : -1;
    }

    /**
     * True when the right soft key works in the current state.
     */
    public boolean isBackKeyEnabled() {
        return screen.mapSoftKey(stateId) != -1;
    }

    /**
     * The action id of the item that the key acts on: the selected item for a select key,
     * otherwise -1.
     */
    public int getAction(int key) {
        // The left soft key counts as a select key here, as it does in act.
        if ((key & (SELECT_KEYS | LEFT_SOFT)) != 0 && selected >= 0 && selected < itemCount(stateId)) {
            return items[stateId][selected][4];
        }
        return -1;
    }

    /**
     * The keys held now act again only after they are released.
     */
    public void clearKey() {
        // With every bit marked held, the next handleKeys sees no new press. A key still held then
        // must be released before it acts again.
        heldKeys = -1;
        softKeys = -1;
        repeatKey = 0;
    }

    /**
     * Advances the state's time, its hold time and its timeout.
     */
    public void advance(int delta) {
        stateTime += delta;
        if (hold > 0) {
            // Hold may go below zero. isBusy tests only for > 0.
            hold -= delta;
        }
        if (repeatTime > 0) {
            repeatTime -= delta;
        }
        int timeout = stateId >= 0 && states[stateId] != null ? states[stateId][4] : 0;
        // Once the timeout has passed, next is followed on every advance until the state changes.
        if (timeout > 0 && stateTime >= timeout && !switching) {
            follow(states[stateId][2]);
        }
    }

    /**
     * Acts on the keys that went down since the last call. keys[0] holds the soft keys (1 left,
     * 2 right), keys[1] the held-key mask of GameCanvas.
     */
    public void handleKeys(int deltaTime, int[] keys) {
        int soft = keys[0];
        // Soft keys reach this method only through keys[0].
        int held = keys[1] & ~(LEFT_SOFT | RIGHT_SOFT);
        int softDown = soft & ~softKeys;
        int down = held & ~heldKeys;
        // Updated before the busy test, so keys pressed while busy do not act when the busy time
        // ends.
        softKeys = soft;
        heldKeys = held;
        if (stateId < 0 || isBusy()) {
            repeatKey = 0;
            return;
        }
        // An item can be hidden while it is selected (or all were hidden when the state was
        // entered); the selection then moves on to a shown one.
        if (itemCount(stateId) > 0 && (selected < 0 || !isShown(stateId, selected))) {
            move(1);
        }
        if (softDown != 0) {
            repeatKey = 0;
            // A tap whose press and release reach GameCanvas in one tick leaves the soft-key
            // flag set, so the next tap would not show as a new press; the flags are cleared
            // once a press is taken.
            screen.canvas.clearKeys();
            softKeys = 0;
            // When both soft keys go down in one tick, the left one wins.
            press((softDown & 1) != 0 ? LEFT_SOFT : RIGHT_SOFT);
        } else if (down != 0) {
            // Only the lowest new key acts in a tick. For example, down = 0b1010 acts as 0b0010.
            repeatKey = down & -down;
            // A held key first repeats after 500 ms, then every 150 ms. This happens only while
            // the screen has set repeatEnabled.
            repeatTime = 500;
            press(repeatKey);
        } else if ((held & repeatKey) != 0) {
            if (repeatEnabled && repeatTime <= 0) {
                repeatTime = 150;
                // act, not press, so a repeat keeps repeatEnabled and does not call updateKeyMode.
                act(repeatKey);
            }
        } else {
            repeatKey = 0;
        }
    }

    /**
     * Draws the open states from the bottom up: each one's layout and menu. The selection is
     * shown in the current state only.
     */
    public void draw(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < openCount; i++) {
            // Popups under the current state get selection -1, so none shows a highlighted row.
            drawState(g, openStates[i], -1, openTimes[i], x, y, w, h);
        }
        if (stateId >= 0) {
            drawState(g, stateId, selected, stateTime, x, y, w, h);
        }
    }

    private void drawState(Graphics g, int state, int selection, int time, int x, int y, int w, int h) {
        int[] data = states[state];
        if (data == null) {
            return;
        }
        context.drawElement(g, data[1], x, y, w, h, time);
        int count = itemCount(state);
        if (count == 0) {
            return;
        }
        // For example, w = 240, percent 10 and offset 4 give left = x + 28.
        int left = x + w * data[6] / 100 + data[7];
        int top = y + h * data[8] / 100 + data[9];
        int right = x + w * data[10] / 100 + data[11];
        int bottom = y + h * data[12] / 100 + data[13];
        int rowHeight = data[14];
        // A state with items needs rowHeight > 0 here.
        int rows = (bottom - top) / rowHeight;
        // The list scrolls so that the selected item stays within the area.
        int position = 0;
        for (int i = 0; i < selection; i++) {
            if (isShown(state, i)) {
                position++;
            }
        }
        // With rows = 4 and the selection the 7th shown item (position 6), 3 items are skipped, so
        // it is drawn on the last row.
        int skip = position < rows ? 0 : position - rows + 1;
        int row = 0;
        for (int i = 0; i < count && row < rows; i++) {
            if (!isShown(state, i)) {
                continue;
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            int[] item = items[state][i];
            int rowTop = top + row * rowHeight;
            context.drawElement(g, i == selection ? data[18] : data[17], left, rowTop, right - left, rowHeight, time);
            int textY = rowTop + rowHeight / 2;
            // Any anchor other than HCENTER is drawn left-aligned, 2 pixels in.
            int textX = data[16] == Graphics.HCENTER ? (left + right) / 2 : left + 2;
            int anchor = data[16] | Graphics.VCENTER;
            TextBuffer label = context.drawLabel(item[0], item[1], data[15], textX, textY, anchor);
            context.drawLabel(item[2], item[3], data[15], right - 2, textY, Graphics.RIGHT | Graphics.VCENTER);
            if (label != null) {
                screen.drawOverlay(g, label, (short) i, (short) item[1], textX, textY, anchor);
            }
            row++;
        }
    }

    private void press(int key) {
        // Cleared before updateKeyMode, so the screen decides on repeating anew at each press.
        repeatEnabled = false;
        screen.updateKeyMode(key);
        act(key);
    }

    private void act(int key) {
        int state = stateId;
        if (key == LEFT_SOFT) {
            // The screen gets onKeyPressed when it maps no action to the state or when selecting
            // does nothing.
            if (screen.mapKeyAction(state) == -1 || !select()) {
                screen.onKeyPressed();
            }
        } else if (key == RIGHT_SOFT) {
            int back = getBackTarget(state);
            if (screen.mapSoftKey(state) == -1 || back == -1) {
                screen.onKeyPressed();
            } else {
                follow(back);
            }
        } else if ((key & SELECT_KEYS) != 0) {
            if (!select()) {
                // Fire or 5 with nothing to select pauses the game.
                screen.pauseGame();
            }
        } else if ((key & PREVIOUS_KEYS) != 0) {
            move(-1);
        } else if ((key & NEXT_KEYS) != 0) {
            move(1);
        }
    }

    /**
     * Selects the selected item, or takes the state's next target when it has no items shown.
     * Returns false when that does nothing.
     */
    private boolean select() {
        int state = stateId;
        if (selected >= 0 && selected < itemCount(state) && isShown(state, selected)) {
            int[] item = items[state][selected];
            if (item[5] >= 0) {
                screen.handleCommand(item[5], (short) item[6]);
            }
            // A command that moved to another state wins over the item's target.
            if (stateId == state) {
                follow(item[7]);
            }
            return true;
        }
        // Reached when no item is shown. A target of -2 or -3 counts as acting even if nothing
        // changes.
        int next = states[state] != null ? states[state][2] : -1;
        follow(next);
        return next != -1;
    }

    private void follow(int target) {
        switch (target) {
        case -1:
            break;
        case -2:
            close();
            break;
        case -3:
            screen.onSelect();
            break;
        default:
            enterState(target);
            break;
        }
    }

    /**
     * Closes the current popup and shows the state under it again.
     */
    private void close() {
        // With no popup open there is nothing to close, and no hook is called.
        if (openCount == 0) {
            return;
        }
        int closed = stateId;
        screen.onKeyUp();
        openCount--;
        stateId = openStates[openCount];
        selected = openSelections[openCount];
        // The state under the popup is not entered anew. Its time resumes and handleCommand is not
        // called.
        stateTime = openTimes[openCount];
        hold = 0;
        repeatKey = 0;
        // Called after the lower state is current again, with the id of the popup that closed.
        screen.onKeyReleased(closed);
    }

    private void show(int state) {
        stateId = state;
        stateTime = 0;
        hold = states[state] != null ? states[state][5] : 0;
        repeatKey = 0;
        // Starting from -1, move(1) selects the first shown item. When none is shown the selection
        // stays -1.
        selected = -1;
        move(1);
    }

    /**
     * Moves the selection to the next shown item in the direction, wrapping around.
     */
    private void move(int direction) {
        int count = itemCount(stateId);
        int index = selected;
        // At most count steps, so the selection is unchanged when no item is shown.
        for (int i = 0; i < count; i++) {
            index += direction;
            if (index >= count) {
                index = 0;
            } else if (index < 0) {
                index = count - 1;
            }
            if (isShown(stateId, index)) {
                selected = index;
                return;
            }
        }
    }

    private boolean isShown(int state, int index) {
        int action = items[state][index][4];
        // An item is hidden while the screen reports -1 for its action.
        return action == -1 || screen.actionAvailable(action) != -1;
    }

    private int itemCount(int state) {
        return state >= 0 && items[state] != null ? items[state].length : 0;
    }

    private int flags(int state) {
        return states[state] != null ? states[state][0] : 0;
    }
}
