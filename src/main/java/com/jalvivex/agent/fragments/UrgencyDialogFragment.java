/*
 * Shows a page where an agent changes a client's urgency, or marks the client as returned with a
 * category and a written reason, and then sends that choice to the server. onAttach takes the host
 * activity as the listener, onCreate picks the starting selections from saved state, arguments or
 * the client, and onCreateView builds the urgency list and the hidden category panel. onResume
 * fills the list from the parameter store or starts a network load, and picking the return value
 * swaps the list for the category panel. Save validates the choice and starts the update request;
 * the task ids passed to StartRequest are the same ones matched in start, stop and completed. A
 * successful update writes the new urgency into the shared client object, pops the page and tells
 * the listener.
 */
package com.jalvivex.agent.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.StoreParameters;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.Parameter;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.common.Utils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class UrgencyDialogFragment extends JalvivexFragment {

    /**
     * Bundle keys; CURRENT_SELECTED_INDEX and CATEGORY_SELECTED_KEY are read both from the
     * creation arguments and from saved state, so each holds the same kind of value in both
     * bundles.
     */
    private static final String CATEGORY_LIST_KEY       = "CATEGORY_LIST_KEY";
    private static final String CHOICE_LIST_KEY         = "CHOICE_LIST_KEY";
    private static final String CATEGORY_SELECTED_KEY   = "CATEGORY_SELECTED_KEY";
    private static final String SHOW_DIALOG_AS_NORMAL   = "SHOW_DIALOG_AS_NORMAL";
    private static final String CURRENT_SELECTED_INDEX  = "CURRENT_SELECTED_INDEX";
    private static final String MESSAGE_TYPE_KEY        = "UrgencyDialogFragment.MESSAGE_TYPE_KEY";

    /**
     * Taken from the listener in onCreate; when it is null, onResume pops the page before anything
     * else runs. It is the listener's object, so a successful update edits it in place.
     */
    private Client.ClientInformation clientInformation;

    /**
     * With an N5 message type, a category argument equal to this value locks the spinner in
     * UpdateCategory. RETURN_TO_JALVIVEX is the urgency index that switches the page to the
     * category panel, relabels save and adds the category and reason checks.
     */
    public static final int CATEGORY_INVALID_NUMBER = 1;
    public static final int REASON_MUST_REQUIRED    = 7;
    public static final int RETURN_TO_JALVIVEX        = 8;
    /**
     * Wraps the category list itself, so clearing or refilling category and then notifying is
     * enough to refresh the spinner.
     */
    private ArrayAdapter<Parameter.SingleParameter>         spinnerAdapter = null;



    //for UI
    ListView listView;
    ProgressBar progressBar;
    TextView titleView;
    Spinner categorySpinner;
    EditText reason;
    View categoryHolder;

    //save select urgency
    int selectedValue =-1;

    //save select category - same for category
    int selectedCategory =-1;   //default

    //list and category list
    private Parameter.Parameters choice;
    private Parameter.Parameters category;

    /**
     * Read only from the arguments; the no-argument factory leaves it as MessageType.Null, so the
     * N5 lock never applies.
     */
    private MessageType messageType;



    /**
     * defSelectedVal preselects an urgency value and defReason preselects a category value.
     * Because the instance is retained, its fields survive a configuration change.
     */
    public static UrgencyDialogFragment newInstance(int defSelectedVal, int defReason,  MessageType messageType) {
        UrgencyDialogFragment retValue = new UrgencyDialogFragment();
        Bundle bundle = new Bundle(3);
        bundle.putInt(CURRENT_SELECTED_INDEX, defSelectedVal);
        bundle.putInt(CATEGORY_SELECTED_KEY, defReason);
        bundle.putInt(MESSAGE_TYPE_KEY, messageType.getCode());
        retValue.setArguments(bundle);
        retValue.setRetainInstance(true);
        return retValue;
    }

    /**
     * Without arguments, the urgency starts at the client's current index and the category starts
     * unset.
     */
    public static UrgencyDialogFragment newInstance() {
        UrgencyDialogFragment retValue = new UrgencyDialogFragment();
        retValue.setRetainInstance(true);
        return retValue;
    }


    //callback for parent activity
    /**
     * @detailed
     * This interface is the communication between this Fragment
     * and its parent activity
     */
    public static interface IUrgency  {
        //send update success
        void updateUrgencySuccess();

        /**
         * Called from onCreate, so the host activity must already be able to return the client at
         * that point.
         */
        Client.ClientInformation getCurrentClientInformation();
    }

    /**
     * Set in onAttach and cleared in onDetach; it is null outside that window.
     */
    IUrgency mListener;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mListener is set in onAttach, which runs before onCreate, so it is available here.
        clientInformation =  mListener.getCurrentClientInformation();

        // Saved state takes priority; arguments and client data only seed a fresh page.
        if (savedInstanceState != null){
            selectedValue   = savedInstanceState.getInt(CURRENT_SELECTED_INDEX, -1);
            choice          = savedInstanceState.getParcelable(CHOICE_LIST_KEY);
            category        = savedInstanceState.getParcelable(CATEGORY_LIST_KEY);
            selectedCategory  = savedInstanceState.getInt(CATEGORY_SELECTED_KEY, -1);
        }else{
            choice      = new Parameter.Parameters();
            category    = new Parameter.Parameters();

            //get current default index
            if (clientInformation != null){
                // The client's index is only a fallback; when arguments exist, the next lines
                // overwrite it. For example, arguments without CURRENT_SELECTED_INDEX give
                // Integer.MIN_VALUE, not the client's index.
                selectedValue = clientInformation.getUrgency_index();
            }


            selectedCategory  = Integer.MIN_VALUE;
            if (getArguments() != null){
                selectedValue = getArguments().getInt(CURRENT_SELECTED_INDEX, Integer.MIN_VALUE);
                selectedCategory = getArguments().getInt(CATEGORY_SELECTED_KEY, Integer.MIN_VALUE );    //default show category
            }
        }

        // Read on every creation, including restores, because messageType is not written to saved
        // state.
        if (getArguments() != null)
            messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
        else
            messageType = MessageType.Null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_SELECTED_INDEX, selectedValue);

        outState.putParcelable(CHOICE_LIST_KEY, choice);
        outState.putParcelable(CATEGORY_LIST_KEY, category);
        outState.putInt(CATEGORY_SELECTED_KEY, selectedCategory);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the categories from the store and maps selectedCategory to a spinner position. A
     * value not in the list, such as Integer.MIN_VALUE, gives index -1, which is raised to 0, so
     * the first category is chosen.
     */
    private void UpdateCategory(){
        category.clear();
        category.addAll(StoreParameters.getInstance(getActivity()).getCategoryList());
        int index = category.getIndexByValue(selectedCategory);
        index = index < 0 ? 0 : index;

        if (spinnerAdapter != null)
            spinnerAdapter.notifyDataSetChanged();

        if (categorySpinner != null) {
            // Only an empty list reaches this return (index 0 is not below size 0);
            // selectedCategory is then left unchanged.
            if (index < 0 || index >= category.size())
                return;

            categorySpinner.setSelection(index);
            // Reads the selection back so that selectedCategory always holds a value that is
            // really in the list. spinnerAdapter is not null here because onCreateView creates it
            // along with categorySpinner.
            Parameter.SingleParameter single = spinnerAdapter.getItem(index);
            selectedCategory = single.getIndex();

            // The lock checks the original argument rather than selectedCategory, so a restored or
            // changed selection does not lift it.
            if(MessageType.isN5(messageType) && getArguments() != null)
                if (getArguments().getInt(CATEGORY_SELECTED_KEY, -1) == CATEGORY_INVALID_NUMBER)
                    categorySpinner.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a client there is nothing to edit or report, and the analytics calls below would
        // need the client's id.
        if (clientInformation == null){
            getBaseActivity().Pop();
            return;
        }

        //send event for segment
        Analytics.with(getActivity())
                .screen(Constant.SEGMENT_CATEGORY, "Urgency_Update",
                new Properties(3).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                        .putValue("client_id", clientInformation.getUser_id())
                                .putValue("client_urgency", clientInformation.getUrgency_index()));


        //check the category holder
        if (!isCategoryShown()){
            //update the list
            if (StoreParameters.getInstance(getActivity()).isUrgencyNeedToRefresh()){
                //refresh the list
                choice.clear();
                // The list is cleared before the fetch, so with no network it stays empty until a
                // later resume.
                adapter.notifyDataSetChanged();

                if (getBaseActivity().checkNet())
                    StartRequest(TaskId.URGENCY_LIST_TASK, TaskId.getUrgencyList(getActivity()));
            }else{
                // The cached list is copied in on every resume so that it matches the store.
                choice.clear();
                choice.addAll(StoreParameters.getInstance(getActivity()).getUrgencyList());
                adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up once here and released in onDestroyView.
        View view = inflater.inflate(R.layout.fragment_urgency_dialog, container, false);
        listView = (ListView) view.findViewById(R.id.choice_listview_holder);
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_bar);
        categoryHolder = view.findViewById(R.id.category_choice_holder);

        //title view
        TextView titleView = (TextView) view.findViewById(R.id.urgency_title_holder);
        // Without a client onResume pops this page; the title stays empty until then.
        if (clientInformation != null)
            titleView.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());

        this.titleView = (TextView)view.findViewById(R.id.client_list_title);
        this.titleView.setText(R.string.urgency);

        reason   = (EditText)categoryHolder.findViewById(R.id.reason_input_holder);

        categorySpinner = (Spinner)categoryHolder.findViewById(R.id.category_holder);
        // Bound to the category list, which UpdateCategory fills later.
        spinnerAdapter =  new ArrayAdapter<Parameter.SingleParameter>(getActivity(), R.layout.layout_spinner_text,category);
        categorySpinner.setAdapter(spinnerAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Parameter.SingleParameter single = spinnerAdapter.getItem(position);
                // Stores the category's value, not its position, matching what UpdateCategory
                // looks up.
                selectedCategory = single.getIndex();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Lets the reason wrap over any number of lines instead of scrolling sideways.
        reason.setHorizontallyScrolling(false);
        reason.setMaxLines(Integer.MAX_VALUE);


        //set adapter for the listview
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //update selected index;
                Parameter.SingleParameter single = (Parameter.SingleParameter)adapter.getItem(position);
                if (single != null) {
                    selectedValue = single.getIndex();
                    adapter.notifyDataSetChanged();

                    // Only the return value switches panels; other values stay in the list view.
                    if (selectedValue == RETURN_TO_JALVIVEX) {
                        //show category
                        isCategoryShown();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs the action bar with cancel and save; UpdateTitle then labels save to match a
        // selection restored in onCreate.
        getBaseActivity().setCustomActionBar(R.layout.actionbar_update);

        //find view
        View  view = getBaseActivity().getActionBar().getCustomView();
        Button cancel = (Button) view.findViewById(R.id.bt_cancel_holder);
        Button save = (Button)view.findViewById(R.id.bt_save_holder);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //pop current page
                getBaseActivity().onBackPressed();
            }
        });

        UpdateTitle();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //call send update
                sendUpdate();
            }
        });

    }


    //send update to the index
    private void sendUpdate(){
        // The analytics event is sent before validation, so it is recorded even when a dialog
        // below then blocks the update.
        if (selectedValue != RETURN_TO_JALVIVEX) {
            //send segment here
            Analytics.with(getActivity())
                    .track("urgency_update",
                    new Properties(4).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientInformation.getUser_id())
                            .putValue("old_urgency", clientInformation.getUrgency_index())
                            .putValue("new_urgency", selectedValue));
        }else{
            //send segment here
            Analytics.with(getActivity())
                    .track("client_return",
                    new Properties(4).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientInformation.getUser_id())
                            .putValue("client_urgency", clientInformation.getUrgency_index())
                            .putValue("return_reason", selectedCategory));

        }

        // Integer.MIN_VALUE comes from arguments that did not name an urgency, or from an unset
        // category.
        if (selectedValue == Integer.MIN_VALUE){
            DialogFragment dialog = AlertDialogFragment.instance(getActivity(), R.string.no_opt_title, R.string.no_opt_msg, 0, R.string.OK, AlertDialogFragment.INVALID_ID);

            dialog.show(getFragmentManager(), null);
            return;
        }

        if (selectedValue == RETURN_TO_JALVIVEX){
            //it is not valid
            if (selectedCategory == Integer.MIN_VALUE){
                DialogFragment dialog = AlertDialogFragment.instance(getActivity(), R.string.no_opt_title, R.string.no_opt_msg, 0, R.string.OK, AlertDialogFragment.INVALID_ID);

                dialog.show(getFragmentManager(), null);
                return;
            }
            //check to see if has string
            if (Utils.isNullOrEmpty(reason.getText().toString().trim())){

                DialogFragment dialog = AlertDialogFragment.instance(getActivity(), R.string.reason_required_title, R.string.reason_requiced_msg, 0, R.string.OK, AlertDialogFragment.INVALID_ID);
                dialog.show(getFragmentManager(), null);
                return;
            }
        }

        // The category and reason are sent even for a plain urgency change; the reason is trimmed
        // here as well.
        StartRequest(TaskId.UPDATE_URGENCY_TASK, TaskId.getUpdateUrgency(getActivity(), clientInformation.getUser_id(), selectedValue, selectedCategory, reason.getText().toString().trim()));
    }


    /**
     * Any exception here is ignored, so if the action bar view is not available the label just
     * stays as it was.
     */
    private void UpdateTitle(){
        try{
            View view = getBaseActivity().getActionBar().getCustomView();
            if (view != null) {
                Button save = (Button) view.findViewById(R.id.bt_save_holder);
                if (selectedValue == RETURN_TO_JALVIVEX){
                    save.setText(R.string.return_txt);
                }else{
                    save.setText(R.string.apply);
                }
            }
        }catch(Exception e){

        }
    }

    //return is shown for UI
    boolean isCategoryShown(){
        // Returns true only when the return value is selected. Either way it relabels save,
        // toggles which panel is visible and sets the page title.
        boolean retValue = false;

        UpdateTitle();

        //update the UI
        if (selectedValue == RETURN_TO_JALVIVEX) {
            //send page
            Analytics.with(getActivity())
                    .screen(Constant.SEGMENT_CATEGORY, "Client_Return",
                    new Properties(3).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientInformation.getUser_id())
                            .putValue("client_urgency", clientInformation.getUrgency_index()));

            retValue = true;
            listView.setVisibility(View.GONE);
            categoryHolder.setVisibility(View.VISIBLE);

            //request category id
            if (StoreParameters.getInstance(getActivity()).isCategoryNeedToRefresh()) {
                if (getBaseActivity().checkNet())
                    StartRequest(TaskId.CATEGORY_LIST_TASK, TaskId.getCategory(getActivity()));
            } else {
                //look for the current category
                UpdateCategory();
            }

            if  (this.titleView != null)
                this.titleView.setText(getString(R.string.return_to_jalvivex_client));
        }else {
            listView.setVisibility(View.VISIBLE);   //show list
            categoryHolder.setVisibility(View.GONE);

            if  (this.titleView != null)
                this.titleView.setText(R.string.urgency);
        }

        return retValue;
    }

    @Override
    public void onPause() {
        // Hides the inline progress bar and the keyboard when the page leaves the foreground.
        progressBar.setVisibility(View.GONE);
        getBaseActivity().hideKeyboard();
        super.onPause();
    }

    @Override
    public void start(long requestTaskId) {
        // The update request covers the screen with a mask, while the list loads use the inline
        // progress bar; stop mirrors this choice.
        if (TaskId.UPDATE_URGENCY_TASK == requestTaskId)
            getBaseActivity().startMaskProgress();
        else
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop(long requestTaskId) {

        if (TaskId.UPDATE_URGENCY_TASK == requestTaskId)
            getBaseActivity().stopMaskProgress();
        else
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void error(long requestTaskId, Bundle resultData) {
        AlertDialogFragment.showError(getActivity(), getFragmentManager(), resultData);
    }

    @Override
    public void completed(long requestTaskId, Bundle resultData) {
        // Each successful list result is saved and committed to the store before the page's copy
        // is refreshed.
        if (TaskId.URGENCY_LIST_TASK == requestTaskId){
            SimpleResult<Parameter.Parameters, SimpleAPIError> data = new SimpleResult<Parameter.Parameters, SimpleAPIError>(resultData);
            if (data.isSuccess()){
                final Parameter.Parameters urgencyList = data.getSuccessObject();
                StoreParameters.getInstance(getActivity()).setUrgencyList(urgencyList);
                StoreParameters.getInstance(getActivity()).CommitUrgency();

                choice.clear();
                choice.addAll(urgencyList);
                adapter.notifyDataSetChanged();
            }else {
                AlertDialogFragment.showError(getActivity(), getFragmentManager(), data.getFailedObject());
            }
        }else
        if (TaskId.CATEGORY_LIST_TASK == requestTaskId){
            SimpleResult<Parameter.Parameters, SimpleAPIError> data = new SimpleResult<Parameter.Parameters, SimpleAPIError>(resultData);
            if (data.isSuccess()){
                final Parameter.Parameters categoryList = data.getSuccessObject();
                StoreParameters.getInstance(getActivity()).setCategoryList(categoryList);
                StoreParameters.getInstance(getActivity()).CommitCategory();
                UpdateCategory();
            }else {
                AlertDialogFragment.showError(getActivity(), getFragmentManager(), data.getFailedObject());
            }
        }else
        if (TaskId.UPDATE_URGENCY_TASK == requestTaskId){
            SimpleResult<Parameter.SingleParameter, SimpleAPIError> data = new SimpleResult<Parameter.SingleParameter, SimpleAPIError>(resultData);
            if (data.isSuccess()){

                Parameter.SingleParameter param = data.getSuccessObject();

                //set current index to (for update the UI)
                clientInformation.setUrgency_index(param.getIndex());
                clientInformation.setUrgency_name(param.getName());

                // mListener is copied first because onDetach sets the field to null, and Pop may
                // detach this fragment before the callback runs.
                final IUrgency listener = mListener; //temp
                getBaseActivity().Pop();
                listener.updateUrgencySuccess();


            }else {
                SimpleAPIError error = data.getFailedObject();
                // Response code -603 gets its own urgency dialog, and code 93 opens the
                // client-removed dialog with a listener bound to this client's id; any other error
                // uses the generic dialog.
                if (error.getResponseCode() == -603){
                    AlertDialogFragment.instance(getActivity(), R.string.urgency_603_title,
                            R.string.urgency_603_msg, 0, R.string.OK, AlertDialogFragment.INVALID_ID)
                            .show(getFragmentManager(), null);
                }else
                if (error.getResponseCode() == 93)
                {
                    AlertDialogFragment.showNotYourClientAnyMore(getActivity(), new AlertDialogFragment.onClientRemovedListener(getActivity(), clientInformation.getUser_id()));
                }else{
                    AlertDialogFragment.showError(getActivity(), getFragmentManager(), error);
                }
            }
        }

    }


    /**
     * @detailed
     * For the adapter to the listview
     *
     */
    private BaseAdapter adapter = new BaseAdapter() {
        // Counts and items come straight from choice, so every change to choice needs
        // notifyDataSetChanged.
        @Override
        public int getCount() {
            return choice.size();
        }

        @Override
        public Object getItem(int position) {
            return choice.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder =  null;
            // The holder is created and tagged only for new rows; recycled rows reuse the tag that
            // was set here.
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_single_choice, parent, false);

                vHolder = new ViewHolder();
                vHolder.titleView   = (TextView)   convertView.findViewById(R.id.title_holder);
                vHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radio_button_holder);
                //tag
                convertView.setTag(vHolder);
            }
            //fill in the ui content
            Parameter.SingleParameter singleParameter = (Parameter.SingleParameter)getItem(position);
            vHolder = (ViewHolder)convertView.getTag();
            vHolder.titleView.setText(singleParameter.getName());
            // The check compares the item's index value to selectedValue, not its position. For
            // example, if selectedValue is 8, only the row whose index is 8 is checked.
            vHolder.radioButton.setChecked(selectedValue == singleParameter.getIndex());
            return convertView;
        }
    };

    /**
     * viewholder for single choice
     */
    private static class ViewHolder{
        /**
         * These are cached once per inflated row to avoid repeated findViewById calls.
         */
        TextView    titleView;
        RadioButton radioButton;
    }

    @Override
    public void onDestroyView() {
        // Releases the views so the retained instance does not hold the old view tree after it is
        // destroyed.
        listView    = null;
        progressBar = null;
        categoryHolder = null;
        reason = null;
        categorySpinner = null;

        super.onDestroyView();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IUrgency, or this cast throws a ClassCastException.
        mListener = (IUrgency)activity;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

}
