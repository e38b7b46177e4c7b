package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements a set on top of a linked tree structure.
 * All elements are kept in a sorted list ordered by the elements'
 * natural ordering; elements that cannot be linked to the tree yet
 * are kept in a pending list until their parent arrives.
 */
public final class LinkedTreeSet implements Set {
    /**
     * Orders elements by their natural ordering; objects that are not
     * tree elements sort first.
     */
    private static Comparator comparator = new Comparator() {
        // A non-element on the left always sorts first and one on the right sorts last, so only
        // element pairs reach compareTo. Binary search in locate depends on this ordering.
        public int compare(Object obj_1, Object obj_2) {
            LinkedTreeElement elem_1 = null, elem_2 = null;

            if (obj_1 instanceof LinkedTreeElement)
                elem_1 = (LinkedTreeElement) obj_1;
            if (obj_2 instanceof LinkedTreeElement)
                elem_2 = (LinkedTreeElement) obj_2;

            if (elem_1 == null)
                return -1;
            if (elem_2 == null)
                return 1;

            return elem_1.compareTo(elem_2);
        }
    };

    /**
     * The root element of the tree. Only one root is allowed.
     */
    private LinkedTreeElement root = null;

    /**
     * The pending elements that are not linked to the tree yet.
     */
    private Collection list;

    /**
     * This is our sorted set. It contains all of the elements in the tree.
     */
    private SortedList sortedSet;

    /**
     * Creates an empty set.
     */
    public LinkedTreeSet() {
        // The private constructor ignores its argument, so a new set starts with no root, nothing
        // pending and an empty sorted list.
        this(null);
    }

    /**
     * This constructor creates the sorted set, ordered by the comparator
     * defined above, and the empty pending list.
     */
    private LinkedTreeSet(LinkedTreeElement elem) {
        // The sorted list and locate's binary search must use this same comparator, or the search
        // can miss elements that are in the list.
        this.sortedSet = new SortedList(this.comparator);
        this.list = new ArrayList();
    }

    public Collection getList() {
        return this.list;
    }

    /**
     * This method  validates whether or not a linked tree element is the root node of the linked tree.
     */
    private boolean isRoot(LinkedTreeElement elem) {
        // Equality goes through compareTo, so a distinct object that compares equal to the root
        // and has no parent also counts as the root.
        if (elem.parent == null && elem.equals(this.root))
            return true;

        return false;
    }

    /**
     * This method adds a Element object to the structure. If the Element
     * object is the root of the structure, then it is set as such.
     * Otherwise, appropriate searching is done on this element to determine
     * whether or not it is to be linked to another element.
     */
    public boolean add(Object obj) {
        // Any other type throws instead of returning false, so addAll stops partway with earlier
        // elements already added.
        if (!(obj instanceof LinkedTreeElement))
            throw new RuntimeException("[LinkedTree.add] Non LinkedTree.Element object, o, not allowed!");
        LinkedTreeElement elem = (LinkedTreeElement) obj;

        // 1. Adding the root node into a new linked tree set!
        if (elem.getEnd() == null) {
            // An element with a null end is a root. A second root throws, and the first one is
            // stored without the duplicate check.
            if (this.root != null)
                throw new RuntimeException("[LinkedTree.add] Adding another root node a linked tree!");
            this.root = elem;
            this.root.setParent((LinkedTreeElement) null);
            this.sortedSet.add(elem);
            return true;
        }

        // 2. Add the element only if it is not in the set yet
        if (locate(elem) < 0) {
            // Only elements not already present by compareTo get here; a duplicate falls through
            // and returns false with nothing changed.
            LinkedTreeElement parent = null;
            boolean attached = false;

            // 2.1 Attach (mark as false) when it is possible to retrace a path from this
            //     node all of the way back towards the root node and mark it (as true)
            //     otherwise.
            attached = canAttach(elem, false);

            // Elements are stored in the sorted list in both cases, so size and iteration include
            // the pending, marked ones.
            if (attached) {
                elem.setMarked(false);
            } else {
                elem.setMarked(true);
                this.list.add(elem);
            }

            // 2.2 Resort structure including this new element (only) if it (could) have been linked
            if (this.sortedSet.add(elem) && attached) {
                /**
                 * Add the element to its parent's children, then retry every pending
                 * element: each one that can now be traced back to the root gets its
                 * parent set, is unmarked and is added to its parent's children.
                 */
                this.resortChildren(elem);

                // 2.3 Attach the pending elements that can now be linked to the tree
                if (!this.list.isEmpty()) {
                    // Each element that has now become reachable from the root is unmarked, gets
                    // its parent and joins that parent's children.
                    for (Iterator i = this.list.iterator(); i.hasNext();) {
                        elem = (LinkedTreeElement) i.next();

                        // try to find a direct match for this element
                        parent = this.findMatch(elem);

                        // attach it to its match when it is possible to retrace a path
                        // from this element all of the way back towards the root node
                        if (canAttach(elem, true)) {
                            elem.setParent(parent);
                            {
                                /* Set the parent of this child element, then resort the entire set */
                                LinkedTreeElement sorted = elem;
                                {
                                    /* Retrieve the actual object found in this set */
                                    LinkedTreeSet self = this;
                                    LinkedTreeElement elem2 = elem;
                                    // The instance held in the sorted list that compares equal to
                                    // the pending entry is the one that gets updated.
                                    LinkedTreeElement elem1 = (LinkedTreeElement) self.getAt(self.locate(elem2));
                                    elem = elem1;
                                }
                                // It is taken out before its fields change and put back
                                // afterwards, so the list stays sorted if compareTo depends on
                                // them.
                                this.sortedSet.remove(elem);

                                elem.setMarked(false);
                                // The parent comes from the pending entry, which was set just
                                // above.
                                elem.setParent(sorted.getParent());

                                this.sortedSet.add(elem);

                                this.resortChildren(elem);
                            }

                            i.remove();
                            // The scan restarts after each attachment because the new link may
                            // make an element skipped earlier reachable. It ends only after a full
                            // pass attaches nothing.
                            i = this.list.iterator();
                        }
                    }
                }
            }

            // This is true even when the element only went onto the pending list.
            return true;
        }

        return false;
    }

