/*
 * Adapts one holder object to many unrelated callback interfaces, so a single small class can
 * serve many callback sites. Each instance keeps a target and a kind number, both fixed at
 * construction. Every interface method casts the target to the type it needs and forwards the call
 * to a static helper. Methods that serve more than one site switch on kind to pick the helper,
 * while the rest ignore it. The class also works as a Predicate: it tests equality against the
 * target or inverts a target predicate, and it combines with other predicates through Predicates.
 */
package androidx.core.view.inputmethod;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.core.os.CancellationSignal;
import androidx.core.util.Predicate;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.fragment.app.SpecialEffectsController;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.impl.WorkDatabase;

import predicates.Predicates;

import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener;
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.crashlytics.internal.common.Utils;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.sessions.EventGDTLogger;
import com.google.firebase.sessions.SessionEvent;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.future.ThenCallback;
import com.koushikdutta.async.future.ThenFutureCallback;

import java.util.concurrent.CountDownLatch;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.tasks.TasksKt;

import org.json.JSONException;

/**
 * Only the interface method that matches how the instance was built should be called. Any other
 * method casts the target to a type it may not have and fails with ClassCastException.
 */
public final class CallbackDispatcher implements InputConnectionCompat.OnCommitContentListener, CancellationSignal.OnCancelListener, SupportSQLiteOpenHelper.Factory, Predicate, SynchronizationGuard.CriticalSection, AccessibilityViewCommand, CanvasCompat.CanvasOperation, Deferred.DeferredHandler, Continuation, Transformer, SimpleFuture.FutureCallbackInternal, ThenFutureCallback, OnCompleteListener {
    // Selects which wrapped callback this instance forwards to.
    public final int kind;
    /**
     * Receives every forwarded call. Its runtime type must match the cast used by the method and
     * kind in use, for example an EventStore for execute with kind 5.
     */
    public final Object target;

    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Ignores kind and wraps this predicate as the first operand of an AND CombinedPredicate.
     * Predicates.and rejects a null predicate2 with NullPointerException.
     */
    @Override
    public Predicate and(Predicate predicate2) {
        int i = this.kind;
        return Predicates.and(this, predicate2);
    }

    @Override
    public Object apply(Object obj) {
        return EventGDTLogger.a((EventGDTLogger) this.target, (SessionEvent) obj);
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return ((WorkDatabase.Companion) null).a((Context) this.target, configuration);
    }

    /**
     * Runs as a critical section. Kind 5 cleans up the event store, 6 loads client metrics and 7
     * passes the target to Uploader.c. Every other value treats the target as a WorkInitializer.
     */
    @Override
    public Object execute() {
        switch (this.kind) {
            case 5:
                return ((EventStore) this.target).cleanUp();
            case 6:
                return ((ClientHealthMetricsStore) this.target).loadClientMetrics();
            case 7:
                return Uploader.c((Uploader) this.target);
            default:
                return WorkInitializer.a((WorkInitializer) this.target);
        }
    }

    /**
     * Kind 12 treats the target as the native component proxy, and any other kind treats it as a
     * remote config listener, so the kind must match the target's class.
     */
    @Override
    public void handle(Provider provider) {
        switch (this.kind) {
            case 12:
                CrashlyticsNativeComponentDeferredProxy.b((CrashlyticsNativeComponentDeferredProxy) this.target, provider);
                return;
            default:
                RemoteConfigDeferredProxy.a((CrashlyticsRemoteConfigListener) this.target, provider);
                return;
        }
    }

    /**
     * Every kind yields the same inverting wrapper, a new CallbackDispatcher of kind 4 around this
     * instance.
     */
    @Override
    public Predicate negate() {
        switch (this.kind) {
            case 3:
                return Predicates.negate(this);
            default:
                return Predicates.negate(this);
        }
    }

    @Override
    public void onCancel() {
        SpecialEffectsController.Operation.a((SpecialEffectsController.Operation) this.target);
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts) {
        return InputConnectionCompat.a((View) this.target, contentInfo, flags, opts);
    }

    /**
     * Forwards the finished Task, together with the target CompletableDeferred, to the coroutine
     * helper.
     */
    @Override
    public void onComplete(Task task) {
        TasksKt.a((CompletableDeferred) this.target, task);
    }

    @Override
    public void onCompleted(Exception exc, Object obj, SimpleFuture.FutureCallsite futureCallsite) {
        SimpleFuture.g((FutureCallback) this.target, exc, obj, futureCallsite);
    }

    @Override
    public Predicate or(Predicate predicate2) {
        int i = this.kind;
        return Predicates.or(this, predicate2);
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments commandArguments) {
        return BottomSheetDragHandleView.a((BottomSheetDragHandleView) this.target, view, commandArguments);
    }

    @Override
    public void run(Canvas canvas) {
        switch (this.kind) {
            case 10:
                MaskableFrameLayout.b((MaskableFrameLayout) this.target, canvas);
                return;
            default:
                NavigationView.a((NavigationView) this.target, canvas);
                return;
        }
    }

    /**
     * Kind 3 compares with target.equals(obj), so the target must be non-null, which
     * Predicates.isEqualTo ensures. Other kinds return the inverse of the target predicate; for
     * example, negate(isEqualTo("a")).test("a") gives !true, which is false.
     */
    @Override
    public boolean test(Object obj) {
        switch (this.kind) {
            case 3:
                return Predicates.areEqual(this.target, obj);
            default:
                return Predicates.testNot((Predicate) this.target, obj);
        }
    }

    /**
     * Kind 14 forwards the task to the session reporting coordinator. Other kinds pass the task,
     * along with the target latch, to Utils.b.
     */
    @Override
    public Object then(Task task) {
        switch (this.kind) {
            case 14:
                return SessionReportingCoordinator.b((SessionReportingCoordinator) this.target, task);
            default:
                return Utils.b((CountDownLatch) this.target, task);
        }
    }

    /**
     * Ignores kind. It can throw JSONException out of the SimpleFuture helper it forwards to.
     */
    @Override
    public Future then(Object obj) throws JSONException {
        return SimpleFuture.d((ThenCallback) this.target, obj);
    }
}
