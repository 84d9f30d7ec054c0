package com.jalvivex.agent.activity;

public class PendingActivity extends AgentActionbarActivity {
}
