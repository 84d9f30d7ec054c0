/*
 * Defines a small menu model and the fixed entries of the app's menu. Each entry implements
 * IMenuInfo over BaseActionBarActivity: the activity is passed in to read localized titles,
 * compute a badge count and, when the entry is chosen, run its action through execute. Entries
 * with no children return null from getSubMenu; among the entries here only OnLeaveMenu returns a
 * list, holding two children that open OnLeaveActivity with different type extras. Actions start
 * another activity, show a dialog, open the feedback message center or, for logout, record
 * analytics, clear the session and reopen login.
 */
package com.jalvivex.agent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;

import com.apptentive.android.sdk.Apptentive;
import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.AgentStatus;
import com.jalvivex.agent.commons.UIHelper;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.fragments.AlertDialogFragment;
import com.jalvivex.agent.fragments.GoOnLeaveFragment;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only nested types; it has no state or methods of its own.
 */
public class MenuHelper {
    /**
     * A menu entry with a title, an icon, a badge count and an optional sub menu.
     *
     * @param <T> the type passed to the entry's callbacks
     */
    public static interface IMenuInfo<T> extends IMenu<T> {
        /**
         * Titles are resolved from the sender on each call, so they come from the sender's current
         * string resources.
         */
        String getMenuTitle(T sender);

        /**
         * A drawable resource id; the on-leave children return R.drawable.menu_null_icon here
         * rather than null.
         */
        @DrawableRes
        Integer getResourceId();

        /**
         * The shown implementations return either 0 or a live count read on each call.
         */
        int getBadge(T sender);

        /**
         * Null marks a leaf entry; a non-null list holds the child entries.
         */
        List<IMenuInfo<T>> getSubMenu();
    }

    /**
     * The action part of an entry; IMenuInfo adds the display data on top of it.
     */
    public static interface IMenu<T> {
        void execute(T sender);
    }

    /**
     * Parent entry for leave settings; its own execute does nothing, and each of its two children
     * opens OnLeaveActivity with a different GoOnLeaveFragment type.
     */
    public static final class OnLeaveMenu implements IMenuInfo<BaseActionBarActivity> {
        /**
         * Created per instance and filled by the initializer block below; it is declared before
         * that block, so it is already non-null when the block runs. Capacity 2 matches the two
         * entries added.
         */
        ArrayList<IMenuInfo<BaseActionBarActivity>> subMenu = new ArrayList<>(2);

        @Override
        public void execute(BaseActionBarActivity sender) {

        }

        @Override
        public String getMenuTitle(BaseActionBarActivity sender) {
            return sender.getString(R.string.go_on_leave);
        }

        @Override
        public int getBadge(BaseActionBarActivity sender) {
            return 0;
        }

        @Override
        public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
            // Returns the live list, not a copy, so changes made by a caller affect this entry's
            // menu.
            return subMenu;
        }

        @DrawableRes
        @Override
        public Integer getResourceId() {
            return R.drawable.menu_go_on_leave_icon;
        }

        {
            // Both children send the same extra key to OnLeaveActivity and differ only in the
            // GoOnLeaveFragment type constant they pass.
            subMenu.add(new IMenuInfo<BaseActionBarActivity>() {
                @Override
                public String getMenuTitle(BaseActionBarActivity sender) {
                    return sender.getString(R.string.set_recurring_days);
                }

                @Override
                public int getBadge(BaseActionBarActivity sender) {
                    return 0;
                }

                @Override
                public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
                    return null;
                }

                @DrawableRes
                @Override
                public Integer getResourceId() {
                    return R.drawable.menu_null_icon;
                }

                @Override
                public void execute(BaseActionBarActivity sender) {
                    sender.startActivity(new Intent()
                            .setClass(sender, OnLeaveActivity.class)
                            .putExtra("com.jalvivex.agent.activity.OnLeaveActivity.INIT_GO_ON_LEAVE_TYPE_KEY", GoOnLeaveFragment.SET_RECURRING_TYPE));
                }
            });

