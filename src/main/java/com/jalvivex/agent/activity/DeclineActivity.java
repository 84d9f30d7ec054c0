package com.jalvivex.agent.activity;

public class DeclineActivity extends AgentActionbarActivity {
}
