package com.selbetia.passconnect.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.selbetia.passconnect.api.PMConnection;

/**
 * Headless fragment that every screen adds under the tag "worker_fragment". It is retained across
 * configuration changes, so an API callback that completes after a rotation reaches the activity
 * then current through getActivity(), and the screen's request in flight is kept with it.
 */
public class WorkerFragment extends Fragment {

    private PMConnection activeRequest;

    public static WorkerFragment newInstance() {
        return new WorkerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The request last set, while it is still running; null once it has finished or none was set.
     */
    public PMConnection getActiveRequest() {
        return activeRequest == null || activeRequest.isDone() ? null : activeRequest;
    }

    public void setActiveRequest(PMConnection request) {
        activeRequest = request;
    }
}
