/*
 * Shows a host activity's client list in a pull-to-refresh, load-more list with a sort spinner, a
 * title line and an empty-state view. The fragment holds no client data: ClientAdapter and the
 * spinner ask the host, cast to IClientListInterface in onAttach, for counts, rows and the current
 * sort, and pass row taps, contact actions, refresh, load-more and sort changes back to it. The
 * host is expected to call UpdateData after its data changes, which ends the list's loading
 * indicators, decides whether load-more stays enabled and rewrites the title. Removed clients are
 * handed over from a shared app-host store both on resume and through a local broadcast while
 * resumed, and screen, sort and refresh events are reported to Segment Analytics.
 */
package com.jalvivex.agent.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.activity.AgentActionbarActivity;
import com.jalvivex.agent.commons.Consistent;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.StoreParameters;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.Parameter;
import com.jalvivex.agent.widget.MyListView;
import com.jalvivex.agent.widget.PullToRefreshListView;
import com.jalvivex.agent.widget.UIFontsHelper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Implements PropertyChangeListener so the agent session can report notification count changes; it
 * subscribes in onResume and unsubscribes in onPause.
 */
public class ClientListFragment extends Fragment implements PropertyChangeListener {

    /**
     * Keeps no rows itself: count and items are read from the listener on every call, so
     * notifyDataSetChanged is enough after the host changes its data.
     */
    public static class ClientAdapter extends BaseAdapter
    {
        Activity activity;

        public ClientAdapter(Activity activity, IClientListInterface listener)
        {
            this.mListener = listener;
            this.activity = activity;
        }

        private Activity getActivity()
        {
            return activity;
        }

        private Resources getResources() {
            return activity.getResources();
        }