    public boolean remove(Object elem) {
        if (elem instanceof LinkedTreeElement) {
            boolean removed = this.sortedSet.remove(elem);
            if (removed) {
                // A marked element is also on the pending list, so it is taken off there too, and
                // that result is returned.
                if (((LinkedTreeElement) elem).isMarked()) {
                    return this.list.remove(elem);
                } else {
                    /**
                     * The element is detached from its parent (or the root is cleared if it
                     * has no parent); its children are then detached, marked and queued on
                     * the pending list together with their descendants.
                     */
                    // Detach from parent
                    {
                        LinkedTreeElement elem2 = (LinkedTreeElement) elem;
                        LinkedTreeSet self = this;
                        LinkedTreeElement elem_ = elem2;
                        {
                            LinkedTreeSet ary = this;
                            {
                                LinkedTreeElement parent = elem_.getParent();

                                // A null parent means the removed element was the root.
                                if (parent == null) {
                                    // Root element is already removed from the ordered set! Therefore, nullify it!
                                    ary.root = null;
                                } else {
                                    /**
                                     * We must replace the tree element in the set
                                     * by first removing the object, then adding the
                                     * it back into the set.
                                     */
                                    ary.sortedSet.remove(parent);

                                    {
                                        // The parent stays out of the sorted list while it gets a
                                        // new sorted copy of its children without this element. It
                                        // is put back afterwards.
                                        SortedList set = new SortedList(parent.getChildren(), ary.comparator);

                                        set.remove(elem_);

                                        /**
                                         * Reset the children.
                                         */
                                        parent.setChildren(set);
                                    }

                                    ary.sortedSet.add(parent);
                                }
                            }
                        }
                    }

                    // Detach from children
                    {
                        LinkedTreeElement elem2 = (LinkedTreeElement) elem;
                        LinkedTreeSet self2 = this;
                        final LinkedTreeElement _elem = elem2;
                        {
                            LinkedTreeSet ary = this;
                            {
                                // The loops run over a sorted copy, so detachSubtree can remove
                                // grandchildren from each child's own collection.
                                SortedList set = new SortedList(_elem.getChildren(), ary.comparator);

                                if (set.size() > 0) {
                                    Iterator iter;

                                    // First, clear the parent of all of the children and mark them,
                                    // replacing each of them in the sorted set
                                    for (iter = set.iterator(); iter.hasNext();) {
                                        // Every child is marked and loses its parent before any
                                        // subtree is queued.
                                        LinkedTreeElement elem1 = (LinkedTreeElement) iter.next();
                                        ary.sortedSet.remove(elem1);
                                        elem1.setParent((LinkedTreeElement) null);
                                        elem1.setMarked(true);
                                        ary.sortedSet.add(elem1);
                                    }

                                    // Second, detach all of the marked (as true) children and their descendants
                                    // in the tree structure
                                    for (iter = set.iterator(); iter.hasNext();) {
                                        LinkedTreeElement elem1 = (LinkedTreeElement) iter.next();
                                        // This queues the child and all its descendants on the
                                        // pending list to wait for a parent again.
                                        ary.detachSubtree(elem1);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    private LinkedTreeElement findMatch(LinkedTreeElement elem) {
        /* Find the element whose start equals the end of the given element,
         * searching with a predecessor probe */
        LinkedTreeElement parent = null;
        // The probe from getPredecessor has its start set to this element's end. The element
        // comparing equal to it is taken as the parent.
        LinkedTreeElement predecessor = elem.getPredecessor();

        predecessor.setStart(elem.getEnd());

        int index = this.sortedSet.indexOf(predecessor);

        // The result is null when no element matches.
        if (index >= 0) {
            parent = (LinkedTreeElement) this.getAt(index);
        }

        return parent;
    }

    /**
     * With reconcile set, this only checks that the match's chain of parents reaches the root and
     * changes nothing. Without it, parents are set as matches are found, even when the result is
     * false.
     */
    private boolean canAttach(LinkedTreeElement elem, boolean reconcile) {
        boolean attach = false;

        if (reconcile) {
            LinkedTreeElement parent = this.findMatch(elem);

            if (parent != null) {
                // Trace through the linked tree from the match backwards (towards the root node)
                // and check that the path reaches the root node
                for (LinkedTreeElement x = parent; x != null; x = x.getParent()) {
                    if (this.isRoot(x)) {
                        attach = true;
                        break;
                    }
                }
            }
        } else {
            // An element whose start equals its end is never attached
            if (!elem.getStart().equals(elem.getEnd())) {
                boolean match = false;

                // Traverse nodes from this point and backwards (towards the root node). Until a match
                // is found, look for an element whose start equals the end of the current node and
                // make it the parent.
                for (LinkedTreeElement x = elem; x != null; x = x.getParent()) {
                    if (match == false) {
                        // This is a linear scan over every stored element, pending ones included,
                        // once per level until a match is found.
                        for (Iterator iter = this.iterator(); iter.hasNext();) {
                            LinkedTreeElement y = (LinkedTreeElement) iter.next();

                            if (x.getEnd().equals(y.getStart())) {
                                match = true;

                                x.setParent(y);
                                elem.setParent(y);

                                break;
                            }
                        }
                    }

                    if (this.isRoot(x)) {
                        attach = true;
                        break;
                    }
                }
            }
        }

        return attach;
    }

    private void resortChildren(LinkedTreeElement elem) {
        /* Add the element to its parent's children, replacing the parent in the set */
        LinkedTreeElement sorted = elem.getParent();
        // The element must already have a parent. That parent is taken out while its children
        // change and is put back afterwards.
        this.sortedSet.remove(sorted);

        {
            // The children are replaced by a new sorted copy that includes the element.
            SortedList set = new SortedList(sorted.getChildren(), this.comparator);

            set.add(elem);

            /**
             * Reset the children.
             */
            sorted.setChildren(set);
        }

        this.sortedSet.add(sorted);
    }

    private void detachSubtree(LinkedTreeElement elem) {
        // Queue the current node for an eventual re-append into the tree when either
        // the appropriate children or parent events fit their designated nodes
        // within the hierarchy.
        this.list.add(elem);

        // This works depth first. Each child is marked, loses its parent, is repositioned and
        // queued, then removed from this node's children, so the collection must support iterator
        // removal.
        LinkedTreeElement elemc = elem;

        if (elemc.getChildren() != null) {
            for (Iterator iter = elemc.getChildren().iterator(); iter.hasNext();) {
                elem = (LinkedTreeElement) iter.next();

                this.sortedSet.remove(elem);

                elem.setMarked(true);
                elem.setParent((LinkedTreeElement) null);

                this.sortedSet.add(elem);

                this.detachSubtree(elem);
                iter.remove();
            }
        }
    }

    private Object getAt(int index) {
        return this.sortedSet.get(index);
    }

    public boolean contains(Object obj) {
        if (this.locate(obj) >= 0)
            return true;

        return false;
    }

    // Returns the index of the object in the sorted set, or -1 if it is not there
    private int locate(Object obj) {
        int index = 0;

        // Any negative insertion point is reduced to -1, so callers only test for a sign.
        index = Collections.binarySearch(this.sortedSet, obj, this.comparator);

        if (index < 0) {
            return -1;
        }

        return index;
    }

    public int size() {
        return this.sortedSet.size();
    }

    public boolean isEmpty() {
        return this.sortedSet.isEmpty();
    }

    public Iterator iterator() {
        return this.sortedSet.iterator();
    }

    public Object[] toArray() {
        return this.sortedSet.toArray();
    }

    public Object[] toArray(Object[] arr) {
        return this.sortedSet.toArray(arr);
    }

    public boolean addAll(Collection col) {
        boolean result = true;

        if (col == null)
            return false;

        for (Iterator iter = col.iterator(); iter.hasNext();) {
            // The result is true only if every add returned true.
            result &= this.add(iter.next());
        }

        return result;
    }

    public boolean removeAll(Collection col) {
        boolean result = true;

        if (col == null)
            return false;

        for (Iterator iter = col.iterator(); iter.hasNext();) {
            // The result is true only if every remove returned true.
            result &= this.remove(iter.next());
        }

        return result;
    }

    public boolean retainAll(Collection col) {
        boolean changed = false;

        for (Iterator iter = new ArrayList(this.sortedSet).iterator(); iter.hasNext();) {
            LinkedTreeElement elem = (LinkedTreeElement) iter.next();

            if (!col.contains(elem)) {
                this.remove(elem);
                changed = true;
            }
        }

        return changed;
    }

    public boolean containsAll(Collection col) {
        // This uses the list's own containsAll, which relies on equals rather than the binary
        // search in locate.
        return this.sortedSet.containsAll(col);
    }

    public void clear() {
        this.removeAll(new ArrayList(this.sortedSet));
    }

    /**
     * Finalizes this object instance.
     *
     * Note: The clear call erases all elements from the linked tree.
     */
    public void finalize() throws java.lang.Throwable {
        super.finalize();
        this.clear();
    }
}
