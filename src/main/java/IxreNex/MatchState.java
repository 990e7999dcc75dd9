package IxreNex;

/**
 * One partial match of a segment list, for a document walked with advance(parent, node): the node
 * the state opened at (its start, which getCurrent gives), the child of start being tested (its
 * element, null until the walk moves into start), the index of the segment to match next, and
 * whether that segment may match deeper than the children of start (cascade).
 */
class MatchState {
    private PathNode start;
    private PathNode element;
    private int index;
    private boolean cascade;

    /**
     * Clearing element means a state reopened at a new start has no child under test until moveTo
     * runs.
     */
    public void setStart(PathNode start) {
        this.start = start;
        this.element = null;
    }

    public PathNode getCurrent() {
        return start;
    }

    public PathNode getElement() {
        return element;
    }

    /** The walk moved to this child of start. */
    public void moveTo(PathNode node) {
        element = node;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    /** Whether the segment matches the node, and the node lies under start (as a child unless cascade). */
    public boolean matches(PathNode node, SegmentMatcher segment) {
        if (!segment.matches(node)) {
            return false;
        }
        // Without cascade only the direct parent is checked, since the step then sets p to null;
        // with cascade every ancestor up to the root is. The walk begins at the parent, so start
        // itself never matches.
        for (PathNode p = node.getParent(); p != null; p = cascade ? p.getParent() : null) {
            if (p == start) {
                return true;
            }
        }
        return false;
    }
}
