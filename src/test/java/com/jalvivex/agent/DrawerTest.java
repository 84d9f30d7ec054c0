/*
 * Tests the home screen's side drawer, the first-use coach-mark dialog and copying an MLS number
 * from a client row. toggleDrawer() taps the info button and then runs a second of frames, so the
 * drawer's state can be read once it settles. Choosing "Client list" in the drawer closes it and
 * starts a new HomeActivity, which fetches the list again. Coach-mark progress survives a restart:
 * one test closes the host and builds a new one to show this, which is why the field is not final.
 */
package com.jalvivex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivex.agent.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J22: the drawer, the first-use coach marks and copying an MLS number. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * This field is reassigned in the restart test, and tearDown closes whichever host is current
     * at that point.
     */
    private AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private void toggleDrawer() {
        host.click(R.id.greenInfoBtnHolder);
        // One second of frames lets the drawer finish animating before its open state is checked.
        host.frames(Duration.ofSeconds(1));
    }

    @Test
    public void drawerOpensWithTheAgentAndItsRowsClosesAndReopensTheList() {
        host.signIn("ann.agent@example.com", "pass1234");
        DrawerLayout drawer = host.find(R.id.drawer_holder);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        toggleDrawer();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Ann Parker", host.text(R.id.agent_name_holder));
        ImageView photo = host.find(R.id.agent_header_holder);
        assertEquals(R.drawable.agent_img_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        ExpandableListView menu = host.find(R.id.menu_list_holder);
        StringBuilder rows = new StringBuilder();
        // Each laid-out menu row's menu_text is appended with a trailing '|', which gives the
        // six-row string below.
        for (int i = 0; i < menu.getChildCount(); i++) {
            rows.append(((TextView) menu.getChildAt(i).findViewById(R.id.menu_text)).getText()).append('|');
        }
        assertEquals("Notifications|Client list|Go on leave|Agent hotline|Send feedback|Logout|", rows.toString());

        toggleDrawer();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        toggleDrawer();
        Activity before = host.current();
        // Position 1 is "Client list".
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        host.frames(Duration.ofSeconds(1));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // A different activity instance shows that the home screen was started again, not just
        // uncovered.
        assertNotSame(before, host.current(HomeActivity.class));
        // Two list fetches: one from the sign-in's home screen and one from the new one.
        assertEquals(2, host.store.requests("get/clientlist").size());
        // The drawer is looked up again because the new activity has its own.
        assertFalse(((DrawerLayout) host.find(R.id.drawer_holder)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void coachMarksShowOnFirstUseAndGoAwayForGood() {
        host.signIn("ann.agent@example.com", "pass1234");
        String[] pages = {"Your notifications and the menu are here. Tap to go on.",
                "Search your clients by name. Tap to go on.", "Sort your clients here. Tap to go on.",
                "Tap a client for details, or call, text or e-mail from the row. Tap to finish."};
        for (String text : pages) {
            Dialog coach = host.dialog();
            ViewPager pager = coach.findViewById(R.id.mViewPager);
            TextView page = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                // ViewPager keeps neighbouring pages as children. The shown page is the child
                // whose left edge equals currentItem times the pager width: on a 400-pixel-wide
                // pager, item 2 starts at 800.
                if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                    page = (TextView) pager.getChildAt(i);
                }
            }
            assertEquals(text, page.getText().toString());
            // Tapping the shown page moves to the next one, and half a second of frames lets the
            // change finish.
            host.click(page);
            host.frames(Duration.ofMillis(500));
        }
        // After the fourth page's tap, no dialog is left.
        assertNull(host.dialog());

        // A relaunch goes straight to home. Any dialog that appears then must not contain the
        // coach-mark pager.
        host.launch();
        host.current(HomeActivity.class);
        Dialog shown = host.dialog();
        assertTrue("no coach mark, only Play services' own dialog",
                shown == null || shown.findViewById(R.id.mViewPager) == null);
    }

    @Test
    public void aHalfSeenCoachMarkGoesOnAtItsPageAfterARestart() {
        host.signIn("ann.agent@example.com", "pass1234");
        ((ViewPager) host.dialog().findViewById(R.id.mViewPager)).setCurrentItem(2, false);
        host.close();
        host = new AppHost();
        host.launch();
        host.current(HomeActivity.class);
        // The relaunched app's coach mark opens again at page 2.
        assertEquals(2, ((ViewPager) host.dialog().findViewById(R.id.mViewPager)).getCurrentItem());
    }

    @Test
    public void longPressOnAnMlsNumberCopiesIt() {
        host.signIn("ann.agent@example.com", "pass1234");
        View bo = ClientListTest.row(host.find(R.id.client_listview_holder), "Bo Li");
        // performLongClick returns true only if the long press was handled.
        assertTrue(bo.findViewById(R.id.mlsCode).performLongClick());
        host.settle();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item holds Bo Li's MLS code.
        assertEquals("ML81234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
