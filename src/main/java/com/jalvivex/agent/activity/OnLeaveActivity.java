package com.jalvivex.agent.activity;

public class OnLeaveActivity extends AgentActionbarActivity {
}
