/*
 * Tree node that owns an ordered list of ListNode children. It keeps each child's parent link in
 * step on add and remove, and it passes layout down the tree after laying itself out.
 */
package app.core;

import java.util.ArrayList;

public class ViewGroupNode extends ListNode {
	public ArrayList children = new ArrayList();

	public void layoutChildren() {
		ArrayList children = this.children;
		if (children == null) {
			return;
		}

		int size = children.size();

		for (int i = 0; i < size; ++i) {
			ListNode node = (ListNode) this.children.get(i);
			if (node instanceof ViewGroupNode) {
				((ViewGroupNode) node).layoutChildren();
			}
		}
	}

	public void removeChild(ListNode node) {
		this.children.remove(node);
		node.setParent((ViewGroupNode) null);
	}

	public void removeAllChildren() {
		this.children.clear();
	}

	public void addChild(ListNode node) {
		this.children.add(node);
		// Because the node is added before it is detached, re-adding an existing child removes its
		// earlier occurrence and moves it to the end. setParent then restores the parent link that
		// removeChild cleared.
		if (node.getParent() != null) {
			((ViewGroupNode) node.getParent()).removeChild(node);
		}

		node.setParent(this);
	}

	@Override
	public void reset() {
		this.children.clear();
		super.reset();
	}

	@Override
	public void layout(LayoutContext layoutContext) {
		super.layout(layoutContext);
		int size = this.children.size();

		for (int i = 0; i < size; ++i) {
			((ListNode) this.children.get(i)).layout(layoutContext);
		}

	}
}
