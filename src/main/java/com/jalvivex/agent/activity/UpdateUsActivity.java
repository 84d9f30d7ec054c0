/*
 * Shows a client's details passed in the intent and lets the agent record whether they talked to
 * the client or left a voicemail. Either button hands the client, an event code and the message
 * type to UIHelper.enterSaveNoteActivity. The phone and email fields open the dialer and an email
 * client. Back and the home button both go through UIHelper.backConfirm, driven by the
 * NotificationManagerActivity flag in the intent.
 */
package com.jalvivex.agent.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.framework.common.Utils;

public class UpdateUsActivity extends AgentActionbarActivity {
	
	/**
	 * Event codes passed to enterSaveNoteActivity. TALKED is 3 and LEFT_VOICEMAIL is 1.
	 */
	public final static int LEFT_VOICEMAIL = 1;
	public final static int TALKED = 3;
	public static final String EVENTCODE = "com.jalvivex.agent.EventCode";

    /**
     * Set once in onCreate from the intent. When it is null, no fields or listeners are set up.
     */
    private ClientInfo clientInfo;
    private MessageType messageType;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_us);
		
		final ActionBar actionBar = getActionBar();
		showBack();
		
		actionBar.setDisplayShowCustomEnabled(true);
		
		TextView tvActionTitle = new TextView(this);
		tvActionTitle.setText(R.string.updateus_title);
		tvActionTitle.setTextColor(Color.rgb(0x16,0x3c,0x47));
		tvActionTitle.setTypeface(Typeface.create("null", Typeface.BOLD));
		tvActionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textnormal16));
		
		ActionBar.LayoutParams params=new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT);		
		params.gravity=Gravity.CENTER;
		actionBar.setCustomView(tvActionTitle,params);
		
		Intent intent = getIntent();
		// Same extra key that DealWithClientInformation and UIHelper are given for the client.
		clientInfo = intent.getParcelableExtra("com.jalvivex.agent.model.clientinfo");		
		// A missing type extra is read as code 0.
		messageType = MessageType.valueOfCode(getIntent().getIntExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", 0));
 	
		if (clientInfo != null) {
			TextView name = (TextView) this.findViewById(R.id.name);
			TextView email = (TextView) this.findViewById(R.id.email_content);
			TextView phone = (TextView) this.findViewById(R.id.phone_content);
			TextView address = (TextView) this.findViewById(R.id.address_content);
			TextView price = (TextView) this.findViewById(R.id.price_content);
			TextView received = (TextView) this.findViewById(R.id.received_content);
			
			name.setText(clientInfo.getName());
			email.setText(clientInfo.getEmail());
			
			phone.setText(clientInfo.getPhone());
			address.setText(clientInfo.getAddress());
			
			// When the formatted price is empty the field is cleared; otherwise it is shown with a
			// "$" prefix.
			if(Utils.isNullOrEmpty(Convert.FormatNumber(clientInfo.getPrice())))
				price.setText("");
			else
				price.setText("$" + Convert.FormatNumber(clientInfo.getPrice()));
			
			received.setText(clientInfo.getReceivedTime());
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    String phoneNumber = clientInfo.getPhone();
				    // The literal strings "-" and "null" count as no number, so no dial is
				    // attempted for them.
				    if(!Utils.isNullOrEmpty(phoneNumber) && !"-".equals(phoneNumber) && !"null".equals(phoneNumber))
					    UIHelper.gotoDial(UpdateUsActivity.this ,clientInfo.getPhone(),null);
				}
			});
			
			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UIHelper.openEmail(UpdateUsActivity.this ,clientInfo.getEmail());
				}
			});
			
			Button btTalked = (Button) this.findViewById(R.id.bt_talked);
			Button btLeft = (Button) this.findViewById(R.id.bt_leftvoicmail);
			btTalked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The flag defaults to false here when absent.
					UIHelper.enterSaveNoteActivity(UpdateUsActivity.this, clientInfo, TALKED,messageType, getIntent().getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", false));
				}
			});
			
			btLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UIHelper.enterSaveNoteActivity(UpdateUsActivity.this, clientInfo, LEFT_VOICEMAIL,messageType, getIntent().getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", false));
				}
			});
		} 
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button takes the same confirmation path as the system back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed(){
		// With no intent the argument is true. Otherwise it is the negated flag, and a missing
		// flag counts as true here, so the argument is false. For example, a flag of false gives
		// true.
		UIHelper.backConfirm(UpdateUsActivity.this, getIntent() == null ? true : !getIntent().getBooleanExtra("com.jalvivex.agent.NotificationManagerActivity", true));
	}
	
}
