/*
 * Each check hands AgentStatus's per-app instance a LeaveStatus with agent status 1 and a given
 * number of minutes left, then reads back the poll interval it derives, in milliseconds. The
 * AppHost supplies that app.
 */
package com.jalvivex.agent.commons;

import static org.junit.Assert.assertEquals;

import com.jalvivex.agent.AppHost;
import com.jalvivex.agent.model.LeaveStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The leave-status poll interval as the minutes the server reports shrink. */
@RunWith(RobolectricTestRunner.class)
public class AgentStatusTest {

    /**
     * Intervals come back in milliseconds, so SECOND is 1000 and MINUTE is 60000.
     */
    private static final long SECOND = 1000, MINUTE = 60 * SECOND;

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pollsMoreOftenAsTheMinutesLeftShrink() {
        // The checks probe each side of the steps: 10 and 6 still give five minutes, 5 drops to
        // one.
        assertEquals(10 * MINUTE, intervalWith(30));
        assertEquals(5 * MINUTE, intervalWith(10));
        assertEquals(5 * MINUTE, intervalWith(6));
        assertEquals(MINUTE, intervalWith(5));
        assertEquals(MINUTE, intervalWith(2));
        assertEquals(30 * SECOND, intervalWith(1));
        assertEquals(10 * SECOND, intervalWith(0));
        // Nothing planned (-1): every 10 minutes.
        assertEquals(10 * MINUTE, intervalWith(-1));
        // After a leave is set (Refresh), the next check comes within 10 seconds.
        AgentStatus.getInstance(host.app).Refresh();
        assertEquals(10 * SECOND, AgentStatus.getInstance(host.app).getTimeInterval());
    }

    /**
     * Each call replaces the shared instance's leave status before reading, so the checks above
     * build on one AgentStatus in order.
     */
    private long intervalWith(int leftMinutes) {
        LeaveStatus status = new LeaveStatus();
        status.setAgentStatus(1);
        status.setLeftMinutes(leftMinutes);
        AgentStatus.getInstance(host.app).setLeaveStatus(status);
        return AgentStatus.getInstance(host.app).getTimeInterval();
    }
}
