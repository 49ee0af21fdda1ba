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

/**
 * Runs each call on the delegate at once if there is one. Otherwise the call is queued and
 * replayed in order once the delegate arrives.
 */
public abstract class a<T extends LifecycleDelegate> {
    /**
     * Replays queued actions oldest first, then drops the queue. Later calls go straight to the
     * delegate because the field is now set.
     */
    private final f<T> d = new f<T>() {
        public void a(T delegate) {
            a.this.a = delegate;
            Iterator<a_2> pendingActionsIter = a.this.c.iterator();
            while (pendingActionsIter.hasNext()) {
                pendingActionsIter.next().a(a.this.a);
            }
            a.this.c = null;
        }
    };
    T a;
    LinkedList<a_2> c;
    Bundle b;

    /**
     * The int is a stage number that a(int) uses to discard queued work. The four queuing methods
     * below use 0, 1, 2 and 3.
     */
    private interface a_2 {
        void a(LifecycleDelegate lifecycleDelegate);

        int a();
    }

    /**
     * Drops actions from the tail while their stage is at or above the given one. Example: a queue
     * of stages 0,1,2,3 trimmed at 2 leaves 0,1.
     */
    private void a(int state) {
        while (!this.c.isEmpty() && this.c.getLast().a() >= state) {
            this.c.removeLast();
        }
    }

    private void a(Bundle bundle, a_2 action) {
        if (this.a != null) {
            action.a(this.a);
            return;
        }
        if (this.c == null) {
            this.c = new LinkedList<>();
        }
        this.c.add(action);
        if (bundle != null) {
            if (this.b == null) {
                // The bundle is cloned on first use, so later edits to the caller's bundle do not
                // change the kept state. Later bundles overwrite matching keys.
                this.b = (Bundle) bundle.clone();
            } else {
                this.b.putAll(bundle);
            }
        }
        // The delegate is requested on every queued call, not only the first.
        a(this.d);
    }

    public static void b(FrameLayout frame) {
        final Context activity = frame.getContext();
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        String message = GooglePlayServicesUtil.a(activity, errorCode);
        String action = GooglePlayServicesUtil.b(activity, errorCode);
        LinearLayout layout = new LinearLayout(frame.getContext());
        // 1 is vertical, and -2 below is wrap_content.
        layout.setOrientation(1);
        layout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frame.addView(layout);
        TextView textView = new TextView(frame.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(message);
        layout.addView(textView);
        if (action != null) {
            Button button = new Button(activity);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(action);
            layout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    GooglePlayServicesUtil.f(activity, errorCode);
                }
            });
        }
    }

    public View a(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        final LayoutInflater layoutInflater2 = layoutInflater;
        final ViewGroup viewGroup2 = viewGroup;
        final Bundle bundle2 = bundle;
        a(bundle, new a_2() {
            public void a(LifecycleDelegate delegate) {
                // Clears the placeholder before the delegate's view goes in.
                frameLayout.removeAllViews();
                frameLayout.addView(a.this.a.a(layoutInflater2, viewGroup2, bundle2));
            }

            public int a() {
                return 2;
            }
        });
        // There is still no delegate after queuing, so the frame shows a placeholder meanwhile.
        if (this.a == null) {
            a(frameLayout);
        }
        return frameLayout;
    }

    public T a() {
        return this.a;
    }

    public void a(final Activity activity, final Bundle bundle, final Bundle bundle2) {
        a(bundle2, new a_2() {
            public void a(LifecycleDelegate lifecycleDelegate) {
                a.this.a.a(activity, bundle, bundle2);
            }

            public int a() {
                return 0;
            }
        });
    }

    public void a(final Bundle bundle) {
        a(bundle, new a_2() {
            public void a(LifecycleDelegate delegate) {
                a.this.a.a(bundle);
            }

            public int a() {
                return 1;
            }
        });
    }

    protected void a(FrameLayout frame) {
        b(frame);
    }

    protected abstract void a(f<T> fVar);

    public void b() {
        a(null, new a_2() {
            public void a(LifecycleDelegate lifecycleDelegate) {
                a.this.a.b();
            }

            public int a() {
                return 3;
            }
        });
    }

    public void b(Bundle outState) {
        if (this.a != null) {
            this.a.b(outState);
        } else if (this.b != null) {
            outState.putAll(this.b);
        }
    }

    public void c() {
        if (this.a != null) {
            this.a.c();
        } else {
            // Drops a queued resume (stage 3), so the delegate does not resume while the host is paused.
            a(3);
        }
    }

    public void d() {
        if (this.a != null) {
            this.a.d();
        } else {
            a(2);
        }
    }

    public void e() {
        if (this.a != null) {
            this.a.e();
        } else {
            a(1);
        }
    }

    public void f() {
        if (this.a != null) {
            this.a.f();
        }
    }
}
