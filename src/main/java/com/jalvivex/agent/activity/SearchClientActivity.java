/*
 * Runs a client search screen. The search fragment reads and displays the shared clientList
 * through the ISearchClient callbacks, while typed text arriving through TextWatcher triggers
 * server searches whose results refill that list. Row actions push detail, urgency or update
 * fragments, and selectedIndex records which row the urgency and update flows act on; their
 * success callbacks then refresh whichever fragments are showing. Phone, SMS and email actions go
 * through relationship-check helpers inherited from the base class, and the
 * CHECK_RELATIONSHIP_TASK result handled in completed either opens the contact, drops the client
 * from the list, or shows an error. clientList, selectedIndex and currentText are saved and
 * restored across recreation.
 */
package com.jalvivex.agent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.fragments.ClientDetailFragment;
import com.jalvivex.agent.fragments.NotificationFragment;
import com.jalvivex.agent.fragments.SearchClientFragment;
import com.jalvivex.agent.fragments.UpdateFragment;
import com.jalvivex.agent.fragments.UrgencyDialogFragment;
import com.jalvivex.agent.model.Client.ClientInformation;
import com.jalvivex.agent.model.Client.ClientList;
import com.jalvivex.agent.model.RelationInfo;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

/**
 * The activity is its own TextWatcher, so whatever input is wired to it feeds onTextChanged, which
 * in turn drives searchClient.
 */
