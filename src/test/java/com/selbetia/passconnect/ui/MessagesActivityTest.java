/*
 * Drives the messages screen and message notifications under Robolectric against the test server,
 * checking both the screen's list and the server's copy of the messages. Helpers read messages and
 * passes from the server through TestServer.call, and AppStart.settle runs pending work and
 * returns an Intent, which the tests compare with what a tap should open. The tests cover tapping
 * rows, choosing among a message's targets, and selecting rows in an action mode to mark them read
 * or delete them. They also cover replies that arrive after the screen is destroyed or recreated,
 * and the buttons and tap of a message notification.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The inbox, what a message opens, and the message notification's buttons. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesActivityTest {

    private static PMConsumerMessage[] serverMessages() {
        // Index 0 of the callback's arguments holds the message array; tests address messages by
        // their position in it.
        return (PMConsumerMessage[]) call(d -> PassMarketConsumerAPI.getMessages(TestServer.AGENCY_ID, d::done))[0];
    }

    private static PMConsumerPass[] serverPasses() {
        return (PMConsumerPass[]) call(d -> PassMarketConsumerAPI.getPasses(TestServer.AGENCY_ID, d::done))[0];
    }

    /**
     * Clicks a row and settles; the returned intent is what the tap led to.
     */
    private static Intent tap(MessagesActivity messages, int position) {
        ListView list = (ListView) messages.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        return AppStart.settle();
    }

    private static boolean ticked(ListView list, int row) {
        // getChildAt counts only the rows laid out, so the row must be on screen.
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void messagesOpenTheirPassAndLinksAndAreMarkedReadOrDeleted() {
        String phone = TestServer.signIn("2001").getPrimaryPhone();
        Steps.earnPoints(phone, 120);
        Activity home = AppStart.launch();
        // The drawer's first entry shows the unread count and the text of the first message.
        assertEquals("Messages 3 You earned: Free drink of any size. More at http://www.rosecitycoffee.example",
                Steps.drawer(home).get(0));
        MessagesActivity messages = (MessagesActivity) Steps.openFromDrawer(home, R.string.title_messages);
        assertEquals(3, messages.adapter.getCount());
        assertEquals("Rose City Coffee has a free pastry for you.", messages.adapter.getItem(1).getMessageBody());

        // The pastry message names a template that the consumer lacks: its pass is made, then opened.
        Intent pastry = tap(messages, 1);
        // The new pass is the third on the server, made from template 2002.
        PMConsumerPass coupon = serverPasses()[2];
        assertEquals("2002", coupon.getPassTemplateId());
        assertEquals(Intent.ACTION_VIEW, pastry.getAction());
        assertEquals(IntentHelper.getPassUri(coupon.getPassId()), pastry.getDataString());
        // Tapping again opens the same pass, and the server still holds three passes, so no second
        // pass is made.
        assertEquals(pastry.getDataString(), tap(messages, 1).getDataString());
        assertEquals(3, serverPasses().length);

        // The reward message names its pass by id and has a link in its text: the user chooses.
        shadowOf((ListView) messages.findViewById(R.id.list)).performItemClick(0);
        // Two targets make a chooser: the pass, by its name, and the link found in the body.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Reward", "http://www.rosecitycoffee.example"), Arrays.asList(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(1);
        assertEquals("http://www.rosecitycoffee.example", AppStart.settle().getDataString());
        AppStart.settle();
        // After two messages have been opened, the unread count in the drawer drops from 3 to 1.
        assertEquals("Messages 1 You earned: Free drink of any size. More at http://www.rosecitycoffee.example",
                Steps.drawer(messages).get(0));

        // Several messages at once: the rest is marked read, then two are deleted.
        ListView list = (ListView) messages.findViewById(R.id.list);
        // Long-pressing row 2 starts the action mode with that row selected; marking read then
        // ends the mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        messages.actionMode.getMenu().performIdentifierAction(R.id.action_mark_read, 0);
        AppStart.settle();
        assertNotNull(serverMessages()[2].getReadDateTime());
        assertNull(messages.actionMode);
        shadowOf(messages).clickMenuItem(R.id.action_edit);
        // In edit mode a click toggles a row: row 1 is clicked twice, so only rows 0 and 2 stay
        // ticked.
        for (int row : new int[] {0, 1, 2, 1}) {
            shadowOf(list).performItemClick(row);
        }
        // Idling the main looper lets the list redraw before the checkboxes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(ticked(list, 0), ticked(list, 1), ticked(list, 2)));
        messages.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AppStart.settle();
        // Only the pastry message is left on the server.
        assertEquals("Rose City Coffee has a free pastry for you.", serverMessages()[0].getMessageBody());
        assertEquals(1, messages.adapter.getCount());
        assertEquals("Messages Rose City Coffee has a free pastry for you.", Steps.drawer(messages).get(0));
    }

    private static void assertNoDialogShows() {
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private static ActivityController<MessagesActivity> show() {
        // setup drives the screen to resumed, and settle loads its list.
        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class).setup();
        AppStart.settle();
        return screen;
    }

    /** Long-presses the row, which checks it, and marks it read or deletes it. */
    private static void select(ActivityController<MessagesActivity> screen, int row, int action) {
        ListView list = (ListView) screen.get().findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        screen.get().actionMode.getMenu().performIdentifierAction(action, 0);
    }

    @Test
    public void repliesAfterTheScreenIsClosedOrTurnedGoToNoScreenOrTheOneThenShown() {
        TestServer.signIn();
        // The pastry message is opened, and the screen closes before its pass is made: the pass is kept.
        ActivityController<MessagesActivity> screen = show();
        // The message that names a template is the pastry one; its row is found rather than
        // assumed.
        int pastry = screen.get().adapter.getItem(0).getRelevantPassTemplateId() != null ? 0 : 1;
        shadowOf((ListView) screen.get().findViewById(R.id.list)).performItemClick(pastry);
        // The screen is destroyed before the reply, so no dialog may show, yet the pass is still
        // made and stored.
        screen.pause().stop().destroy();
        AppStart.settle();
        assertNoDialogShows();
        assertEquals("2002", MainApplication.getInstance().getConsumerPasses()[0].getPassTemplateId());

        // The other is marked read, and the screen closes before the reply.
        screen = show();
        // 1 - pastry picks the other of the two rows.
        select(screen, 1 - pastry, R.id.action_mark_read);
        screen.pause().stop().destroy();
        AppStart.settle();
        assertNoDialogShows();
        assertNotNull(serverMessages()[1 - pastry].getReadDateTime());

        // The screen turns before a delete's reply: the one then shown reloads the list.
        screen = show();
        select(screen, pastry, R.id.action_delete);
        // recreate swaps the activity inside the controller, so screen.get() afterwards returns
        // the new instance with the reloaded list.
        screen.recreate();
        AppStart.settle();
        assertNoDialogShows();
        assertEquals(1, screen.get().adapter.getCount());

        select(screen, 0, R.id.action_delete);
        screen.pause().stop().destroy();
        AppStart.settle();
        assertNoDialogShows();
        // Deleting the last message while the screen closes still empties the app's stored
        // messages.
        assertEquals(0, MainApplication.getInstance().getMessages().length);
    }

    @Test
    public void notificationButtonsMarkReadAndDeleteAndATapOpensTheMessage() throws PendingIntent.CanceledException {
        MainApplication app = TestServer.startApp();
        TestServer.logInNewConsumer();
        PMConsumerMessage[] welcome = serverMessages();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.showMessageNotification(app, welcome[1].getConsumerMessageId(), welcome[1].getMessageBody());
        // Notifications are looked up by the tag "loyalty" and the message id.
        Notification notification = shadowOf(notifications).getNotification("loyalty", welcome[1].getConsumerMessageId());
        assertEquals(app.getString(R.string.action_mark_read), notification.actions[0].title);
        // The first action marks the message read; sending it marks the server copy read and
        // removes the notification.
        notification.actions[0].actionIntent.send();
        AppStart.settle();
        assertNotNull(serverMessages()[1].getReadDateTime());
        assertEquals(0, shadowOf(notifications).size());

        NotificationHelper.showMessageNotification(app, welcome[0].getConsumerMessageId(), welcome[0].getMessageBody());
        shadowOf(notifications).getNotification("loyalty", welcome[0].getConsumerMessageId()).contentIntent.send();
        // The content intent leads to the messages screen, which AppStart.follow opens from the
        // settled intent; the message is marked read as well.
        MessagesActivity messages = (MessagesActivity) AppStart.follow(AppStart.settle());
        assertNotNull(serverMessages()[0].getReadDateTime());
        assertEquals(2, messages.adapter.getCount());

        NotificationHelper.showMessageNotification(app, welcome[0].getConsumerMessageId(), welcome[0].getMessageBody());
        // The second action deletes the message, and the open screen's list then holds only the
        // other one.
        shadowOf(notifications).getNotification("loyalty", welcome[0].getConsumerMessageId()).actions[1].actionIntent.send();
        AppStart.settle();
        assertEquals(1, serverMessages().length);
        assertEquals(welcome[1].getMessageBody(), messages.adapter.getItem(0).getMessageBody());
    }
}
