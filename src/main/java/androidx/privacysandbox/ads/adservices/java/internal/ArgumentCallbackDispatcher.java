/*
 * Works like CallbackDispatcher but binds a second value, argument, which is passed to the static
 * helper next to the target. The kind number chosen at construction picks the helper in methods
 * that serve several call sites, while attachCompleter and then ignore it. Both target and
 * argument are cast to the types the chosen helper needs. Each must therefore match the kind the
 * instance was built with, or the call fails with ClassCastException.
 */
package androidx.privacysandbox.ads.adservices.java.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.FailRecoverCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.future.ThenCallback;
import com.koushikdutta.async.future.ThenFutureCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.AsyncHttpServerResponseImpl;
import com.koushikdutta.async.http.server.AsyncHttpServerRouter;
import com.koushikdutta.async.parser.StringParser;

import java.io.InputStream;
import java.util.HashMap;

import kotlinx.coroutines.Deferred;

public final class ArgumentCallbackDispatcher implements CallbackToFutureAdapter.Resolver, SynchronizationGuard.CriticalSection, SimpleFuture.FutureCallbackInternal, CompletedCallback, ThenCallback {
    /**
     * Passed to the helper beside target. Its expected type depends on the method and kind, for
     * example an Iterable for execute with kind 1.
     */
    public final Object argument;
    // Selects which wrapped callback this instance forwards to.
    public final int kind;
    public final Object target;

    public ArgumentCallbackDispatcher(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return CoroutineAdapterKt.a((Deferred) this.target, this.argument, completer);
    }

    /**
     * Kind 1 passes the argument as an Iterable to Uploader.e. Any other kind casts it to a
     * HashMap for Uploader.h, so a mismatched kind fails at the cast.
     */
    @Override
    public Object execute() {
        switch (this.kind) {
            case 1:
                return Uploader.e((Uploader) this.target, (Iterable) this.argument);
            default:
                return Uploader.h((Uploader) this.target, (HashMap) this.argument);
        }
    }

    /**
     * Kind 5 hands the completion error, along with the input stream, to the response
     * implementation. Other kinds forward the error, along with an asset, to the router.
     */
    @Override
    public void onCompleted(Exception exc) {
        switch (this.kind) {
            case 5:
                AsyncHttpServerResponseImpl.h((AsyncHttpServerResponseImpl) this.target, (InputStream) this.argument, exc);
                return;
            default:
                AsyncHttpServerRouter.a((AsyncHttpServerResponse) this.target, (AsyncHttpServerRouter.Asset) this.argument, exc);
                return;
        }
    }

    /**
     * Kind 3 routes the result through the then-future callback, and any other kind routes it
     * through the fail-recover callback.
     */
    @Override
    public void onCompleted(Exception exc, Object obj, SimpleFuture.FutureCallsite futureCallsite) {
        switch (this.kind) {
            case 3:
                SimpleFuture.f((SimpleFuture) this.target, (ThenFutureCallback) this.argument, exc, obj, futureCallsite);
                return;
            default:
                SimpleFuture.c((SimpleFuture) this.target, (FailRecoverCallback) this.argument, exc, obj, futureCallsite);
                return;
        }
    }

    @Override
    public Object then(Object obj) {
        return StringParser.a((StringParser) this.target, (String) this.argument, (ByteBufferList) obj);
    }
}
