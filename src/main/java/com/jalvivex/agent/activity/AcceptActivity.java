package com.jalvivex.agent.activity;

public class AcceptActivity extends AgentActionbarActivity {
}
