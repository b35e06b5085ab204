/*
 * Base of every service here: it holds the shared callback types and the lifecycle hooks each
 * service implements, from onStartApp and onStart through onDestroy, plus onActivityResult.
 */
package com.meldano.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Base interface for services
 */
public interface IMLService
{
    // Callbacks
    interface Callback<T>
    {
        void done(T t);

        void fail(@Nullable Throwable e);
    }

    interface CallbackNoError<T>
    {
        void done(T t);
    }

    interface Callback2<T, T2>
    {
        void done(T t, T2 t2);

        void fail(@Nullable Throwable e);
    }

    /**
     * Ignores both outcomes, for calls whose result the caller does not need.
     */
    class EmptyCallback<T> implements Callback<T>
    {
        @Override
        public void done(T t)
        {

        }

        @Override
        public void fail(@Nullable Throwable e)
        {

        }
    }

    interface ISimpleCallback
    {
        void done();
    }

    // Service events
    void onStartApp(Application app);

    void onStart(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onStop(Context context);

    void onDestroy(Context context);

    /**
     * Returns a boolean, so a service can report whether it handled the given request code.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
