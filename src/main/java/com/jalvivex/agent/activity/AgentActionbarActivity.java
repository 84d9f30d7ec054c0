/*
 * A base activity for the agent screens: it installs a custom action bar header, a navigation
 * drawer, fragment navigation helpers and progress and dialog helpers. A subclass calls
 * onCreateNewHeader and onCreateDrawer to build the views, then onResumeNewHeader and
 * onPauseNewHeader in pairs. Between those calls two PropertyChangeListeners stay registered and
 * keep the badge, the drawer menu and the on-leave header in step with the shared session and
 * agent status. onResume and onPause register and release the app-version receiver, and
 * checkIfNeedPop shows the forced or suggested update dialog. Task callbacks handle only the
 * end-leave request, which the header's return-early button starts.
 */
package com.jalvivex.agent.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.AgentStatus;
import com.jalvivex.agent.commons.AppVersionCheck;
import com.jalvivex.agent.commons.CommonAlert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.JalvivexAgentSystem;
import com.jalvivex.agent.enumtype.AppStatusEnum;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.fragments.IFragmentback;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.RelationInfo;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.common.JalvivexCache;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Subclasses get the version-check callback through checkIfNeedPop and the dialog callbacks
 * through doPositiveClick and doNegativeClick; start, stop, error and completed are task callbacks
 * from the base class.
 */
public abstract class AgentActionbarActivity extends BaseActionBarActivity implements AppVersionCheck.IVersionCheckInterface, AlertDialogFragment.DialogCallback {

	/**
	 * Request id passed to the Google Play services error dialog and matched again in
	 * doPositiveClick.
	 */
	public static final int GOOGLE_PLAY_SERVICE_AVAILABLE_REQUEST_ID = 0x100;
	
