/*
 * Adapts a ListSource to BaseListIterable, reading each item by index through ListSource.getItem.
 */
package app.core;

public final class ListIterableAdapter extends BaseListIterable {
	public final ListSource source;

	public ListIterableAdapter(ListSource source) {
		super(source, null);
		this.source = source;
	}

	@Override
	public final Object getItemAt(int index) {
		return ListSource.getItem(this.source, index);
	}
}
