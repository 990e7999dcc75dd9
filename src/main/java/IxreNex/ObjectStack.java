package IxreNex;

import java.util.ArrayDeque;

/** A last-in first-out stack of objects (push, pop, peek, isEmpty, clear). */
public class ObjectStack extends ArrayDeque<Object> {
}
