package IxreNex;

import java.util.Vector;

/**
 * Matches paths against a path pattern. A pattern is either empty or "/", an "@" expression, a single segment or a
 * list of "/" separated segments.
 */
class PathPatternMatcher {

  /**
   * A sink containing the match text.
   */
  private Sink sink = new Sink();

  /**
   * Matching mode (0 = "@" expression, 1 = single segment, 2 = segment list, 3 = match everything).
   */
  private int mode;

  /**
   * Handles matching individual segments.
   */
  private SegmentMatcher segment = new SegmentMatcher();

  /**
   * Contains the list of segments for the main pattern (e.g. "/json/a/").
   */
  private Vector<SegmentMatcher> segments = new Vector<SegmentMatcher>();

  /**
   * Current state collection of matching against the segment list.
   */
  private Vector<MatchState> states = new Vector<MatchState>();

  /**
   * Instantiates a path pattern matcher with automatic reset
   */
  public PathPatternMatcher() {
    reset();
  }

  /**
   * Resets the matcher to the uninitialized state
   */
  public void reset() {
    // Initialize mode.
    mode = 0;

    sink.clear();
    segment.reset();
    segments.clear();
    states.clear();
  }

  /**
   * Retrieves the match text that was incorporated into this expression
   * 
   * @return the match text from the sink
   */
  public String getText() {
    return sink.get();
  }

  /**
   * Parses the string pattern 'text' into this expression.
   * 
   * @param text to be parsed
   * @return 0 on success, otherwise the error code of the failing segment
   */
  public int parse(String text) {
    // Each parse starts from a clean state, so a failed parse leaves mode 0 with no segment
    // loaded.
    reset();

    // Handle the mode.
    Sink trimmed = new Sink();

    // Parse the mode text.
    trimmed.set(text);
    trimmed.trim();

    // The main path pattern is simply the text passed in.
    sink.set(text);

    int result = 0;

    // An empty or "/" pattern, after trimming, matches everything.
    if (trimmed.length() == 0 || trimmed.textEquals("/")) {
      mode = 3;
    } else if (trimmed.startsWith("@")) {
      result = segment.parse(text);

      if (result == 0) {
        mode = 0;
      }
    } else if (trimmed.startsWith("/")) {
      Sink cur = new Sink();

      // Parse the segments and iterate through each one.
      Tokenizer path = new Tokenizer();

      path.tokenize(text, "/");

      while (path.hasMoreTokens()) {
        cur.set(path.nextToken());
        cur.trim();
        // Handle multiple //.
        if (cur.length() > 0) {
          SegmentMatcher matcher = new SegmentMatcher();

          result = matcher.parse(cur.get());

          if (result != 0) {
            return result;
          }

          segments.add(matcher);
        }
      }

      if (result == 0) {
        // A pattern of slashes alone, such as "//", has no segment and matches everything as "/" does.
        mode = segments.size() == 0 ? 3 : 2;
      }
    } else {
      result = segment.parse(text);

      // A bare single segment cannot be recursive or a wildcard. Such a pattern is rejected with
      // code 1.
      if (segment.isRecursive() || segment.isWildcard()) {
        result = 1;
      }

      if (result == 0) {
        mode = 1;
      }
    }

    return result;
  }

  /**
   * Performs pattern-matching for the current path.
   * 
   * @param path is the current path to match
   * @return true if the path matches the configured pattern
   */
  public boolean matches(PathNode path) {
    if (mode == 3) {
      return true;
    } else if (mode == 0) {
      // Evaluate the segment expression.
      return segment.matchesAttribute(path);
    } else if (mode == 1) {
      // This checks the specific path.
      return segment.matches(path);
    } else if (mode == 2) {
      // Check each part of the expression.
      if (states.size() == 0) {
        // No state is open until advance() has been called with a null previous path.
        return false;
      }

      MatchState cur = states.lastElement();

      if (cur.getElement() == null) {
        if (cur.getIndex() >= segments.size()) {
          // This is a complete match.
          return true;
        }
      }
        // If element does match, then return true if all available elements were matched.
      else if (cur.matches(path, segments.get(cur.getIndex()))) {
        // This path has a match. Determine if it is the last matchable item.
        if (cur.getIndex() == (segments.size() - 1)) {
          // This is the last element, and we have a match.
          return true;
        }

        // Create a new state.
        MatchState s = new MatchState();

        // A partial match opens a state for the next segment, starting at this path. Only the last
        // segment's match returns true.
        s.setStart(path);

        // Indicate the index for the next item.
        s.setIndex(cur.getIndex() + 1);

        // Link cascade if not at the end.
        if (segments.size() > (cur.getIndex() + 1)) {
          s.setCascade(segments.get(cur.getIndex() + 1).getCascade());
        }

        states.add(s);
      }

      // Never return a match at this point.
      return false;
    }

    return false;
  }

  /**
   * Advances the state collection indexing, matching two successive paths.
   * 
   * @param previous path to position at
   * @param current path to match
   */
  public void advance(PathNode previous, PathNode current) {
    if (mode != 2) {
      return;
    }

    if (previous == null) {
      // If this is the first current record.
      states.clear();

      // Instantiate and immediately process.
      MatchState s = new MatchState();

      s.setStart(current);

      boolean opened = false;

      SegmentMatcher targetSegment = segments.get(0);

      // A recursive or wildcard first segment opens at index 0 without testing the path. Any other
      // first segment must match the path and opens at index 1.
      if (targetSegment.isRecursive() || targetSegment.isWildcard()) {
        // This always matches.
        opened = true;

        s.setIndex(0);
      } else {
        if (targetSegment.matches(current)) {
          opened = true;

          s.setIndex(1);
        }
      }

      if (segments.size() > 1) {
        s.setCascade(segments.get(1).getCascade());
      }

      if (opened) {
        states.add(s);
      }
    } else {
      // Scan the list, and attempt to match it to the previous entry. If it
      // matches, then remove the subsequent entries and set it to the current
      // path.
      for (int i = 0; i < states.size(); i++) {
        MatchState s = states.get(i);

        // The state positioned at the previous path moves to the current one, and every deeper
        // state is dropped.
        if (s.getCurrent() == previous) {
          s.moveTo(current);

          // Remove the items after index i.
          for (int j = states.size() - 1; j > i; j--) {
            states.removeElementAt(j);
          }
        }
      }
    }
  }
}
