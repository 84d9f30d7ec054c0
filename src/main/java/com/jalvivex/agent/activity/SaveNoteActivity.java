package com.jalvivex.agent.activity;

public class SaveNoteActivity extends AgentActionbarActivity {
}
