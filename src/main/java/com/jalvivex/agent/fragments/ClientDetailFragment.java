/*
 * Shows one client's contact details and update notes, and steps through the client list that the
 * host activity supplies through IClientDetail. onCreate reads either a list index or notification
 * arguments, onCreateView wires the views, and BindCurrentClientInfo refreshes them after tab
 * switches, previous/next moves and lifecycle callbacks. Notes are fetched by SendNotesRequest as
 * GET_UPDATED_NOTES_TASK, and completed merges each page into updateNotes and moreYears, which the
 * inner adapter and the "more" control read. The index, selected tab and both lists go through the
 * saved-state bundle, and mListener is only set between onAttach and onDetach.
 */
package com.jalvivex.agent.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.activity.AgentActionbarActivity;
import com.jalvivex.agent.activity.BaseActionBarActivity;
import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.SearchClientActivity;
import com.jalvivex.agent.commons.Consistent;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.agent.widget.MyListView;
import com.jalvivex.agent.widget.PullToRefreshListView;
import com.jalvivex.agent.widget.UIFontsHelper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ClientDetailFragment extends NotificationFragment{
    /**
     * CURRENT_INDEX_KEY serves both as an argument key and as a saved-state key, so the index can
     * come from either place.
     */
    private static final String IS_FROM_SEARCH_KEY = "IS_FROM_SEARCH_KEY";
    private static final String CLIENT_ID_KEY = "ClientDetailFragment.CLIENT_ID_KEY";
    private static final String MESSAGE_TYPE_KEY = "ClientDetailFragment.MESSAGE_TYPE_KEY";
    private static final String CURRENT_INDEX_KEY = "CURRENT_INDEX_KEY";
    private static final String INFORMATION_SELECTED = "INFORMATION_SELECTED";
    private static final String CURRENT_CLIENT_NOTES = "CURRENT_CLIENT_NOTES";
    private static final String MORE_YEARS_KEY = "MORE_YEARS_KEY";
	private static final String MESSAGE_ID_KEY = "ClientDetailFragment.MESSAGE_ID_KEY";
	
    /**
     * Builds the notification variant: it carries a client id, message type code, message id and
     * source but no index, so currentIndex falls back to 0. messageType must be non-null because
     * getCode is called on it.
     */
    public static ClientDetailFragment newInstance(String client_id, MessageType messageType, String messageId, String source) {
        ClientDetailFragment fragment = new ClientDetailFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putInt(MESSAGE_TYPE_KEY, messageType.getCode());
        args.putString(CLIENT_ID_KEY, client_id);
        args.putString(MESSAGE_ID_KEY, messageId);
        // The source is stored under a literal key, and onCreate reads it back with the same
        // literal, so the two must match.
        args.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", source);
        fragment.setArguments(args);

        return fragment;
    }

	/**
	 * Builds the list variant, which points at a position in the host's client list.
	 * setRetainInstance keeps this instance across configuration changes.
	 */
	public static ClientDetailFragment newInstance(final int index) {
		ClientDetailFragment fragment = new ClientDetailFragment();
		fragment.setRetainInstance(true);

		Bundle args = new Bundle();

		args.putInt(CURRENT_INDEX_KEY, index);
		fragment.setArguments(args);

		return fragment;
	}

    /**
     * getArguments cannot be null here because newInstance(index) has just set the bundle.
     */
    public static ClientDetailFragment newInstance(final int index, final boolean isFromSearch) {
        ClientDetailFragment fragment = newInstance(index);
        fragment.getArguments().putBoolean(IS_FROM_SEARCH_KEY, isFromSearch);
        return fragment;
    }
    
	/**
	 * This is a position in mListener.getClientList(). Every lookup bounds-checks it, so an
	 * out-of-range value yields no client rather than an exception.
	 */
	private int currentIndex;

    /**
     * This is only set from notification arguments. onResume uses it to request the client
     * profile.
     */
    private String clientId;

    /**
     * Null means the screen was opened from a list. Any other value makes back() return to the
     * home screen.
     */
    private MessageType messageType;

    private boolean isFromSearch;
    
    private String messageId;
    
    private String source;
    public ClientDetailFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The arguments are read on every create. The saved state only controls the index, the tab
        // and the two lists.
        if(getArguments() != null) {
            clientId = getArguments().getString(CLIENT_ID_KEY, "");
            messageType = MessageType.valueOfCode(getArguments().getInt(MESSAGE_TYPE_KEY, MessageType.Null.getCode()));
            isFromSearch = getArguments().getBoolean(IS_FROM_SEARCH_KEY, false);
            messageId = getArguments().getString(MESSAGE_ID_KEY);
            source = getArguments().getString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY");
        }else {
            clientId = null;
            messageType = MessageType.Null;
            isFromSearch = false;
        }
		// A fresh start opens the contact tab with empty lists. A restored start takes the values
		// written by onSaveInstanceState.
		if (savedInstanceState == null) {
			if(getArguments() != null) {
				currentIndex = getArguments().getInt(CURRENT_INDEX_KEY, 0);
			}
			else {
				currentIndex = 0;
			}
			
			information_selected = true;
			updateNotes = new ArrayList<String>();
			moreYears = new ArrayList<String>();
		} else {
			currentIndex = savedInstanceState.getInt(CURRENT_INDEX_KEY, 0);
			information_selected = savedInstanceState.getBoolean(INFORMATION_SELECTED, true);
			updateNotes = savedInstanceState.getStringArrayList(CURRENT_CLIENT_NOTES);
			moreYears = savedInstanceState.getStringArrayList(MORE_YEARS_KEY);
		}
	}
   
	@Override
	public void onDestroyView() {
		// The view references are dropped because this retained instance outlives its view. The
		// methods that touch them either null-check them or swallow exceptions.
		next =  null;
	    previous =  null;
	    clientDetailClientName =  null;
	    clientDetailTypeNumber =  null;
	    clientInfoHolder =  null;
	    mainPhone =  null;
	    officePhone =  null;
	    cellPhone =  null;
	    email =  null;
	    altEmail =  null;
        contactInfoHolder = null;
        notesUpdateHolder = null;
        notesHolder = null;
        moreInfo = null;
        notesList = null;
		super.onDestroyView();
	}

    /**
     * Goes home when the screen came from a notification, directly or through HomeActivity.
     * Otherwise it pops the activity's back stack.
     */
    private void back(){
        if(messageType != MessageType.Null){
            UIHelper.backToHome(getActivity());
        } else {
            BaseActionBarActivity activity = getBaseActivity();
            if(activity instanceof  HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) activity;
                if(homeActivity.enterFromNotification())  {
                    UIHelper.backToHome(homeActivity);
                    return;
                }
            }
            getBaseActivity().Pop();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_client_detail, container, false);
		// tabs: contact info / update notes
		contactInfoHolder = (TextView)view.findViewById(R.id.contactInfoHolder);
		notesUpdateHolder = (TextView)view.findViewById(R.id.notesUpdateHolder);
        
		contactInfoHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				information_selected = true;
				updateTabs();
			}
		});
		
		// The first notes page is fetched only when nothing is cached. moreYears is cleared first
		// so that a stale year cannot match a reply in completed.
		notesUpdateHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				information_selected = false;
				updateTabs();
				if(updateNotes.size() == 0){
					moreYears.clear();
					SendNotesRequest(null);
				}
			}
		});
		
		
		next = view.findViewById(R.id.nextHolder);
		previous = view.findViewById(R.id.preHolder);
		

		clientDetailClientName = (TextView) view.findViewById(R.id.clientDetailClientName);
		clientDetailTypeNumber = (TextView) view.findViewById(R.id.clientDetailTypeNumber);
		
      
		final Typeface t = UIFontsHelper.getRobotoSlabTypeFace(getActivity());
        clientDetailTypeNumber.setTypeface(t);
		
		// Tapping the urgency badge hands the current index to the host.
		clientDetailTypeNumber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
	
					mListener.updateClientUrgency(currentIndex);

				}
			}
		});

		final Button clientDetailUpdateBtn = (Button) view.findViewById(R.id.clientDetailUpdateBtn);

		clientDetailUpdateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {

					mListener.updateClientAction(currentIndex);

				}
			}
		});

		final View backToClientListHolder = view.findViewById(R.id.back_to_client_list_holder);

		backToClientListHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				movePrevious();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveNext();
			}
		});

		clientInfoHolder = view.findViewById(R.id.client_info_holder);

		final View mainPhoneHolder = clientInfoHolder.findViewById(R.id.main_phone_holder);
		final View officePhoneHolder = clientInfoHolder.findViewById(R.id.office_phone_holder);
		final View cellPhoneHolder = clientInfoHolder.findViewById(R.id.cell_phone_holder);
		final View emailHolder = clientInfoHolder.findViewById(R.id.email_holder);
		final View altEmailHolder = clientInfoHolder.findViewById(R.id.alt_email_holder);

		// Each contact row reads the current client at click time, not at bind time, so after
		// previous/next the tap targets the newly shown client. The string label tells the host
		// which field was used.
		mainPhoneHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Client.ClientInformation ci = getCurrentClientInformation();
				if (ci != null) {
					if (mListener != null)
						mListener.phone(ci.getUser_id(), ci.getMain_phone(), "main_phone", ci.getUrgency_index());
				}
			}
		});

		officePhoneHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Client.ClientInformation ci = getCurrentClientInformation();
				if (ci != null) {
					if (mListener != null)
						mListener.phone(ci.getUser_id(), ci.getOffice_phone(), "office_phone", ci.getUrgency_index());
				}
			}
		});

		cellPhoneHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Client.ClientInformation ci = getCurrentClientInformation();
				if (ci != null) {
					if (mListener != null)
						mListener.phone(ci.getUser_id(), ci.getCell_phone(), "cell_phone", ci.getUrgency_index());
				}
			}
		});

		emailHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Client.ClientInformation ci = getCurrentClientInformation();
				if (ci != null) {
					if (mListener != null)
						mListener.email(ci.getUser_id(), ci.getEmail(), "email_address", ci.getUrgency_index());
				}
			}
		});

		altEmailHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Client.ClientInformation ci = getCurrentClientInformation();
				if (ci != null) {
					if (mListener != null)
						mListener.email(ci.getUser_id(), ci.getAlt_email(), "alt_email", ci.getUrgency_index());
				}
			}
		});

		mainPhone = (TextView) clientInfoHolder.findViewById(R.id.main_phone_text);
		officePhone = (TextView) clientInfoHolder.findViewById(R.id.office_phone_text);
		cellPhone = (TextView) clientInfoHolder.findViewById(R.id.cell_phone_text);
		email = (TextView) clientInfoHolder.findViewById(R.id.email_text);
		altEmail = (TextView) clientInfoHolder.findViewById(R.id.alt_email_text);
		
		notesHolder = view.findViewById(R.id.notes_update_holder);
		notesList = (MyListView)notesHolder.findViewById(R.id.update_notes_list);
		
		// The adapter is a field that reads updateNotes, so it survives view recreation and keeps
		// showing the retained notes.
		notesList.setAdapter(adapter);
		// Pull-to-refresh requests with a null year, which completed treats as a first page that
		// replaces all notes and years.
		notesList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	SendNotesRequest(null);
            }
        });

		moreInfo = (TextView) notesHolder.findViewById(R.id.more_notes_holder);
		// The request asks for the head of moreYears, which is the only year completed will accept
		// as an appended page.
		moreInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(moreYears.size() > 0){
					SendNotesRequest(moreYears.get(0));
				}
			}
		});

		// Binds straight away so that retained or restored state is shown. If the index has no
		// client, the views keep their layout defaults.
		BindCurrentClientInfo();
		return view;
	}
	
	/**
	 * The control is visible only when some notes are shown and a year is still pending. For
	 * example, 5 notes and years [A, B] make it visible, but once both pages are appended the list
	 * is empty and it is hidden.
	 */
	private void updateMoreStatus(){
		if(moreInfo != null){
			if(updateNotes.size() == 0 || moreYears.size() == 0){
				moreInfo.setVisibility(View.GONE);
			} else {
				moreInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each call logs a screen event, then swaps colours so the selected tab gets accent text on a
	 * transparent background and the other tab is inverted. Exceptions are swallowed, for example
	 * when the views were cleared in onDestroyView.
	 */
	private void updateTabs(){
		try{
            Client.ClientInformation ci = getCurrentClientInformation();
            // A capacity of 6 matches the most keys put below: agent, client, urgency,
            // notification id, source and type.
            Properties properties =  new Properties(6).putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId());
            // The client is not known yet when the screen opens from a notification.
            if (ci != null)
                properties.putValue("client_id", ci.getUser_id())
                        .putValue("client_urgency", ci.getUrgency_index());
            if(!Utils.isNullOrEmpty(messageId))
            	properties.putValue("notification_id", messageId);
            if(!Utils.isNullOrEmpty(source))
            	properties.putValue("notification_source", source);
            if(messageType != MessageType.Null)
            	properties.putValue("notification_type", messageType.toString());
            
			if(information_selected){
				Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "Client_Detail_info",properties);
				
				contactInfoHolder.setTextColor(getResources().getColor(R.color.color_2759a4));
				contactInfoHolder.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				
				notesUpdateHolder.setTextColor(getResources().getColor(R.color.white));
				notesUpdateHolder.setBackgroundColor(getResources().getColor(R.color.color_2759a4));
				
				clientInfoHolder.setVisibility(View.VISIBLE);
				notesHolder.setVisibility(View.GONE);
			} else {
				Analytics.with(getActivity()).screen(Constant.SEGMENT_CATEGORY, "Client_Detail_notes",properties);
				notesUpdateHolder.setTextColor(getResources().getColor(R.color.color_2759a4));
				notesUpdateHolder.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				
				contactInfoHolder.setTextColor(getResources().getColor(R.color.white));
				contactInfoHolder.setBackgroundColor(getResources().getColor(R.color.color_2759a4));
				
				clientInfoHolder.setVisibility(View.GONE);
				notesHolder.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {

		}
	}
	/**
	 * Without a listener there is no list to navigate, so both arrows are hidden.
	 */
	private void updateStatus() {
		try{
			if (mListener != null){
	
				
				previous.setVisibility(hasPrevious() ? View.VISIBLE: View.GONE);
				
				next.setVisibility(hasNext() ? View.VISIBLE : View.GONE);
				
			} else {
				previous.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
			}
		} catch (Exception e) {
           
		}
	}

	/**
	 * Does nothing when there is no client at currentIndex, leaving the previous text and tab
	 * state in place. Failures, such as views that were already nulled, are swallowed.
	 */
	private void  BindCurrentClientInfo(){
		try{
			Client.ClientInformation ci = getCurrentClientInformation();
			if (ci != null) {
				clientDetailClientName.setText(ci.getFirst_name() + " " + ci.getLast_name());
	
				// Index 0 is the text colour resource and index 1 is the background resource for
				// the badge.
				int[] urgencyStyle = UIHelper.FormatUrgency(ci.getUrgency_name());
	
				clientDetailTypeNumber.setTextColor(getResources().getColor(urgencyStyle[0]));
	
				clientDetailTypeNumber.setBackgroundResource(urgencyStyle[1]);
				
				clientDetailTypeNumber.setText(ci.getUrgency_name());
	
				// getText shows "-" for any null or empty contact value.
				mainPhone.setText(getText(ci.getMain_phone()));
				officePhone.setText(getText(ci.getOffice_phone()));
				cellPhone.setText(getText(ci.getCell_phone()));
				email.setText(getText(ci.getEmail()));
				altEmail.setText(getText(ci.getAlt_email()));
				
				updateTabs();
				updateStatus();
	
				updateMoreStatus();
			}
		}catch (Exception e) {
           
		}
	}
	/**
	 * Refreshes only the badge, and only while the view exists. If the notes tab is visible, it
	 * also reloads the first page.
	 */
	public final void UpdateUrgency(){
		try{
			Client.ClientInformation ci = getCurrentClientInformation();
			if (ci != null) {
				if (clientDetailTypeNumber != null) {
					int[] urgencyStyle = UIHelper.FormatUrgency(ci.getUrgency_name());
					clientDetailTypeNumber.setTextColor(getResources().getColor(urgencyStyle[0]));
					clientDetailTypeNumber.setBackgroundResource(urgencyStyle[1]);
					clientDetailTypeNumber.setText(ci.getUrgency_name());
					if(!information_selected){
						SendNotesRequest(null);
					}
				}
			}
		}catch (Exception e) {
           
		}
	}

	/**
	 * Leaves a flag in the shared app host. onResume consumes it and empties the cached notes so
	 * that they are fetched again.
	 */
	public final void afterUpdateAction() {
		try {
			Consistent.getInstance(getActivity()).getAppHost()
					.put("com.jalvivex.agent.commons.NOTES_SHOULD_BE_UPDATE_FLAG_KEY", true);
		} catch (Exception e) {
		}
	}

	/**
	 * The move happens only when index - 1 stays within the list. The notes and years are cleared
	 * so the old client's notes are not shown, and any running pull-to-refresh spinner is closed.
	 * Notes reload now only if the notes tab is visible; otherwise the empty list triggers a fetch
	 * when that tab is chosen.
	 */
	private void movePrevious() {
		if (mListener != null) {
			Client.ClientList cl = mListener.getClientList();
			if (cl != null) {
				int nextIndex = currentIndex - 1;
				if (nextIndex >= 0 && nextIndex < cl.size()) {
					currentIndex = nextIndex;
					
					updateNotes.clear();
					moreYears.clear();
					adapter.notifyDataSetChanged();
					
					BindCurrentClientInfo();
					if(notesList.isRefreshing()){
	        			notesList.onRefreshComplete();
	        		}
					if(!information_selected){
						SendNotesRequest(null);
					}
				}
			}
		}
	}

	/**
	 * Mirrors movePrevious with index + 1. At the last index (for example 4 of size 5, where 5 < 5
	 * fails) nothing changes.
	 */
	private void moveNext() {
		if (mListener != null) {
			Client.ClientList cl = mListener.getClientList();
			if (cl != null) {
				int nextIndex = currentIndex + 1;
				if (nextIndex >= 0 && nextIndex < cl.size()) {
					currentIndex = nextIndex;
					
					updateNotes.clear();
					moreYears.clear();
					adapter.notifyDataSetChanged();
					
					BindCurrentClientInfo();
					if(notesList.isRefreshing()){
	        			notesList.onRefreshComplete();
	        		}
					if(!information_selected){
						SendNotesRequest(null);
					}
				}
			}
		}
	}

	/**
	 * For example, index 0 returns false straight away, and index 3 with a list of size 2 fails
	 * because 2 < 2 is false.
	 */
	private boolean hasPrevious() {
		if(currentIndex <= 0)
			return false;
		
		if (mListener != null) {
			Client.ClientList cl = mListener.getClientList();
			if (cl != null && currentIndex - 1 < cl.size()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For example, index 3 with size 5 gives true, and index 4 with size 5 gives false.
	 */
	private boolean hasNext() {
		if (mListener != null) {
			Client.ClientList cl = mListener.getClientList();
			if (cl != null && currentIndex + 1 < cl.size()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when there is no listener, no list, or the index is out of range. Every caller
	 * checks for null.
	 */
	private Client.ClientInformation getCurrentClientInformation() {
		if (mListener != null) {
			Client.ClientList cl = mListener.getClientList();
			if (cl != null) {
				if (currentIndex >= 0 && currentIndex < cl.size())
					return cl.get(currentIndex);
			}
		}
		return null;
	}
	
	
	/**
	 * This is the host activity, cast in onAttach, so a host that does not implement IClientDetail
	 * throws ClassCastException there.
	 */
	IClientDetail mListener;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // When opened from search, the header comes from SearchClientFragment and the host is cast
        // to SearchClientActivity. Otherwise the AgentActionbarActivity header is used when
        // present.
        if(!isFromSearch) {
            Activity activity = getActivity();
            if (activity instanceof AgentActionbarActivity) {
            	((AgentActionbarActivity)activity).onCreateNewHeader();
            }
        } else
            SearchClientFragment.setCustomActionBar((SearchClientActivity) getBaseActivity(), this);

	}
	
	@Override
	public void onResume() {
		super.onResume();

        if(!isFromSearch) {
            Activity activity = getActivity();
            if (activity instanceof AgentActionbarActivity) {
                ((AgentActionbarActivity) activity).onResumeNewHeader();
            }
        }


        // When getClientInformation returns nothing, the arguments carried a client id and the
        // network check passes, the profile is requested. Its result goes to super.completed.
        Client.ClientInformation ci = getClientInformation();
        if(ci == null && !Utils.isNullOrEmpty(clientId) && getBaseActivity().checkNet()){
            StartRequest(TaskId.GET_CLIENT_PROFILE_TASK, TaskId.getClientProfile(getActivity(), clientId));
        }
        
        Consistent consistent = Consistent.getInstance(getActivity());
		// removeBoolean reads the flag and clears it, so one afterUpdateAction resets the notes
		// only once.
		boolean shouldBeUpdate = consistent.removeBoolean("com.jalvivex.agent.commons.NOTES_SHOULD_BE_UPDATE_FLAG_KEY");
		
		if(shouldBeUpdate){
			updateNotes.clear();
			adapter.notifyDataSetChanged();
		}
	
		// Reloads when the notes tab is visible but empty. This covers the flag reset above and a
		// restore that lands on the notes tab.
		if(!information_selected && updateNotes.size() == 0){
			SendNotesRequest(null);
		}
	}

    /**
     * Always consumes the back press and routes it through back().
     */
    @Override
    public boolean onFragmentBackPressed() {
        back();
        return true;
    }

    @Override
    protected boolean backAction(){
        return false;
    }

    @Override
	public void onPause() {
		// Mirrors the header handling in onResume.
		if(!isFromSearch) {
			Activity activity = getActivity();
			if (activity instanceof AgentActionbarActivity) {
				((AgentActionbarActivity)activity).onPauseNewHeader();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (IClientDetail) activity;
	}

	/**
	 * These views are bound in onCreateView and nulled in onDestroyView.
	 */
	View next;
	View previous;
	TextView clientDetailClientName;
	TextView clientDetailTypeNumber;
	View clientInfoHolder;
	TextView mainPhone;
	TextView officePhone;
	TextView cellPhone;
	TextView email;
	TextView altEmail;
	TextView notesUpdateHolder;
	View notesHolder;
	TextView contactInfoHolder;
	TextView moreInfo;
	MyListView notesList;
	/**
	 * True means the contact tab is selected and false means the notes tab. The value is saved
	 * across restarts.
	 */
	private boolean information_selected;
	/**
	 * Holds the HTML note strings for the current client; later pages are appended after the
	 * first.
	 */
	private ArrayList<String> updateNotes;
	/**
	 * Holds the years not yet loaded. Its head is the next page that the more control requests.
	 */
	private ArrayList<String> moreYears;

	final String getText(String text) {
		return Utils.isNullOrEmpty(text) ? "-" : text;
	}
	

	/**
	 * Writes everything that the restore branch of onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_INDEX_KEY, currentIndex);
		outState.putBoolean(INFORMATION_SELECTED, information_selected);
		outState.putStringArrayList(CURRENT_CLIENT_NOTES, updateNotes);
		outState.putStringArrayList(MORE_YEARS_KEY, moreYears);
		super.onSaveInstanceState(outState);
	}

	public interface IClientDetail extends ClientListFragment.IUpdate {
		Client.ClientList getClientList();
				
	}
	/**
	 * getCount tolerates a null list so that the adapter is safe before onCreate has run.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return updateNotes != null ? updateNotes.size():0;
		}

		@Override
		public Object getItem(int position) {
			return updateNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				// The item layout is expected to have a TextView root; any other root leaves the
				// row blank.
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_update_notes, parent, false);
			}
			
			// Notes are rendered as HTML, and LinkMovementMethod makes their links tappable.
			if(v instanceof TextView){
				String updateNote = (String) getItem(position);
				((TextView)v).setText(Html.fromHtml(updateNote));
				((TextView)v).setMovementMethod(LinkMovementMethod.getInstance());
			}
			return v;
		}
	};

	/**
	 * The notes task uses the activity's progress bar. Other tasks are handled by the superclass.
	 */
	@Override
	public void start(long taskId) {
		if (TaskId.GET_UPDATED_NOTES_TASK == taskId) {
			getBaseActivity().startProgressBar();
		} else {
			super.start(taskId);
		}
	}

	/**
	 * Finishing the notes task also closes the pull-to-refresh spinner, if the list still exists.
	 */
	@Override
	public void stop(long taskId) {
		if (TaskId.GET_UPDATED_NOTES_TASK == taskId) {
			getBaseActivity().stopProgressBar();
			if(notesList != null){
				notesList.onRefreshComplete();
			}
		} else {
			super.stop(taskId);
		}
	}

	/**
	 * Errors from every task, notes or profile, are shown in a dialog.
	 */
	@Override
	public void error(long taskId, Bundle data) {
		AlertDialogFragment.showError(getActivity(), getFragmentManager(), data);
	}

	/**
	 * A reply for a client other than the one now shown, for example after a previous/next move,
	 * is dropped. A reply without a year is a first page and replaces both lists. A reply with a
	 * year is appended only if it equals the head of moreYears: with [A, B], a page for A is
	 * appended and leaves [B], and a repeated page for A is then ignored.
	 */
	@Override
	public void completed(long taskId, Bundle data) {
		if (TaskId.GET_UPDATED_NOTES_TASK == taskId) {
			SimpleResult<Client.UpdateNotes,SimpleAPIError> sr = new SimpleResult<Client.UpdateNotes,SimpleAPIError>(data);
			if(sr.isSuccess()){
				Client.UpdateNotes un = sr.getSuccessObject();
				Client.ClientInformation ci = getCurrentClientInformation();
				if(ci != null && un.getClientId().equals(ci.getUser_id())){
					
					if(!Utils.isNullOrEmpty(un.getCurrentYear())){
						// a page for an older year is appended only if it is the next year expected
						if(moreYears.size() > 0){
							if(un.getCurrentYear().equals(moreYears.get(0))){
								updateNotes.addAll(un);
							    moreYears.remove(0);
							}	
						}
	
					} else {
						updateNotes.clear();
						updateNotes.addAll(un);
						moreYears.clear();
						moreYears.addAll(un.getMoreYear());
					}
					adapter.notifyDataSetChanged();
					updateMoreStatus();
				}
				
			} else {
				AlertDialogFragment.showError(getActivity(), getFragmentManager(), sr.getFailedObject());
			}
		} else {
			super.completed(taskId, data);
		}
	}

	/**
	 * The superclass calls this hook to re-render, so it simply rebinds the current client.
	 */
	@Override
	protected void Bind() {
		BindCurrentClientInfo();
	}
	/**
	 * A null year asks for the first page. Nothing is sent without a current client id or a
	 * network connection.
	 */
	final void SendNotesRequest(final String year){
		
		Client.ClientInformation ci = getCurrentClientInformation();
		if (ci != null && !Utils.isNullOrEmpty(ci.getUser_id())) {
	        if(getBaseActivity().checkNet())
	        	StartRequest(TaskId.GET_UPDATED_NOTES_TASK, TaskId.getUpdatedNotes(getActivity(),ci.getUser_id(),year));
		}	
	}


}
