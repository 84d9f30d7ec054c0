/*
 * Shows client search results in a list under a heading with counts, and sets up the search box in
 * the action bar. A search submitted from the keyboard goes to the host activity, which also feeds
 * the list adapter as ISearchClient; the host then calls UpdateData to refresh the list and
 * rebuild the heading. The heading text is kept in titleMsg, which outlives the view and is saved
 * with instance state, while title and list are only set between onCreateView and onDestroyView.
 */
package com.jalvivex.agent.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.activity.SearchClientActivity;

public class SearchClientFragment extends JalvivexFragment
{
	public static SearchClientFragment newInstance()
	{
		SearchClientFragment fragment = new SearchClientFragment();
		// Retained across configuration changes, so fields such as titleMsg and listViewAdapter
		// outlive the activity.
		fragment.setRetainInstance(true);
		return fragment;
	}

	public interface ISearchClient extends ClientListFragment.IClientListInterface
	{
		public <T> void searchClient(T sender, String content);
	}

	/**
	 * Set in onAttach and cleared in onDetach; UpdateData reads its counts from it.
	 */
	ISearchClient mListener = null;

	private BaseAdapter listViewAdapter;
	private static final String TITLE_MSG_KEY = "SearchClientFragment.TITLE_MSG_KEY";

	TextView title;
	ListView list;
	String titleMsg;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// titleMsg comes back from saved state only on re-creation; otherwise it keeps its
		// retained value or stays null.
		if(savedInstanceState!=null)
		{
			titleMsg = savedInstanceState.getString(TITLE_MSG_KEY);
		}
		// onAttach runs before onCreate, so the host passed here is already set.
		listViewAdapter = new ClientListFragment.ClientAdapter(getActivity(), mListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_search_client, container, false);
		title = (TextView) view.findViewById(R.id.msg_title_holder);
		title.setText(titleMsg);
		list = (ListView) view.findViewById(R.id.client_listview_holder);
		// The fragment is retained, so after a rotation this view belongs to a new host: the
		// adapter is made again for it, not left on the old one.
		listViewAdapter = new ClientListFragment.ClientAdapter(getActivity(), mListener);
		list.setAdapter(listViewAdapter);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		title = null;
		list = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(TITLE_MSG_KEY, titleMsg);
		super.onSaveInstanceState(outState);
	}
	
	public void ClearTitle()
	{
		if(title!=null)
		{
			// A single space is stored, not an empty string, and nothing changes while the view is
			// gone.
			titleMsg = " ";
			title.setText(titleMsg);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar((SearchClientActivity) getBaseActivity(), this);
	}

	/**
	 * Static, with the sender passed in, so it is handed back to the activity along with the
	 * search text.
	 */
	public static void setCustomActionBar(final SearchClientActivity activity, final Fragment sender)
	{
		activity.setCustomActionBar(R.layout.actionbar_search_header);
		View actionBar = activity.getActionBar().getCustomView();
		
		final EditText search = (EditText) actionBar.findViewById(R.id.search_client_holder);
		TextView cancel = (TextView) actionBar.findViewById(R.id.cancel_holder);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.onBackPressed();
			}
		});

		// tapping the right-hand drawable clears the search text
		search.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Index 2 of getCompoundDrawables is the right-hand drawable; with none set,
				// touches are left alone.
				if (search.getCompoundDrawables()[2] != null)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						int iconWidth = search.getCompoundDrawables()[2].getBounds().width();
						// The hit zone is one and a half icon widths from the right edge: a
						// 400-pixel field with a 40-pixel icon clears on a release at x 340 or
						// more.
						if (event.getX() >= (search.getWidth() - (iconWidth * 1.5)))
						{
							search.setText("");
						}
					}
				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement work as usual.
				return false;
			}
		});
		// The text is restored before the activity is added as a text watcher, so this setText
		// does not reach it.
		search.setText(activity.getCurrentText());
		search.addTextChangedListener(activity);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// Under three characters only a toast is shown, but the search action is still
					// consumed by returning true.
					if (search.getText().toString().length() < 3)
						Toast.makeText(activity, activity.getResources().getString(R.string.limited_required_search), Toast.LENGTH_SHORT).show();
					else
					{
						activity.hideKeyboard();
						activity.searchClient(sender, search.getText().toString());
					}
					return true;
				}
				return false;
			}
		});
	}

	@SuppressWarnings("unused")
	private void search(String input)
	{
		if (mListener != null)
			mListener.searchClient(this, input);
	}

	public void UpdateData()
	{
		// The adapter is notified even without a view; the heading is rebuilt only while the view
		// exists.
		listViewAdapter.notifyDataSetChanged();
		if(title!=null)
		{
			// A total of zero gives the not-found text; otherwise count and total fill the title
			// string, so a count of 20 and a total of 57 pass "20" and "57".
			if(mListener.getTotal()==0)
			{
				titleMsg = getString(R.string.no_client_found);
				title.setText(titleMsg);
			}
			else
			{
				titleMsg = getString(R.string.client_list_title, String.valueOf(mListener.getCount()), String.valueOf(mListener.getTotal()));
				title.setText(titleMsg);
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mListener = (ISearchClient) activity;
	}

	@Override
	public void onDetach()
	{
		mListener = null;
		super.onDetach();
	}
}
