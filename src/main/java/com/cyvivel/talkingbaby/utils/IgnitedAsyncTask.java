/*
 * Subclasses put their work in run, and doInBackground stores any exception from it in a field.
 * onPostExecute later reads that field to choose between onCompleted and onError. Progress values
 * published by the work reach onProgress together with the kept context.
 */
package com.cyvivel.talkingbaby.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask that keeps the context it reports to and routes the background result to onCompleted,
 * or a thrown exception to onError, both on the main thread.
 */
public abstract class IgnitedAsyncTask<ContextT extends Context, ParamsT, ProgressT, ResultT>
        extends AsyncTask<ParamsT, ProgressT, ResultT> {

    private ContextT context;
    private Exception error;

    public IgnitedAsyncTask(ContextT context) {
        this.context = context;
    }

    /**
     * With this constructor the context stays null, so every callback receives null as its
     * context.
     */
    public IgnitedAsyncTask() {
    }

    public ContextT getContext() {
        return context;
    }

    @Override
    protected final ResultT doInBackground(ParamsT... params) {
        try {
            return run(params);
        } catch (Exception e) {
            // The result is null here, so onPostExecute tests error rather than the result,
            // because run may also return null on success.
            error = e;
            return null;
        }
    }

    protected abstract ResultT run(ParamsT... params) throws Exception;

    @Override
    protected void onPostExecute(ResultT result) {
        if (error == null)
            onCompleted(context, result);
        else
            onError(context, error);
    }

    protected void onCompleted(ContextT context, ResultT result) {
    }

    protected void onError(ContextT context, Exception error) {
    }

    @Override
    protected void onProgressUpdate(ProgressT... values) {
        onProgress(context, values);
    }

    protected void onProgress(ContextT context, ProgressT... progress) {
    }
}
