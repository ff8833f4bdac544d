/*
 * One-shot delay timer. reset starts a worker thread that polls until the delay has passed since
 * the latest reset. The worker then posts a message to a Handler, which calls timeIsUp. Calling
 * reset again before the delay ends only pushes the deadline back, and cancel makes the worker
 * stop without firing. The Handler binds to the looper of the thread that builds the Stopwatch, so
 * that thread needs a Looper, and timeIsUp runs there.
 */
package com.ixsatro.latest.utils;

import android.os.Handler;
import android.os.Message;

/**
 * 简单的thread计时器，主要用于延时<br>
 * 精度不高
 *
 */

public abstract class Stopwatch {

    /**
     * The deadline is mLastResetTime + mDelayMillisecond. With a delay of 500, a reset at t = 1000
     * and another at t = 1300, the timer fires near t = 1800.
     */
    private long mLastResetTime = 0;
    
    /** 延时时间（毫秒） */
    private long mDelayMillisecond = 0;
    
    private Thread mThread = null;
    
    private static final int TICKET_INTERVAL = 1;
    
    private Handler mHandler = null;
    
    
    public Stopwatch(long delayMinnisecond) {
    	mDelayMillisecond = delayMinnisecond;
    	mHandler = new EventHandler(this);
    }
    
    public synchronized void reset() {
    	mLastResetTime = System.currentTimeMillis();
    	// A worker is started only when none is running; otherwise the new reset time alone moves
    	// the deadline.
    	if (mThread == null) {
    		mThread = new Thread(new WorkRunnable());
    		mThread.start();
    	}
    }
    
    public synchronized void cancel() {
    	mThread = null;
    }
    
    private class WorkRunnable implements Runnable {

    	@Override
    	public void run() {
    		while (true) {
    			long lNow = System.currentTimeMillis();
    			// Polls roughly every millisecond, so precision depends on sleep granularity. The
    			// fields are read and cleared under the lock that reset and cancel hold; a worker
    			// that cancel dropped, or that a later reset replaced, ends without firing.
    			synchronized (Stopwatch.this) {
    				if (mThread == Thread.currentThread() && lNow - mLastResetTime >= mDelayMillisecond) {
    					Message msg = new Message();
    					msg.what = EventHandler.EVENT_TIME_IS_UP;
    					mHandler.sendMessage(msg);
    					// Clearing the reference lets the next reset start a fresh worker.
    					mThread = null;
    					break;
    				} else if (mThread != Thread.currentThread()) {
    					break;
    				}
    			}
    			try {
					Thread.sleep(TICKET_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
    		}
    	}
    };
    
    public abstract void timeIsUp();
    
    
    private static class EventHandler extends Handler {
        
    	private Stopwatch mStopwatch;
    	
    	public static final int EVENT_TIME_IS_UP = 1;
    	
    	/**
    	 * This constructor leaves mStopwatch null, which is the case handleMessage guards against.
    	 */
    	private EventHandler() {
    		
    	}
    	
    	public EventHandler(Stopwatch stopwatch) {
    		mStopwatch = stopwatch;
    	}
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
         
            switch (msg.what) {
                case EVENT_TIME_IS_UP:
                	if (mStopwatch != null) {
                		mStopwatch.timeIsUp();
                	}
                    break;

                default:
                    break;
            }
        }


    }


}
