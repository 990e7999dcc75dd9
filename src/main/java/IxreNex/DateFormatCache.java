package IxreNex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds cached date formats as an immutable singly linked list; new formats go to the front, so
 * the newest is found first.
 */
class DateFormatCache
{
  public class CacheNode
  {
    public final DateFormat format;
    public final CacheNode next;

    public CacheNode(final DateFormat format, final CacheNode next)
    {
      this.format = format;
      this.next = next;
    }
  }

  private volatile String[] m_patterns;
  private AtomicReference<CacheNode> m_head = new AtomicReference<CacheNode>();

  public DateFormatCache()
  {
    // empty ctor
  }

  /**
   * @return the head of the linked list or null
   */
  public CacheNode getHead()
  {
    return m_head.get();
  }

  /**
   * @param pattern
   *          the pattern to look for
   * @return format matching this pattern, or null
   */
  public DateFormat findFormatByPattern(final String pattern)
  {
    // Walks a snapshot of the list taken from the head at entry; nodes added during the walk are
    // not seen.
    DateFormat df;
    for (CacheNode curr = m_head.get(); curr != null; curr = curr.next)
    {
      df = curr.format;
      // Only SimpleDateFormat exposes a pattern, so other format types never match here.
      if (df instanceof SimpleDateFormat)
      {
        if (pattern.equals(((SimpleDateFormat) df).toPattern()))
        {
          return df;
        }
      }
    }

    return null;
  }

  /**
   * Returns the 4 default date formats of the locale (medium, short, long, full).
   *
   * @param locale
   *          the locale of the formats
   * @return the default formats
   */
  public ArrayList<DateFormat> getDefaultFormats(final Locale locale)
  {
    // Order is medium, short, long, full; callers that try formats in list order get medium first.
    final ArrayList<DateFormat> options = new ArrayList<DateFormat>(4);

    options.add(DateFormat.getDateInstance(DateFormat.MEDIUM, locale));
    options.add(DateFormat.getDateInstance(DateFormat.SHORT, locale));
    options.add(DateFormat.getDateInstance(DateFormat.LONG, locale));
    options.add(DateFormat.getDateInstance(DateFormat.FULL, locale));

    return options;
  }

  /**
   * return an array of potential date formats for relatively unstructured data
   */
  public String[] getDatePatterns()
  {
    // Unsynchronized first check; the array is only assigned once, inside the lock.
    if (m_patterns != null)
    {
      return m_patterns;
    }

    synchronized (this)
    {
      // double check
      if (m_patterns != null)
      {
        return m_patterns;
      }

      // The list holds a few repeated patterns, so a caller trying each in turn may try the same
      // one twice.
      m_patterns = new String[]
        { "yyyy-MM-dd", "yyyyMMdd", "MM/dd/yy", "MM/dd/yyyy", "MMM dd, yyyy", "MMM dd yyyy",
          "yyyy-MM-dd z", "yyyy/MM/dd", "yyyy/MM/dd z", "MM-dd-yy", "MM-dd-yyyy", "d-MMM-yy",
          "EEE, dd MMM yyyy", "EEE, dd MMM yy", "EEE, d MMM yyyy", "EEE, d MMM yy",
          "EEE dd MMM yyyy", "EEE, dd MMM yy", "EEE, dd MMM yyyy", "dd MMM yy",
          "dd MMM yyyy", "EEE MMM d", "dd.MM.yyyy" };
    }

    return m_patterns;
  }

  /**
   * Puts a format in front of the cached formats.
   *
   * @param df
   *          the format to add
   */
  public void addFormat(final DateFormat df)
  {
    // The lock keeps two concurrent adds from both reading the same head and losing one node.
    synchronized (this)
    {
      if (m_head.get() == null)
      {
        m_head.lazySet(new CacheNode(df, null));
      }
      else
      {
        m_head.lazySet(new CacheNode(df, m_head.get()));
      }
    }
  }
}
