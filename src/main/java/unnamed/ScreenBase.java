package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: the menu screen (GameMenuScreen) or the race (GameScreen). GameCanvas
 * holds the current one and calls start, update, setInput, paint, pause, resume and destroy.
 * The screens share one InputState (the state flow of /flow.bin) and one GameContext (the
 * layouts of /layouts2.bin), which call the hooks below back. Every hook has a default, so a
 * screen overrides only the ones it needs.
 *
 * When the flow calls each hook:
 * <ul>
 * <li>handleCommand(state): the state has been entered (InputState.enterState, a timeout, an
 * item's target or the back key). Not called by setState, nor when a popup closes and the
 * state below it shows again.</li>
 * <li>handleCommand(command, arg): a menu item with that command was selected; arg is the
 * item's argument from the flow (its index in the state unless the flow gives one).</li>
 * <li>onKeyUp(): the current state (input.stateId) is about to be left or closed.</li>
 * <li>onKeyReleased(state): the popup state was closed and the state below it shows again.</li>
 * <li>onSelect(): the select key was pressed in a state whose flow says "next = select".</li>
 * <li>onKeyPressed(): a soft key was pressed that does nothing in the current state (switched
 * off by mapKeyAction/mapSoftKey, or no target).</li>
 * <li>pauseGame(): the select key (FIRE or 5) was pressed and does nothing in the current
 * state.</li>
 * <li>updateKeyMode(key): a key went down (its GameCanvas button bit); input.repeatEnabled was just
 * cleared, and setting it makes the key repeat while held.</li>
 * <li>mapKeyAction(state), mapSoftKey(state): whether the left and the right soft key work in
 * the state: -1 switches the key off, any other value keeps what the flow gives it.</li>
 * <li>buildLabel(label): the text of a dynamic label.</li>
 * <li>actionAvailable(action): -1 hides the items and layout parts that carry the action id,
 * any other value shows them.</li>
 * <li>paintCell(g, cell, left, top, right, bottom): draws a custom area of a layout; the last
 * two are the right and bottom edges, not sizes.</li>
 * <li>paintState(g, id, x, y): draws a screen-painted part of a layout at its top-left
 * point.</li>
 * <li>drawOverlay(g, text, index, label, x, y, anchor): called after a menu item's label was
 * drawn at x, y with the anchor; index is the item's index in its state, label its label id.</li>
 * <li>onPause(): the game was hidden (pause()).</li>
 * <li>tickWait(), onFire(): events of the race; the framework does not call them.</li>
 * </ul>
 */
public abstract class ScreenBase {
    /**
     * Set once by the constructor. All screens share the same InputState and GameContext.
     */
    protected GameCanvas canvas;
    protected TextRenderer texts;
    protected InputState input;
    protected GameContext layouts;
    /**
     * Loading progress in percent, 0..100.
     */
    protected int loadProgress;

    public ScreenBase(GameCanvas canvas, TextRenderer texts, InputState input, GameContext layouts) {
        this.canvas = canvas;
        this.texts = texts;
        this.input = input;
        this.layouts = layouts;
    }

    /**
     * Called once the screen is current and its first state has been entered.
     */
    public void start() {
    }

    /**
     * Called when the screen is replaced and when the game is paused for good.
     */
    public void destroy() {
    }

    /**
     * The game was hidden.
     */
    public void pause() {
        // A screen that only cares about being hidden overrides onPause rather than pause.
        onPause();
    }

    /**
     * The game is shown again.
     */
    public void resume() {
    }

    /**
     * Advances the state flow and the layout clock by delta milliseconds.
     */
    public void update(int delta) {
        // An override that does not call this stops the flow's timeouts and the layout clock.
        input.advance(delta);
        layouts.advance(delta);
    }

    /**
     * keys[0] holds the soft keys (1 left, 2 right), keys[1] the held-key mask.
     */
    public void setInput(int deltaTime, int[] keys) {
        // An override that does not call this keeps keys from reaching the flow.
        input.handleKeys(deltaTime, keys);
    }

    public void paint(Graphics g) {
        // The current state's layout covers the whole screen from 0, 0.
        input.draw(g, 0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
    }

    public TextBuffer buildLabel(int labelId) {
        // The canvas writes the label into a buffer that texts.nextBuffer() hands out.
        return canvas.getCarStatusText(labelId, texts.nextBuffer());
    }

    public int actionAvailable(int actionId) {
        // Only -1 hides, so returning 0 shows every item and layout part.
        return 0;
    }

    public void paintCell(Graphics g, int cellId, int left, int top, int right, int bottom) {
    }

    public void handleCommand(int stateId) {
    }

    public void handleCommand(int command, short arg) {
    }

    public void onSelect() {
    }

    public void onKeyPressed() {
    }

    public void onKeyUp() {
    }

    public void onKeyReleased(int stateId) {
    }

    public void onPause() {
    }

    public void updateKeyMode(int key) {
    }

    public int mapKeyAction(int stateId) {
        // -2 is not -1, so the left soft key keeps what the flow gives it.
        return -2;
    }

    public int mapSoftKey(int stateId) {
        // -3 is not -1, so the right soft key keeps what the flow gives it.
        return -3;
    }

    public void pauseGame() {
    }

    public void paintState(Graphics g, int id, int x, int y) {
    }

    public void drawOverlay(Graphics g, TextBuffer text, short index, short labelId, int x, int y, int anchor) {
    }

    public void tickWait() {
    }

    public void onFire() {
    }
}
