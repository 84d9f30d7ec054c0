package com.jalvivex.agent.activity;

public class ReferralActivity extends AgentActionbarActivity {
}
