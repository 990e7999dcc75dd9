package IxreNex;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out pooled connections. The semaphore holds one permit per connection in the idle list,
 * and activeCount counts every connection that was created and not yet discarded.
 */
class ConnectionPool
{

  private String key = null;
  private final LinkedList<PooledConnection> idleList = new LinkedList<PooledConnection>();
  private int maxConnections = 0;
  private Semaphore semaphore = null;
  private long timeoutMs = 0L;
  private AtomicInteger idleCount = null;
  private AtomicInteger activeCount = null;
  private int acquireTimeout = 0;

  /**
   * Ctor
   */
  public ConnectionPool( String key, long timeoutMs, int maxConnections )
  {
    this.key = key;
    this.timeoutMs = timeoutMs;
    this.maxConnections = maxConnections;
    idleCount = new AtomicInteger(0);
    activeCount = new AtomicInteger(0);
    // Starts with no permits, since no connection is idle yet; permits are added only as
    // connections are returned.
    semaphore = new Semaphore(0, true);

    acquireTimeout = 1000;
  }

  /**
   * Returns the connection key for this pool.
   *
   * @return the connection key
   */
  public String getKey()
  {
    return this.key;
  }

  public PooledConnection acquire()
    throws SqlException
  {
    // see if we have an idle connection
    PooledConnection result = null;
    // A new connection is created without waiting only when nothing is idle and the limit is not
    // reached; otherwise it waits up to one second for an idle one.
    if (this.idleCount.get() == 0)
    {
      if (this.activeCount.get() < this.maxConnections)
      {
        result = createRef();
      }
    }

    if (result == null)
    {
      result = pollIdle(this.acquireTimeout);
    }

    // this may be an invalid connection, check before returning it
    if (result != null && result.isValid() == false)
    {
      discardRef(result);
      result = null;
    }

    if (result == null && this.activeCount.get() < this.maxConnections)
    {
      result = createRef();
    }

    // Returns null when nothing became idle within the wait and the limit is reached.
    return result;
  }

  public void release( PooledConnection conn )
  {
    offerIdle(conn, true);
  }

  /**
   * Closes a specific connection
   *
   * @param conn
   *          the connection which is to be closed
   */
  public void invalidate( PooledConnection conn )
  {
    discardRef(conn);
  }

  /**
   * Removes all idle connections that are invalid or whose lifetime has expired.
   */
  public void evictExpired()
  {
    // The loop is bounded by the idle count at entry, so connections put back during the pass are
    // not checked twice in the same pass.
    int limit = this.idleCount.get();
    for (int idx = 0; idx < limit; idx++)
    {
      if (this.idleCount.get() > 0)
      {
        PooledConnection c = null;
        try
        {
          // timeout after 1 msec
          c = pollIdle(1);
          if (c != null)
          {
            // valid and not expired?
            if (c.isValid() && c.getExpiry() >= System.currentTimeMillis())
            {
              // push to end
              offerIdle(c, false);
            }
            else
            {
              discardRef(c);
            }
          }
        }
        catch (Exception ex)
        {
          // ignored
        }
      }
    }
  }

  private void offerIdle( PooledConnection conn, boolean updateTimeouts )
  {
    final String host = conn.getHost();
    final String userId = conn.getUser();
    final String pw = conn.getPassword();

    // expiry time stamp, or -1 if the timeouts are not updated
    long nExpire = (updateTimeouts == true) ? System.currentTimeMillis()
                                                      + this.timeoutMs : -1;

    boolean bValid = conn.isValid();
    if (!bValid)
    {
      // invalid connection will not survive in the cache
      discardRef(conn);
      return;
    }

    conn.resetTimeouts();

    // update the expires time stamp
    conn.setExpiry(nExpire);

    // still same URL?
    bValid = false;
    try
    {
      // A connection whose host no longer resolves to a URL matching this pool's key is closed
      // instead of kept.
      String url = UrlResolver.resolve(host, null, null, null, false);
      bValid = StringUtil.matches(this.key, url, true);

    }
    catch (Exception e)
    {
      bValid = false;
    }

    if (!bValid)
    {
      // invalid connection will not survive in the cache
      discardRef(conn);
    }
    else
    {
      synchronized (idleList)
      {
        // User, password and host are set back after resetTimeouts, from the values read at entry.
        conn.setUser(userId);
        conn.setPassword(pw);
        conn.setHost(host);

        // push to end
        idleList.addLast(conn);
        // The count is raised and the permit released inside the same lock as the list change, so
        // a permit never exists without a listed connection.
        this.idleCount.incrementAndGet();

        // signal one more idle connection
        try
        {
          semaphore.release();
        }
        catch (Exception e)
        {
          throw new RuntimeException("[HttpUrlGroup] Failed to release semaphore, error: "
                                     + ExceptionUtil.getMessage(e), e);
        }
      }
    }
  }

  private PooledConnection pollIdle( int timeoutMillis )
  {
    PooledConnection result = null;

    // a timeout of 0 or less waits until a connection becomes idle
    final long endWait = timeoutMillis + System.currentTimeMillis();

    boolean acquired = false;
    // A positive timeout retries until the deadline; zero or less keeps waiting in 20 ms steps
    // with no limit, and an interruption also keeps waiting.
    while (timeoutMillis <= 0 || timeoutMillis > 0 && endWait > System.currentTimeMillis())
    {
      try
      {
        // wait for next possible connection
        if (timeoutMillis <= 0)
        {
          // timeout every 20 ms
          acquired = semaphore.tryAcquire(20, TimeUnit.MILLISECONDS);
        }
        else
        {
          // specific time
          acquired = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        if (acquired)
        {
          break;
        }
      }
      catch (InterruptedException ie)
      {
        ExceptionHandler.handle(ie);
      }
    }

    if (acquired)
    {
      // take the first connection from the list
      synchronized (idleList)
      {
        // Holding a permit guarantees at least one listed connection, so removeFirst does not find
        // the list empty.
        this.idleCount.decrementAndGet();
        result = this.idleList.removeFirst();
      }
    }

    return result;
  }

  /**
   * Closes a specific connection.
   *
   * @param conn
   *          the connection to be closed
   */
  private void discardRef( PooledConnection conn )
  {
    // Each discard lowers the active count by one, matching the increment made in createRef.
    this.activeCount.decrementAndGet();

    conn.close();
  }

  /**
   * Create a new connection.
   */
  private PooledConnection createRef()
  {
    // the limit is checked on the raised count, so callers that passed their check at the same
    // time cannot exceed it
    if (this.activeCount.incrementAndGet() > this.maxConnections)
    {
      this.activeCount.decrementAndGet();
      return null;
    }
    return new PooledConnection(this.getKey(), UrlResolver.defaultOptions());
  }
}