public class SearchClientActivity extends AgentActionbarActivity
        implements SearchClientFragment.ISearchClient,
                   UrgencyDialogFragment.IUrgency,
                   NotificationFragment.INotificationCallBack,
                   ClientDetailFragment.IClientDetail,
                   TextWatcher
{
    /**
     * Bundle key under which the client list is parceled in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String CLIENT_LIST_KEY = "SearchClientActivity.CLIENT_LIST_KEY";
    private static final String CURRENT_INPUT_TEXT_KEY = "SearchClientActivity.CURRENT_INPUT_TEXT_KEY";
    private static final String CURRENT_SELECTED_CLIENT_INDEX_KEY = "SearchClientActivity.CURRENT_SELECTED_CLIENT_INDEX_KEY";

    /**
     * A single instance refilled in place by completed with clear and addAll, so the object
     * returned by getClientList stays the same reference across searches.
     */
    private ClientList clientList;
    /**
     * Holds the value of the "NotificationManagerActivity" intent extra when one is present;
     * onBackPressed compares it against that same string to pick the back route.
     */
    private String    destTag;

    /**
     * -1 means no row is selected; set by updateClientUrgency and updateClientAction and
     * range-checked before every use.
     */
    private int selectedIndex;
    /**
     * Raw, untrimmed input kept only for state saving; it stays null on a fresh start until the
     * first text change.
     */
    private String currentText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().getStringExtra("NotificationManagerActivity") != null)
        {
            destTag = getIntent().getStringExtra("NotificationManagerActivity");
        }

        // Looked up by tag before attaching because fragments come back on their own after
        // recreation, and attaching unconditionally would stack a second search fragment.
        SearchClientFragment fragment = (SearchClientFragment)getFragmentManager()
                .findFragmentByTag(SearchClientFragment.class.getName());

        if(fragment == null)
        {
            AttachFragment(SearchClientFragment.newInstance(), SearchClientFragment.class.getName());
        }

        // A fresh start gets an empty list and no selection; a restore takes all three fields from
        // the bundle, with -1 and "" as defaults for the index and text.
        if(savedInstanceState == null)
        {
            clientList = new ClientList();
            selectedIndex = -1;
        }
        else
        {
            clientList = savedInstanceState.getParcelable(CLIENT_LIST_KEY);
            selectedIndex = savedInstanceState.getInt(CURRENT_SELECTED_CLIENT_INDEX_KEY, -1);
            currentText = savedInstanceState.getString(CURRENT_INPUT_TEXT_KEY, "");
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {

        // Saved before calling super so all three values go into the same bundle that onCreate
        // reads back.
        outState.putParcelable(CLIENT_LIST_KEY, clientList);
        outState.putString(CURRENT_INPUT_TEXT_KEY, currentText);
        outState.putInt(CURRENT_SELECTED_CLIENT_INDEX_KEY, selectedIndex);

        super.onSaveInstanceState(outState);
    }

    @Override public int getCount() {
        // Number of rows loaded locally, which can differ from getTotal, the server-reported count
        // copied in completed.
        return clientList.size();
    }

    @Override public int getTotal() {
        return clientList.getTotal();
    }

    @Override public void LoadMore() {

    }

    @Override public void Refresh() {

    }

    @Override public ClientInformation getClientInfoByIndex(int index) {
        return clientList.get(index);
    }

    @Override public int getSortFilterIndexValue() {
        return 0;
    }

    @Override public void sortFilterIndex(int indexValue) {

    }

    @Override public void enterClientDetails(int index) {
        // The detail fragment receives the row index, not a client object, so the index must stay
        // valid while the detail is showing.
        ClientDetailFragment f = ClientDetailFragment.newInstance(index, true);
        PushFragment(f, ClientDetailFragment.class.getName());
    }

    @Override public void removeClients(ArrayList<String> ids) {

    }

    @Override public void setClientList(ClientList clientList) {

    }

    @Override public ClientInformation getCurrentClientInformation() {

        ClientInformation info = null;
        // Returns null when nothing is selected or the index no longer fits the list, for example
        // selectedIndex 5 after a new search returned only 3 rows.
        if(clientList != null && selectedIndex >= 0 && selectedIndex < clientList.size())
        {
            info = clientList.get(selectedIndex);
        }

        return info;
    }

    @Override public void updateActionSuccess(ClientInformation info) {

        // The info argument is not used; the detail fragment, if open, refreshes itself through
        // afterUpdateAction.
        ClientDetailFragment fragment = (ClientDetailFragment)getFragmentManager()
                                            .findFragmentByTag(ClientDetailFragment.class.getName());

        if(fragment != null)
        {
            fragment.afterUpdateAction();
        }
    }

    @Override public void updateUrgencySuccess()
    {
        ClientInformation info = getCurrentClientInformation();
        // A client whose urgency became URGENCY_RETURN_TO_JALVIVEX is taken out of this list, the
        // pending notification count is re-requested, and the total drops with it; any other
        // urgency only refreshes the open fragments.
        if(info != null && info.getUrgency_index() == HomeActivity.URGENCY_RETURN_TO_JALVIVEX && selectedIndex >= 0 && selectedIndex < clientList.size())
        {
            //update pending notification.
            Request(TaskId.PENDING_NOTIFICATIONS_COUNT_TASK, TaskId.getPendingNotificationCount(this), MyService.class);

            //need update the list data.
            clientList.remove(selectedIndex);

            // Clamped at zero: a total of 1 becomes 0, and a total of 0 would become -1 and is
            // reset to 0.
            int total = clientList.getTotal() - 1;
            if(total < 0)
            {
                total = 0;
            }

            clientList.setTotal(total);

            SearchClientFragment fragment
                    = (SearchClientFragment)getFragmentManager().findFragmentByTag(SearchClientFragment.class.getName());
            if(fragment != null)
            {
                fragment.UpdateData();
            }

            // Called after the removal, since selectedIndex now points at whichever row moved into
            // the removed slot.
            this.popToRoot();
        }
        else
        {
            // No row removed: each of the list, detail and update fragments is refreshed only if
            // it is currently attached.
            SearchClientFragment fragment
                    = (SearchClientFragment)getFragmentManager().findFragmentByTag(SearchClientFragment.class.getName());
            if(fragment != null)
            {
                fragment.UpdateData();
            }

            ClientDetailFragment detailFragment = (ClientDetailFragment)getFragmentManager().findFragmentByTag(ClientDetailFragment.class.getName());
            if(detailFragment != null)
            {
                detailFragment.UpdateUrgency();
            }

            UpdateFragment updateFragment = (UpdateFragment)getFragmentManager().findFragmentByTag(UpdateFragment.class.getName());
            if(updateFragment != null)
            {
                updateFragment.UpdateUrgency();
            }
        }
    }

    @Override public void onBackPressed() {

        // When opened from notifications, back rebuilds the stack as Home with
        // NotificationManagerActivity on top; NEW_TASK with CLEAR_TASK empties the task first.
        // super.onBackPressed is never called on either branch.
        if(destTag != null && destTag.equals("NotificationManagerActivity"))
        {
            Intent notify = new Intent();
            notify.setClass(this, NotificationManagerActivity.class);

            Intent home = new Intent();
            home.setClass(this, HomeActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Intent[] intents = {home, notify};
            startActivities(intents);
        }
        else
        {
            UIHelper.backToHome(this);
        }
    }

    @Override public void updateClientUrgency(int index) {

        // Refuses while an urgency or update fragment is open, so a double tap cannot stack two of
        // them or move selectedIndex under the open one.
        if(hasUpdate()) return;

        selectedIndex = index;
        UrgencyDialogFragment fragment = UrgencyDialogFragment.newInstance();
        PushFragment(fragment, UrgencyDialogFragment.class.getName());
        // Commits the push at once so that an immediate second call finds the fragment through
        // hasUpdate's tag lookup.
        getFragmentManager().executePendingTransactions();
    }

    @Override public void updateClientAction(int index) {

        if(hasUpdate()) return;

        selectedIndex = index;
        UpdateFragment fragment = UpdateFragment.newInstance();
        PushFragment(fragment, UpdateFragment.class.getName());
        getFragmentManager().executePendingTransactions();
    }

    /**
     * True when either the urgency fragment or the update fragment is found by its class-name tag.
     */
    public boolean hasUpdate() {

        UrgencyDialogFragment urgencyDialogFragment = (UrgencyDialogFragment)getFragmentManager()
                                                                .findFragmentByTag(UrgencyDialogFragment.class.getName());

        UpdateFragment updateFragment = (UpdateFragment)getFragmentManager().findFragmentByTag(UpdateFragment.class.getName());
        if(urgencyDialogFragment != null || updateFragment != null)
        {
            return true;
        }

        return false;
    }

    @Override public ClientList getClientList() {
        return clientList;
    }

    /**
     * v is ignored, and null or empty input sends no request. Otherwise the view returns to the
     * root first so that results show in the search list.
     */
    @Override public <T> void searchClient(T v, String input) {

        if(!Utils.isNullOrEmpty(input))
        {
            this.popToRoot();
            SearchClientFragment fragment = (SearchClientFragment)getFragmentManager()
                                                .findFragmentByTag(SearchClientFragment.class.getName());

            fragment.ClearTitle();
            Request(TaskId.SEARCH_CLIENT_BY_INPUT_TASK, TaskId.searchClientsByInput(input));
        }
    }

    /**
     * Both the search task and the relationship check show the same progress bar, and stop hides
     * it for the same two ids; other ids are left to the base class.
     */
    @Override public void start(long requestId) {
        super.start(requestId);

        if(requestId == TaskId.SEARCH_CLIENT_BY_INPUT_TASK)
        {
            startProgressBar();
        }
        else if(requestId == TaskId.CHECK_RELATIONSHIP_TASK)
        {
            startProgressBar();
        }
    }

    @Override public void stop(long requestId) {
        super.stop(requestId);
        if(requestId == TaskId.SEARCH_CLIENT_BY_INPUT_TASK)
        {
            stopProgressBar();
        }
        else if(requestId == TaskId.CHECK_RELATIONSHIP_TASK)
        {
            stopProgressBar();
        }
    }

    @Override public void error(long requestId, Bundle bundle) {
        super.error(requestId, bundle);
        // Only these two tasks get an alert here; errors for other requests are handled by the
        // base class alone.
        if(requestId == TaskId.SEARCH_CLIENT_BY_INPUT_TASK || requestId == TaskId.CHECK_RELATIONSHIP_TASK)
        {
            AlertDialogFragment.showError(this, getFragmentManager(), bundle);
        }
    }

    @Override public void completed(long requestId, Bundle bundle) {
        super.completed(requestId, bundle);

        if(requestId == TaskId.SEARCH_CLIENT_BY_INPUT_TASK)
        {
            // On success the total is copied from the response and the rows are replaced; on
            // failure the list is left as it was, but the fragment is refreshed in both cases.
            SimpleResult<ClientList, SimpleAPIError> result = new SimpleResult<>(bundle);
            if(result.isSuccess())
            {
                ClientList found = result.getSuccessObject();
                clientList.setTotal(found.getTotal());
                clientList.clear();
                clientList.addAll(found);
            }
            else
            {
                SimpleAPIError err = result.getFailedObject();
                AlertDialogFragment.showError(this, getFragmentManager(), err);
            }

            SearchClientFragment fragment = (SearchClientFragment)getFragmentManager()
                                                .findFragmentByTag(SearchClientFragment.class.getName());

            if(fragment != null)
            {
                fragment.UpdateData();
            }
        }
        else if(TaskId.CHECK_RELATIONSHIP_TASK == requestId)
        {
            SimpleResult<RelationInfo, SimpleAPIError> simResult = new SimpleResult<>(bundle);
            if(simResult.isSuccess())
            {
                final RelationInfo info = simResult.getSuccessObject();
                // Result 1 opens the contact channel given by getType, result 0 drops the client
                // from the list, and any other value shows a generic alert.
                if(info.getResult() == 1)
                {
                    // 1: sms, 2: phone, 3: email
                    switch (info.getType())
                    {
                        case 1:
                        {
                            UIHelper.trackSms(this, info.getClientId(), info.getInfo());

                            Analytics.with(this).track("client_message",
                                                       new Properties(5).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                                                        .putValue("client_id", info.getClientId())
                                                                        .putValue("client_urgency", info.getUrgencyIndex()));

                            Utils.SMS(this, info.getInfo(), false);

                        }
                        break;
                        case 2:
                        {
                            // The call is logged, tracked and followed by an after-call
                            // notification request only when the user confirms the dial prompt;
                            // cancelling does nothing.
                            UIHelper.gotoDial(this, info.getInfo(), new UIHelper.OnAlertEventListener() {
                                @Override public void onPositiveBtnClicked() {

                                    UIHelper.requestAfterCallNotification(SearchClientActivity.this, info.getClientId(), JalvivexAgentSession.getInstance().getAgentId());

                                    UIHelper.trackCall(SearchClientActivity.this, info.getClientId(), JalvivexAgentSession.getInstance().getAgentId(), info.getInfo());

                                    Analytics.with(SearchClientActivity.this).track("client_call",
                                                                                    new Properties(5).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                                                                                     .putValue("client_id", info.getClientId())
                                                                                                     .putValue("phone_number", info.getInfo())
                                                                                                     .putValue("button_type", info.getButtonType()).putValue("client_urgency", info.getUrgencyIndex()));
                                }

                                @Override public void onNegativeBtnClicked() {

                                }
                            });
                        }
                        break;
                        case 3:
                        {
                            UIHelper.trackEmail(this, info.getClientId(), JalvivexAgentSession.getInstance().getAgentId(), info.getInfo());

                            Analytics.with(this).track("client_email",
                                                       new Properties(5).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                                                         .putValue("client_id", info.getClientId())
                                                                         .putValue("email", info.getInfo())
                                                                         .putValue("button_type", info.getButtonType())
                                                                         .putValue("client_urgency", info.getUrgencyIndex()));

                            UIHelper.openEmail(this, info.getInfo());
                        }
                        break;
                    }
                }
                else if(info.getResult() == 0)
                {
                    // The client is located by client id, not by selectedIndex, because this
                    // result can arrive for any row.
                    ClientInformation c = clientList.get(info.getClientId());
                    // The total drops with the row, never below 0, as in updateUrgencySuccess.
                    if(clientList.remove(c))
                    {
                        clientList.setTotal(Math.max(clientList.getTotal() - 1, 0));
                    }
                    // Returns to the root before the list refresh, so no detail fragment is left
                    // showing the dropped client.
                    this.popToRoot();

                    SearchClientFragment fragment = (SearchClientFragment)getFragmentManager()
                            .findFragmentByTag(SearchClientFragment.class.getName());

                    if(fragment != null)
                    {
                        fragment.UpdateData();
                    }

                    AlertDialogFragment.showNotYourClientAnyMore(this, null);
                }
                else
                {
                    CommonAlert.woopsAlert(this);
                }
            }
            else
            {
                AlertDialogFragment.showError(this, getFragmentManager(), simResult.getFailedObject());
            }
        }
    }

    @Override public void phone(String id, String phone, String buttonType, int urgencyIndex) {
        // phone, sms and email only hand their arguments to the inherited check helpers; the
        // outcome is handled in completed under CHECK_RELATIONSHIP_TASK.
        checkPhoneRelationship(this, id, phone, buttonType, urgencyIndex);
    }

    @Override public void sms(String id, String phone, String buttonType, int urgencyIndex) {
        checkSmsRelationship(this, id, phone, buttonType, urgencyIndex);
    }

    @Override public void email(String id, String email, String buttonType, int urgencyIndex) {
        checkEmailRelationship(this, id, email, buttonType, urgencyIndex);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {

        // The untrimmed text is stored for state saving, while the search uses the trimmed form.
        currentText = text.toString();
        String trimmed = currentText.trim();

        if(!Utils.isNullOrEmpty(trimmed))
        {
            // search on every third character typed
            if(trimmed.length() % 3 == 0)
            {
                searchClient(null, trimmed);
            }
        }
    }

    /**
     * Can return null on a fresh start until the first text change.
     */
    public String getCurrentText() {
        return this.currentText;
    }

    @Override public void afterTextChanged(Editable s) {

    }
}
