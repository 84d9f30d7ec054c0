/*
 * Base for regular fragments that use the ActivityDelegate request mechanism, and the parent of
 * the notification screens through NotificationFragment. Its identifier, save-state and receiver
 * handling follow the same ActivityDelegate calls as JalvivexDialogFragment. It also requires the
 * host to be an AgentActionbarActivity. Pausing hides the keyboard and stops both progress
 * indicators before passing the receiver back. Subclasses override start, stop, error and
 * completed to react to their own request ids.
 */
package com.jalvivex.agent.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.os.Bundle;

import com.jalvivex.agent.activity.AgentActionbarActivity;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.framework.ui.ActivityDelegate;
import com.jalvivex.framework.ui.IServiceHelper;

public abstract class JalvivexFragment extends Fragment implements IServiceHelper {
    private long fragmentIdentifier;
    private BroadcastReceiver receiver = null;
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
        // Goes through getBaseActivity, so a host of the wrong type fails here on the first
        // resume.
        receiver = ActivityDelegate.onResume(this, getBaseActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause: it hides the keyboard and stops both the progress bar and the
        // mask progress on the host, then passes the receiver from onResume to ActivityDelegate.
        getBaseActivity().hideKeyboard();
        getBaseActivity().stopProgressBar();
        getBaseActivity().stopMaskProgress();
        ActivityDelegate.onPause(getBaseActivity(), receiver);
    }

    @Override
    public void start(long requestid) {}

    @Override
    public void stop(long requestid) {}

    @Override
    public void error(long requestid, Bundle bundle) {}

    @Override
    public void completed(long requestid, Bundle bundle) {}

    @Override
    public long getIdentifier() {
        return fragmentIdentifier;
    }

    /**
     * Final, so every subclass sends its requests to MyService with this fragment as the callback
     * target.
     */
    public final void StartRequest(long requestID, Bundle bundle) {
        ActivityDelegate.Request(getActivity(), this, requestID, bundle, MyService.class);
    }

    public final AgentActionbarActivity getBaseActivity() {
        // Final; a failed cast is thrown again with this fragment's toString in the message,
        // naming the fragment whose host is wrong.
        try {
            return (AgentActionbarActivity)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(toString() + " must be AgentActionbarActivity");
        }
    }
}
