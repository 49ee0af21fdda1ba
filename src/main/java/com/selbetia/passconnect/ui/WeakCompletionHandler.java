package com.selbetia.passconnect.ui;

import com.selbetia.passconnect.api.PMSearchAccountResponse;
import com.selbetia.passconnect.api.callbacks.GetFavoriteAccountIdsCallback;
import com.selbetia.passconnect.api.callbacks.SearchAccountCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

import java.lang.ref.WeakReference;

/**
 * An API callback that holds its activity weakly: the result, wrapped in a PMResponse, reaches
 * completed() only while the activity is still there. R is the PMResponse of the call's payload:
 * the favorite account ids, or the accounts found by a search.
 */
public abstract class WeakCompletionHandler<R, A> implements GetFavoriteAccountIdsCallback, SearchAccountCallback {

    private final WeakReference<A> activity;

    public WeakCompletionHandler(A activity) {
        this.activity = new WeakReference<A>(activity);
    }

    protected abstract void completed(R result, A self);

    @Override
    public void onCompleted(String[] favoriteAccountIds, HttpStatusCode statusCode) {
        complete(favoriteAccountIds, statusCode);
    }

    @Override
    public void onCompleted(PMSearchAccountResponse response, HttpStatusCode statusCode) {
        complete(response.getResults(), statusCode);
    }

    @SuppressWarnings("unchecked")
    private void complete(Object payload, HttpStatusCode statusCode) {
        A self = activity.get();
        if (self != null) {
            completed((R) new PMResponse<Object>(statusCode, payload), self);
        }
    }
}
