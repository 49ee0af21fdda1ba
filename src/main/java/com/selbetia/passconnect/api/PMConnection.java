/*
 * Wraps an AsyncTask as a handle that callers can poll for completion, or cancel with interruption
 * of its running thread.
 */
package com.selbetia.passconnect.api;

import android.os.AsyncTask;

/** @exclude */
public final class PMConnection {

    private AsyncTask<?, ?, ?> mAsyncTask;

    protected PMConnection(AsyncTask<?, ?, ?> task){
        mAsyncTask = task;
    }
    
    public boolean isDone(){
        return mAsyncTask.getStatus() == AsyncTask.Status.FINISHED;
    }
    
    public void cancel(){
        mAsyncTask.cancel(true);
    }

}