	/**
	 * Receiver returned by AppVersionCheck in onResume; it is handed back in onPause and then
	 * nulled so each resume registers a fresh one.
	 */
	private BroadcastReceiver versionReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The base layout holds main_content_placeHolder and main_content_progressBar, which the
		// fragment and progress helpers below look up.
		setContentView(R.layout.activity_base);
		
	}
	
	/**
	 * Builds the header with no search tag.
	 */
	public void onCreateNewHeader() {
		onCreateNewHeader(null);
	}
	
	
	/**
	 * The tag is only forwarded to the search screen; the header's views must exist in
	 * actionbar_agent_hotline because they are looked up and used without null checks.
	 */
	public void onCreateNewHeader(String tag) {
		setCustomActionBar(R.layout.actionbar_agent_hotline);
		View view = this.getActionBar().getCustomView();
		final ImageView search = (ImageView) view.findViewById(R.id.search_holder);
		RelativeLayout greenInfoBtn = (RelativeLayout) view.findViewById(R.id.greenInfoBtnHolder);
		greenInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				toggleDrawer();
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.OpenSearchClient(AgentActionbarActivity.this, tag);
			}
		});
		
		Button returnEarlier = (Button) view.findViewById(R.id.return_early_button_holder);
		// The analytics event is tracked on every tap, even when offline; the end-leave request is
		// sent only when checkNet passes and runs through MyService.
		returnEarlier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.with(AgentActionbarActivity.this).track("leave_end",
						new Properties().putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
				if(checkNet()) 
					Request(TaskId.SCHEDULE_END_LEAVE_TASK, TaskId.endScheduleLeaveStatus(AgentActionbarActivity.this), MyService.class);
			}
		});
	}

	/**
	 * Wraps the current window content in a DrawerLayout, so it must run after setContentView
	 * (done in onCreate) and at most once per activity.
	 */
	public void onCreateDrawer() {
		
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View decor = inflater.inflate(R.layout.layout_decor, null);
		final DrawerLayout drawer = (DrawerLayout)decor;
		// The action bar badge is hidden while the drawer is open, because the menu shows its own
		// badges, and is restored from the session count when it closes.
		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				try {
					TextView counter = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_badge);
					counter.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				updateBadge();
			}
		});

		
		// Re-parenting: the decor view's first child is moved into the drawer's container, and the
		// drawer then takes its place under the decor view, so existing content ends up inside the
		// drawer layout.
		ViewGroup parent = (ViewGroup)getWindow().getDecorView();
		View content = parent.getChildAt(0);
		parent.removeView(content);

		FrameLayout container = (FrameLayout)drawer.findViewById(R.id.container);
		container.addView(content);
		
		parent.addView(drawer);
		
		View navigation = parent.findViewById(R.id.navigation);
		if(navigation != null) {
			ViewGroup.LayoutParams params = navigation.getLayoutParams();
			// The navigation pane takes 75% of the width from getDisplaySize. For example, a width
			// of 1080 px gives a pane of 810 px. The fraction is truncated to an int.
			params.width = (int)(getDisplaySize().x * 0.75);
			navigation.setLayoutParams(params);
		}

		// Group order in the drawer follows this array; each entry supplies its title, icon,
		// badge, optional submenu and the action run on tap.
		final MenuHelper.IMenuInfo[] list = new MenuHelper.IMenuInfo[] {
				new MenuHelper.NotificationMenu(),
				new MenuHelper.ClientListMenu(),
				new MenuHelper.OnLeaveMenu(),
				new MenuHelper.AgentHotLineMenu(),
				new MenuHelper.FeedbackMenu(),
				new MenuHelper.LogoutMenu(),
		};
		
		final ImageView imageView = (ImageView) drawer.findViewById(R.id.agent_header_holder);
		// With no stored photo the placeholder is used; otherwise the cache loads the image and
		// falls back to the placeholder only if the download fails.
		if (Utils.isNullOrEmpty(JalvivexAgentSession.getInstance().getAgentPhoto())) {
			imageView.setImageResource(R.drawable.agent_img_placeholder);
		} else {
			JalvivexCache.getInstance(this).getImageForImageView(JalvivexAgentSession.getInstance().getAgentPhoto(), imageView, new JalvivexCache.IJalvivexCacheDelegate() {

				@Override
				public void beforeImageDownloading (String imageUrl) {

				}

				@Override
				public void failedDownloading (String imageUrl) {
					imageView.setImageResource(R.drawable.agent_img_placeholder);
				}

				@Override
				public void afterImageDownloading (String imageUrl) {

				}

				@Override
				public void afterCancelDownloading (String imageUrl) {

				}
			});
		}
		TextView agentName = (TextView) drawer.findViewById(R.id.agent_name_holder);
		// An empty or null full name shows the generic agent label instead.
		if (Utils.isNullOrEmpty(JalvivexAgentSession.getInstance().getAgentFullName())) {
			agentName.setText(R.string.jalvivex_agent);
		} else {
			agentName.setText(JalvivexAgentSession.getInstance().getAgentFullName());
		}
		ExpandableListView listView = (ExpandableListView) drawer.findViewById(R.id.menu_list_holder);
		// Groups map one to one onto the list array; ids are plain positions and hasStableIds is
		// false, so the list rebinds views on each data change.
		BaseExpandableListAdapter listAdapter = new BaseExpandableListAdapter() {

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				MenuHelper.IMenuInfo menuInfo = list[groupPosition];
				if (menuInfo != null) {
					return menuInfo.getSubMenu().get(childPosition);
				}
				return null;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.menu_sub_menu, parent, false);
				}
				TextView agentMenuSub = (TextView) convertView.findViewById(R.id.menu_sub_holder);
				MenuHelper.IMenuInfo menuInfo = (MenuHelper.IMenuInfo) getChild(groupPosition, childPosition);
				if (menuInfo != null) {
					agentMenuSub.setText(menuInfo.getMenuTitle(AgentActionbarActivity.this));
				}
				return convertView;
			}

			// A group with no submenu reports zero children and so cannot expand.
			@Override
			public int getChildrenCount(int groupPosition) {
				MenuHelper.IMenuInfo menuInfo = list[groupPosition];

				return menuInfo != null && menuInfo.getSubMenu() != null ? menuInfo.getSubMenu().size() : 0;
			}

			@Override
			public Object getGroup(int groupPosition) {
				return list[groupPosition];
			}

			@Override
			public int getGroupCount() {
				return list.length;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			// Rows are reused through convertView; every field is set again on each bind so a
			// recycled row never keeps an old title or badge.
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.menu_notification, parent, false);
				}
				TextView menuTitle = (TextView) convertView.findViewById(R.id.menu_text);
				TextView menuBadge = (TextView) convertView.findViewById(R.id.badge_holder);
				ImageView menuIcon = (ImageView) convertView.findViewById(R.id.menu_icon_holder);
				MenuHelper.IMenuInfo menuInfo = (MenuHelper.IMenuInfo) getGroup(groupPosition);
				if (menuInfo != null) {
					menuTitle.setText(menuInfo.getMenuTitle(AgentActionbarActivity.this));
					int badge = menuInfo.getBadge(AgentActionbarActivity.this);
					// A count of zero or less hides the badge; for example a badge of 3 shows the
					// text "3".
					if (badge <= 0) {
						menuBadge.setVisibility(View.GONE);
					} else {
						menuBadge.setVisibility(View.VISIBLE);
						menuBadge.setText(String.valueOf(badge));
					}
					menuIcon.setImageResource(menuInfo.getResourceId());
				}
				return convertView;
			}
		};
		listView.setAdapter(listAdapter);
		// Returning false leaves default expand and collapse to the list; the drawer closes only
		// for groups without a submenu, so groups with children stay open to show them.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				MenuHelper.IMenuInfo menuInfo = list[groupPosition];
				if (menuInfo != null) {
					menuInfo.execute(AgentActionbarActivity.this);
					if(menuInfo.getSubMenu() == null || menuInfo.getSubMenu().size() == 0) {
						drawer.closeDrawer(GravityCompat.START);
					}
				}
				return false;
			}
		});
		// A child position past the submenu size runs nothing, but the drawer still closes.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				MenuHelper.IMenuInfo menuInfo = list[groupPosition];
				if (menuInfo != null && menuInfo.getSubMenu() != null && menuInfo.getSubMenu().size() > childPosition) {
					MenuHelper.IMenuInfo subMenuInfo = (MenuHelper.IMenuInfo) menuInfo.getSubMenu().get(childPosition);
					if (subMenuInfo != null) {
						subMenuInfo.execute(AgentActionbarActivity.this);
					}
				}
				drawer.closeDrawer(GravityCompat.START);
				return false;
			}

		});
	}

	/**
	 * Asks the adapter behind the drawer list to refresh so group badges are read again; any
	 * exception, such as no drawer having been built, is swallowed.
	 */
	private void menuChanged() {
		try {
			ViewGroup parent = (ViewGroup) getWindow().getDecorView();
			ExpandableListView listView = (ExpandableListView) parent.findViewById(R.id.menu_list_holder);
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Looks up the drawer by id and does nothing if it is missing or not a DrawerLayout, which
	 * happens when onCreateDrawer was never called.
	 */
	private void toggleDrawer() {
		View drawer = getWindow().getDecorView().findViewById(R.id.drawer_holder);
		if(drawer != null && drawer instanceof DrawerLayout) {
			if(((DrawerLayout)drawer).isDrawerOpen(GravityCompat.START)) {
				((DrawerLayout)drawer).closeDrawer(GravityCompat.START);
			} else {
				((DrawerLayout)drawer).openDrawer(GravityCompat.START);
			}
		}
	}
	
	/**
	 * Expects the header from onCreateNewHeader to be in place; listeners added here must be
	 * removed by onPauseNewHeader or they keep this activity alive in the shared singletons.
	 */
	public void onResumeNewHeader() {
		// The badge and header are refreshed right away because changes made while paused produced
		// no events here.
		updateBadge();
		showNewHeaderStatus(AgentStatus.getInstance(this).getOnLeaveStatus() == 1);
		JalvivexAgentSession.getInstance().addPropertyChangeListener(notificationCountChangedListener);
		AgentStatus.getInstance(this).onResume(agentStatusChangedListener);
	}

	/**
	 * Mirror of onResumeNewHeader; it removes exactly the two listener instances added there.
	 */
	public void onPauseNewHeader() {
		JalvivexAgentSession.getInstance().removePropertyChangeListener(notificationCountChangedListener);
		AgentStatus.getInstance(this).onPause(agentStatusChangedListener);
		
	}

	/**
	 * Popup from showMenuPopup; onPause dismisses it if present.
	 */
	private PopupWindow window = null;
	@Deprecated
	protected void showMenuPopup() {
		// A second call while the popup is showing dismisses it, so the method toggles.
		if (window != null && window.isShowing()) {
			window.dismiss();
			window = null;
		} else {
			View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.menu_list_layout, null);
			window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setOutsideTouchable(true);
			window.setFocusable(true);
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (JalvivexAgentSession.getInstance().getNotificationCount() > 0) {
						try {
							TextView counterText = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_badge);
							counterText.setVisibility(View.VISIBLE);
							counterText.setText(String.valueOf(JalvivexAgentSession.getInstance().getNotificationCount()));
						} catch (Exception e) {
							Log.e("Error", e.getMessage(), e);
						}
					}
					
				}
			});
			// The negative x offset equal to the custom view's width shifts the drop-down one
			// header width to the left of its anchor.
			window.showAsDropDown(getActionBar().getCustomView(), -getActionBar().getCustomView().getWidth(), 0);
			// This popup menu has five entries and no hotline item, and its group rows set no
			// icon.
			final MenuHelper.IMenuInfo[] list = new MenuHelper.IMenuInfo[] {
					new MenuHelper.NotificationMenu(),
					new MenuHelper.ClientListMenu(),
					new MenuHelper.FeedbackMenu(),
					new MenuHelper.OnLeaveMenu(),
					new MenuHelper.LogoutMenu(),
			};

			ExpandableListView listView = (ExpandableListView) contentView.findViewById(R.id.menu_list_holder);
			BaseExpandableListAdapter listAdapter = new BaseExpandableListAdapter() {

				@Override
				public Object getChild(int groupPosition, int childPosition) {
					MenuHelper.IMenuInfo menuInfo = list[groupPosition];
					if (menuInfo != null) {
						return menuInfo.getSubMenu().get(childPosition);
					}
					return null;
				}

				@Override
				public long getChildId(int groupPosition, int childPosition) {
					return childPosition;
				}

				@Override
				public boolean isChildSelectable(int groupPosition, int childPosition) {
					return true;
				}

				@Override
				public boolean hasStableIds() {
					return false;
				}

				@Override
				public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.menu_sub_menu, parent, false);
					}
					TextView agentMenuSub = (TextView) convertView.findViewById(R.id.menu_sub_holder);
					MenuHelper.IMenuInfo menuInfo = (MenuHelper.IMenuInfo) getChild(groupPosition, childPosition);
					if (menuInfo != null) {
						agentMenuSub.setText(menuInfo.getMenuTitle(AgentActionbarActivity.this));
					}
					return convertView;
				}

				@Override
				public int getChildrenCount(int groupPosition) {
					MenuHelper.IMenuInfo menuInfo = list[groupPosition];

					return menuInfo != null && menuInfo.getSubMenu() != null ? menuInfo.getSubMenu().size() : 0;
				}

				@Override
				public Object getGroup(int groupPosition) {
					return list[groupPosition];
				}

				@Override
				public int getGroupCount() {
					return list.length;
				}

				@Override
				public long getGroupId(int groupPosition) {
					return groupPosition;
				}

				@Override
				public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.menu_notification, parent, false);
					}
					TextView menuTitle = (TextView) convertView.findViewById(R.id.menu_text);
					TextView menuBadge = (TextView) convertView.findViewById(R.id.badge_holder);
					MenuHelper.IMenuInfo menuInfo = (MenuHelper.IMenuInfo) getGroup(groupPosition);
					if (menuInfo != null) {
						menuTitle.setText(menuInfo.getMenuTitle(AgentActionbarActivity.this));
						int badge = menuInfo.getBadge(AgentActionbarActivity.this);
						if (badge <= 0) {
							menuBadge.setVisibility(View.GONE);
						} else {
							menuBadge.setVisibility(View.VISIBLE);
							menuBadge.setText(String.valueOf(badge));
						}
					}
					return convertView;
				}
			};
			listView.setAdapter(listAdapter);
			// Unlike the drawer, a group tap here never dismisses the popup.
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					MenuHelper.IMenuInfo menuInfo = list[groupPosition];
					if (menuInfo != null) {
						menuInfo.execute(AgentActionbarActivity.this);
					}
					return false;
				}
			});
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					MenuHelper.IMenuInfo menuInfo = list[groupPosition];
					if (menuInfo != null && menuInfo.getSubMenu() != null && menuInfo.getSubMenu().size() > childPosition) {
						MenuHelper.IMenuInfo subMenuInfo = (MenuHelper.IMenuInfo) menuInfo.getSubMenu().get(childPosition);
						if (subMenuInfo != null) {
							subMenuInfo.execute(AgentActionbarActivity.this);
						}
					}
					return false;
				}
			});
		}
	}

	public void GoToNotificationList() {
		startActivity((new Intent()).setClass(this, NotificationManagerActivity.class));
	}

	/**
	 * Shows the session's notification count on the action bar badge, or hides it at zero; any
	 * missing view is caught and logged.
	 */
	private final void updateBadge() {
		try {
			ActionBar actionbar = getActionBar();
			if (actionbar != null) {
				View view = actionbar.getCustomView();
				if (view != null) {
					TextView badgeText = (TextView)view.findViewById(R.id.actionbar_badge);
					if (JalvivexAgentSession.getInstance().getNotificationCount() == 0) {
						badgeText.setVisibility(View.INVISIBLE);
					} else {
						badgeText = (TextView)view.findViewById(R.id.actionbar_badge);
						badgeText.setVisibility(View.VISIBLE);
						badgeText.setText(String.valueOf(JalvivexAgentSession.getInstance().getNotificationCount()));
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}


	/**
	 * Called by the session for every property change; only the notification count event updates
	 * the badge and the drawer menu.
	 */
	PropertyChangeListener notificationCountChangedListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {

			if(event!=null &&
					"com.jalvivex.agent.JalvivexAgentSession.NOTIFICATION_COUNT_CHANGED".equals(event.getPropertyName())) {
				updateBadge();
				menuChanged();
			}

		}
	};

	/**
	 * An on-leave status of 1 means on leave; any other value shows the normal header.
	 */
	PropertyChangeListener agentStatusChangedListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event != null && "com.jalvivex.agent.commons.AgentStatus.AGENT_STATUS_CHANGED".equals(event.getPropertyName())) {
				showNewHeaderStatus(AgentStatus.getInstance(AgentActionbarActivity.this).getOnLeaveStatus() == 1);
			}
		}
	};
	
	/**
	 * Switches between two header states: logo and search when working, or the on-leave label and
	 * return-early button when on leave.
	 */
	private final void showNewHeaderStatus(boolean onLeave) {
		View view = this.getActionBar().getCustomView();
		ImageView logo = (ImageView)view.findViewById(R.id.jalvivex_logo_holder);
		ImageView search = (ImageView)view.findViewById(R.id.search_holder);
		TextView onLeaveStatus = (TextView)view.findViewById(R.id.on_leave_status_holder);
		Button returnEarly = (Button)view.findViewById(R.id.return_early_button_holder);
		if (!onLeave) {
			logo.setVisibility(View.VISIBLE);
			search.setVisibility(View.VISIBLE);
			onLeaveStatus.setVisibility(View.GONE);
			returnEarly.setVisibility(View.GONE);
		} else {
			logo.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
			onLeaveStatus.setVisibility(View.VISIBLE);
			returnEarly.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Version-update dialog; clearDialog dismisses it and the button handlers null it once they
	 * act.
	 */
	private Dialog dialog = null;

	/**
	 * Apptentive is started after super.onStart and stopped before super.onStop, so it runs only
	 * while the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		Apptentive.onStop(this);
		super.onStop();
	}
	
	/**
	 * Shows the network-off alert as a side effect when offline, so callers need only test the
	 * result.
	 */
	public final boolean checkNet() {
		boolean isNetConnected = JalvivexAgentSystem.checkNet(this);
		if(!isNetConnected) {
			CommonAlert.networkoffalert(this);
		}
		return isNetConnected;
	}
	
	/**
	 * A positive click for the Play services request id opens the dialer with the hotline number;
	 * other ids are ignored and failures are only logged.
	 */
	@Override
	public void doPositiveClick(int requestId) {
		if(requestId == GOOGLE_PLAY_SERVICE_AVAILABLE_REQUEST_ID) {
			try {
				final Uri number = Uri.parse("tel:" + this.getString(R.string.jalvivex_agent_hotline_phone));
				final Intent dial = new Intent(Intent.ACTION_DIAL, number);
				startActivity(dial);
			} catch (Exception e) { Log.e(getClass().getSimpleName(), e.getMessage(), e); }
		}
	}

	@Override
	public void doNegativeClick(int requestId) {}


	/**
	 * The receiver returned here is kept so onPause can unregister the same instance.
	 */
	@Override
	public void onResume() {

		super.onResume();
		versionReceiver = AppVersionCheck.getInstance(this).onResume(this, this);
	}

	/**
	 * Teardown order: the update dialog, the version receiver, the coach mark, then the popup, all
	 * before super.onPause.
	 */
	@Override
	public void onPause() {
		clearDialog();
		AppVersionCheck.getInstance(this).onPause(this, versionReceiver);
		clearCoachMark();
		this.versionReceiver = null;
		if (window != null) {
			window.dismiss();
		}
		super.onPause();
	}	
	
	/**
	 * The reference is dropped only when the dialog is showing; a dialog not showing keeps its
	 * reference.
	 */
	private void clearDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Dismisses the coach mark and nulls it so showCoachMark can build a new one later.
	 */
	private void clearCoachMark() {
		if (coachDialog != null) {
			coachDialog.dismiss();
			coachDialog = null;
		}
	}
	
	/**
	 * Skipped while finishing so no dialog is attached to a dying window.
	 */
	@Override
	public void checkIfNeedPop() {
		if (isFinishing())
			return;

		// Forced update: the dialog cannot be cancelled and its only button opens the store and
		// finishes this activity.
		if (AppVersionCheck.getInstance(this).getStatus() == AppStatusEnum.FORCE_UPDATE) {
			clearDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(AppVersionCheck.getInstance(this).getMsg()).setTitle(R.string.app_name);
			builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppVersionCheck.gotoGooglePlay(AgentActionbarActivity.this);
					AgentActionbarActivity.this.dialog = null;
					finish();
				}
			});
			builder.setCancelable(false);

			dialog = builder.create();
			dialog.show();

		} else if (AppVersionCheck.getInstance(this).getStatus() == AppStatusEnum.SUGGEST_UPDATE) {

			// Any current dialog is dismissed before the interval test, so a suggestion dialog
			// disappears even when it is not shown again.
			clearDialog();
			long now = System.currentTimeMillis();
			// The suggestion is shown only after the check interval has passed since the last one;
			// for example with the last pop at 1000 ms and an interval of 500 ms, now = 1400 gives
			// 400 and no dialog, while now = 1600 gives 600 and the dialog shows.
			if (now - AppVersionCheck.getInstance(this).getLastPopTimespan() >= AppVersionCheck.getInstance(this).getCheck_interval()) {

				// Both buttons commit the pop time, which restarts the interval, and only the
				// positive one opens the store.
				if (!Utils.isNullOrEmpty(AppVersionCheck.getInstance(this).getMsg())) {
					dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(AppVersionCheck.getInstance(this).getMsg()).setCancelable(false)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppVersionCheck.getInstance(AgentActionbarActivity.this).commitLastPop();
									AgentActionbarActivity.this.dialog = null;

								}
							}).setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppVersionCheck.getInstance(AgentActionbarActivity.this).commitLastPop();
									AgentActionbarActivity.this.dialog = null;
									AppVersionCheck.gotoGooglePlay(AgentActionbarActivity.this);
								}
							}).create();
					dialog.show();
				} else {
					Log.w(getClass().getName(), "We should show suggestion to update the app, but there is no a message to show");
				}
			}
		}

	}

	
	/* Fragment Manager */
	public void AttachFragment(Fragment fragment, String tag){
		// Adds the fragment without a back-stack entry, so Back does not remove it; used for the
		// first screen.
		getFragmentManager().beginTransaction().
			add(R.id.main_content_placeHolder,fragment, tag).commit();		
	}
	
	/**
	 * Replaces the current fragment and records the step under the tag so Back or PopTo can return
	 * to it.
	 */
	public void PushFragment(Fragment fragment, String tag){
		  getFragmentManager().beginTransaction().
		  	 replace(R.id.main_content_placeHolder,fragment, tag).addToBackStack(tag).commit();
	}
	
	/**
	 * True when any fragment sits in the main content container.
	 */
	public boolean hasFragment() {
		return getFragmentManager().findFragmentById(R.id.main_content_placeHolder) != null;
	}
	
	/**
	 * The top entry is popped before the new fragment is pushed, so the back stack stays the same
	 * depth. With an empty back stack (a fragment added by AttachFragment) the fragment is swapped
	 * in without an entry, since there is nothing to pop.
	 */
	public void ReplaceFragment(Fragment fragment, String tag){
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			getFragmentManager().beginTransaction().replace(R.id.main_content_placeHolder, fragment, tag).commit();
			return;
		}
		Pop();
		PushFragment(fragment, tag);	
	}
	
	/**
	 * Calls the base back handling directly, so the current fragment's IFragmentback hook is
	 * bypassed.
	 */
	public void Pop() {	
		super.onBackPressed();
	}
	
	/**
	 * With flags 0 the entry named by the tag stays on top; entries above it are removed.
	 */
	public void PopTo(String tag){
		getFragmentManager().popBackStack(tag, 0);
	}
	
	/**
	 * The fragment in the container may consume Back by returning true from onFragmentBackPressed;
	 * otherwise default handling pops the stack or closes the activity.
	 */
	@Override
	public void onBackPressed() {
		
		Fragment fragment = getFragmentManager().findFragmentById(R.id.main_content_placeHolder);
		
		if(!((fragment instanceof IFragmentback) && ((IFragmentback)fragment).onFragmentBackPressed())){
			super.onBackPressed();
		}
	}
	
	/* Progress Bar */
	public final void startProgressBar() {
		// Brought to front so the bar draws above fragment content in the same container; a layout
		// without the bar makes this a no-op.
		ProgressBar progressbar = (ProgressBar)findViewById(R.id.main_content_progressBar);
		if (progressbar != null) {
			progressbar.setVisibility(View.VISIBLE);
			progressbar.bringToFront();
		}
	}
	
	public final void stopProgressBar() {
		ProgressBar progressbar = (ProgressBar)findViewById(R.id.main_content_progressBar);
		if (progressbar != null) {
			progressbar.setVisibility(View.GONE);
		}
	}
	
	public void hideKeyboard() {
		try {
			View v = getCurrentFocus();
			if (v != null) {
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * Modal loading dialog, created lazily once and reused by startMaskProgress and
	 * stopMaskProgress.
	 */
	Dialog loading = null;
	/**
	 * Repeated calls show the same single dialog, and it cannot be cancelled by the user, so
	 * stopMaskProgress must be called.
	 */
	public final void startMaskProgress() {	
		if(loading == null) {							
			loading= getDialog();
			loading.setCancelable(false);			
		}
		
		if(!loading.isShowing())
		{ loading.show();}		
	}

	public void stopMaskProgress(){
		if(loading!=null && loading.isShowing()) 
			loading.dismiss();
	}
	
	
	/**
	 * Builds the loading dialog with a transparent window background so only the layout's content
	 * is visible.
	 */
	private Dialog getDialog(){
		Dialog loadingdialog = new Dialog(this, R.style.loading);
		loadingdialog.setContentView(R.layout.dialog_loading);
		loadingdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return loadingdialog;
	}
	
	
	/**
	 * Returns true only on success; a recoverable error shows the Play services dialog under the
	 * request id above, and any other error shows a short toast.
	 */
	public final boolean checkGooglePlayService() {
		boolean success = false;
		int errorcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorcode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(errorcode)) {
				GooglePlayServicesUtil.showErrorDialogFragment(errorcode, this, GOOGLE_PLAY_SERVICE_AVAILABLE_REQUEST_ID);
			} else {
				Toast.makeText(this, R.string.google_play_service_unuserrecoverableerror, Toast.LENGTH_SHORT).show();
			}
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Of all tasks, only the end-leave task drives the loading mask here; other task ids are left
	 * to subclasses.
	 */
	@Override
	public void start(long taskid) {
		if(taskid == TaskId.SCHEDULE_END_LEAVE_TASK)
			startMaskProgress();		
	}

	@Override
	public void stop(long taskid) {
		if(taskid == TaskId.SCHEDULE_END_LEAVE_TASK)
			stopMaskProgress();		
	}
	
	@Override
	public void error(long taskid, Bundle resultData) {
		if(taskid == TaskId.SCHEDULE_END_LEAVE_TASK)
			AlertDialogFragment.showError(this, getFragmentManager(), resultData);
	}

	/**
	 * On success the leave status is cleared and a welcome-back toast shown; a failed result is
	 * shown as an error dialog.
	 */
	@Override
	public void completed(long taskid, Bundle resultData) {
		if(taskid == TaskId.SCHEDULE_END_LEAVE_TASK)
		{
			SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(resultData);
			if (result.isSuccess()) {
				AgentStatus.getInstance(this).setLeaveStatus(null);
				Toast.makeText(this, R.string.welcome_back, Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogFragment.showError(this, getFragmentManager(), result.getFailedObject());
			}
		}		
	}

	/*
	 * Coach Mark
	 */
	private DialogFragment coachDialog = null;

	/**
	 * Returns true when a coach mark should be visible, even if one already exists; it is shown
	 * only while the mask has not been marked shown and at least one notification exists.
	 */
	public final boolean showCoachMark() {
		if (!JalvivexAgentSession.getInstance().isMaskShown() && JalvivexAgentSession.getInstance().getNotificationCount() > 0) {
			// An existing coach dialog is not shown twice.
			if (coachDialog == null) {
				coachDialog = new DialogFragment() {
					
					@Override
					public void onCreate (Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
						setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
					}
					
					@Override
					public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
						View view = inflater.inflate(R.layout.layout_coach_mark, container, false);
						viewPager = (ViewPager)view.findViewById(R.id.mViewPager);

						// Four fixed pages: positions 0 to 2 have their own layouts and any other
						// position uses the final layout.
						PagerAdapter pagerAdapter = new PagerAdapter () {

							@Override
							public int getItemPosition (Object object) {
								return super.getItemPosition(object);
							}

							@Override
							public boolean isViewFromObject (View view, Object object) {
								return view == object;
							}

							public int getCount () {
								return 4;
							}

							public void destroyItem (ViewGroup container, int position, Object object) {
								container.removeView((View)object);
							}

							public Object instantiateItem (android.view.ViewGroup container, final int position) {
								View view = null;
								switch (position) {
								case 0:
									view = LayoutInflater.from(getActivity()).inflate(R.layout.coach_notification, container, false);
									break;
								case 1:
									view = LayoutInflater.from(getActivity()).inflate(R.layout.coach_search, container, false);
									break;
								case 2:
									view = LayoutInflater.from(getActivity()).inflate(R.layout.coach_sort, container, false);
									break;
								default:
									view = LayoutInflater.from(getActivity()).inflate(R.layout.coach_view, container, false);
									break;
								}
								container.addView(view);
								// The last page records the mask as shown and closes the dialog;
								// every other page moves on to the next page when tapped.
								if (position == 3) {
									view.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											JalvivexAgentSession.getInstance().setMaskShown(true, getActivity());
											clearCoachMark();
										}
									});
								} else {
									view.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											viewPager.setCurrentItem(position + 1, true);
										}
									});
								}

								return view;
							}

						};

						viewPager.setAdapter(pagerAdapter);
						// Restores the page saved by onPause so an interrupted walkthrough resumes
						// where it stopped.
						viewPager.setCurrentItem(JalvivexAgentSession.getInstance().getMaskNum());

						return view;
					}

					ViewPager viewPager = null;

					@Override
					public void onDestroyView () {
						viewPager = null;
						super.onDestroyView();
					}

					// Runs before onDestroyView in the fragment lifecycle, so viewPager is still
					// set when the page is saved.
					@Override
					public void onPause () {
						JalvivexAgentSession.getInstance().setMaskNumber(viewPager.getCurrentItem(), getActivity());
						super.onPause();
					}

					@Override
					public Dialog onCreateDialog (Bundle savedInstanceState) {
						Dialog dialog = super.onCreateDialog(savedInstanceState);
						if (dialog != null) {
							dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						}
						return dialog;
					}

				};
				coachDialog.setCancelable(false);
				coachDialog.show(getFragmentManager(), null);
			}
			return true;
		}
		return false;
	}

	/**
	 * Popping with a null name and the inclusive flag empties the back stack, leaving only a
	 * fragment added by AttachFragment.
	 */
	public final void popToRoot() {
		this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Switches the action bar to a home-as-up layout with the logo and no title.
	 */
	public void showBack() {
		ActionBar actionbar = this.getActionBar();
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayUseLogoEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Turns off the standard home, title and logo parts and shows only the given custom layout,
	 * which onCreateNewHeader then reads back.
	 */
	public void setCustomActionBar(int resid) {
		ActionBar actionbar = this.getActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setHomeButtonEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(resid);
		actionbar.show();
	}
	
	/**
	 * Request 67 is sent only when online and contact is non-empty. Otherwise an alert or a
	 * toast is shown.
	 */
	public static void checkPhoneRelationship(AgentActionbarActivity activity, String clientId, String contact, String buttonType, int urgencyIndex){
		
		// checkNet shows its own alert when offline, so no toast is needed in that branch.
		if(activity.checkNet()){ 
			if(!Utils.isNullOrEmpty(contact)){
				RelationInfo relationInfo = new RelationInfo();
				relationInfo.setClientId(clientId);
				relationInfo.setType(2); // 2 means a call
				relationInfo.setInfo(contact);
				relationInfo.setButtonType(buttonType);
				relationInfo.setUrgencyIndex(urgencyIndex);
				activity.Request(TaskId.CHECK_RELATIONSHIP_TASK, TaskId.checkRelationship(relationInfo));
			}else{				
				Toast.makeText(activity, activity.getResources().getString(R.string.phone_is_empty), Toast.LENGTH_SHORT).show();
			}
		}		
	}

	/**
	 * Same flow as the phone check with type 1; an empty contact reuses the phone-empty message.
	 */
	public static void checkSmsRelationship(AgentActionbarActivity activity, String clientId, String contact, String buttonType, int urgencyIndex){
		
		if(activity.checkNet()){ 
			if(!Utils.isNullOrEmpty(contact)){
				RelationInfo relationInfo = new RelationInfo();
				relationInfo.setClientId(clientId);
				relationInfo.setType(1);
				relationInfo.setInfo(contact);
				relationInfo.setButtonType(buttonType);
				relationInfo.setUrgencyIndex(urgencyIndex);
				activity.Request(TaskId.CHECK_RELATIONSHIP_TASK, TaskId.checkRelationship(relationInfo));
			}else{				
				Toast.makeText(activity, activity.getResources().getString(R.string.phone_is_empty), Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	/**
	 * Same flow with type 3, and an empty contact shows the email-empty message.
	 */
	public static void checkEmailRelationship(AgentActionbarActivity activity, String clientId, String contact, String buttonType, int urgencyIndex){
		
		if(activity.checkNet()){ 
			if(!Utils.isNullOrEmpty(contact)){
				RelationInfo relationInfo = new RelationInfo();
				relationInfo.setClientId(clientId);
				relationInfo.setType(3);
				relationInfo.setInfo(contact);
				relationInfo.setButtonType(buttonType);
				relationInfo.setUrgencyIndex(urgencyIndex);
				activity.Request(TaskId.CHECK_RELATIONSHIP_TASK, TaskId.checkRelationship(relationInfo));
			}else{				
				Toast.makeText(activity, activity.getResources().getString(R.string.email_is_empty), Toast.LENGTH_SHORT).show();
			}
		}
	}


}
