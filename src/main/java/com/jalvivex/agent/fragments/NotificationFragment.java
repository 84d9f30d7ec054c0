/*
 * Base for screens that act on the host's current client. On attach it takes the host activity as
 * INotificationCallBack and reads the client through it. A back press runs the subclass's
 * backAction at once when a flag keyed by this class and the client's user id is set, and
 * otherwise asks first through a confirmation dialog. Task callbacks drive the progress bar and
 * error dialogs, and a finished client-profile load hands the list to the host before calling the
 * subclass's Bind.
 */
package com.jalvivex.agent.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Consistent;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.tasks.TaskId;

public abstract class NotificationFragment extends JalvivexFragment implements IFragmentback
{
	public interface INotificationCallBack extends ClientDetailFragment.IClientDetail
	{
		public void updateActionSuccess(Client.ClientInformation client);

		public void setClientList(Client.ClientList clist);

		public Client.ClientInformation getCurrentClientInformation();
	}
	/**
	 * The open quit-confirmation dialog, or null; while it is set, onFragmentBackPressed does not
	 * open a second one.
	 */
	AlertDialog confirm = null;
	@Override
	public void onPause()
	{
		// Dismissing on pause keeps the dialog from outliving the window, and clearing the field
		// lets the next back press build a new one.
		if(confirm!=null)
		{
			if(confirm.isShowing())
				confirm.dismiss();
			confirm = null;
		}
		super.onPause();
	}

	protected void setHasUpdated()
	{
		Client.ClientInformation client = getClientInformation();
		if(client!=null)
		{
			// The key joins the subclass name and user id, so a client with id 42 gives "<class
			// name>.42" and each screen and client has its own flag; with no client nothing is
			// stored.
			Consistent.getInstance(getActivity()).getAppHost().put(this.getClass().getName() + "." + client.getUser_id(), true);
		}
	}

	protected boolean getHasUpdated()
	{
		Client.ClientInformation client = getClientInformation();
		if(client!=null)
			return Consistent.getInstance(getActivity()).removeBoolean(this.getClass().getName() + "." + client.getUser_id());
		else
			return false;
	}
	/**
	 * Returns true when handled here; with the dialog already up it returns false and leaves the
	 * press to the caller.
	 */
	public boolean onFragmentBackPressed()
	{
		if(this.getHasUpdated())
		{
			return this.backAction();
		}
		else if(confirm==null)
		{
			confirm = UIHelper.confirmBeforeQuitActivity(this.getActivity(),
				this.getQuickConfirmTitleResourceId(),
				this.getQuickConfirmMsgResourceId(),
				new UIHelper.OnAlertEventListener()
			{
				@Override
				public void onPositiveBtnClicked()
				{
					// If backAction does not handle leaving, the fragment is popped instead.
					if(NotificationFragment.this.backAction()==false)
						NotificationFragment.this.getBaseActivity().Pop();
				}
	
				@Override
				public void onNegativeBtnClicked()
				{
					confirm = null;
				}
			});
			return true;
		}
		return false;
	}

	protected abstract boolean backAction();

	protected int getQuickConfirmTitleResourceId()
	{
		return R.string.quit_acitivity_title;
	}

	protected int getQuickConfirmMsgResourceId()
	{
		return Integer.MIN_VALUE;
	}

	protected INotificationCallBack mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mListener = (INotificationCallBack) activity;
	}

	@Override
	public void onDetach()
	{
		mListener = null;
		super.onDetach();
	}

	protected final Client.ClientInformation getClientInformation()
	{
		// Null while detached or when the host has no current client.
		return (mListener != null) ? mListener.getCurrentClientInformation() : null;
	}

	@Override
	public void start(long requestid)
	{
		getBaseActivity().startProgressBar();
	}

	@Override
	public void stop(long requestid)
	{
		getBaseActivity().stopProgressBar();
	}

	@Override
	public void error(long requestid, Bundle resultData)
	{
		AlertDialogFragment.showError(getActivity(), getFragmentManager(), resultData);
	}

	@Override
	public void completed(long requestid, Bundle resultData)
	{
		// Only the client-profile task is handled here; subclasses check their own task ids before
		// deferring to this method.
		if(requestid==TaskId.GET_CLIENT_PROFILE_TASK)
		{
			SimpleResult<Client.ClientList, SimpleAPIError> result = new SimpleResult<Client.ClientList, SimpleAPIError>(resultData);
			if(result.isSuccess())
			{
				Client.ClientList clist = result.getSuccessObject();
				// The list goes to the host first, then Bind redraws from the host's current
				// client.
				mListener.setClientList(clist);
				Bind();
			}
			else if (result.getFailedObject() != null && result.getFailedObject().getResponseCode()== 93)
			{
				// Response code 93 shows this dialog, whose click runs the activity's back
				// handling; any other failure shows the generic error.
				AlertDialogFragment.showNotYourClientAnyMore(getActivity(),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						getActivity().onBackPressed();
					};
				});
			}
			else
			{
				AlertDialogFragment.showError(getActivity(), getFragmentManager(), result.getFailedObject());
			}
		}
	}

	protected abstract void Bind();
}
