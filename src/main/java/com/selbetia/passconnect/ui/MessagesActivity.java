/*
 * Shows the consumer's messages in a list and lets the user open them, mark them read or delete
 * them. loadMessages fetches messages and hands them to MainApplication, while the list itself is
 * filled only by a listener that is registered while the screen is resumed. Tapping a row opens
 * the message's pass and links through openMessage and showLinkChooser, and marks the message read
 * if it is unread. A long press or the edit menu item starts an action mode for multi-selection.
 * All network paths share one progressDialog field: each one replaces any dialog already shown,
 * and the callbacks dismiss the dialog on whichever screen workerFragment is attached to at that
 * moment.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.CreatePassCallback;
import com.selbetia.passconnect.api.callbacks.DeleteMessageCallback;
import com.selbetia.passconnect.api.callbacks.GetMessagesCallback;
import com.selbetia.passconnect.api.callbacks.ReadMessageCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.IntentHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagesActivity extends BaseActivity {
    /**
     * Short date plus short time in the default locale. It is shared by every row that getView
     * draws.
     */
    private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);

    /**
     * Starts empty. It is filled only through messagesLoadedListener.
     */
    MessageArrayAdapter adapter;
    ActionMode.Callback actionModeCallback;
    /**
     * Non-null only while a multi-selection action mode is active. Taps and long presses check it
     * to decide how to behave.
     */
    ActionMode actionMode;
    /**
     * Holds at most one dialog at a time. Whatever path shows a new one dismisses the old one
     * first.
     */
    ProgressDialog progressDialog;

    /**
     * The same instance is passed to addMessagesListener in onResume and to removeMessagesListener
     * in onPause, so it must be kept in a field.
     */
    private MainApplication.OnMessagesLoadedListener messagesLoadedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messages_activity);
        setTitle(R.string.title_messages);

        // Declared final so the click listeners and the action mode callback below can reach it.
        final ListView listView = (ListView)findViewById(R.id.list);

        // Add the list footer
        TextView footer = (TextView)LayoutInflater.from(MessagesActivity.this).inflate(R.layout.common_list_footer, listView, false);
        footer.setText(R.string.messages_footer);
        // The arguments are left, top, right, bottom, so the icon is drawn above the footer text.
        footer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_messages, 0, 0);
        listView.addFooterView(footer);

        adapter = new MessageArrayAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps only select while a selection is active, and the footer row is skipped by
                // its view type.
                if (actionMode == null) {
                    if (adapterView.getAdapter().getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                        final PMConsumerMessage message = adapter.getItem(position);
                        // The links come from the URLSpans already present in the row's message
                        // TextView, so only text that the view has turned into spans is offered.
                        TextView textView = view.findViewById(R.id.text_message);
                        URLSpan[] links = textView.getUrls();

                        openMessage(message, links);

                        // Only unread messages are marked. The list is reloaded once the server
                        // replies, whether or not the call succeeded.
                        if (message.getReadDateTime() == null) {
                            PassMarketConsumerAPI.readMessage(message.getConsumerMessageId(), new ReadMessageCallback() {
                                @Override
                                public void onCompleted(boolean success, HttpStatusCode statusCode) {
                                    reloadMessages();
                                }
                            });
                        }
                    }
                } else {
                    // The list has checked or unchecked the row; its box follows.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Shared by the long-press path and the edit menu item. Both store the mode they start in
        // actionMode.
        actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.messages_activity_action_mode, menu);

                // Shows the checkboxes in every row, and lets the list keep several checked
                // positions at once.
                adapter.setSelectionMode(true);

                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                DrawerLayout drawer = getDrawerLayout();
                // The drawer stays closed and cannot be opened while a selection is active.
                // onDestroyActionMode unlocks it again.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the mode that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean handled = false;

                if (menuItem.getItemId() == R.id.action_mark_read) {
                    ArrayList<PMConsumerMessage> messagesToMark = new ArrayList<>();
                    // Checked states are keyed by list position. The loop stops at
                    // adapter.getCount(), so the footer is never read. For example, with 3
                    // messages the footer sits at position 3 and the loop checks only positions 0,
                    // 1 and 2.
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        if (checked.get(i)) {
                            PMConsumerMessage message = adapter.getItem(i);
                            // Messages that are already read are skipped. If every selected
                            // message is already read, no request is sent and the mode simply
                            // finishes.
                            if (message.getReadDateTime() == null) {
                                messagesToMark.add(message);
                            }
                        }
                    }

                    if (messagesToMark.size() > 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = PMProgressDialog.showProgress(workerFragment.getActivity());
                        // The counter starts at the number of requests, and every reply decrements
                        // it. Only the reply that brings it to 0 dismisses the dialog and reloads.
                        // With 3 messages the count goes 3, 2, 1, 0, so there is one reload after
                        // the last reply, in any order and whether each call succeeded or failed.
                        final AtomicInteger markCompleteCount = new AtomicInteger(messagesToMark.size());

                        for (PMConsumerMessage message : messagesToMark) {
                            PassMarketConsumerAPI.readMessage(message.getConsumerMessageId(), new ReadMessageCallback() {
                                @Override
                                public void onCompleted(boolean success, HttpStatusCode statusCode) {
                                    if (markCompleteCount.decrementAndGet() == 0) {
                                        MessagesActivity activity = (MessagesActivity)workerFragment.getActivity();
                                        if (activity != null && activity.progressDialog != null) {
                                            activity.progressDialog.dismiss();
                                            activity.progressDialog = null;
                                        }

                                        reloadMessages();
                                    }
                                }
                            });
                        }
                    }

                    // The mode finishes at once without waiting for the replies. The selected
                    // messages were already copied out, so clearing the checks in
                    // onDestroyActionMode does not affect the requests.
                    actionMode.finish();
                    handled = true;
                }
                else if (menuItem.getItemId() == R.id.action_delete) {
                    ArrayList<PMConsumerMessage> messagesToDelete = new ArrayList<>();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        if (checked.get(i)) {
                            // Unlike marking as read, every selected message is deleted, whether
                            // it is read or not.
                            messagesToDelete.add(adapter.getItem(i));
                        }
                    }

                    if (messagesToDelete.size() > 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = PMProgressDialog.showProgress(workerFragment.getActivity());
                        // Same countdown as for marking read: one dismissal and one reload, after
                        // the last delete reply.
                        final AtomicInteger deleteCompleteCount = new AtomicInteger(messagesToDelete.size());

                        for (PMConsumerMessage message : messagesToDelete) {
                            PassMarketConsumerAPI.deleteMessage(message.getConsumerMessageId(), new DeleteMessageCallback() {
                                @Override
                                public void onCompleted(boolean success, HttpStatusCode statusCode) {
                                    if (deleteCompleteCount.decrementAndGet() == 0) {
                                        MessagesActivity activity = (MessagesActivity)workerFragment.getActivity();
                                        if (activity != null && activity.progressDialog != null) {
                                            activity.progressDialog.dismiss();
                                            activity.progressDialog = null;
                                        }

                                        reloadMessages();
                                    }
                                }
                            });
                        }
                    }

                    actionMode.finish();
                    handled = true;
                }

                // Menu items other than these two are reported as not handled.
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clearing the field lets taps open messages again and lets a long press start a
                // new mode.
                MessagesActivity.this.actionMode = null;

                adapter.setSelectionMode(false);

                // Every row is unchecked before the choice mode is switched off, so no checked
                // state is left behind for the next selection.
                for (int i = 0; i < listView.getCount(); ++i) {
                    listView.setItemChecked(i, false);
                }

                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

                DrawerLayout drawer = getDrawerLayout();
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        };

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // While a mode is active a long press is ignored and returns false. The footer
                // never starts a mode.
                if (actionMode == null) {
                    if (adapterView.getAdapter().getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                        BaseActivity activity = (BaseActivity)view.getContext();
                        actionMode = activity.startSupportActionMode(actionModeCallback);

                        // The pressed row becomes the first selected item.
                        listView.setItemChecked(position, true);

                        return true;
                    }
                }

                return false;
            }
        });

        messagesLoadedListener = new MainApplication.OnMessagesLoadedListener() {
            @Override
            public void onMessagesLoaded(PMConsumerMessage[] messages) {
                // The whole contents are replaced: clear, then add each message in the order
                // given.
                adapter.clear();
                for (PMConsumerMessage message : messages) {
                    adapter.add(message);
                }
            }

            @Override
            public void onNoMessages() {
            }
        };

        // The first load shows a progress dialog.
        loadMessages(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A value of -1 means the extra is absent. With an id, that message is marked read and the
        // list reloads without a dialog; otherwise the list reloads with a dialog.
        int messageId = intent.getIntExtra("message_id", -1);
        if (messageId != -1) {
            readMessage(messageId);
        } else {
            loadMessages(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // onStart runs every time the screen comes back to the foreground, so an id in the intent
        // is marked read on each start.
        int messageId = intent.getIntExtra("message_id", -1);
        if (messageId != -1) {
            readMessage(messageId);
        }
    }

    private void readMessage(int messageId) {
        PassMarketConsumerAPI.readMessage(messageId, new ReadMessageCallback() {
            @Override
            public void onCompleted(boolean success, HttpStatusCode statusCode) {
                // The list reloads whatever the outcome, and without a progress dialog.
                loadMessages(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A signed-out user is sent to LoginActivity with this screen's component name under
        // activity_component_name, and this screen finishes.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("activity_component_name", new ComponentName(this, MessagesActivity.class));
            startActivity(intent);
            finish();
        } else {
            // The listener is registered only while resumed and is removed in onPause, so list
            // updates reach this screen only while it is in front.
            MainApplication.getInstance().addMessagesListener(messagesLoadedListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MainApplication.getInstance().removeMessagesListener(messagesLoadedListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Starts selection with no row checked. If a mode is already active the item does nothing,
        // but it still reports handled.
        if (item.getItemId() == R.id.action_edit) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Opens what a message points to: its relevant pass (unless it is a loyalty pass), which is
     * created first if the consumer does not have it yet, and the passed-in links.  A single
     * target is opened directly; if there are several, the user is prompted to choose one.
     *
     * @param message The consumer message.
     * @param links Any links (e.g. http, https, etc).
     */
    final void openMessage(PMConsumerMessage message, final URLSpan[] links) {
        // These are parallel lists: intentLabels.get(i) labels intents.get(i). The pass entry, if
        // any, comes first, then one entry per link.
        final List<Intent> intents = new ArrayList<>();
        final List<String> intentLabels = new ArrayList<>();

        // Attempt to find the associated pass
        PMConsumerPass associatedPass = null;
        // A pass matches on either the template id or the pass id, and the first match wins.
        if (MainApplication.getInstance().getConsumerPasses() != null) {
            for (PMConsumerPass checkPass : MainApplication.getInstance().getConsumerPasses()) {
                if (checkPass.getPassTemplateId().equals(message.getRelevantPassTemplateId()) ||
                        checkPass.getPassId().equals(message.getRelevantPassId())) {
                    associatedPass = checkPass;
                    break;
                }
            }
        }

        // A loyalty pass is never offered. Because it still counts as found, no new pass is
        // created for it either.
        if (associatedPass != null && associatedPass.getPassTemplateType() != PMTypes.PassType.LOYALTY) {
            Intent intent = buildPassIntent(associatedPass);
            intents.add(intent);
            intentLabels.add(DisplayHelper.getPassTypeName(associatedPass.getPassTemplateType()));
        }

        // A pass is created only when none was found and the message names a template. The links
        // are then shown only after the create call replies.
        if (associatedPass == null && !TextUtils.isEmpty(message.getRelevantPassTemplateId())) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = PMProgressDialog.showProgress(this);

            PassMarketConsumerAPI.createPass(message.getRelevantPassTemplateId(), new CreatePassCallback() {
                @Override
                public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {
                    // The dialog is dismissed on the screen the worker fragment is attached to
                    // now, which may be null.
                    MessagesActivity activity = (MessagesActivity)workerFragment.getActivity();
                    if (activity != null && activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }

                    // If creation fails, an error is shown and the message's links are not
                    // offered. With the screen gone, a new pass is kept and nothing is shown.
                    if (statusCode == HttpStatusCode.OK && pass != null) {
                        MainApplication.getInstance().updateConsumerPass(pass);
                        if (activity == null) {
                            return;
                        }

                        // A newly created loyalty pass is stored but, as above, not offered.
                        if (pass.getPassTemplateType() != PMTypes.PassType.LOYALTY) {
                            Intent intent = buildPassIntent(pass);
                            intents.add(intent);
                            intentLabels.add(DisplayHelper.getPassTypeName(pass.getPassTemplateType()));
                        }
                        showLinkChooser(intents, intentLabels, links);
                    } else if (activity != null) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.common_error_connection_title)
                                .setMessage(R.string.common_error_connection_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });
        } else {
            showLinkChooser(intents, intentLabels, links);
        }
    }

    /**
     * Appends one ACTION_VIEW intent per link to the given lists. With exactly one intent it
     * starts that intent directly; with several it asks the user to pick one; with none it does
     * nothing.
     */
    final void showLinkChooser(final List<Intent> intents, final List<String> intentLabels, URLSpan[] links) {
        if (links != null) {
            for (URLSpan span : links) {
                Uri uri = Uri.parse(span.getURL());
                // Android matches intent filter schemes case-sensitively, so the scheme is
                // lowercased, for example "HTTP" becomes "http". Locale.US keeps the result free
                // of locale-specific case rules.
                uri = uri.buildUpon().scheme(uri.getScheme().toLowerCase(Locale.US)).build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intents.add(intent);
                // Each link is labelled with its raw URL text.
                intentLabels.add(span.getURL());
            }
        }

        if (intents.size() == 1) {
            Intent intent = intents.get(0);
            startActivity(intent);
        } else if (intents.size() > 1) {
            String[] labels = new String[intentLabels.size()];
            labels = intentLabels.toArray(labels);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.messages_view_item_title)
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The dialog's item index equals the list index, because labels were
                            // built from intentLabels in the same order.
                            Intent intent = intents.get(which);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * In the wallet app type, the intent opens WalletListActivity with ACTION_VIEW and the pass's
     * URI. Otherwise it opens RedeemPassActivity with the pass object under the "pass" extra.
     */
    private Intent buildPassIntent(PMConsumerPass pass) {
        Intent intent;

        if (BuildConfig.APP_TYPE == AppType.WALLET) {
            // The intent's context is the activity the worker fragment is attached to now.
            intent = new Intent(workerFragment.getActivity(), WalletListActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(IntentHelper.getPassUri(pass.getPassId())));
        } else {
            intent = new Intent(workerFragment.getActivity(), RedeemPassActivity.class);
            intent.putExtra("pass", pass);
        }

        return intent;
    }

    /**
     * Reloads the messages in the screen shown now; with none, the app's list is reloaded with
     * no dialog.
     */
    private void reloadMessages() {
        // The target is the activity the worker fragment is attached to. When there is none, this
        // instance loads quietly, without a progress dialog.
        MessagesActivity activity = (MessagesActivity)workerFragment.getActivity();
        if (activity != null) {
            activity.loadMessages(true);
        } else {
            loadMessages(false);
        }
    }

    /**
     * Does nothing unless the user is signed in. Any dialog still showing is dismissed and the
     * field cleared, and a new dialog is shown only if showProgress is true.
     */
    private void loadMessages(boolean showProgress) {
        if (PassMarketConsumerAPI.isAuthenticated()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (showProgress) {
                progressDialog = PMProgressDialog.showProgress(MessagesActivity.this);
            }

            // The agency id comes from string resources and depends on whether the API points at
            // the production or the stage server.
            String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ?
                    getString(R.string.agency_id_production) : getString(R.string.agency_id_stage);
            PassMarketConsumerAPI.getMessages(agencyId, new GetMessagesCallback() {
                @Override
                public void onCompleted(PMConsumerMessage[] messages, HttpStatusCode statusCode) {
                    // The dialog is dismissed on the screen attached now, which may differ from
                    // the one that started the load.
                    MessagesActivity activity = (MessagesActivity)workerFragment.getActivity();
                    if (activity != null && activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }

                    switch (statusCode) {
                        case OK:
                            // The messages go to MainApplication. The adapter here is updated only
                            // when messagesLoadedListener is called.
                            MainApplication.getInstance().setMessages(messages);
                            break;
                        case UNAUTHORIZED:
                        case FORBIDDEN:
                            // A 401 or 403 reply signs the user out, opens the login screen if a
                            // screen is attached, and finishes this screen in every case.
                            MainApplication.getInstance().logOut();
                            if (activity != null) {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("activity_component_name", new ComponentName(activity, MessagesActivity.class));
                                startActivity(intent);
                            }
                            finish();
                            break;
                        default:
                            // Any other status shows a connection error, but only if a screen is
                            // attached to show it on.
                            if (activity != null) {
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.common_error_connection_title)
                                        .setMessage(R.string.common_error_connection_message)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog that is still showing when the screen is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Rows are reused: each inflated row keeps a ViewHolder in its tag, so the view lookups run
     * only once per row view.
     */
    class MessageArrayAdapter extends ArrayAdapter<PMConsumerMessage> {
        private boolean selectionMode = false;

        public MessageArrayAdapter(Context context) {
            super(context, R.layout.messages_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.messages_list_item, parent, false);
                holder = new ViewHolder(convertView.findViewById(R.id.img_read_indicator),
                                        convertView.findViewById(R.id.checkbox),
                                        convertView.findViewById(R.id.text_sender),
                                        convertView.findViewById(R.id.text_message),
                                        convertView.findViewById(R.id.text_date));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            PMConsumerMessage message = getItem(position);

            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // The checkbox mirrors the list's own checked state for this position, which it reads
            // from the activity's list view.
            holder.checkBox.setChecked(((ListView)findViewById(R.id.list)).isItemChecked(position));

            // Unread means the message has no read time.
            if (message.getReadDateTime() == null) {
                holder.readIndicator.setImageResource(R.drawable.message_indicator_unread);
            } else {
                holder.readIndicator.setImageResource(R.drawable.message_indicator_read);
            }

            // With a header, the sender line is shown and the body needs at least one line.
            // Without one, the sender line is hidden and the body takes at least two lines.
            if (!TextUtils.isEmpty(message.getMessageHeader())) {
                holder.senderText.setVisibility(View.VISIBLE);
                holder.senderText.setText(message.getMessageHeader());
                holder.messageText.setMinLines(1);
            } else {
                holder.senderText.setVisibility(View.GONE);
                holder.messageText.setMinLines(2);
            }

            holder.messageText.setText(message.getMessageBody());

            // DateFormat.format(Object) accepts a Date or a Number, so the creation time must be
            // one of those.
            holder.dateText.setText(DATE_FORMAT.format(message.getCreationDateTime()));
            return convertView;
        }

        /**
         * Every row is redrawn so the checkboxes appear or disappear at once.
         */
        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;

            notifyDataSetChanged();
        }

        /**
         * Holds the five views of one row, looked up once when the row is inflated.
         */
        private class ViewHolder {
            public final ImageView readIndicator;
            public final CheckBox checkBox;
            public final TextView senderText;
            public final TextView messageText;
            public final TextView dateText;

            public ViewHolder(ImageView readIndicator, CheckBox checkBox, TextView senderText, TextView messageText, TextView dateText) {
                this.readIndicator = readIndicator;
                this.checkBox = checkBox;
                this.senderText = senderText;
                this.messageText = messageText;
                this.dateText = dateText;
            }
        }
    }
}
