/*
 * Collects metrics on one background looper thread, holds them in memory and in a database, and
 * uploads them to the server in batches. Callers set up the singleton with init and then call
 * recordEvent or upload. Those calls post messages that EventThreadHandler dispatches on the event
 * thread to processEvent and uploadEvents, so EventBuffer is used on that one thread after it is
 * constructed. EventBuffer keeps events in a list until the last database row has room or the
 * batch interval passes, and then writes them out. peek and deletePeekRows read and remove the
 * oldest batch around each server request. If a message cannot be posted, the thread is replaced
 * and the new thread goes on using the same buffer.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.core.AccountManager;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.MonitorFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventManager
{
  static final String TAG = EventManager.class.getSimpleName();

  /**
   * Monitor that init waits on and that EventThread.run notifies once its handler exists.
   */
  private static final Object LOCK = new Object();

  /**
   * Assigned only as the last step of init, after the wait for the event thread's handler has
   * ended.
   */
  private static EventManager instance = null;

  private Context context;
  private String threadName;
  private EventBuffer eventBuffer;
  private EventThread eventThread;
  private AccountManager accountInfoProvider;
  /**
   * Both stamps are written on the event thread by uploadEvents. They are volatile so that a read
   * on another thread sees the latest write.
   */
  private volatile long lastUploadSuccessTimeMillis;
  private volatile long lastUploadAttemptTimeMillis;

  public static boolean isInitialized()
  {
    if (null != instance)
      return true;

    return false;
  }


  /**
   * Fails with IllegalStateException until init has assigned the manager.
   */
  public static EventManager getInstance()
  {
    if (null == instance)
      throw new IllegalStateException("Metric manager not initialized yet.");
    return instance;
  }

  /**
   * Creates the manager and starts its event thread; later calls keep the first manager.
   */
  public static synchronized void init(final Context context)
  {
    // init is synchronized on the class, so two concurrent calls cannot both get past this check
    // and start two threads.
    if (null != instance)
      return;
    final EventManager manager = new EventManager();
    manager.context = context;
    manager.threadName = "EventThread";
    manager.accountInfoProvider = AccountManager.getInstance();
    // Ten events a row, ten rows a peek, and the buffer goes to the database within a batch
    // interval of its last flush.
    manager.eventBuffer = new EventBuffer(context, 10, 10, Config.batchIntervalMs);
    // LOCK is taken before the thread starts. The thread's notifyAll in run therefore cannot fire
    // until this thread has released LOCK inside wait. The while loop also absorbs spurious
    // wakeups.
    synchronized (LOCK)
    {
      manager.startEventThread();
      while (null == manager.eventThread.handler)
      {
        try
        {
          LOCK.wait();
        }
        catch (InterruptedException e)
        {
          Logger.logWithThread(TAG, "[event] interrupted while waiting for the thread.");
          // After an interrupt the wait ends early and the manager is still assigned below. The
          // handler may then be null, and sendEvent and upload treat that as a failed send.
          break;
        }
      }
    }
    instance = manager;
  }

  /**
   * Uploads the stored events on the event thread (message 2).
   */
  public void upload(final AcxServiceManager.AcxServerCallback<Void> callback)
  {
    final Message msg = new Message();
    msg.what = 2;
    msg.obj = callback;
    // A null handler short-circuits the check to false, so a missing handler and a rejected
    // message both lead to a thread restart. The callback travels as the message object and is
    // cast back in handleUploadCallback.
    restartIfFailed(null != eventThread.handler && eventThread.handler.sendMessage(msg));
  }

  /**
   * creates and starts a new event thread.
   */
  private void startEventThread()
  {
    Logger.logWithThread(TAG, new StringBuilder("[event] start thread: ").append(threadName).toString());
    eventThread = new EventThread(threadName, this);
    eventThread.start();
  }

  /**
   * restarts the event thread if sending a message failed.
   */
  private void restartIfFailed(final boolean status)
  {
    if (!status)
    {
      Logger.logWithThread(TAG, String.format("[event] WARNING, message failed, try to restart (state=%s).",
          eventThread.getState()));
      if (eventThread != null)
      {
        Logger.logWithThread(TAG, "[event] WARNING, stoping the thread.");
        // Quitting ends the old thread's loop. The new thread keeps using the shared event buffer,
        // so the replaced one leaves it open.
        eventThread.replaced = true;
        eventThread.quit();
      }
      // The replacement thread builds its handler asynchronously in run. The message whose send
      // failed is not posted again.
      startEventThread();
    }
  }

  /**
   * HANDLER: send
   */
  public synchronized void recordEvent(final Metric event)
  {
    // The method is synchronized on the manager, so two recordEvent callers never run the
    // send-and-restart step at the same time.
    Logger.logWithThread(TAG, "[event] record.");
    Preconditions.requireNonNull(event, "event");
    boolean status = eventThread.sendEvent(event);
    restartIfFailed(status);
  }

  /**
   * HANDLER: enqueue
   */
  private void processEvent(final Metric event)
  {
    // Called only from handleEvent, so, like the other EventBuffer calls after construction, it
    // runs on the event thread.
    Preconditions.assertNotNull(event, "event");
    eventBuffer.enqueue(event);
  }

  /**
   * read db, post to server, write log.
   */
  private void uploadEvents(final AcxServiceManager.AcxServerCallback<Void> listener)
  {
    // Each batch gets at most two tries. A first failure raises attemptCount to 2 and loops to
    // peek the same rows again, and a second failure breaks. A success resets the count to 1 for
    // the next batch.
    final int MAX_ATTEMPT_COUNT = 2;
    int attemptCount = 1;
    boolean isUploadSuccessful = false;

    // Repeats batch by batch until the peek comes back empty, the network is unsuitable, or one
    // batch fails twice.
    while (true)
    {
      boolean isNetworkConnected = false;

      // With rawDataFlag set, only Wi-Fi counts as usable; otherwise any connection does. In both
      // cases hasIpTraffic must also return true.
      if (MonitorFlags.rawDataFlag)
      {
        Logger.logWithThread(TAG, "[event] check WIFI connection.");
        isNetworkConnected = ConnectivityUtil.isWifiConnected(context);
      }
      else
      {
        Logger.logWithThread(TAG, "[event] check Mobile/WIFI connection.");
        isNetworkConnected = ConnectivityUtil.isConnected(context);
      }

      Logger.logWithThread(TAG, new StringBuilder("[event] network connection => ").append(isNetworkConnected).toString());

      boolean isNetworkNotAppropriate = !isNetworkConnected;

      if (isNetworkConnected)
      {
        boolean isIpTrafficAvailable = ConnectivityUtil.hasIpTraffic(context);
        Logger.logWithThread(TAG, new StringBuilder("[event] IP traffic => ").append(isIpTrafficAvailable).toString());

        if (!isIpTrafficAvailable)
          isNetworkNotAppropriate = true;
      }

      if (isNetworkNotAppropriate)
      {
        Logger.logWithThread(TAG, "[event] network not appropriate, abort.");
        break;
      }

      final JSONArray jArr = eventBuffer.peek();

      // This is the only exit that sets isUploadSuccessful. The listener therefore gets onSuccess
      // only when neither the database nor the buffer had anything left to send.
      if (jArr.length() <= 0)
      {
        Logger.logWithThread(TAG, "[event] no more data to upload, finish.");
        isUploadSuccessful = true;
        break;
      }

      // Stamped before the request, so the stamp moves even when the attempt fails.
      lastUploadAttemptTimeMillis = System.currentTimeMillis();

      // ----- upload to server

      final int appId = AcxServiceManager.getInstance().getAppId();
      final long userId = this.accountInfoProvider.getAccount().getUserId();
      final long deviceId = this.accountInfoProvider.getAccount().getDeviceId();
      final String token = this.accountInfoProvider.getAccount().getToken();

      boolean isSuccess = false;
      String result = "";
      // Number of JSON entries in this batch, as reported in the analytics event.
      int count = jArr.length();
      // Both stay 0 when the request throws, so the analytics event then reports zero bytes.
      int contentBytes = 0;
      int sentBytes = 0;

      long requestTimeInUtcMillis = System.currentTimeMillis();

      try
      {
        ApiResponse response = AnalyticsApi.postAnalyticsEvents(appId, userId, deviceId, token, jArr);

        if (response.isSuccess())
        {
          result = "success";
          isSuccess = true;
          Logger.logFormatted(TAG, "[event] OK response: success: %s", response.getBody());
        }
        else
        {
          // For example, a 500 status yields the result server_error_500.
          result = new StringBuilder("server_error_").append(response.getStatusCode()).toString();
          Logger.logFormatted(TAG, "[event] ERROR response: %d %s", response.getStatusCode(), response.getErrorBody());
        }

        contentBytes = response.getContentLength();
        sentBytes = response.getCompressedLength();
      }
      catch (JSONException jsonException)
      {
        result = "client_error_json";
        Logger.writeLog(TAG, "[event] JSON exception.");
      }
      catch (ApiException httpException)
      {
        result = "client_error_http";
        Logger.writeLog(TAG, "[event] HTTP exception.");
      }
      catch (IllegalArgumentException noAccount)
      {
        // Signed out: the request has no user id or token.
        result = "client_error_account";
        Logger.writeLog(TAG, "[event] no signed-in account.");
      }

      // Wall-clock milliseconds spent on the request, including requests that failed or threw.
      long durationInMillis = System.currentTimeMillis() - requestTimeInUtcMillis;

      // ------

      if (isSuccess)
      {
        Logger.logWithThread(TAG, "[event] upload success.");
        lastUploadSuccessTimeMillis = System.currentTimeMillis();
        // Removes what peek returned: the first maxPeekRows database rows, plus the buffered
        // events if peek appended them.
        eventBuffer.deletePeekRows();
        attemptCount = 1;
      }
      else
      {
        if (attemptCount >= MAX_ATTEMPT_COUNT)
        {
          Logger.logWithThread(TAG, String.format("[event] upload failed, failed > %d times, stop.", MAX_ATTEMPT_COUNT));
          break;
        }
        else
        {
          Logger.logWithThread(TAG, String.format("[event] upload failed, retry (#tried=%d)", attemptCount));
          ++attemptCount;
        }
      }

      // Reached after a success or a first failure, but not after any break. The last failed
      // attempt and the network aborts are therefore not recorded. recordEvent only posts a
      // message to this same thread, so the analytics event is buffered after uploadEvents returns
      // and is not in this loop's batches.
      this.recordUploadAnalytics(result, count, contentBytes, sentBytes, durationInMillis);
    }

    // Every exit other than an empty peek reports an HTTP_EXCEPTION error, including an abort for
    // lack of network.
    if (null != listener)
    {
      if (isUploadSuccessful)
      {
        listener.onSuccess(null);
      }
      else
      {
        AcxError error = new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION).build();
        listener.onError(error);
      }
    }
  }

  /**
   * caller: uploadEvents().
   */
  private void recordUploadAnalytics(String result, final int count, final int contentBytes, final int sentBytes,
                                     final long durationInMillis)
  {
    final String network = ConnectivityUtil.getActiveNetworkTypeName(context);

    if (this.isInitialized())
    {
      try
      {
        JSONObject content = new JSONObject();

        content.put(UploadAnalyticsEvent.NETWORK, network);
        content.put(UploadAnalyticsEvent.RESULT, result);
        // Each value is put as a string, numbers included, under the six keys that
        // UploadAnalyticsEvent.create checks.
        content.put(UploadAnalyticsEvent.COUNT, String.valueOf(count));
        content.put(UploadAnalyticsEvent.CONTENT_BYTES, String.valueOf(contentBytes));
        content.put(UploadAnalyticsEvent.SENT_BYTES, String.valueOf(sentBytes));
        content.put(UploadAnalyticsEvent.DURATION_MILLISECONDS, String.valueOf(durationInMillis));

        final UploadAnalyticsEvent event = UploadAnalyticsEvent.create(content);

        // Goes through recordEvent, so the event is posted as message 1 rather than added to the
        // buffer in the middle of the upload loop.
        EventManager.getInstance().recordEvent(event);

        Logger.logWithThread(TAG, new StringBuilder("[event] recorded event:").append(event.toString()).toString());
      }
      catch (JSONException e)
      {
        Logger.writeLog(TAG, new StringBuilder("[event] packaging JSON for analytics failed:").append(e.getMessage()).toString());
      }
    }
  }

  /**
   * caller: callback of FLUSH message.
   */
  private void flushBuffer()
  {
    // The result is ignored. An empty buffer makes flushToDatabase return false.
    this.eventBuffer.flushToDatabase();
  }

  /**
   * caller: callback of CLEAR message.
   */
  private void clearBuffer()
  {
    // Deletes the stored rows, the buffered events and the database itself.
    this.eventBuffer.clear();
  }

  /**
   * recordDeviceIdMigration: recording is turned off, only logs.
   */
  public void recordDeviceIdMigration(String tempDeviceId, long deviceId)
  {
    Logger.logWithThread(TAG, "[event,app] recording is off: recordDevicIdMigration.");
  }

  /**
   * Looper thread whose handler is created inside run. The handler field stays null until then,
   * and sendEvent and upload check for that.
   */
  private static class EventThread extends Thread
  {
    private final EventManager eventManager;
    /**
     * Volatile because run writes it on the event thread, while init, sendEvent and upload read it
     * from other threads.
     */
    private volatile EventThreadHandler handler;
    private boolean looperStarted = false;
    /**
     * Set when a new thread takes over the event buffer.
     */
    private volatile boolean replaced = false;

    public EventThread(final String name, final EventManager eventManager)
    {
      Preconditions.requireNonNull(name, "name");
      Preconditions.requireNonNull(eventManager, "eventManager");

      this.setName(name);
      this.eventManager = eventManager;
      Logger.logWithThread(EventManager.TAG, "[event] thread.construct()");
    }

    @Override
    public void run()
    {
      // start message pump loop.
      Looper.prepare();
      // Created after Looper.prepare so that the no-argument Handler constructor binds to this
      // thread's looper. Messages are then handled on this thread one at a time, in order.
      this.handler = new EventThreadHandler(eventManager);

      // The notifyAll must happen while LOCK is held. It wakes init, which waits until the handler
      // field is set.
      synchronized (EventManager.LOCK)
      {
        Logger.logWithThread(EventManager.TAG, "[event] thread.run() notifying.");
        EventManager.LOCK.notifyAll();
      }

      Logger.logWithThread(EventManager.TAG, String.format("[event] thread.run(): starting to loop. (ID=%d name=%s)", this.getId(),
          this.getName()));

      this.looperStarted = true;
      // Blocks until quit is called on this looper.
      Looper.loop();

      // Reached only after the looper quits. close() clears the database, so it runs only when no
      // new thread has taken the buffer over.
      if (!replaced)
        eventManager.eventBuffer.close();
    }

    public void quit()
    {
      Logger.logWithThread(EventManager.TAG, "[event] thread.quit()");

      // Looper.quit ends the loop without handling the messages still queued. If run has not
      // created the handler yet, nothing is stopped.
      if (this.handler != null && this.handler.getLooper() != null)
        this.handler.getLooper().quit();
    }

    /**
     * HANDLER: send
     */
    public boolean sendEvent(final Metric event)
    {
      Preconditions.requireNonNull(event, "event");

      // Returns false before run has built the handler, which makes recordEvent restart the
      // thread.
      if (this.handler == null)
      {
        Logger.logWithThread(EventManager.TAG, "[event] WARNING, handler is not constructed.");
        return false;
      }

      final Message msg = new Message();
      msg.what = 1; // event message
      msg.obj = event;

      // Handler.sendMessage returns false once the looper is quitting, and the caller treats that
      // as a failed send as well.
      return handler.sendMessage(msg);
    }
  }

  /**
   * Runs on the event thread and maps message codes to EventManager's private methods, so buffer
   * work happens one message at a time.
   */
  private static class EventThreadHandler extends Handler
  {
    private final EventManager eventManager;

    public EventThreadHandler(final EventManager eventManager)
    {
      this.eventManager = eventManager;
    }

    // message codes: 1 = event, 2 = upload, 3 = flush, 4 = clear.
    @Override
    public void handleMessage(final Message input)
    {
      final int what = input.what;

      switch (what)
      {
        case 1:
          this.handleEvent(input);
          break;

        case 2:
          this.handleUploadCallback(input);
          break;

        case 3:
          this.handleFlush(input);
          break;

        case 4:
          this.handleClear(input);
          break;

        default:
          Logger.logWithThread(EventManager.TAG, "[event] WARNING, EventManagerThreadHandler: unknown message.");
          break;
      }
    }

    /**
     * HANDLER: enqueue
     */
    private void handleEvent(final Message input)
    {
      // The cast relies on message 1 carrying a Metric, as sendEvent posts it.
      final Metric event = (Metric) input.obj;
      eventManager.processEvent(event);
    }

    /**
     * HANDLER: uploadMetrics
     */
    private void handleUploadCallback(final Message input)
    {
      @SuppressWarnings("unchecked")
      final AcxServiceManager.AcxServerCallback<Void> callback = (AcxServiceManager.AcxServerCallback<Void>) input.obj;
      // The callback may be null, and uploadEvents then skips the notification.
      eventManager.uploadEvents(callback);
    }

    /**
     * HANDLER: flushing data to database.
     */
    private void handleFlush(final Message input)
    {
      eventManager.flushBuffer();
    }

    /**
     * HANDLER: clearing buffered data.
     */
    private void handleClear(final Message input)
    {
      eventManager.clearBuffer();
    }
  }

  /**
   * Keeps recent events in a list and writes them into database rows of at most maxRowSize events,
   * filling up the last row before a new one is started. lastRowCount mirrors the event count of
   * the last row. It is re-read after each write or delete because enqueue sizes its flush from
   * it.
   */
  private static class EventBuffer
  {
    private List<Metric> events;
    private MetricDatabase database;
    private int maxRowSize;
    private int maxPeekRows;
    private long maxFlushIntervalMillis;

    /**
     * 0 means the next flush inserts a new row. This includes the case where the last row is
     * already full.
     */
    private int lastRowCount;
    /**
     * Reset by each flush and by clear. enqueue flushes once more than maxFlushIntervalMillis has
     * passed since this time.
     */
    private long lastFlushTimeMillis;
    /**
     * Buffered events that the last peek included.
     */
    private int peekedMemRows;

    EventBuffer(final Context context, final int maxRowSize, final int maxPeekRows, final long maxFlushIntervalMillis)
    {
      this.events = new ArrayList<Metric>();
      this.database = new MetricDatabase(context, "metrics", 1, new AesEncryptor(context));
      this.maxRowSize = maxRowSize;
      this.maxPeekRows = maxPeekRows;
      this.maxFlushIntervalMillis = maxFlushIntervalMillis;
      // Read from the database at construction, so the first enqueue knows how much room the last
      // row has.
      this.lastRowCount = getEventCountOfLastRow();
      this.lastFlushTimeMillis = System.currentTimeMillis();
    }

    /**
     * number of events in the last database row.
     * <p/>
     * called by: enqueue() (insert)
     * upload() (delete)
     * clear() (delete)
     */
    private int getEventCountOfLastRow()
    {
      int count = database.getEventCountOfLastRow();

      // Example with maxRowSize 10: a last row holding 10 events reports 0, so the next flush
      // inserts a new row instead of appending.
      if (count >= this.maxRowSize)
      {
        Logger.logWithThread(EventManager.TAG, "[event] getEventCountOfLastRow(): adjust to 0 to force insert row.");
        count = 0;// this forces the logic flow to insert new row instead of trying to append to the "last row".
      }

      return count;
    }

    /**
     * adds an event to the buffer and flushes it to the database when the
     * last row is full or the flush interval has passed.
     */
    public void enqueue(final Metric event)
    {
      this.events.add(event);
      // Room left in the last row. For example, lastRowCount 7 gives 3, so the third buffered
      // event triggers a flush that fills that row to 10.
      final int nextRowMaxCount = this.maxRowSize - this.lastRowCount;

      if (this.events.size() >= nextRowMaxCount)
      {
        Logger.logWithThread(EventManager.TAG, String.format("[event] buffer.enqueue(): count=%d (%d), flush.",
            this.events.size(), nextRowMaxCount));

        final boolean isFlushSuccessful = this.flushToDatabase();

        if (!isFlushSuccessful)
        {
          Logger.logWithThread(EventManager.TAG, "[event] buffer.enqueue(): flush failed, adjust buffer size.");

          // when flush is failed, clean the buffer oldest entry, which
          // is the first entry.
          while (this.events.size() > nextRowMaxCount)
          {
            this.events.remove(0);
            Logger.logWithThread(EventManager.TAG,
                String.format("[event] buffer.enqueue(): make space, drop first row. (%d/%d)", this.events.size(), nextRowMaxCount));
          }

          return;
        }
      }
      else
      {
        // Time-based flush for a row that is not yet full. Its result is ignored, so a failure
        // leaves the events buffered for the next try.
        final long timeDiffInMillis = System.currentTimeMillis() - this.lastFlushTimeMillis;

        if (this.maxFlushIntervalMillis < timeDiffInMillis)
        {
          Logger.logWithThread(
              EventManager.TAG,
              String.format("[event] buffer.enqueue(): count=%d, time=%ds (%ds), flush.", this.events.size(),
                  timeDiffInMillis / 1000, this.maxFlushIntervalMillis / 1000));

          this.flushToDatabase();
        }
        else
        {
          Logger.logWithThread(
              EventManager.TAG,
              String.format("[event] buffer.enqueue(): count=%d (%d) time=%ds (%ds)", this.events.size(), nextRowMaxCount,
                  timeDiffInMillis / 1000, this.maxFlushIntervalMillis / 1000));
        }
      }
    }

    /**
     * writes buffered events to the database; clears the buffer on success.
     */
    public boolean flushToDatabase()
    {
      // Re-read first so that the insert-or-append choice matches the database as it is now, not
      // the value enqueue used.
      this.lastRowCount = this.getEventCountOfLastRow();

      // Counts events, not rows, so an empty buffer reports a failure.
      int countFlushedRows = this.events.size();

      if (this.lastRowCount == 0)
      {
        final long rowId = this.database.insertMetrics(this.events);
        Logger.logWithThread(EventManager.TAG, String.format("[event] buffer.flushToDatabase(): inserted rowId=%d", rowId));
        // A negative row id means the insert failed.
        if (rowId < 0)
        {
          countFlushedRows = 0;
        }
      }
      else
      {
        final long countUpdatedRows = this.database.appendToLastRow(this.events);
        Logger.logWithThread(EventManager.TAG, String.format("[event] buffer.flushToDatabase(): updated #rows=%d.",
            countUpdatedRows));
        if (countUpdatedRows <= 0)
          countFlushedRows = 0;
      }

      this.lastFlushTimeMillis = System.currentTimeMillis();
      // Re-read again so the next enqueue sees the room left after this write.
      this.lastRowCount = getEventCountOfLastRow();// update lastRowCount.
      Logger.logWithThread(EventManager.TAG,
          String.format("[event] buffer.flushToDatabase(): flushed %d rows.(flushTime=%d, lastRow=%d)",
              countFlushedRows, lastFlushTimeMillis, lastRowCount));

      if (countFlushedRows > 0)
      {
        Logger.logWithThread(EventManager.TAG, "[event] buffer.flushToDatabase(): successful, clearing buffered data.");
        // The buffer is emptied only on success, so a failed write keeps its events for the next
        // flush.
        this.events.clear();
        return true;
      }
      else
      {
        Logger.logWithThread(EventManager.TAG, "[event] buffer.flushToDatabase(): failed, keeping buffered data.");
        return false;
      }
    }

    /**
     * reads the first database rows and, if they are not full, the buffered events.
     */
    public JSONArray peek()
    {
      JSONArray jArr = this.database.getFirstRows(maxPeekRows);

      int countDbRows = jArr.length();
      int countMemRows = 0;

      // the database did not fill the peek, so add the buffered events.
      if (jArr.length() < this.maxRowSize * this.maxPeekRows)
      {
        // With 10 events per row and 10 rows, the threshold is 100 entries. Below it the whole
        // buffer is appended, never only part of it.
        countMemRows = this.events.size();

        for (final Metric event : this.events)
        {
          try
          {
            jArr.put(event.toJson());
          }
          catch (final JSONException e)
          {
            // An event that fails to serialize is skipped, but it is still counted in
            // countMemRows, and deletePeekRows clears it together with the rest.
            Logger.logWithThread(EventManager.TAG, "[event] buffer.peek(): error in serializing raw data to JSON.");
          }
        }
      }

      Logger.logWithThread(EventManager.TAG, String.format("[event] buffer.peek(): #rows=%d (db=%d mem=%d).", jArr.length(),
          countDbRows, countMemRows));
      // Records whether this peek included the buffer, so deletePeekRows clears the buffer only in
      // that case. Both calls run inside one uploadEvents call on the event thread, so no enqueue
      // can happen between them.
      this.peekedMemRows = countMemRows;

      return jArr;
    }

    /**
     * called after a successful upload.
     * <p/>
     * if the peek included the buffered events, they are cleared as well.
     */
    public void deletePeekRows()
    {
      // Deletes as many rows as peek read, which matches the peek only while the first rows are
      // unchanged since then.
      int countDbRows = this.database.deleteFirstRows(this.maxPeekRows);
      int countMemRows = 0;

      // must update lastRowCount in memory.
      this.lastRowCount = this.getEventCountOfLastRow();

      if (this.peekedMemRows > 0)
      {
        countMemRows = this.events.size();
        this.events.clear();
      }

      Logger.logWithThread(EventManager.TAG, String.format("[event] buffer.deletePeekRows(): #rows=%d (db=%d mem=%d).", countDbRows
          + countMemRows, countDbRows, countMemRows));
    }

    /**
     * clear data.
     */
    public void clear()
    {
      Logger.logWithThread(EventManager.TAG, "[event] buffer.clear(): clear all buffered data.");
      this.database.deleteAllRows();
      this.events.clear();
      this.lastRowCount = this.getEventCountOfLastRow();// must update lastRowCount.
      this.lastFlushTimeMillis = System.currentTimeMillis();
      // The database itself is removed after its rows, and close depends on this to discard what
      // was stored.
      this.database.deleteDatabase();
    }

    /**
     * called after the event thread's loop ends.
     */
    public void close()
    {
      Logger.logWithThread(EventManager.TAG, "[event] buffer.close(): clear and close db.");
      // clear runs first, so the stored and buffered events are discarded when the event thread
      // ends.
      this.clear();
      this.database.close();
    }
  }
}