        @Override
        public int getCount() {
            return mListener.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mListener.getClientInfoByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so an id follows a position rather than a
            // particular client.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A cell is inflated only when there is no recycled view; the ViewHolder stored as its
            // tag saves the findViewById lookups on later reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_client_cell, parent, false);
                ViewHolder newHolder=new ViewHolder();
                setHolder(newHolder,convertView);
                convertView.setTag(newHolder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // A recycled cell still carries the click handlers of the row it showed before, so
            // these are cleared before this row's handlers are set.
            viewHolder.phone.setOnClickListener(null);
            viewHolder.email.setOnClickListener(null);
            viewHolder.update.setOnClickListener(null);
            viewHolder.typeNumber.setOnClickListener(null);
            viewHolder.mls.setOnLongClickListener(null);
            viewHolder.mls.setOnClickListener(null);

            // Pin visibility and the MLS label are reset to their defaults on every bind because a
            // recycled cell may have had them hidden for a row with no MLS number.
            viewHolder.mlsPin.setVisibility(View.VISIBLE);
            viewHolder.mlsText.setText(getResources().getString(R.string.mls));
            final Client.ClientInformation clientInformation = (Client.ClientInformation) getItem(position);

            viewHolder.clientName.setText(clientInformation.getFirst_name() + " " + clientInformation.getLast_name());
            viewHolder.clientName.setTypeface(UIFontsHelper.getRobotoMediumTypeface(getActivity()));
            // The address is split onto two lines at its first comma; see convertClientAddress.
            viewHolder.address.setText(ClientListFragment.convertClientAddress(clientInformation.getLead_address()));
            viewHolder.address.setTypeface(UIFontsHelper.getRobotoMediumTypeface(getActivity()));
            // With no MLS number the label is blanked and the pin hidden; INVISIBLE keeps the
            // pin's space, so the rest of the cell does not shift.
            if(Utils.isNullOrEmpty(clientInformation.getLead_mls_num()))
            {
                viewHolder.mlsText.setText("");
                viewHolder.mlsText.setTypeface(UIFontsHelper.getRobotoLightTypeface(getActivity()));
                viewHolder.mlsPin.setVisibility(View.INVISIBLE);
            }
            viewHolder.mls.setText(clientInformation.getLead_mls_num());
            viewHolder.mls.setTypeface(UIFontsHelper.getRobotoLightTypeface(getActivity()));
            // Price shows as "$" followed by the Utils.FormatNumber output, or as empty text when
            // the client has no price.
            viewHolder.housePrice.setText(Utils.isNullOrEmpty(clientInformation.getLead_price()) ? "" : "$" +  Utils.FormatNumber(clientInformation.getLead_price()));
            viewHolder.housePrice.setTypeface(UIFontsHelper.getRobotoMediumTypeface(getActivity()));
            viewHolder.typeNumber.setText(clientInformation.getUrgency_name());
            viewHolder.typeNumber.setTypeface(UIFontsHelper.getRobotoSlabTypeFace(getActivity()));
            viewHolder.update.setTypeface(UIFontsHelper.getRobotoLightTypeface(getActivity()));
            
            // FormatUrgency gives two resource ids for the urgency name: index 0 is a color
            // resource for the text and index 1 a drawable for the background.
            String urgencyName = clientInformation.getUrgency_name(); 
            int[] style  = UIHelper.FormatUrgency(urgencyName);		
            viewHolder.typeNumber.setTextColor(getResources().getColor(style[0]));
			viewHolder.typeNumber.setBackgroundResource(style[1]);

            // The handlers capture position and clientInformation from this call, so a recycled
            // cell needs new ones on every bind; that is why they are set here and not once at
            // inflation.
            viewHolder.typeNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.updateClientUrgency(position);
                }
            });
            viewHolder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.phone(clientInformation.getUser_id(), clientInformation.getMain_phone(), "main_phone", clientInformation.getUrgency_index());
                    }
                }
            });
            // Texting prefers the cell phone: when a cell number exists it is sent with type
            // "cellphone", otherwise the main phone is sent with type "main_phone".
            viewHolder.sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                    	String phone = clientInformation.getMain_phone();
                    	String type = "main_phone"; 
                    	if(!Utils.isNullOrEmpty(clientInformation.getCell_phone())){
                    		phone = clientInformation.getCell_phone();
                    		type = "cellphone";
                    	}
                        mListener.sms(clientInformation.getUser_id(), phone, type, clientInformation.getUrgency_index());
                    }
                }
            });
            viewHolder.email.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.email(clientInformation.getUser_id(), clientInformation.getEmail(), "email_address", clientInformation.getUrgency_index());
                    }
                }
            });
            // A long press copies the MLS number as shown in the cell to the clipboard; returning
            // true consumes the press so the plain click below does not also open the details, and
            // any exception is dropped without a toast.
            viewHolder.mls.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied", viewHolder.mls.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
            viewHolder.mls.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.enterClientDetails(position);

                }
            });
            viewHolder.update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.updateClientAction(position);
                }
            });
            // A tap anywhere else in the cell also opens the client details for this position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.enterClientDetails(position);
                }
            });
            return convertView;
        }

        /**
         * Host callbacks and data source; every adapter method reads through it, so it must be set
         * before the list asks for a count.
         */
        IClientListInterface mListener;
    }

    /**
     * Contract the host activity implements; onAttach casts the activity to it. getCount is the
     * number of clients loaded so far and getTotal the full count, and UpdateData keeps load-more
     * on while the total exceeds the count.
     */
    public interface IClientListInterface extends IUpdate {
        void Refresh();

        void LoadMore();
        void sortFilterIndex(int index);

        int getCount();

        int getTotal();

        /**
         * Returns the current sort value, which the spinner maps to a position with
         * getIndexByValue and compares with SingleParameter.getIndex.
         */
        int getSortFilterIndexValue();

        Client.ClientInformation getClientInfoByIndex(int index);

        void enterClientDetails(int index);
        /**
         * Receives the ids taken from the client-removal key; the broadcast receiver and onResume
         * both pass the store's result straight through without checking it.
         */
        void removeClients(ArrayList<String> removeClients);
    }

    /**
     * Per-row actions started from a cell; the type string names the contact field the value came
     * from ("main_phone", "cellphone" or "email_address") and urgency is the client's urgency
     * index.
     */
    public interface IUpdate {

        void updateClientAction(int index);

        void email(String userid, String email, String emailType, int urgency);

        void sms(String userid, String phone, String cellType, int urgency);

        void phone(String userId, String phone, String phoneType, int urgency);

        void updateClientUrgency(int index);

    }

    /**
     * Bundle key under which the title text is kept across state saves.
     */
    private static final String TITLE_MSG_KEY = "TITLE_MSG_KEY";
    private BaseAdapter listViewAdapter;
    Spinner spinner = null;
    MyListView listView = null;
    TextView titleText = null;
    View noClient = null;

    private ArrayAdapter<Parameter.SingleParameter> spinnerAdapter = null;

    /**
     * While resumed, a local broadcast signals that clients were removed; the id list stored under
     * the flag key in the app-host store is passed to the host, and any failure is logged rather
     * than thrown.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                // onResume reads the same key, which covers removals stored while this receiver
                // was unregistered.
                ArrayList<String> removeClients = (ArrayList<String>) Consistent.getInstance(context).getAppHost().remove("com.jalvivex.agent.commons.CLIENT_SHOULD_BE_REMOVE_FLAG_KEY");
                if(mListener != null)
                    mListener.removeClients(removeClients);
            }
            catch (Exception e)
            {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }
    };

    /**
     * Example: with the host on sort value 2 and the user picking the option whose index is 3, a
     * clientList_sort event records old 2 and new 3 with the shown and total counts, then
     * sortFilterIndex(3) is called; picking the current sort skips the event but still calls
     * sortFilterIndex.
     */
    AdapterView.OnItemSelectedListener spinnerOnSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
            if (index < spinnerAdapter.getCount()) {
                Parameter.SingleParameter selectSort = spinnerAdapter.getItem(index);
                if (selectSort != null) {
                	if(mListener.getSortFilterIndexValue() != selectSort.getIndex()){
                		Analytics.with(getActivity()).track("clientList_sort",
                                new Properties(5)
                                        .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                        .putValue("sort_type_old", mListener.getSortFilterIndexValue())
                        		.putValue("sort_type_new", selectSort.getIndex())
                        		.putValue("client_count_showing", mListener.getCount())
                        		.putValue("client_count_total", mListener.getTotal()));
                	}
                    mListener.sortFilterIndex(selectSort.getIndex());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * Removes itself before asking the host for more, so further scrolling does not fire LoadMore
     * again; UpdateData puts it back while the host still has more clients than it has loaded.
     */
    private MyListView.OnLoadingMoreListener loadingMoreListener = new MyListView.OnLoadingMoreListener() {

        @Override
        public void onLoadMore() {
            listView.setLoadingMoreListener(null);
            mListener.LoadMore();
        }
    };
    /**
     * Logs a list_scroll event with the sort and counts, and turns load-more off during the
     * refresh so a load-more request does not start alongside it; UpdateData decides again
     * afterwards.
     */
    private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Analytics.with(getActivity()).track("list_scroll",
                    new Properties(4)
                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("sort_type", mListener.getSortFilterIndexValue())
                            .putValue("client_count_showing", mListener.getCount())
                            .putValue("client_count_total", mListener.getTotal()));
            listView.setLoadingMoreListener(null);
            mListener.Refresh();
        }
    };
    /**
     * Taken from the launching intent in onCreate and only used as extra analytics properties in
     * onResume.
     */
    String messageId, source;
    MessageType messageType;

    /**
     * Set in onAttach and cleared in onDetach; most methods here use it without a null check, so
     * they assume the fragment is attached.
     */
    IClientListInterface mListener = null;

    /**
     * Only the session's NOTIFICATION_COUNT_CHANGED event is handled; it re-aligns the list for
     * the coach mark.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt != null) {
            String propName = evt.getPropertyName();
            if ("com.jalvivex.agent.JalvivexAgentSession.NOTIFICATION_COUNT_CHANGED".equals(propName)) {
                checkCoachMask();
            }
        }
    }

    /**
     * Retained instance: on a configuration change the same object and its fields, such as title
     * and the intent extras, survive while the views are rebuilt, which is why onDestroyView drops
     * view references and onCreateView builds a new adapter.
     */
    public static ClientListFragment newInstance() {
        ClientListFragment fragment = new ClientListFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ClientListFragment() {
    }


    /**
     * The title is restored from the bundle when the fragment is recreated from saved state, and
     * the launch intent's notification extras are kept for the screen event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString(TITLE_MSG_KEY);
        }

        // onAttach has already run, so mListener is the host here; onCreateView replaces this
        // adapter when the views are built.
        listViewAdapter = new ClientAdapter(getActivity(), mListener);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            messageId = intent.getStringExtra("com.jalvivex.agent.Notifications.MESSAGE_ID");
            source = intent.getStringExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
            // A missing type extra falls back to MessageType.Null's code, and onResume then leaves
            // notification_type out.
            messageType = MessageType.valueOfCode(intent.getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", MessageType.Null.getCode()));
        }
    }

    String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The spinner lists the stored sort options, and the title text shown is whatever title
        // holds, so the last title reappears after the views are rebuilt.
        View v = inflater.inflate(R.layout.fragment_client_list, container, false);
        spinner = (Spinner) v.findViewById(R.id.client_filter_holder);
        spinnerAdapter = new ArrayAdapter<Parameter.SingleParameter>(getActivity(), R.layout.layout_spinner_text, StoreParameters.getInstance(getActivity()).getSortOptionsFilter());
        spinner.setAdapter(spinnerAdapter);

        listView = (MyListView) v.findViewById(R.id.client_listview_holder);
        titleText = (TextView) v.findViewById(R.id.msg_title_holder);
        titleText.setText(title);

        listView.setLockScrollWhileRefreshing(true);
        // The fragment is retained, so after a rotation this view belongs to a new host: the
        // adapter is made again for it, not left on the old one.
        listViewAdapter = new ClientAdapter(getActivity(), mListener);
        listView.setAdapter(listViewAdapter);


        // Load-more is not attached here; UpdateData installs it when the host reports more
        // clients than are loaded.
        listView.setOnRefreshListener(refreshListener);
        noClient = v.findViewById(R.id.no_client_holder);
        return v;
    }

    /**
     * Moves the spinner to the option for a sort value; unlike UpdateSort it leaves the item
     * listener attached, so a changed selection can come back through spinnerOnSelected to
     * sortFilterIndex. A value with no option (-1) leaves the spinner as it is, and the spinner
     * must exist, since it is null after onDestroyView.
     */
    public void resetSort(int sort) {
        int index = StoreParameters.getInstance(getActivity()).getSortOptionsFilter().getIndexByValue(sort);
        if (index != -1)
            spinner.setSelection(index);
    }


    /**
     * UpdateData first syncs the list with the host; then the session listener starts, and the
     * pending removal list is handed over before the receiver is registered, so removals stored
     * while paused still reach the host.
     */
    @Override
    public void onResume() {
        super.onResume();
        Properties properties = new Properties(6)
                .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                .putValue("client_count_loaded", mListener.getCount())
                .putValue("sort_type", mListener.getSortFilterIndexValue());

        if (!Utils.isNullOrEmpty(messageId))
            properties.putValue("notification_id", messageId);
        if (!Utils.isNullOrEmpty(source))
            properties.putValue("notification_source", source);
        if (messageType != MessageType.Null)
            properties.putValue("notification_type", messageType.toString());

        // The screen event always carries agent id, loaded count and sort, plus notification id,
        // source and type only when the fragment was opened with them.
        Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "Client_List", properties);

        UpdateData();

        JalvivexAgentSession.getInstance().addPropertyChangeListener(this);
        if (getActivity() instanceof AgentActionbarActivity) {
            checkCoachMask();
            ((AgentActionbarActivity) getActivity()).onResumeNewHeader();
        }
        ArrayList<String> removeClients = (ArrayList<String>) Consistent.getInstance(getActivity()).getAppHost().remove("com.jalvivex.agent.commons.CLIENT_SHOULD_BE_REMOVE_FLAG_KEY");
        mListener.removeClients(removeClients);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivex.agent.Notifications.ACTION_CLIENT_IS_REMOVED");
        intentFilter.addCategory(getActivity().getPackageName());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * When the host activity shows a coach mark, the list is re-selected at its first visible row
     * with offset 0, which snaps that row to the top edge.
     */
    @SuppressLint("NewApi")
    private void checkCoachMask() {
        if (getActivity() instanceof AgentActionbarActivity && ((AgentActionbarActivity) getActivity()).showCoachMark()) {
            int firstPos = listView.getFirstVisiblePosition();
            listView.setSelectionFromTop(firstPos, 0);
        }
    }

    /**
     * Undoes onResume: the receiver and the session listener are removed so neither calls into the
     * fragment while it is paused; removals stored meanwhile are picked up by the next onResume.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        if (getActivity() instanceof AgentActionbarActivity) {
            ((AgentActionbarActivity) getActivity()).onPauseNewHeader();
        }
        super.onPause();
        JalvivexAgentSession.getInstance().removePropertyChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TITLE_MSG_KEY, title);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets a single space rather than an empty string and hides the empty-state view; it does
     * nothing before the views exist or after they are destroyed.
     */
    public void ClearTitle() {
        if (titleText != null) {
            title = " ";
            titleText.setText(title);
            noClient.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the spinner with the host's sort after the options may have changed; the item listener
     * is detached while the selection is set and reattached afterwards, so this selection is not
     * meant to reach sortFilterIndex.
     */
    public void UpdateSort() {
        if (spinnerAdapter != null)
            spinnerAdapter.notifyDataSetChanged();
        if (spinner != null) {
            spinner.setOnItemSelectedListener(null);
            int newIndex = mListener.getSortFilterIndexValue();
            int spinnerIndex = StoreParameters.getInstance(getActivity()).getSortOptionsFilter().getIndexByValue(newIndex);
            if (spinnerIndex != -1)
                spinner.setSelection(spinnerIndex);
            spinner.setOnItemSelectedListener(spinnerOnSelected);
        }

    }

    /**
     * Runs after the views exist: the spinner is set to the host's current sort before it gets its
     * listener, and the host header is created when the activity is an AgentActionbarActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int newIndex = mListener.getSortFilterIndexValue();
        int spinnerIndex = StoreParameters.getInstance(getActivity()).getSortOptionsFilter().getIndexByValue(newIndex);
        if (spinnerIndex != -1)
            spinner.setSelection(spinnerIndex);

        spinner.setOnItemSelectedListener(spinnerOnSelected);

        Activity activity = getActivity();
        if (activity instanceof AgentActionbarActivity) {
            ((AgentActionbarActivity) activity).onCreateNewHeader();
        }
    }

    /**
     * The adapter is replaced each time onCreateView runs, so a reference kept across a view
     * rebuild points to the old one.
     */
    public BaseAdapter getListViewAdapter() {
        return listViewAdapter;
    }

    /**
     * Example: total 45 and count 20 keeps load-more on and builds the title from
     * client_list_title with "20" and "45"; total 45 and count 45 turns load-more off; total 0
     * blanks the title and shows the empty-state view. The adapter is notified even when no views
     * exist.
     */
    public void UpdateData() {
        if (listView != null) {
            // Both loading indicators are ended first, whichever request led here.
            listView.onLoadMoreCompleted();
            if (listView.isRefreshing())
                listView.onRefreshComplete();
            if (mListener.getTotal() > mListener.getCount())
                listView.setLoadingMoreListener(loadingMoreListener);
            else
                listView.setLoadingMoreListener(null);
        }

        listViewAdapter.notifyDataSetChanged();

        if (titleText != null) {
            if (mListener.getTotal() == 0) {
                title = "";
                titleText.setText(title);
                noClient.setVisibility(View.VISIBLE);
            } else {
                title = getString(R.string.client_list_title, String.valueOf(mListener.getCount()), String.valueOf(mListener.getTotal()));
                titleText.setText(title);
                noClient.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Breaks an address at its first ", " only. Example: "12 Oak St, Springfield, IL" becomes "12
     * Oak St" and "Springfield, IL" on two lines; input that Utils.isNullOrEmpty accepts is
     * returned as it is.
     */
    public static String convertClientAddress(String sAddress) {
        if (!Utils.isNullOrEmpty(sAddress)) {
            return sAddress.replaceFirst(", ", "\n");
        }
        return sAddress;
    }

    /**
     * Looks up each child view of a layout_client_cell once for reuse through the ViewHolder;
     * phone, email and sms are kept as plain Views since only their clicks are used.
     */
    public static void setHolder(ViewHolder holder, View layout) {
        holder.clientName = (TextView) layout.findViewById(R.id.clientName);
        holder.address = (TextView) layout.findViewById(R.id.clientListAddress);
        holder.mls = (TextView) layout.findViewById(R.id.mlsCode);
        holder.mlsText = (TextView) layout.findViewById(R.id.mls);
        holder.mlsPin = (ImageView) layout.findViewById(R.id.jalvivex_pin);

        holder.housePrice = (TextView) layout.findViewById(R.id.clientListHousePrice);
        holder.phone = layout.findViewById(R.id.clientListPhone);
        holder.email = layout.findViewById(R.id.clientListEmail);
        holder.sms = layout.findViewById(R.id.clientListSms);
        
        holder.typeNumber = (TextView) layout.findViewById(R.id.clientListTypeNumber);
        holder.update = (Button) layout.findViewById(R.id.clientListBtnUpdate);
    }

    /**
     * Drops view references so the retained fragment does not keep the old view tree; the view
     * updates in UpdateData, ClearTitle and UpdateSort are then skipped until onCreateView runs
     * again.
     */
    @Override
    public void onDestroyView() {
        spinnerAdapter = null;
        spinner = null;
        listView = null;
        titleText = null;
        noClient = null;
        super.onDestroyView();
    }

    /**
     * The host activity must implement IClientListInterface; any other activity makes this cast
     * throw ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (IClientListInterface) activity;
    }

    /**
     * Cleared so the fragment does not refer to the old activity between detach and the next
     * attach.
     */
    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Child views of one list cell, stored as that cell's tag by getView.
     */
    final static class ViewHolder {
        TextView clientName;
        TextView address;
        TextView mls;
        TextView mlsText;
        ImageView mlsPin;

        TextView housePrice;
        View phone;
        View email;
        View sms;
        TextView typeNumber;
        Button update;
    }
}
