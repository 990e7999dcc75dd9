/*
 * Holds document metadata. There are five text properties, each kept in its own Sink and read and
 * written through get and set, plus a page count and a byte size. clone makes a copy at field
 * level.
 */
package IxreNex;

public class DocumentProperties implements Cloneable
{
  private Sink title = new Sink();
  private Sink author = new Sink();
  private Sink subject = new Sink();
  private Sink keywords = new Sink();
  private Sink application = new Sink();
  private int pageCount;
  private long byteSize;

  public DocumentProperties()
  {
  }

  public String getTitle()
  {
    return title.get();
  }

  public String getAuthor()
  {
    return author.get();
  }

  public String getSubject()
  {
    return subject.get();
  }

  public String getKeywords()
  {
    return keywords.get();
  }

  public String getApplication()
  {
    return application.get();
  }

  public int getPageCount()
  {
    return pageCount;
  }

  public long getByteSize()
  {
    return byteSize;
  }

  public void setTitle(String value)
  {
    title.set(value);
  }

  public void setAuthor(String value)
  {
    author.set(value);
  }

  public void setSubject(String value)
  {
    subject.set(value);
  }

  public void setKeywords(String value)
  {
    keywords.set(value);
  }

  public void setApplication(String value)
  {
    application.set(value);
  }

  public void setPageCount(int value)
  {
    pageCount = value;
  }

  public void setByteSize(long value)
  {
    byteSize = value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Object.clone copies field references, so the clone shares the same five Sink instances with
    // the original. The page count and byte size are copied by value.
    return super.clone();
  }
}
