/*
 * Growable list of child nodes backed by an array that starts with four slots and doubles when
 * full.
 */
package app.core;

import java.util.Arrays;

public class ChildCollection extends ListNode implements ListListener {

    public ListNode[] children = new ListNode[4];
    public int size = 0;

    public ChildCollection() {

    }

    @Override
    public void clear() {
        // Both resets are needed: size restarts the append position and the fill drops references,
        // while the grown array length is kept.
        size = 0;
        Arrays.fill(children, null);
    }

    @Override
    public void onEvent(ListEvent listEvent) {

    }

    @Override
    public void add(ListNode child){
        // Adding itself or null is ignored without error, so size counts only real children other
        // than this node.
        if(child == this || child == null) return;
        // Doubling example: with four slots full, the fifth add copies into an eight-slot array.
        if(size + 1 > children.length) children = Arrays.copyOf(children ,children.length*2);
        children[size++] = child;
    }
}
