/*
 * Shows a timed alert offering a new client, with zip, city, formatted price and a countdown, and
 * sends the agent's yes or no answer. newInstance sets the fields directly on the instance, and
 * setRetainInstance keeps that instance, its countdown and its fields across activity recreation.
 * onCreateView builds the view and starts the countdown once, and both buttons lead to ReplyYes or
 * ReplyNo. onResume logs the screen and can also trigger a reply from an answer carried in the
 * launching intent. Each reply logs an analytics event and sends two requests through the host
 * MainActivity to MyService.
 */
package com.jalvivex.agent.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivex.agent.R;
import com.jalvivex.agent.activity.MainActivity;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.TrackStatusEnum;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.common.Utils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentNewClient extends Fragment {
    /**
     * Created once in onCreateView and kept by the retained instance, so a rebuilt view reuses the
     * same running countdown.
     */
    private MyCount counter;
    /**
     * Reassigned on every onCreateView, so ticks from the retained counter always go to the
     * current view.
     */
    private TextView countDownText;
    /**
     * Seconds left on the offer; onCreateView clamps negatives to 0 and multiplies by 1000 for the
     * timer.
     */
    private long remaintime;
    private String clientid;
    private String zip;
    private String price;
    private String city;
    private String messageId;
    private String messageType;
    private String source;


    public static FragmentNewClient newInstance(String clientId, String messageId, String messageType, String zip, String price, String city, long remaintime, String source) {
        FragmentNewClient f = new FragmentNewClient();
        f.setRetainInstance(true);
        f.zip = zip;
        f.price = price;
        f.city = city;
        f.remaintime = remaintime;
        f.messageId = messageId;
        f.messageType = messageType;
        f.clientid = clientId;
        f.source = source;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        Properties properties = new Properties()
                .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                .putValue("client_id", clientid)
                .putValue("time_remaining", remaintime)
                .putValue("notification_id", messageId)
                .putValue("notification_type", messageType.toString());
        // notification_source is added only when source is non-null and non-empty; the other
        // properties are always sent.
        if (!Utils.isNullOrEmpty(source)) {
            properties.putValue("notification_source", source);
        }
        Analytics.with(getActivity())
                .screen(Constant.SEGMENT_CATEGORY, "Accept_Referral_Notification", properties);

        // An answer from the launching intent: 2 replies no, 1 replies yes, and any other value
        // (default 0) leaves the alert visible. The answer is taken from the intent, so a later
        // resume does not send it again.
        int hasAnswered = getActivity().getIntent().getIntExtra(MainActivity.HAS_ANSWERED_KEY, 0);
        getActivity().getIntent().removeExtra(MainActivity.HAS_ANSWERED_KEY);
        if(hasAnswered == MainActivity.REPLY_NO){
            // getView() is non-null here because onCreateView has already run; hiding the holder
            // removes the alert content once an answer has been applied.
            View contentHolder = getView().findViewById(R.id.new_client_alert_content_holder);
            contentHolder.setVisibility(View.GONE);
            ReplyNo();
        }else if(hasAnswered == MainActivity.REPLY_YES){
            View contentHolder = getView().findViewById(R.id.new_client_alert_content_holder);
            contentHolder.setVisibility(View.GONE);
            ReplyYes();
        }
    }

    /**
     * Both the yes button and an intent answer end here. With a null or empty messageId nothing is
     * logged or sent. The casts require the host to be a MainActivity. The first request reports
     * Replied_Yes with the session email, and the second sends the client id with Replied_Yes's
     * status value.
     */
    private void ReplyYes() {
        if (!Utils.isNullOrEmpty(messageId)) {
            Analytics.with(getActivity())
                    .track("client_accept", new Properties()
                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientid)
                            .putValue("notification_id", messageId)
                            .putValue("notification_type", messageType.toString()));
            ((MainActivity)getActivity()).Request(TaskId.TRACK_NOTIFICATION, TaskId.getTrackingNotification(getActivity(), TrackStatusEnum.Replied_Yes, JalvivexAgentSession.getInstance().getEmail(), messageId, messageType, null), MyService.class);
            ((MainActivity)getActivity()).Request(TaskId.AR_UPDATE_STATUS, TaskId.getARUpdate(getActivity(), clientid, TrackStatusEnum.Replied_Yes.getStatus(), messageId, messageType), MyService.class);
        }
    }

    /**
     * Mirror of ReplyYes with Replied_No and the client_reject event. It has the same messageId
     * guard and the same MainActivity requirement.
     */
    private void ReplyNo() {
        if (!Utils.isNullOrEmpty(messageId)) {
            Analytics.with(getActivity())
                    .track("client_reject", new Properties()
                            .putValue("agent_id", JalvivexAgentSession.getInstance().getAgentId())
                            .putValue("client_id", clientid)
                            .putValue("notification_id", messageId)
                            .putValue("notification_type", messageType.toString()));
            ((MainActivity)getActivity()).Request(TaskId.TRACK_NOTIFICATION, TaskId.getTrackingNotification(getActivity(), TrackStatusEnum.Replied_No, JalvivexAgentSession.getInstance().getEmail(), messageId, messageType, null), MyService.class);
            ((MainActivity)getActivity()).Request(TaskId.AR_UPDATE_STATUS, TaskId.getARUpdate(getActivity(), clientid, TrackStatusEnum.Replied_No.getStatus(), messageId, messageType), MyService.class);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar can be null when the host activity's theme has none, so the custom header
        // is then skipped.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_new_accept);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_acceptclient, container, false);
        countDownText = (TextView) v.findViewById(R.id.time_text);
        // A negative remaining time becomes 0, so the timer starts with 0 ms and ends at once,
        // showing "0:00".
        if (remaintime < 0) {
            remaintime = 0;
        }

        if (counter == null) {
            // Seconds become milliseconds with one tick per second; for example, remaintime 90
            // gives a 90000 ms timer that updates the text about 90 times.
            counter = new MyCount(remaintime * 1000, 1000);
            counter.start();
        }

        TextView zipText = (TextView) v.findViewById(R.id.zip_content);
        TextView cityText = (TextView) v.findViewById(R.id.city_content);
        TextView priceText = (TextView) v.findViewById(R.id.price_content);
        zipText.setText(zip);
        priceText.setText(Convert.price_show(price));
        cityText.setText(city);

        Button btYes = (Button) v.findViewById(R.id.bt_yes);
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplyYes();
            }
        });

        Button btNo = (Button) v.findViewById(R.id.bt_no);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplyNo();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // The countdown ends with the fragment, which is kept across rotations.
        if (counter != null) {
            counter.cancel();
        }
        super.onDestroy();
    }

    /**
     * cancel() alone does not run onFinish, so onFinish is called directly to force the "0:00"
     * text. Nothing happens if the view was never created and there is no counter yet.
     */
    public void setTimetoZero() {
        if (counter != null) {
            counter.cancel();
            counter.onFinish();
        }
    }

    /**
     * Inner, non-static class, so it writes straight into the fragment's current countDownText.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (countDownText != null) {
                countDownText.setText("0:00");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (countDownText != null) {
                // Convert.showTime formats the remaining milliseconds for display, and onFinish
                // writes the final "0:00".
                String count = Convert.showTime(millisUntilFinished);
                countDownText.setText(count);

            }
        }
    }
}
