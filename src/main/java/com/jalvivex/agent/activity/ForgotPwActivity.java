package com.jalvivex.agent.activity;

public class ForgotPwActivity extends AgentActionbarActivity {
}