            subMenu.add(new IMenuInfo<BaseActionBarActivity>() {
                @Override
                public String getMenuTitle(BaseActionBarActivity sender) {
                    return sender.getString(R.string.set_future_date);
                }

                @Override
                public int getBadge(BaseActionBarActivity sender) {
                    return 0;
                }

                @Override
                public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
                    return null;
                }

                @DrawableRes
                @Override
                public Integer getResourceId() {
                    return R.drawable.menu_null_icon;
                }

                @Override
                public void execute(BaseActionBarActivity sender) {
                    sender.startActivity(new Intent()
                            .setClass(sender, OnLeaveActivity.class)
                            .putExtra("com.jalvivex.agent.activity.OnLeaveActivity.INIT_GO_ON_LEAVE_TYPE_KEY", GoOnLeaveFragment.SET_FUTURE_DATE_TYPE));
                }
            });
        }
    }

    /**
     * Opens the Apptentive message center for feedback and shows its unread message count as the
     * badge.
     */
    public static final class FeedbackMenu implements IMenuInfo<BaseActionBarActivity> {
        @Override
        public void execute(BaseActionBarActivity sender) {
            // The tap is recorded with the agent id before control passes to Apptentive.
            Analytics.with(sender).track("sendFeedback_send", new Properties(1)
                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
            // The agent's email is set before engage and showMessageCenter, so it is in place when
            // the message center opens.
            Apptentive.setInitialUserEmail(sender, JalvivexAgentSession.getInstance().getEmail());
            Apptentive.engage(sender, "Apptentive_Feedback_Android");
            Apptentive.showMessageCenter(sender);
        }

        @Override
        public String getMenuTitle(BaseActionBarActivity sender) {
            return sender.getString(R.string.send_feedback);
        }

        @Override
        public int getBadge(BaseActionBarActivity sender) {
            // Queried on each call, so the badge reflects messages that arrived since the menu was
            // last drawn.
            return Apptentive.getUnreadMessageCount(sender);
        }

        @Override
        public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
            return null;
        }

        @DrawableRes
        @Override
        public Integer getResourceId() {
            return R.drawable.menu_feedback_icon;
        }
    }

    /**
     * Opens the notification manager; its badge is the notification count held in the session
     * singleton.
     */
    public static final class NotificationMenu implements IMenuInfo<BaseActionBarActivity> {
        @Override
        public void execute(BaseActionBarActivity sender) {
            sender.startActivity(new Intent().setClass(sender, NotificationManagerActivity.class));
        }

        @Override
        public String getMenuTitle(BaseActionBarActivity sender) {
            return sender.getString(R.string.notifications);
        }

        @Override
        public int getBadge(BaseActionBarActivity sender) {
            return JalvivexAgentSession.getInstance().getNotificationCount();
        }

        @Override
        public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
            return null;
        }

        @DrawableRes
        @Override
        public Integer getResourceId() {
            return R.drawable.menu_notification;
        }
    }

    /**
     * Its action is UIHelper.backToHome; it has no badge and no children.
     */
    public static final class ClientListMenu implements IMenuInfo<BaseActionBarActivity> {
        @Override
        public void execute(BaseActionBarActivity sender) {
            UIHelper.backToHome(sender);
        }

        @Override
        public String getMenuTitle(BaseActionBarActivity sender) {
            return sender.getString(R.string.client_list);
        }

        @Override
        public int getBadge(BaseActionBarActivity sender) {
            return 0;
        }

        @Override
        public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
            return null;
        }

        @DrawableRes
        @Override
        public Integer getResourceId() {
            return R.drawable.menu_client_icon;
        }
    }

    /**
     * Records the tap with the agent id, then shows the hotline call dialog on the sender's
     * fragment manager.
     */
    public static final class AgentHotLineMenu implements IMenuInfo<BaseActionBarActivity> {

        @Override
        public void execute(BaseActionBarActivity sender) {
            Analytics.with(sender).track("agentHotline_call", new Properties()
                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId()));
            AlertDialogFragment.showCallAgentHotLine(sender, sender.getFragmentManager());
        }

        @Override
        public String getMenuTitle(BaseActionBarActivity sender) {
            return sender.getString(R.string.agent_hotline);
        }

        @Override
        public int getBadge(BaseActionBarActivity sender) {
            return 0;
        }

        @Override
        public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
            return null;
        }

        @DrawableRes
        @Override
        public Integer getResourceId() {
            return R.drawable.menu_handset_icon;
        }
    }

    /**
     * Ends the agent's session and returns to the login screen.
     */
    public static final class LogoutMenu implements IMenuInfo<BaseActionBarActivity> {
        @Override
        public void execute(BaseActionBarActivity sender) {
            // Tracking and identify run first because they read the agent id and email from the
            // session, and the steps below blank the agent id.
            Analytics.with(sender).track("app_logOut", new Properties(2)
                    .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                    .putValue("email", JalvivexAgentSession.getInstance().getEmail()));
            // These traits send the agent's email with login set to false in the identify call.
            Traits traits = new Traits(1);
            traits.putEmail(JalvivexAgentSession.getInstance().getEmail());
            traits.put("login", false);

            Analytics.with(sender).identify(JalvivexAgentSession.getInstance().getAgentId(), traits, null);
            // Clears login state, agent id and registered email; Commit runs once, after all three
            // setters.
            JalvivexAgentSession.getInstance().setLogin(false);
            JalvivexAgentSession.getInstance().setAgentId("");
            JalvivexAgentSession.getInstance().setRegEmail(sender.getApplicationContext(), "");
            JalvivexAgentSession.getInstance().Commit(sender);
            // Leave status is held separately in AgentStatus, so it is cleared here on its own.
            AgentStatus.getInstance(sender).setLeaveStatus(null);

            Bundle bundle = new Bundle();
            // Marks this login launch with BaseActionBarActivity.LOGOUT_FLAG set to true, for the
            // login flow to read.
            bundle.putBoolean("BaseActionBarActivity.LOGOUT_FLAG", true);
            UIHelper.OpenLogin(sender, bundle);
        }

        @Override
        public String getMenuTitle(BaseActionBarActivity sender) {
            return sender.getString(R.string.logout);
        }

        @Override
        public int getBadge(BaseActionBarActivity sender) {
            return 0;
        }

        @Override
        public List<IMenuInfo<BaseActionBarActivity>> getSubMenu() {
            return null;
        }

        @DrawableRes
        @Override
        public Integer getResourceId() {
            return R.drawable.menu_logout;
        }
    }
}
