/*
 * Base for session worker threads, where each instance owns a daemon Thread that runs the instance
 * itself. run calls threadRunBegin and then calls threadLoop repeatedly while the volatile
 * continue flag is set, sleeping between calls that return false. A CTermException from threadLoop
 * clears the flag and is recorded. Any other Exception ends the run as a failure, and threadRunEnd
 * then reports it. The expected order is the constructor, then threadStart once, then threadEnd,
 * which clears the flag and waits a bounded time for the thread to finish.
 */
package taltalix.sessions;

import com.ixvodex.util.CStringFacilities;

import taltalix.common.CTermContext;
import taltalix.common.CTermException;
import taltalix.common.CTermObject;

public abstract class CTermSessThread extends CTermObject implements Runnable
{

  // Constants
  private static final long THREAD_DEF_SLEEP_TIME = 10; // Standard sleeping duration 0.01 s
  /**
   * threadEnd waits at most this long, so the thread may still be alive when threadEnd returns.
   */
  private static final long THREAD_JOIN_TIMEOUT = 5000; // Standard timeout for joining 5 s
  
  // Variables
  // pThreadContinue must be minimal cost and use by other threads. Use of "volatile" to avoid caching by individual threads
  private volatile boolean pThreadContinue = true; 
  
  // Sleep time during idle time
  private long pThreadSleepDuration = THREAD_DEF_SLEEP_TIME;
  
  // long that contains the date and time the thread has started to run loop
  private long pThreadStartRunning = 0;
  
  // Object threading the current object
  private Thread pThread;
   
  // This name appears as a prefixe in the thread name
  private String pName = null;

  protected Exception pStopException = null;

  private static final String THREAD_NAME_PREFIXE = "X3_CTermSessThread_";

  public CTermSessThread(String aName, CTermContext aContext) throws Exception
  {
    super(aContext);

    // The Thread is created but not started here. Daemon status keeps it from holding the JVM
    // open, and the nanoTime suffix gives different names to instances created with the same
    // aName.
    pThread = new Thread(this);
    pThread.setDaemon(true);
    pThread.setName(THREAD_NAME_PREFIXE + aName + '_'+System.nanoTime());
    pName = aName;
  }

  public CTermSessThread(String aName, CTermObject aObj) throws Exception
  {
    this(aName, aObj.getCtx());
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
  }
  
  /**
   * pThread is dereferenced by threadIsAlive, threadStop, logException and threadRunEnd, so this
   * should only be called once those will no longer run.
   */
  @Override
  public void clearReferences()
  {
    super.clearReferences();
    pThread = null;
    pStopException = null;
  }
  
  // Key method, that must be override in every implementation
  protected abstract boolean threadLoop() throws Exception;
  
  public Exception getStopException()
  {
    return pStopException;
  }
  
  // Good place to override if necessary
  public void threadRunEnd(boolean aOk)
  {
    // Failure is reported only when a log exists, and the session-terminal activity entry is
    // nested inside that same check.
    if (aOk == false)
    {
      if (getLog() != null)
      {
        String msg = "Error running thread[" + pName + "]-[" + pThread.getName() + "]";
        if (pStopException == null)
        {
          getLog().logErr(this, msg, "No exception"); 
        }
        else
        {
          getLog().logErr(this, msg, pStopException);
        }
        if (getCtx().getSessTerminal() != null)
        {
          getCtx().getSessTerminal().logActErr("ThrdError", pName + ";" + pThread.getName() + ";" + ((pStopException != null) ?pStopException.getMessage() : "No exception"), null);
        }
      }
    }
    
    toConsole("threadRunEnd [" + getClassName() + "]");
       
  }

  public void threadRunBegin() throws Exception
  {
    toConsole("threadRunBegin [" + getClassName() + "]");
  }

  public void threadStart() throws Exception
  {
    threadStart(THREAD_DEF_SLEEP_TIME, Thread.NORM_PRIORITY);
  }
  
  /**
   * The sleep time is in milliseconds. A Thread can be started only once, so a second call gets
   * IllegalThreadStateException, which is turned into CTermException. A priority outside
   * Thread.MIN_PRIORITY to MAX_PRIORITY makes setPriority throw IllegalArgumentException, which is
   * not converted.
   */
  public void threadStart(long aSleepTime, int aPriority) throws Exception
  {
    if (traceOn()) traceWrite(
    	  "Start session thread " + pName 
    + " - Sleep=" + aSleepTime + " ms"
    + " - Priority=" + aPriority
    );   

    try
    {
      threadSetSleepDuration(aSleepTime);
      pThread.setPriority(aPriority);
      pThread.start();
      if (getCtx() != null && getCtx().getSessTerminal() != null)
      {
        getCtx().getSessTerminal().logActInfo("ThrdStart", pName + ";" + "Sleep(" + aSleepTime + ");" + pThread.getName());
      }
    }
    catch (IllegalThreadStateException e)
    {
      throw new CTermException("Error starting terminal thread [IllegalThreadStateException]");
    }
  }
  
