package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This abstract class is the base of the elements of a LinkedTreeSet.
 * Each element has a start and an end key, an optional parent and a
 * collection of children.
 *
 * Note: Subclasses provide the ordering through compareTo and the
 *       predecessor used to look up an element's parent.
 */
public abstract class LinkedTreeElement implements Comparable {
    /**
     * The start key of this element.
     */
    private EventNotifier start;

    /**
     * The end key of this element; null for the root.
     */
    private EventNotifier end;

    /**
     * The parent element, or null if there is none.
     */
    LinkedTreeElement parent;

    /**
     * This may be null when passed to the constructor. detachSubtree checks for null before
     * iterating.
     */
    private Collection children;

    /**
     * This is true while the element waits on the pending list, not linked to the root.
     */
    private boolean marked;

    /**
     * Creates an element with no keys, no parent and no children.
     */
    public LinkedTreeElement() {
        // A mutable list is needed because detachSubtree removes children through the iterator.
        this(null, null, null, new ArrayList(), false);
    }

    public LinkedTreeElement(EventNotifier start, EventNotifier end, LinkedTreeElement parent, Collection children, boolean marked) {
        this.start = start;
        this.end = end;
        this.parent = parent;
        this.children = children;
        this.marked = marked;
    }

    /**
     * findMatch uses the returned object as a search probe and overwrites its start.
     */
    public abstract LinkedTreeElement getPredecessor();

    public final EventNotifier getStart() {
        return this.start;
    }

    public final void setStart(EventNotifier start) {
        this.start = start;
    }

    public final EventNotifier getEnd() {
        return this.end;
    }

    public final LinkedTreeElement getParent() {
        return this.parent;
    }

    public final void setParent(LinkedTreeElement parent) {
        this.parent = parent;
    }

    public final Collection getChildren() {
        return this.children;
    }

    public final void setChildren(Collection set) {
        this.children = set;
    }

    public final void setMarked(boolean marked) {
        this.marked = marked;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    /**
     * Two elements are equal when compareTo reports them as equal.
     */
    public boolean equals(Object obj) {
        // Equality follows compareTo, which the sorted list's remove and indexOf rely on.
        if (compareTo(obj) == 0)
            return true;

        return false;
    }
}
