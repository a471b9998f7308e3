/*
 * Caches resources by index behind one shared instance, a DefaultCache: switchTo leaves the
 * current index, selects the new one and enters it, and select fetches raw bytes from the loader
 * only on first use, keeping them for later selections. Subclasses supply decoding, locking and
 * the enter and leave hooks, and the sound methods here do nothing.
 */
package unnamed;

import java.util.Vector;

public class ResourceCache {

	private static final ResourceCache instance = new DefaultCache();

	protected boolean active = false;

	protected int currentIndex = -1;

	protected int speed = 1;

	private int mode = 0;

	private boolean enabled = true;

	private ResourceLoader loader = null;

	protected Object current;

	private Vector cachedData;

	private Vector cachedKeys;

	public static final ResourceCache getInstance() {
		return instance;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	public void select(int index) {
		if (currentIndex == index)
			return;

		byte[] data;
		// Raw bytes are cached, not decoded objects, so every selection decodes again; the two
		// vectors stay parallel, with the key at position i naming the data at position i.
		if (cachedKeys.contains(new Integer(index))) {
			data = (byte[]) cachedData.elementAt(cachedKeys
					.indexOf(new Integer(index)));
		} else {
			// A loader must be set before the first uncached index is selected.
			data = loader.load(index);
			cachedData.addElement(data);
			cachedKeys.addElement(new Integer(index));
		}

		current = decode(data);
	}

	public final void switchTo(int index) {
		// When disabled, every switch is ignored; in mode 1 a locked cache also ignores switches.
		if (enabled && !(isLocked() && mode == 1)) {
			onLeave(currentIndex);
			select(index);
			onEnter(index);
		}
	}

	public final void refresh(int index) {
		onLeave(index);
	}

	public final void releaseCurrent() {
		// -1 means nothing is selected, so there is nothing to leave.
		if (currentIndex == -1)
			return;

		onLeave(currentIndex);
	}

	public void reset() {
	}

	/**
	 * Plays sound index sound (not a resource index); DefaultCache maps it.
	 */
	public void play(int sound) {
	}

	public void stop(int sound) {
	}

	public void stop() {
	}

	public void setLoopCount(int count) {
	}

	public void vibrate() {
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Disabling also leaves the current resource through onLeave if one is selected.
		if (!enabled) {
			releaseCurrent();
		}
	}

	public final void setLoader(ResourceLoader loader) {
		this.loader = loader;
	}

	protected ResourceCache() {
		new Vector();
		cachedData = new Vector();
		cachedKeys = new Vector();
	}

	protected Object decode(byte[] data) {
		return null;
	}

	protected boolean isLocked() {
		return false;
	}

	protected void onEnter(int index) {
	}

	protected final Object getCurrent() {
		return current;
	}

	protected void onLeave(int index) {
	}
}
