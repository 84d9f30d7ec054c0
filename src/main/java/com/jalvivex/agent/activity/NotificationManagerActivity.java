package com.jalvivex.agent.activity;

public class NotificationManagerActivity extends AgentActionbarActivity {
}
