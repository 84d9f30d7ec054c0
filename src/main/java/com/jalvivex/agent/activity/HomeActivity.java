/*
 * Keeps a paged list of the signed-in agent's clients and shares it with the list, detail, urgency
 * and update fragments through the callback interfaces the activity implements. onCreate restores
 * the sort, page and selection from saved state, or from the launching intent on a fresh start.
 * onResume either refreshes the sort options or loads page one when the list is empty. Each
 * request goes through Request with a TaskId, and start, stop, error and completed route the
 * answer by that id, appending pages or rolling the page counter back. The contact buttons first
 * check the client relationship, and the returned type then selects dialing, email or SMS.
 */
package com.jalvivex.agent.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvivex.agent.Notifications;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.StoreParameters;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.fragments.ClientDetailFragment;
import com.jalvivex.agent.fragments.ClientListFragment;
import com.jalvivex.agent.fragments.NotificationFragment;
import com.jalvivex.agent.fragments.UpdateFragment;
import com.jalvivex.agent.fragments.UrgencyDialogFragment;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.Parameter;
import com.jalvivex.agent.model.RelationInfo;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class HomeActivity extends AgentActionbarActivity implements
    ClientListFragment.IClientListInterface,
    PropertyChangeListener,
    UrgencyDialogFragment.IUrgency,
    NotificationFragment.INotificationCallBack,
    ClientDetailFragment.IClientDetail
{


    /**
     * Intent extra with a starting sort value; onCreate reads it only when there is no saved
     * instance state.
     */
    public static final String INIT_SORT_KEY = "INIT_SORT_KEY";
    /**
     * One key serves two purposes: it names the client list passed in the launching intent and the
     * list kept in the saved instance state.
     */
    public static final String CLIENT_LIST_KEY = "HomeActivity.CLIENT_LIST_KEY";
    /**
     * Preference key for the sort; onPause writes it and onCreate reads it back as the default.
     */
    private static final String CURRENT_SORT_KEY = "HomeActivity.CURRENT_SORT_KEY";
    private static final String CURRENT_PAGE_KEY = "HomeActivity.CURRENT_PAGE_KEY";
    private static final String CURRENT_SELECTED_CLIENT_INDEX_KEY = "HomeActivity.CURRENT_SELECTED_CLIENT_INDEX_KEY";
    /**
     * Sort value checked in completed: if this sort returns a total of 0, the list fragment is
     * reset to REFERRED_NEWEST_SORT.
     */
    public static final int CONTACT_TODAY_SORT = 11;
    /**
     * Urgency index that makes updateUrgencySuccess remove the selected client from the list and
     * return to the root.
     */
    public static final int URGENCY_RETURN_TO_JALVIVEX = 8;
    /**
     * Default sort, and the fallback whenever the stored sort is not among the current sort
     * options.
     */
    public static final int REFERRED_NEWEST_SORT = 0;
    /**
     * Number of clients asked for per page; page n is requested with this size, so after page 3 up
     * to 30 clients are loaded.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Clients loaded so far, in the order pages arrived; its total is the server's count and can
     * exceed size().
     */
    private Client.ClientList clientList;
    /**
     * Current sort, compared with option values through getIndexByValue and sent with every page
     * request.
     */
    private int sort;
    /**
     * 1-based number of the last page requested; LoadMore raises it and every failure path lowers
     * it again, never below 1.
     */
    private int page;
    /**
     * Position in clientList of the client being acted on, or -1 when none is selected.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager may already hold the list fragment, so it is
        // looked up by tag before a new one is attached, which avoids a duplicate.
        ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
        if (null == fragment) {
            fragment = ClientListFragment.newInstance();
            AttachFragment(fragment, ClientListFragment.class.getName());
        }
        // On a fresh start the intent extra wins and the preference is only its default. After
        // recreation only the preference counts, e.g. intent 11 and preference 0 give 11 at
        // launch.
        if (null == savedInstanceState) {
            this.sort = getIntent().getIntExtra(INIT_SORT_KEY, getPreferences(Context.MODE_PRIVATE).getInt(CURRENT_SORT_KEY, REFERRED_NEWEST_SORT));
        } else {
            this.sort = getPreferences(Context.MODE_PRIVATE).getInt(CURRENT_SORT_KEY, REFERRED_NEWEST_SORT);
        }
        // A sort value the stored options don't contain would yield an index below 0, so the
        // default is used instead.
        if (StoreParameters.getInstance(this).getSortOptionsFilter().getIndexByValue(this.sort) < 0) {
            this.sort = REFERRED_NEWEST_SORT;
        }
        // Fresh start: a non-empty list passed in the intent is copied with its total, and the
        // detail of its first client is opened at once.
        if (null == savedInstanceState) {
            this.clientList = new Client.ClientList();
            Client.ClientList clients = getIntent().getParcelableExtra(CLIENT_LIST_KEY);
            this.page = 1;
            this.selectedIndex = -1;
            if (null != clients && clients.size() > 0) {
                this.clientList.setTotal(clients.getTotal());
                this.clientList.addAll(clients);
                enterClientDetails(0);
            }
            checkGooglePlayService();
        } else {
            // Recreation restores the list and position as saved; the page defaults to 1 and the
            // selection to -1 when absent.
            this.clientList = savedInstanceState.getParcelable(CLIENT_LIST_KEY);
            this.page = savedInstanceState.getInt(CURRENT_PAGE_KEY, 1);
            this.selectedIndex = savedInstanceState.getInt(CURRENT_SELECTED_CLIENT_INDEX_KEY, -1);
        }
        onCreateDrawer();
    }

    public final boolean enterFromNotification() {
        // True only when the launching intent carries a client list, the same condition under
        // which onCreate opens the first client's detail.
        return null != getIntent() && getIntent().hasExtra(CLIENT_LIST_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so propertyChange runs only while
        // the activity is resumed.
        StoreParameters.getInstance(this).getListeners().addPropertyChangeListener(this);
        // A pending sort-option refresh takes priority. Its completed and error branches load page
        // 1 when the list is empty, so the list is not requested twice. Without a network nothing
        // is sent on this path.
        if (StoreParameters.getInstance(this).isSortFilterNeedToRefresh()) {
            if (checkNet()){
                this.Request(TaskId.CLIENT_SORT_FILTER_TASK, TaskId.getSortFilter(this), MyService.class);
            }
        } else if (this.clientList.size() == 0){
            this.page = 1;
            Send();
        }

        // The pending notification count is requested on every resume, whichever branch ran.
        Request(TaskId.PENDING_NOTIFICATIONS_COUNT_TASK, TaskId.getPendingNotificationCount(this), MyService.class);
    }

    @Override
    public void onPause(){
        StoreParameters.getInstance(this).getListeners().removePropertyChangeListener(this);
        // commit writes the preference synchronously, so the sort is stored before the pause
        // finishes and onCreate can read it back.
        getPreferences(Context.MODE_PRIVATE).edit().putInt(CURRENT_SORT_KEY, this.sort).commit();

        super.onPause();
    }

    /**
     * Requests page this.page with PAGE_SIZE and the current sort for the session's agent; the
     * answer arrives in completed. For page 1 the list is cleared first, so a new sort or refresh
     * replaces the clients instead of appending to them.
     */
    private void Send(){
        if (this.checkNet()) {
            if (this.page == 1) {
                Clear();
            }
            Request(TaskId.PAGED_CLIENT_LIST_TASK, TaskId.getPagedClientList(this, JalvivexAgentSession.getInstance().getAgentId(), this.page, PAGE_SIZE, this.sort), MyService.class);
        } else {
            // No request is made, so a page advanced by LoadMore is rolled back here and the list
            // made ready to load again, as error(50) does for a failed request.
            if (this.page > 1) {
                this.page --;
            }
            ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
            if (null != fragment) {
                fragment.UpdateData();
            }
        }
    }

    /**
     * Empties the list and zeroes its total, then redraws the adapter and clears the fragment
     * title so nothing stale shows during a page-1 load.
     */
    private void Clear() {
        this.clientList.clear();
        this.clientList.setTotal(0);
        ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
        if (fragment != null) {
            fragment.getListViewAdapter().notifyDataSetChanged();
            fragment.ClearTitle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole list, page and selection are saved so that onCreate can resume without
        // refetching.
        outState.putParcelable(CLIENT_LIST_KEY, this.clientList);
        outState.putInt(CURRENT_PAGE_KEY, this.page);
        outState.putInt(CURRENT_SELECTED_CLIENT_INDEX_KEY, this.selectedIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * IClientListInterface
     */

    public int getCount() {
        // Number of loaded clients, unlike getTotal, which is the server's count; after two pages
        // of a 37-client result this gives 20 against 37.
        return this.clientList.size();
    }

    /**
     * IClientListInterface
     */

    public int getTotal() {
        return this.clientList.getTotal();
    }

    @Override
    public void LoadMore() {
        // The page is advanced before Send, and a failed request rolls it back in error or
        // completed; without a network Send rolls it back itself.
        this.page ++;
        Send();
    }

    @Override
    public void Refresh() {
        // Clearing here, not only inside Send, empties the list even when there is no network and
        // Send skips its own Clear.
        Clear();
        this.page = 1;
        Send();
    }

    /**
     * IClientListInterface
     */

    public Client.ClientInformation getClientInfoByIndex(int index) {
        // Positional lookup with no bounds check; callers must pass 0 to getCount() - 1.
        return this.clientList.get(index);
    }

    /**
     * IClientListInterface
     */

    public int getSortFilterIndexValue() {
        return this.sort;
    }

    /**
     * The argument is stored as the sort value itself. A changed value restarts at page 1, and an
     * unchanged value sends nothing.
     */
    public void sortFilterIndex(int index) {
        if (this.sort != index) {
            this.sort = index;
            this.page = 1;
            Send();
        }
    }

    public void enterClientDetails(int index) {
        // The index goes to the detail fragment; selectedIndex is left unchanged here.
        ClientDetailFragment fragment = ClientDetailFragment.newInstance(index);
        this.PushFragment(fragment, ClientDetailFragment.class.getName());
    }

    /**
     * Removes clients by id and lowers the total by the number actually found, never below 0. For
     * example, total 12 and 3 of 4 ids found gives 9. Unknown ids and empty or null input change
     * nothing.
     */
    public void removeClients(ArrayList<String> clients) {
        if (null != this.clientList && null != clients && clients.size() > 0) {
            int count = 0;
            for (String id : clients) {
                Client.ClientInformation info = this.clientList.get(id);
                if (null != info) {
                    this.clientList.remove(info);
                    count ++;
                }
            }
            if (count > 0) {
                int total = this.clientList.getTotal() - count;
                if (total < 0) {
                    total = 0;
                }
                this.clientList.setTotal(total);
                ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
                if (fragment != null) {
                    fragment.UpdateData();
                }
            }
        }
    }


    public void phone(String clientId, String phone, String buttonType, int clientUrgency) {
        // These three pass the client id, address, button type and urgency to the base class's
        // relationship check. completed reads the same fields back from RelationInfo for
        // CHECK_RELATIONSHIP_TASK.
        checkPhoneRelationship(this, clientId, phone, buttonType, clientUrgency);
    }

    public void sms(String clientId, String phone, String buttonType, int clientUrgency) {
        checkSmsRelationship(this, clientId, phone, buttonType, clientUrgency);
    }

    public void email(String clientId, String email, String buttonType, int clientUrgency) {
        checkEmailRelationship(this, clientId, email, buttonType, clientUrgency);
    }

    @Override
    public void start(long requestId) {
        // Requests 50 and 67 show this screen's progress bar; other requests are handled by the
        // base class.
        if (requestId == TaskId.PAGED_CLIENT_LIST_TASK) {
            startProgressBar();
        }
        else if (requestId == TaskId.CHECK_RELATIONSHIP_TASK) {
            startProgressBar();
        }
        else {
            super.start(requestId);
        }
    }

    @Override
    public void stop(long requestId) {
        // Mirrors start: the two tasks handled here stop this screen's progress bar, and any other
        // id goes to the base class.
        if (requestId == TaskId.PAGED_CLIENT_LIST_TASK) {
            stopProgressBar();
        }
        else if (requestId == TaskId.CHECK_RELATIONSHIP_TASK) {
            stopProgressBar();
        }
        else {
            super.stop(requestId);
        }
    }

    @Override
    public void error(long requestId, Bundle errorBundle){
        // A failed page request moves the page back so the next LoadMore asks for the same page
        // again; for example, a failed page 3 leaves page at 2. UpdateData lets the fragment
        // accept another load.
        if (TaskId.PAGED_CLIENT_LIST_TASK == requestId) {
            if (this.page > 1) {
                this.page --;
            }
            AlertDialogFragment.showError(this, getFragmentManager(), errorBundle);
            ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
            if (null != fragment) {
                fragment.UpdateData();
            }
        }
        else if (TaskId.CLIENT_SORT_FILTER_TASK == requestId) {
            // The sort-option refresh failed. The list is loaded only if cached options exist;
            // otherwise nothing is requested.
            if (StoreParameters.getInstance(this).getSortOptionsFilter().size() != 0) {
                if (this.clientList.size() == 0) {
                    this.page = 1;
                    Send();
                }
            }
        }
        else if (TaskId.CHECK_RELATIONSHIP_TASK == requestId) {
            AlertDialogFragment.showError(this, getFragmentManager(), errorBundle);
        } else {
            super.error(requestId, errorBundle);
        }
    }

    @Override
    public void completed(long requestId, Bundle resultBundle){
        // On success the page is appended and the total taken from the server. On failure the page
        // counter is rolled back as in error. Either way the fragment redraws.
        if (TaskId.PAGED_CLIENT_LIST_TASK == requestId) {
            SimpleResult<Client.ClientList, SimpleAPIError> result = new SimpleResult<Client.ClientList, SimpleAPIError>(resultBundle);
            if (result.isSuccess()) {
                Client.ClientList list = result.getSuccessObject();
                this.clientList.setTotal(list.getTotal());
                this.clientList.addAll(list);
            } else {
                SimpleAPIError error = result.getFailedObject();
                if (this.page > 1) {
                    this.page --;
                }
                AlertDialogFragment.showError(this, getFragmentManager(), error);
            }
            ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
            if (null != fragment) {
                fragment.UpdateData();
                // A contact-today sort that returns no clients at all makes the fragment switch
                // back to the newest-referred sort.
                if (this.clientList.getTotal() == 0 && this.sort == CONTACT_TODAY_SORT) {
                    fragment.resetSort(REFERRED_NEWEST_SORT);
                }
            }
        } else if (TaskId.CLIENT_SORT_FILTER_TASK == requestId) {
            SimpleResult<Parameter.Parameters, SimpleAPIError> result = new SimpleResult<Parameter.Parameters, SimpleAPIError>(resultBundle);
            if (result.isSuccess()) {
                Parameter.Parameters parameters = result.getSuccessObject();
                if (null != parameters && parameters.size() > 0) {
                    // If the current sort is absent from the new options, it becomes the first
                    // option's getIndex(). The options are then stored and committed, which can
                    // notify propertyChange.
                    int index = parameters.getIndexByValue(this.sort);
                    if (index < 0) {
                        this.sort = parameters.get(0).getIndex();
                    }
                    StoreParameters.getInstance(this).setSortOptionsFilter(result.getSuccessObject());
                    StoreParameters.getInstance(this).CommitSort();
                }
            }
            // Runs whether the options call succeeded or not, so an empty list is always loaded
            // after the refresh.
            if (this.clientList.size() == 0) {
                this.page = 1;
                Send();
            }
        } else if (TaskId.CHECK_RELATIONSHIP_TASK == requestId) {
            SimpleResult<RelationInfo, SimpleAPIError> result = new SimpleResult<RelationInfo, SimpleAPIError>(resultBundle);
            if (result.isSuccess()) {
                final RelationInfo relationInfo = result.getSuccessObject();
                // Result 1 goes ahead with contact according to type: 2 dials, 3 opens email and 1
                // sends SMS. Any other type does nothing.
                if (relationInfo.getResult() == 1) {
                    switch (relationInfo.getType()){
                        case 2:
                            // Tracking and the after-call notification run only when the dial
                            // alert's positive button is pressed; the negative button does
                            // nothing.
                            UIHelper.gotoDial(this, relationInfo.getInfo(), new UIHelper.OnAlertEventListener() {
                                @Override
                                public void onPositiveBtnClicked() {
                                    UIHelper.requestAfterCallNotification(HomeActivity.this, relationInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId());
                                    UIHelper.trackCall(HomeActivity.this, relationInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId(), relationInfo.getInfo());
                                    Analytics.with(HomeActivity.this).track("client_call", new Properties(5)
                                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                            .putValue("client_id", relationInfo.getClientId())
                                            .putValue("phone_number", relationInfo.getInfo())
                                            .putValue("button_type", relationInfo.getButtonType())
                                            .putValue("client_urgency", relationInfo.getUrgencyIndex())
                                    );
                                }

                                @Override
                                public void onNegativeBtnClicked() {

                                }
                            });
                            break;
                        case 3:
                            // Email and SMS are tracked first and then opened straight away, with
                            // no confirming alert.
                            Analytics.with(this).track("client_email", new Properties(5)
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", relationInfo.getClientId())
                                    .putValue("email", relationInfo.getInfo())
                                    .putValue("button_type", relationInfo.getButtonType())
                                    .putValue("client_urgency", relationInfo.getUrgencyIndex())
                            );
                            UIHelper.trackEmail(this, relationInfo.getClientId(), JalvivexAgentSession.getInstance().getAgentId(), relationInfo.getInfo());
                            UIHelper.openEmail(this, relationInfo.getInfo());
                            break;
                        case 1:
                            Analytics.with(this).track("client_message", new Properties(5)
                                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                                    .putValue("client_id", relationInfo.getClientId())
                                    .putValue("phone_number", relationInfo.getInfo())
                                    .putValue("button_type", relationInfo.getButtonType())
                                    .putValue("client_urgency", relationInfo.getUrgencyIndex())
                            );
                            UIHelper.trackSms(this, relationInfo.getClientId(), relationInfo.getInfo());
                            Utils.SMS(this, relationInfo.getInfo(), false);
                            break;
                    }
                } else if (relationInfo.getResult() == 0) {
                    AlertDialogFragment.showNotYourClientAnyMore(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Notifications.SendRemoveClientBroadcast(HomeActivity.this, relationInfo.getClientId());
                        }
                    });
                } else {
                    CommonAlert.woopsAlert(this);
                }
            } else {
                AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
            }
        } else {
            super.completed(requestId, resultBundle);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the sort-options change is handled; the list fragment then redraws its sort
        // choices.
        if ("SORT_OPTIONS_FILTER_CHANGED".equals(event.getPropertyName())) {
            ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
            if (null != fragment) {
                fragment.UpdateSort();
            }
        }
    }

    @Override
    public void setClientList(Client.ClientList clientList) {
        // Replaces the list reference; later page appends and removals act on the new object.
        this.clientList = clientList;
    }

    @Override
    public Client.ClientList getClientList() {
        return this.clientList;
    }

    @Override
    public Client.ClientInformation getCurrentClientInformation() {
        // Returns null when nothing is selected or the index is out of range, e.g. selectedIndex
        // -1 or a list that has shrunk.
        Client.ClientInformation clientInformation = null;
        if (null != this.clientList && this.selectedIndex >= 0 && this.selectedIndex < this.clientList.size()){
            clientInformation = this.clientList.get(this.selectedIndex);
        }
        return clientInformation;
    }

    @Override
    public void updateActionSuccess(Client.ClientInformation clientInformation) {
        // Refreshes the detail fragment, if one is showing, after an action update.
        ClientDetailFragment fragment = (ClientDetailFragment)getFragmentManager().findFragmentByTag(ClientDetailFragment.class.getName());
        if (null != fragment) {
            fragment.afterUpdateAction();
        }
    }

    @Override
    public void updateUrgencySuccess() {
        Client.ClientInformation clientInformation = getCurrentClientInformation();
        // A client whose urgency becomes URGENCY_RETURN_TO_JALVIVEX leaves this list. The bounds
        // check repeats because selectedIndex is used directly for the removal.
        if (null != clientInformation && clientInformation.getUrgency_index() == URGENCY_RETURN_TO_JALVIVEX
                && this.selectedIndex >= 0 && this.selectedIndex < this.clientList.size()) {
            // Before removal the pending notification count is asked for again. The client is
            // removed by position, the total drops by one (never below 0), and popToRoot returns
            // to the list.
            Request(TaskId.PENDING_NOTIFICATIONS_COUNT_TASK, TaskId.getPendingNotificationCount(this), MyService.class);
            this.clientList.remove(this.selectedIndex);

            int total = this.clientList.getTotal() - 1;
            total = total < 0 ? 0 : total;
            this.clientList.setTotal(total);
            ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
            if (fragment != null) {
                fragment.UpdateData();
            }
            popToRoot();
        } else {
            // Any other urgency keeps the client, so each fragment that shows urgency is refreshed
            // in place.
            ClientListFragment fragment = (ClientListFragment)getFragmentManager().findFragmentByTag(ClientListFragment.class.getName());
            if (fragment != null) {
                fragment.UpdateData();
            }
            ClientDetailFragment detailFragment = (ClientDetailFragment)getFragmentManager().findFragmentByTag(ClientDetailFragment.class.getName());
            if (null != detailFragment) {
                detailFragment.UpdateUrgency();
            }
            UpdateFragment updateFragment = (UpdateFragment)getFragmentManager().findFragmentByTag(UpdateFragment.class.getName());
            if (null != updateFragment) {
                updateFragment.UpdateUrgency();
            }
        }
    }

    @Override
    public void updateClientUrgency(int index) {
        // hasUpdate blocks a second dialog. selectedIndex is set before the push so the new
        // fragment's getCurrentClientInformation finds this client. executePendingTransactions
        // commits at once so a quick second tap sees the tag.
        if (!hasUpdate()) {
            this.selectedIndex = index;
            UrgencyDialogFragment fragment = UrgencyDialogFragment.newInstance();
            this.PushFragment(fragment, UrgencyDialogFragment.class.getName());
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void updateClientAction(int index) {
        // Same guard and ordering as updateClientUrgency, for the action update screen.
        if (!hasUpdate()) {
            this.selectedIndex = index;
            UpdateFragment updateFragment = UpdateFragment.newInstance();
            this.PushFragment(updateFragment, UpdateFragment.class.getName());
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Checks the same tags used by the two PushFragment calls; true while either update screen is
     * attached.
     */
    public boolean hasUpdate() {
        return null != getFragmentManager().findFragmentByTag(UrgencyDialogFragment.class.getName())
                || null != getFragmentManager().findFragmentByTag(UpdateFragment.class.getName());
    }
}
