/*
 * Forwards lifecycle calls to a delegate of type T that arrives later through a callback, so a
 * host can pass its lifecycle on before the delegate exists. Each forwarding method goes through
 * runOrQueue, which either calls the delegate at once or appends a staged PendingAction and asks
 * the subclass, through the abstract a(f), to supply the delegate. When the listener receives the
 * delegate, the queue is replayed in order and then discarded. Later teardown-style calls trim
 * queued actions by stage, and state bundles given before delivery are merged into savedState.
 */
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class a<T extends LifecycleDelegate> {
    /**
     * Runs once the subclass delivers the delegate: it stores it, replays queued actions oldest
     * first, then nulls the queue so runOrQueue afterwards calls the delegate directly.
     */
    private final f<T> delegateCreatedListener = new f<T>() {
        public void a(T delegate) {
            a.this.delegate = delegate;
            Iterator<PendingAction> pendingActionsIter = a.this.pendingActions.iterator();
            while (pendingActionsIter.hasNext()) {
                pendingActionsIter.next().run(a.this.delegate);
            }
            a.this.pendingActions = null;
        }
    };
    /**
     * Null until the listener stores it; every forwarding method branches on this.
     */
    T delegate;
    LinkedList<PendingAction> pendingActions;
    /**
     * Union of each Bundle passed while the delegate was absent; a later key overwrites an earlier
     * one.
     */
    Bundle savedState;

    /**
     * The int is a stage number that dropPendingActionsFrom uses to discard queued work. The four
     * queuing methods below use 0, 1, 2 and 3.
     */
    private interface PendingAction {
        void run(LifecycleDelegate lifecycleDelegate);

        int getStage();
    }

    /**
     * Removes from the tail only and stops at the first action with a lower stage, so the
     * remaining order is kept. Example: stages [0, 1, 2, 3] with stage 2 remove the 3 and then the
     * 2, leaving [0, 1].
     */
    private void dropPendingActionsFrom(int stage) {
        while (!this.pendingActions.isEmpty() && this.pendingActions.getLast().getStage() >= stage) {
            this.pendingActions.removeLast();
        }
    }

    /**
     * The queue is created on first need, and the subclass's a(f) is called on every queued call,
     * not only the first.
     */
    private void runOrQueue(Bundle bundle, PendingAction action) {
        if (this.delegate != null) {
            action.run(this.delegate);
            return;
        }
        if (this.pendingActions == null) {
            this.pendingActions = new LinkedList<>();
        }
        this.pendingActions.add(action);
        if (bundle != null) {
            if (this.savedState == null) {
                // Cloned the first time so later putAll calls merge into a private copy rather
                // than into the caller's Bundle.
                this.savedState = (Bundle) bundle.clone();
            } else {
                this.savedState.putAll(bundle);
            }
        }
        a(this.delegateCreatedListener);
    }

    /**
     * Fills frame with a vertical layout holding a TextView with the text GooglePlayServicesUtil.a
     * gives for the current availability code; a button is added only when b returns non-null, and
     * clicking it passes the same code to f.
     */
    public static void b(FrameLayout frame) {
        final Context activity = frame.getContext();
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        String message = GooglePlayServicesUtil.a(activity, errorCode);
        String action = GooglePlayServicesUtil.b(activity, errorCode);
        LinearLayout layout = new LinearLayout(frame.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(layout);
        TextView textView = new TextView(frame.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(message);
        layout.addView(textView);
        if (action != null) {
            Button button = new Button(activity);
            button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            button.setText(action);
            layout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    GooglePlayServicesUtil.f(activity, errorCode);
                }
            });
        }
    }

    public View a(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        // Stage 2 action: clears the placeholder, removing any fallback views a(FrameLayout)
        // added, then inserts the delegate's view.
        runOrQueue(bundle, new PendingAction() {
            public void run(LifecycleDelegate delegate) {
                frameLayout.removeAllViews();
                frameLayout.addView(a.this.delegate.a(layoutInflater, viewGroup, bundle));
            }

            public int getStage() {
                return 2;
            }
        });
        // If the delegate already exists the action ran above and the frame holds its view, so
        // fallback content is only shown while waiting.
        if (this.delegate == null) {
            a(frameLayout);
        }
        return frameLayout;
    }

    /**
     * Null before delivery.
     */
    public T a() {
        return this.delegate;
    }

    public void a(final Activity activity, final Bundle bundle, final Bundle bundle2) {
        runOrQueue(bundle2, new PendingAction() {
            public void run(LifecycleDelegate lifecycleDelegate) {
                a.this.delegate.a(activity, bundle, bundle2);
            }

            public int getStage() {
                return 0;
            }
        });
    }

    public void a(final Bundle bundle) {
        runOrQueue(bundle, new PendingAction() {
            public void run(LifecycleDelegate delegate) {
                a.this.delegate.a(bundle);
            }

            public int getStage() {
                return 1;
            }
        });
    }

    /**
     * Overridable placeholder content; the default fills the frame via b.
     */
    protected void a(FrameLayout frame) {
        b(frame);
    }

    protected abstract void a(f<T> fVar);

    public void b() {
        runOrQueue(null, new PendingAction() {
            public void run(LifecycleDelegate lifecycleDelegate) {
                a.this.delegate.b();
            }

            public int getStage() {
                return 3;
            }
        });
    }

    /**
     * Without a delegate, returns the merged savedState so state given before delivery survives
     * another save; with neither, outState is left unchanged.
     */
    public void b(Bundle outState) {
        if (this.delegate != null) {
            this.delegate.b(outState);
        } else if (this.savedState != null) {
            outState.putAll(this.savedState);
        }
    }

    public void c() {
        if (this.delegate != null) {
            this.delegate.c();
        } else {
            // Drops a queued resume (stage 3), so the delegate does not resume while the host is paused.
            dropPendingActionsFrom(3);
        }
    }

    public void d() {
        if (this.delegate != null) {
            this.delegate.d();
        } else {
            dropPendingActionsFrom(2);
        }
    }

    public void e() {
        if (this.delegate != null) {
            this.delegate.e();
        } else {
            // Drops every queued action except the stage 0 one.
            dropPendingActionsFrom(1);
        }
    }

    /**
     * Only forwarded; unlike c, d and e it leaves the queue untouched.
     */
    public void f() {
        if (this.delegate != null) {
            this.delegate.f();
        }
    }
}
