/*
 * Runs posted Runnables one at a time, in order, on a dedicated looper thread. run prepares the
 * looper, builds the handler, sets the ready flag, notifies the object passed to the constructor,
 * and then loops. post wraps each Runnable in a message with what set to 0 for that handler.
 */
package com.prilano.sport.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {

    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;
    
    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    synchronized public boolean isReady() {
        return (_ready);
    }

    synchronized public void post(Runnable event) {
    	
    	// A post made before run has built the handler only logs an error, and the task is
    	// dropped.
    	if(_handler == null){
    		
    		DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
    		
    	}else{
    		
	        Message msg  = _handler.obtainMessage();
	        msg.what = 0;
	        msg.obj = event;
	        _handler.sendMessage(msg);
    	}
    }

    @Override
    public void run() {
        // Prepare the worker thread to run
        setName("MuPdfWorkerThread");
        
        Looper.prepare();
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Runnable event = (Runnable)msg.obj;
                        event.run();
                        break;
                }
            }
        };

        // Signal that the worker thread is running
        _ready = true;
        // The notify must hold the signal's monitor, which the waiting constructor releases while
        // it waits.
        synchronized (_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
