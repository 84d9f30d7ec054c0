/*
 * Shows the launch image and, on every resume, either sends the user to login or, once logged in,
 * routes a push notification carried in the launch intent to the screen for its message type,
 * falling back to the home screen. The static DealWithMessageType and DealWithClientInformation
 * dispatch on MessageType and are shared with other activities. They either start a screen
 * directly or queue a background request through ActivityDelegate and MyService, whose answer
 * comes back here in completed or error. Delayed moves share one Handler, which onPause clears.
 */
package com.jalvivex.agent.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.jalvivex.agent.Notifications;
import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.TrackStatusEnum;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.JalvivexAgentSystem;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.ui.ActivityDelegate;
import com.jalvivex.framework.ui.IServiceHelper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.beans.PropertyChangeListener;

public class SplashScreenActivity extends AgentActionbarActivity {
	/**
	 * Used both as the request code for LoginActivity and as the value of its login-required
	 * extra.
	 */
	private static final int LOGIN_REQUIRED = 256;
	private PropertyChangeListener propertyListener = null;
	/** Runs the delayed moves on; onPause drops them and the next onResume posts them again. */
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
	
		ImageView launchImage = (ImageView) this.findViewById(R.id.launch);
		// The launch drawable is decoded through JalvivexAgentSystem with the display's width and
		// height as the target size.
		launchImage.setImageBitmap(JalvivexAgentSystem.decodeSampledBitmapFromResource(
			    getResources(), R.drawable.launch, JalvivexAgentSystem.getDisplayWidth(this), 
			    JalvivexAgentSystem.getDisplayHeight(this)));
	}
	
	/**
	 * Runs from each onResume. If the session is not logged in, LoginActivity is opened for a
	 * result after 500 ms; otherwise DelayAction handles the intent.
	 */
	private void Action(){
		if(JalvivexAgentSession.getInstance().isLogin()){
			DelayAction();
			}
		else{		
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SplashScreenActivity.this.startActivityForResult(
					  new Intent().setClass(SplashScreenActivity.this, LoginActivity.class).
					  putExtra("com.jalvivex.agent.commons.ACTIVITY_LOGIN_REQUIRED_KEY", LOGIN_REQUIRED),
					  LOGIN_REQUIRED);
				}
			}, 500);}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android calls this before onResume. Leaving login without a session closes the splash.
		// After a successful login, the following onResume calls Action again, which now takes the
		// DelayAction path.
		if(!JalvivexAgentSession.getInstance().isLogin()){
			this.finish();
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Opens the screen for a referral, stale-referral or after-call message, with clientInfo
	 * already loaded. The caller finishes unless backToPrevious is true. Any other type always
	 * goes home and finishes the caller.
	 */
	public static <T extends Activity & IServiceHelper> void DealWithClientInformation(MessageType messageType,T activity, ClientInfo clientInfo, boolean backToPrevious, String messageId, String notifSource){
		switch(messageType){
		case DirectReferral:
		case Test_DirectReferral:
			Intent intent = new Intent();
			intent.setClass(activity, ReferralActivity.class);
			intent.putExtra("com.jalvivex.agent.model.clientinfo", clientInfo);
			intent.putExtra("com.jalvivex.agent.NotificationManagerActivity", backToPrevious);
			// The message id, type code and notification source travel on, so the referral screen
			// can report on the same notification.
			intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_ID", messageId).putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode()).putExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
			
			activity.startActivity(intent);
			if(!backToPrevious)
				activity.finish();
			break;
		case StaleReferral:
		case Test_StaleReferral:
			intent = new Intent();
			intent.setClass(activity, AcceptActivity.class);
			intent.putExtra("com.jalvivex.agent.model.clientinfo", clientInfo).putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode()).putExtra("com.jalvivex.agent.Notifications.CLIENT_ID", clientInfo.getClientId());
			intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_ID",messageId).putExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
			intent.putExtra("com.jalvivex.agent.NotificationManagerActivity", backToPrevious);
			
			activity.startActivity(intent);
			if(!backToPrevious)
				activity.finish();
			break;
		case AfterCall:
		case Test_AfterCall:		
			// The after-call screen is opened through UIHelper, and the backToPrevious flag is
			// passed along to it.
			UIHelper.enterUpdateUsActivity(activity, clientInfo, messageType, backToPrevious);
	
			if(!backToPrevious)
				activity.finish();
			break;
		default: gotoHome(activity);
			activity.finish();
			break;
		}	
	}	
	
	
	
	/**
	 * Same dispatch with the notification source fixed to "system_level".
	 */
	public static <T extends Activity & IServiceHelper> void DealWithMessageType(MessageType messageType,T activity, String messageId, String clientId, String email, boolean backToPrevious){
		DealWithMessageType(messageType,activity, messageId, clientId,email,backToPrevious, "system_level");
	}
			
	/**
	 * The notification for clientId is cleared first. The MessageType predicates are tried in
	 * order, and the switch below is reached only when none of them match. Apart from the
	 * FourHCReRefered/SorryMsg group and the default case, the caller finishes whenever
	 * backToPrevious is false.
	 */
	public static <T extends Activity & IServiceHelper> void DealWithMessageType(MessageType messageType,T activity, String messageId, String clientId, String email, boolean backToPrevious, String notifSource){
		
		Notifications.removeNotification(activity,clientId);
		if(MessageType.isN1_N3(messageType) ||
		MessageType.isN13(messageType) ||	MessageType.isN7(messageType)){	
				// Reuses the caller's own intent, so extras it already holds, such as the message
				// id, reach NotificationActivity along with the ones added here.
				Intent intent = activity.getIntent();
				intent.setClass(activity, NotificationActivity.class).
				   putExtra("com.jalvivex.agent.Notifications.CLIENT_ID", clientId).
				   putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode())
				   .putExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
				activity.startActivity(intent);
				if(!backToPrevious)
					activity.finish();		
		}else if(MessageType.is4HrRef(messageType) || MessageType.isN6(messageType)){
			// The constructor argument is only a capacity hint for the three entries that follow.
			Bundle bundle = new Bundle(4);
			bundle.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
			bundle.putString("com.jalvivex.agent.Notifications.MESSAGE_ID", messageId);
			bundle.putInt("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode());
			UIHelper.backToHome(activity, bundle);
			if(!backToPrevious)
				activity.finish();
		} else if(MessageType.isN5(messageType) || MessageType.isN8(messageType) || MessageType.isN12(messageType)){
			Intent mIntent = new Intent(activity, NotificationActivity.class);	
			mIntent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_ID", messageId);
			mIntent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode());
			mIntent.putExtra("com.jalvivex.agent.Notifications.AGENT_ID", JalvivexAgentSession.getInstance().getAgentId());
			mIntent.putExtra("com.jalvivex.agent.Notifications.CLIENT_ID", clientId).
			putExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
			activity.startActivity(mIntent);
			if(!backToPrevious)
				activity.finish();	
		} else if (MessageType.isAR(messageType)) {
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK lets MainActivity start even when the caller is not part of a
			// normal task stack.
			intent.setClass(activity,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_ID",messageId);
			intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode());
			intent.putExtra("com.jalvivex.agent.Notifications.CLIENT_ID", clientId);
			intent.putExtra("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
			intent.putExtra("com.jalvivex.agent.NotificationManagerActivity", backToPrevious);
			activity.startActivity(intent);
			if(!backToPrevious)
				activity.finish();	
		} else if (MessageType.isN9_N11(messageType)){
			Bundle bundle = new Bundle(4);
			// Home opens sorted by the contact-today order for this message group.
			bundle.putInt("INIT_SORT_KEY", HomeActivity.CONTACT_TODAY_SORT);
			bundle.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
			bundle.putString("com.jalvivex.agent.Notifications.MESSAGE_ID", messageId);
			bundle.putInt("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode());
			UIHelper.backToHome(activity, bundle);
			if(!backToPrevious)
				activity.finish();
		} else {
			switch(messageType){
				case DirectReferral:
				case Test_DirectReferral:
				case StaleReferral:
				case Test_StaleReferral:
				case AfterCall:
				case Test_AfterCall:	
						// Client details are fetched first. When the caller is this splash screen,
						// the answer arrives in completed under REQUEST_CLIENT_INFORMATION and is
						// passed on to DealWithClientInformation.
						ActivityDelegate.Request(activity, activity, TaskId.REQUEST_CLIENT_INFORMATION, 
							TaskId.getClientInfo(activity, messageType.toString(), clientId, 
							JalvivexAgentSession.getInstance().getAgentId(),messageId, notifSource), MyService.class);
					break;
				case FourHCReminder:
				case FourHCReReferralnaa:
				case Test_4HCReminder:
				case Test_4HCRereferralnaa:			
					// The profile lookup answer is handled in completed under
					// GET_CLIENT_PROFILE_TASK.
					ActivityDelegate.Request(activity, activity, TaskId.GET_CLIENT_PROFILE_TASK, TaskId.getClientProfile(activity, clientId), MyService.class);
					break;
				case FourHCReRefered:
				case Test_4HCRerefered:
				case SorryMsg:
					// With backToPrevious true this group does nothing, and the caller stays on
					// screen.
					if(!backToPrevious){
						Bundle bundle = new Bundle(3);
						bundle.putString("com.jalvivex.agent.commons.NOTIFICATION_SOURCE_KEY", notifSource);
						bundle.putString("com.jalvivex.agent.Notifications.MESSAGE_ID", messageId);
						bundle.putInt("com.jalvivex.agent.Notifications.MESSAGE_TYPE", messageType.getCode());
						UIHelper.backToHome(activity, bundle);
						activity.finish();
					}
					break;
				// Unknown types go home with no bundle.
				default: UIHelper.backToHome(activity);
					activity.finish();
					break;
			}
		}
	}
	
	/**
	 * Handles the launch intent once logged in. For a notification intent it reports the message
	 * as Read, then dispatches it only if the notification's agent id equals the session's. A
	 * missing agent id fails the equals test. Every other case goes home after 1000 ms.
	 */
	private void DelayAction() {
		final Intent intent = getIntent();
		String flag = intent.getStringExtra("com.jalvivex.agent.Notifications");
		if (!Utils.isNullOrEmpty(flag) && flag.equals("com.jalvivex.agent.Notifications.GCM")) {
			String messageId = intent.getStringExtra("com.jalvivex.agent.Notifications.MESSAGE_ID");
			// A missing type extra is read as code 0.
			MessageType messageType = MessageType.valueOfCode(intent.getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
			String agentId = intent.getStringExtra("com.jalvivex.agent.Notifications.AGENT_ID");
			final String clientId = intent.getStringExtra("com.jalvivex.agent.Notifications.CLIENT_ID");
			// track messagetype is open by agent
			Request(
					TaskId.TRACK_NOTIFICATION,
					TaskId.getTrackingNotification(this,
							TrackStatusEnum.Read, JalvivexAgentSession
									.getInstance().getEmail(),
							messageId, messageType.toString(),
							null), MyService.class);
			if (JalvivexAgentSession.getInstance().getAgentId().equals(agentId)) {
							// The final false makes the splash finish once the target screen is
							// started.
							DealWithMessageType(messageType,this, messageId, clientId,null, false);
				return;
			}
		}
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {UIHelper.backToHome(SplashScreenActivity.this);
			}
		}, 1000);
		
	}
		
	@Override
	public void onResume(){
		super.onResume();
		// The agent id is attached to the screen event only when the session has one.
		if(Utils.isNullOrEmpty(JalvivexAgentSession.getInstance().getAgentId())){
			Analytics.with(this).screen(Constant.SEGMENT_CATEGORY,"Load_Screen");
		}
		else{
			Analytics.with(this).screen(Constant.SEGMENT_CATEGORY,"Load_Screen",
					new Properties().
					putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
					);			
		}
		// Runs on every resume, before the navigation decision.
		JalvivexAgentSession.getInstance().sendIfNeedRegisterDevice(this.getApplicationContext());

		// Because onPause drops pending posts, coming back to the splash re-runs the whole
		// decision.
		Action();
	}
	
	@Override
	public void onPause(){
		// Clearing the 500 ms or 1000 ms posts stops a paused splash from navigating in the
		// background.
		handler.removeCallbacksAndMessages(null);
		if(propertyListener!=null){
			JalvivexAgentSession.getInstance().removePropertyChangeListener(propertyListener);
			propertyListener = null;
		}
		super.onPause();
	}
	
	@Override
	public void start(long requestid) {
	}

	@Override
	public void stop(long requestid) {
	}

	@Override
	public void error(long requestid, Bundle bundle) {
		// Any failed request lands on the home screen.
		gotoHome(this);
	}

	@Override
	public void completed(long requestid, Bundle bundle) {
		// A profile opens only for exactly one match. Zero or several matches, a failed result, or
		// any exception while reading the bundle all go home.
		if(TaskId.GET_CLIENT_PROFILE_TASK == requestid){
			try{
				SimpleResult<Client.ClientList, SimpleAPIError> result = new SimpleResult<Client.ClientList, SimpleAPIError>(bundle);
				if(result.isSuccess()){
					Client.ClientList clientList = result.getSuccessObject();
					if(clientList.size() == 1){
						UIHelper.OpenClientProfile(this, clientList);
					}
					else
						gotoHome(this);
				}
				else
					gotoHome(this);
			}
			catch(Exception err){
				gotoHome(this);
			}
		}
		else if(TaskId.REQUEST_CLIENT_INFORMATION == requestid){
			SimpleResult<ClientInfo, SimpleAPIError> result = new SimpleResult<ClientInfo, SimpleAPIError>(bundle);
			if (result.isSuccess()) {
				ClientInfo clientinfo = result.getSuccessObject();
				if (clientinfo != null) {
					Intent intent = getIntent();
					String flag = intent.getStringExtra("com.jalvivex.agent.Notifications");
					if (!Utils.isNullOrEmpty(flag) && flag.equals("com.jalvivex.agent.Notifications.GCM")) {
						MessageType messageType = MessageType.valueOfCode(intent.getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
						DealWithClientInformation(messageType, this, clientinfo, false, clientinfo.getMessageId(), clientinfo.getNotifiSource());
						return;
					}
				}
			}
			// Reached for every unusable client-info answer.
			gotoHome(this);
		}
	}
	
	/**
	 * Unlike the dispatch helpers, this does not finish the activity.
	 */
	private static final void gotoHome(Activity activity){
		UIHelper.backToHome(activity);
	}
}
