/*
 * Base for dialog fragments that take part in the ActivityDelegate request mechanism. onCreate
 * gets an identifier from ActivityDelegate using the saved state, and onSaveInstanceState writes
 * it back so it can survive recreation. onResume gets a BroadcastReceiver that onPause hands back
 * to ActivityDelegate. The IServiceHelper callbacks are empty defaults for subclasses to override.
 * StartRequest sends a request with this fragment as the helper to MyService.
 */
package com.jalvivex.agent.fragments;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.os.Bundle;

import com.jalvivex.agent.activity.AgentActionbarActivity;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.framework.ui.ActivityDelegate;
import com.jalvivex.framework.ui.IServiceHelper;

public abstract class JalvivexDialogFragment extends DialogFragment implements IServiceHelper {
    private long fragmentIdentifier;
    private BroadcastReceiver receiver = null;
    /**
     * Set when the instance is created, from the runtime subclass name, so each subclass gets its
     * own tag.
     */
    protected final String FragmentTAG = getClass().getName();
    public String getFragmentTAG(){
        return FragmentTAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentIdentifier = ActivityDelegate.onCreate(savedInstanceState, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityDelegate.onSaveInstanceState(outState, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is only meaningful between onResume and onPause; it is null before the
        // first resume.
        receiver = ActivityDelegate.onResume(this, getActivity());
    }

    public AgentActionbarActivity getBaseActivity() {
        // Plain cast with no check: a host that is not an AgentActionbarActivity throws
        // ClassCastException here.
        return (AgentActionbarActivity)getActivity();
    }

    @Override
    public void onPause() {
        // Runs before super.onPause, the reverse of the order in JalvivexFragment.
        ActivityDelegate.onPause(getActivity(), receiver);
        super.onPause();
    }

    @Override
    public void start(long requestid) {}

    @Override
    public void stop(long requestid) {}

    @Override
    public void error(long requestid, Bundle bundle) {}

    @Override
    public void completed(long requestid, Bundle bundle) {}

    /**
     * The value assigned in onCreate, which ActivityDelegate uses to match request callbacks to
     * this fragment.
     */
    @Override
    public long getIdentifier() {
        return fragmentIdentifier;
    }

    public final void StartRequest(long requestID, Bundle bundle) {
        ActivityDelegate.Request(getActivity(), this, requestID, bundle, MyService.class);
    }
}
