/*
 * Walks a MapOwner's list entries first, then lazily its map's entry set. index counts next()
 * calls across both phases, so an index at or beyond the list size means the map iterator supplied
 * the entry. remove() bumps the owner's modification count and deletes from whichever store gave
 * the last entry.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;

public final class MapEntryIterator implements Iterator {
	public Iterator delegateIterator;
	public boolean canRemove;
	public final MapOwner owner;
	public int index;

	public MapEntryIterator(MapOwner owner, MapEntryCursor cursor) {
		super();
		this.owner = owner;
		this.index = -1;
	}

	@Override
	public final boolean hasNext() {
		if (this.index + 1 < MapOwner.getList(this.owner).size()) {
			return true;
		} else if (MapOwner.getMap(this.owner).isEmpty()) {
			return false;
		} else {
			return this.getDelegate().hasNext();
		}
	}

	@Override
	public final void remove() {
		if (!this.canRemove) {
			throw new IllegalStateException("remove() was called before next()");
		} else {
			this.canRemove = false;
			MapOwner.incrementModCount(this.owner);
			if (this.index < MapOwner.getList(this.owner).size()) {
				// Stepping index back makes next() return the entry that shifted into the removed
				// slot: with list size 2 and index 1, removal leaves index 0 and size 1.
				MapOwner.removeFromList(this.owner, this.index--);
			} else {
				this.getDelegate().remove();

			}
		}
	}

	@Override
	public final Object next() {
		this.canRemove = true;
		return ++this.index < MapOwner.getList(this.owner).size() ? (Map.Entry) MapOwner.getList(this.owner).get(this.index) : (Map.Entry) this.getDelegate().next();

	}

	public final Iterator getDelegate() {
		if (this.delegateIterator == null) {
			this.delegateIterator = MapOwner.getMap(this.owner).entrySet().iterator();
		}

		return this.delegateIterator;
	}
}