  /**
   * Clearing the flag makes the while loop in run exit after the current pass. Because wRanOk then
   * becomes true, the stored exception is available through getStopException but is not logged by
   * threadRunEnd.
   */
  public void handlerException(CTermException e)
  {
    threadStop();
    pStopException = e;
  }
  
  @Override
  public void run()
  {
    boolean wRanOk = false;
    // Before this point threadDuration reports 0.
    pThreadStartRunning = System.currentTimeMillis();
    try
    {
      // An exception here skips the loop entirely and reaches the outer catch, so threadRunEnd
      // receives false.
      threadRunBegin();
      while (threadContinue())
      {
        try
        {
          if (threadLoop())
          {   
            threadStop();
          }
          else
          {
            threadSleep();
          }
        }
        catch (CTermException e)
        {
          logException(e);
          handlerException(e);
        }
      }
      //
      // : No message, work is done
      //
      wRanOk = true;
    }
    catch (Exception e)
    {
      pStopException = e;
      logException(e); 
      threadStop();
    }

    threadRunEnd(wRanOk);
  }
  
  protected void logException(Exception e)
  {
    if (getCtx() != null && getCtx().getSessTerminal() != null)
    {
      getCtx().getSessTerminal().logActErr("ThrdErr", pName + ";" + pThread.getName(), e);
    }
    if (getLog() != null)
    {
      getLog().logLine(this, "TERMINAL MONITOR EXEPTION - SESSID=" + getSessionId(), e);
    }
    if (traceOn()) traceWrite("TERMINAL MONITOR EXEPTION - SESSID=" + getSessionId(), e);
  }
  
  /**
   * The trace is written only on the first change of the flag, but the ThrdStop activity is logged
   * on every call. Synchronization keeps two callers from both seeing the flag as still set.
   */
  protected synchronized void threadStop()
  {
    if (pThreadContinue)
    {
      if (traceOn()) traceWrite(
            "Stop session thread " + pName 
          + " - Elapsed time=" + threadDurationStr()
          );   
      pThreadContinue = false;
    }
    if (getCtx() != null && getCtx().getSessTerminal() != null)
    {
      getCtx().getSessTerminal().logActInfo("ThrdStop", pName + ";" + pThread.getName());
    }
  }

  public void threadEnd()
  {
    if (traceOn()) traceBeginStep("Close session thread [" + getClassName() + "]");
    // When threadLoop already returned true the flag is clear, so threadStop is not called a
    // second time from here.
    if (threadContinue()) threadStop();
    if (threadIsAlive()) threadJoin(THREAD_JOIN_TIMEOUT);
    if (traceOn()) traceEndStep();
  }

  public Thread thread()  { return pThread; }

  public String threadName()  { return pName; }
  
  public boolean threadIsAlive() { return pThread.isAlive(); }
  
  protected long threadStartTime() { return pThreadStartRunning; }
  
  protected long threadDuration()
  {
    return   (pThreadStartRunning != 0)
           ? System.currentTimeMillis() - pThreadStartRunning
           : 0;
  }

  protected String threadDurationStr()
  {
    return CStringFacilities.time2StringJJJHHMMSSmmm(threadDuration());
  }
  
  protected void threadSetSleepDuration(long aSleepDuration)
  {
    pThreadSleepDuration = aSleepDuration;
  }
  
  protected boolean threadContinue()
  {
    return pThreadContinue;
  }
  
  private void threadJoin(long aTimeOut)
  {
    if (traceOn()) traceWrite(
  		  "Wait for thread end"
  		+ " - Timeout=" + aTimeOut
  		);   
  		 
    try
    {
      // join returns after the timeout even if the thread is still running. An
      // InterruptedException is traced and not propagated, and the thread's interrupt status is
      // left cleared.
      if (threadIsAlive()) pThread.join(aTimeOut);
    }
    catch (InterruptedException e)
    {
      if (traceOn()) traceWrite("Thread Interrupted", e);
    }
  }
  
  private void threadSleep()
  {
    try
    {
      // An interrupt only cuts this sleep short and the loop carries on. A negative duration makes
      // sleep throw IllegalArgumentException, which is swallowed here as well.
      Thread.sleep(pThreadSleepDuration);
    }
    catch(Exception e)
	  {
      //
      //: Do nothing
      //
    }
  }
}
