package com.jalvivex.agent;

import android.app.Application;

import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.JalvivexAgentSystem;

/**
 * Loads what every screen, service and receiver reads when the process starts: the device facts
 * and the stored session, so a sign-in survives a restart.
 */
public class AgentApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JalvivexAgentSystem.init(this);
        JalvivexAgentSession.getInstance().Init(this);
    }
}
