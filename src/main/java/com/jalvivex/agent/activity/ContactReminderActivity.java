package com.jalvivex.agent.activity;

public class ContactReminderActivity extends AgentActionbarActivity {
}
