/*
 * Shows a screen where the user types a note for a client and saves it as an update-action
 * request. newInstance packs the client information and selected index into the arguments,
 * onCreate reads them back, and onCreateView shows the client's name. onActivityCreated puts a
 * save button in the action bar that checks the note and starts the request; start, stop, error
 * and completed then drive the progress bar, the button state and the result. The hosting activity
 * must implement ActionFragment.IAction. The confirm field is shared by onResume,
 * onFragmentBackPressed and onPause and decides whether a back press is intercepted.
 */
package com.jalvivex.agent.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

@Deprecated
public class UpdateNotesFragment extends JalvivexFragment implements IFragmentback {

    /**
     * Argument keys that newInstance writes and onCreate reads, so the two must stay equal.
     */
    private static final String CLIENT_INFORMATION = "CLIENT_INFORMATION";
    private static final String SELECTED_INDEX = "SELECTED_INDEX";
    private Client.ClientInformation clientInformation = null;
    /**
     * Stays -1 when no arguments were given or the index key is missing.
     */
    private int selectedIndex = -1;
    /**
     * Set to the hosting activity in onAttach and cleared in onDetach.
     */
    ActionFragment.IAction mListener;
    /**
     * Selected index for which a note (the reason) must be entered.
     */
    public static final int REASON_REQUIRED = 8;

    /**
     * While non-null, onFragmentBackPressed returns false and lets the back press through.
     */
    AlertDialog confirm = null;

    public UpdateNotesFragment() {
    }

    public static UpdateNotesFragment newInstance(Client.ClientInformation clientInformation, int selectedIndex) {
        UpdateNotesFragment fragment = new UpdateNotesFragment();
        Bundle args = new Bundle();
        args.putParcelable(CLIENT_INFORMATION, clientInformation);
        args.putInt(SELECTED_INDEX, selectedIndex);
        fragment.setArguments(args);
        // Keeps this fragment instance across configuration changes instead of rebuilding it.
        fragment.setRetainInstance(true);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            clientInformation = getArguments().getParcelable(CLIENT_INFORMATION);
            selectedIndex = getArguments().getInt(SELECTED_INDEX, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_notes, container, false);
        TextView clientName = (TextView) view.findViewById(R.id.action_title_holder);
        if (clientInformation != null) {
            clientName.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clientInformation == null) {
            // With no client to show, this assigns a dialog that is never shown, so confirm is
            // non-null and a back press is not caught by the quit prompt while the fragment is
            // popped.
            confirm = new AlertDialog.Builder(getActivity()).create();
            getBaseActivity().Pop();
        } else {
            EditText noteInput = (EditText) getView().findViewById(R.id.note_input);
            noteInput.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Shows the soft keyboard for the note field that has just taken focus.
            mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // The first back press builds the quit prompt and consumes the event by returning true.
        // Choosing the negative button clears confirm so the next back press asks again. Choosing
        // the positive button pops the fragment.
        if (confirm == null) {
            confirm = UIHelper.confirmBeforeQuitActivity(getActivity(), R.string.quit_acitivity_title, Integer.MIN_VALUE, new UIHelper.OnAlertEventListener() {
                @Override
                public void onPositiveBtnClicked() {
                    getBaseActivity().Pop();
                }

                @Override
                public void onNegativeBtnClicked() {
                    confirm = null;
                }
            });
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getBaseActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_save_note);

            // Captured by the click listener below, so the note text is read at click time, not
            // now.
            EditText noteInput = (EditText) getView().findViewById(R.id.note_input);
            Button btnSaveNote = (Button) actionBar.getCustomView().findViewById(R.id.update_notes_btn_holder);

            btnSaveNote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getBaseActivity().hideKeyboard();
                    // Example: with selectedIndex 8 and an empty note, the alert is shown and no
                    // request is sent. Any other index accepts an empty note.
                    if (selectedIndex == REASON_REQUIRED && Utils.isNullOrEmpty(noteInput.getText().toString())) {
                        CommonAlert.showAlert(getActivity(), R.string.cancel_reason_required_title,
                                R.string.cancel_reason_required_msg);

                    } else if (getBaseActivity().checkNet()) {
                        btnSaveNote.setEnabled(false); // disable save button to prevent multiple calls.
                        // When checkNet returns false, this handler does nothing more and the
                        // button stays enabled.
                        StartRequest(TaskId.UPDATE_ACTION_TASK, TaskId.getUpdateAction(getActivity(), clientInformation.getUser_id(), selectedIndex, noteInput.getText().toString()));

                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Dismisses any open prompt and forgets it, so the next back press builds a fresh one.
        if (confirm != null) {
            if (confirm.isShowing())
                confirm.dismiss();
            confirm = null;
        }
        super.onPause();
    }

    @Override
    public void start(long requestid) {
        getBaseActivity().startProgressBar();
    }

    @Override
    public void stop(long requestid) {
        getBaseActivity().stopProgressBar();
        try {
            // Looks the button up again through the action bar. Any exception here is ignored, so
            // stop always finishes after stopping the progress bar.
            Button btnSaveNote = (Button) getBaseActivity().getActionBar().getCustomView().findViewById(R.id.update_notes_btn_holder);
            btnSaveNote.setEnabled(true); // enable back submit button.
        } catch (Exception e) {
        }

    }

    @Override
    public void error(long requestid, Bundle bundle) {
        // Receives the raw error bundle, while completed passes a parsed SimpleAPIError for a
        // failed result.
        AlertDialogFragment.showError(getActivity(), getFragmentManager(), bundle);
    }

    @Override
    public void completed(long requestid, Bundle bundle) {
        // This id must match the request id passed to StartRequest in the save handler; changing one
        // without the other drops the result.
        if (TaskId.UPDATE_ACTION_TASK == requestid) {
            // A successful update carries no payload, hence NullParcelable as the success type.
            SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(bundle);
            if (result.isSuccess()) {
                Toast.makeText(getActivity(), R.string.awesome, Toast.LENGTH_SHORT).show();
                // Passes the listener's own current client information, not this fragment's
                // clientInformation.
                mListener.updateActionSuccess(mListener.getCurrentClientInformation());

            } else {
                SimpleAPIError simpleAPIError = result.getFailedObject();
                AlertDialogFragment.showError(getActivity(), getFragmentManager(), simpleAPIError);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement IAction.
        mListener = (ActionFragment.IAction) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
        super.onDetach();
    }
}
