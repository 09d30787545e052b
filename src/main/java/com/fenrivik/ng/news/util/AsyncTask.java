package com.fenrivik.ng.news.util;

/**
 * The settings screens' AsyncTask: the platform one, unchanged.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
