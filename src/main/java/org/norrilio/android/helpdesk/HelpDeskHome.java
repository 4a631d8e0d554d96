/*
 * Shows the signed-in account's helpdesk tickets in a swipeable list that can be searched, pulled
 * to refresh, and switched to hide closed tickets. Rows can open a ticket, reply to it, close it
 * or reopen it. Loading and the close, reopen and mark-all-read actions run as HelpdeskTask
 * subclasses that make XML-RPC calls, and each action reloads the list when it succeeds. A
 * finished load fills TicketListAdapter, whose TicketFilter narrows the full ticket list by search
 * text and closed state. Loads start in onResume, are cancelled in onPause, and trigger a config
 * reload plus a permission check through onResult when HelpdeskConfig asks for one.
 */
package org.norrilio.android.helpdesk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norrilio.android.R;
import org.norrilio.android.InputUtil;
import org.norrilio.android.FontUtils;
import org.norrilio.android.AppSettings;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * The activity is the click, editor-action, text-change and item-click listener for its own views
 * and for every row button the adapter inflates, and it is the ResultCallback for config loads.
 */
public class HelpDeskHome extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener, HelpdeskConfig.ResultCallback {

    /**
     * Read in onCreate from the launch extras or the restored state, saved again in
     * onSaveInstanceState, and passed on to every child activity.
     */
    int assetId = 0;
    /**
     * Read and saved together with assetId; every server task and config load is built with this
     * token.
     */
    String accountToken = null;
    /**
     * Holds the current load so startLoad can skip a new request while one is running, and so
     * onPause can cancel it.
     */
    LoadTicketsTask loadTask = null;
    public TicketListAdapter adapter = null;
    /**
     * Set once a load succeeds and cleared when onPause cancels an unfinished load; onResume only
     * loads while it is false.
     */
    public boolean loaded = false;
    SwipeRefreshLayout refreshLayout = null;
    EditText searchField = null;
    /**
     * Holds the closed-ticket switch. While it is not visible, applyFilter treats closed tickets
     * as included, whatever the switch says.
     */
    View closedControl = null;
    Switch closedSwitch = null;

    /**
     * Keeps the full server list in tickets and shows only the filtered subset through the
     * ArrayAdapter's own list, so each refilter clears the shown rows and adds back the matches.
     * It also implements the swipe library's interfaces and passes them on to swipeManager.
     */
    private static class TicketListAdapter extends ArrayAdapter<Ticket> implements Filterable, com.daimajia.swipe.interfaces.SwipeItemMangerInterface, com.daimajia.swipe.interfaces.SwipeAdapterInterface {

        /**
         * Builds the shown subset from the full tickets list. Android's Filter runs
         * performFiltering off the UI thread and publishResults on it.
         */
        private class TicketFilter extends Filter {

            /**
             * A copy of the adapter's own flag, pushed in through setShowClosed right before each
             * filter call.
             */
            boolean showClosed = true;

            /**
             * Returns this so a caller can chain filter(...) straight after it.
             */
            public TicketFilter setShowClosed(boolean showClosed) {
                this.showClosed = showClosed;
                return this;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Ticket> list = tickets;

                // A null or empty list is passed through as it is. A null list gives count 0, and
                // publishResults then adds no rows because null is not an ArrayList.
                if (null == list || 0 == list.size()) {
                    results.values = list;
                    results.count = (null == list) ? (0) : list.size();
                    return results;
                }

                // The search text is normalized by Ticket.normalize before any match, and
                // Ticket.containsText is then given the normalized text.
                String lcConstraint = Ticket.normalize(constraint.toString());

                // With no search text, the only test left is the closed state. When closed tickets
                // are shown, the full list object itself becomes the result.
                if (lcConstraint.isEmpty()) {
                    if (this.showClosed) {
                        results.values = list;
                        results.count = list.size();
                    } else {
                        ArrayList<Ticket> subset = new ArrayList<>(list.size());
                        for (Ticket t : list) {
                            if (!t.isClosed()) subset.add(t);
                        }
                        results.values = subset;
                        results.count = subset.size();
                    }
                    return results;
                }

                // With search text, closed tickets are dropped first when hidden, and the rest are
                // kept only if containsText matches.
                ArrayList<Ticket> subset = new ArrayList<>(list.size());
                for (Ticket t : list) {
                    if (!this.showClosed && t.isClosed()) continue;
                    if (t.containsText(lcConstraint)) {
                        subset.add(t);
                    }
                }

                results.values = subset;
                results.count = subset.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown rows are rebuilt from nothing each time. Only an ArrayList result is
                // added back, which covers every non-null result built above.
                TicketListAdapter.this.clear();

                if (results.values instanceof ArrayList) {
                    TicketListAdapter.this.addAll((ArrayList<Ticket>) results.values);
                }

                notifyDataSetChanged();

                // The total text uses the plain-total plural when nothing was filtered out, and
                // the "n of m" plural otherwise. For example, 10 loaded tickets with 3 matching
                // gives helpdesk_list_nm_total_tickets with quantity 10 and arguments 10 and 3. If
                // all 10 match, it gives helpdesk_list_total_tickets with 10.
                if (null != totalText) {
                    totalText.setText(
                            (null == tickets)
                                    ?
                                    ""
                                    :
                                    (0 == tickets.size() || tickets.size() <= results.count)
                                            ?
                                            home.getResources()
                                                    .getQuantityString(
                                                            R.plurals.helpdesk_list_total_tickets,
                                                            tickets.size(),
                                                            tickets.size()
                                                    )
                                            :
                                            home.getResources()
                                                    .getQuantityString(
                                                            R.plurals.helpdesk_list_nm_total_tickets,
                                                            tickets.size(),
                                                            tickets.size(),
                                                            results.count
                                                    )
                    );
                }
            }
        }

        /**
         * The owning activity. It inflates rows, supplies resources and colours, and receives
         * every row button click.
         */
        HelpDeskHome home = null;
        TextView totalText = null;
        /**
         * Tracks which swipe rows are open; getView registers each row with it, and closeAllItems
         * closes them before a close or reopen request.
         */
        private com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl swipeManager = null;
        /**
         * The full list from the last load, which every filter run reads. It is set in the
         * constructor and replaced in updateTickets.
         */
        private List<Ticket> tickets = null;
        /**
         * Lazy id-to-ticket index over tickets, built on the first getTicket call. updateTickets
         * sets it back to null so the next lookup rebuilds it.
         */
        private Map<Integer, Ticket> ticketsById = null;
        /**
         * The last search text and closed flag handed to setFilter. They are reapplied on every
         * updateTickets, so a reload keeps the user's current filter.
         */
        String filterText = "";
        boolean showClosed = true;
        private TicketFilter filter;
        /**
         * Map of user keys to names from the last load, passed as the "users" extra to TicketView
         * and TicketReply.
         */
        HashMap<String, String> users;

        /**
         * Starts with an empty list and empty users map, so the list is blank and users is
         * non-null before the first load finishes.
         */
        public TicketListAdapter(final HelpDeskHome home, final TextView totalText) {
            this(home, totalText, new ArrayList<Ticket>(), new HashMap<String, String>());
        }

        public TicketListAdapter(final HelpDeskHome home, final TextView totalText, final List<Ticket> objects, HashMap<String, String> users) {
            super(home, 0, objects);
            this.home = home;
            this.totalText = totalText;
            this.swipeManager = new com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl(this);
            this.tickets = objects;
            this.users = users;
            this.filterText = "";
            this.showClosed = true;
            filter = new TicketFilter();
        }

        /**
         * Passing colour 0 makes setStamp hide the stamp frame.
         */
        private void clearStamp(View view) {
            setStamp(view, 0, null, null, null);
        }

        /**
         * The parameter order is line2, line1, line3. Null lines become empty, and the stamp frame
         * is hidden when the colour is 0 or all three lines are empty. Otherwise the box
         * background and all three texts take the same colour.
         */
        private void setStamp(View view, int iColor, String line2, String line1, String line3) {
            if (null == line2) {
                line2 = "";
            }

            if (null == line1) {
                line1 = "";
            }

            if (null == line3) {
                line3 = "";
            }

            View stampFrame = view.findViewById(R.id.helpdesk_list_stamp_frame);
            // Row layouts without a stamp frame skip stamping altogether.
            if (null == stampFrame) {
                return;
            }
            if (0 == iColor || (line2.isEmpty() && line1.isEmpty() && line3.isEmpty())) {
                stampFrame.setVisibility(View.GONE);
                return;
            }

            LinearLayout stampBox = (LinearLayout) view.findViewById(R.id.helpdesk_list_stamp_box);
            TextView tvLine1 = (TextView) view.findViewById(R.id.helpdesk_list_stamp_line1);
            TextView tvLine2 = (TextView) view.findViewById(R.id.helpdesk_list_stamp_line2);
            TextView tvLine3 = (TextView) view.findViewById(R.id.helpdesk_list_stamp_line3);

            if (null != stampBox) {
                stampBox.setBackgroundColor(iColor);
            }

            if (null != tvLine1) {
                tvLine1.setTextColor(iColor);
                tvLine1.setText(line1);
            }

            if (null != tvLine2) {
                tvLine2.setTextColor(iColor);
                tvLine2.setText(line2);
            }

            if (null != tvLine3) {
                tvLine3.setTextColor(iColor);
                tvLine3.setText(line3);
            }

            stampFrame.setVisibility(View.VISIBLE);
        }

        // a single-line stamp is shown in the middle line
        private void showStamp(View view, int iColor, String text) {
            setStamp(view, iColor, text, null, null);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe manager which view id inside each row is the swipe layout.
            return R.id.swipe;
        }

        public void closeAllItems() {
            this.swipeManager.closeAllItems();
        }

        /**
         * Looks tickets up in the full list, not the filtered one, so a row that was just hidden
         * by a refilter can still be found. When two tickets share an id, the later one in the
         * list wins.
         */
        public Ticket getTicket(int id) {
            if (null == this.ticketsById) {
                this.ticketsById = new TreeMap<>();
                if (null != this.tickets) {
                    for (Ticket t : this.tickets) {
                        this.ticketsById.put(t.getId(), t);
                    }
                }
            }
            return this.ticketsById.get(id);
        }

        /**
         * Swaps in a fresh load and reruns the filter with the stored text and closed flag. The
         * filter runs even when neither has changed.
         */
        public void updateTickets(List<Ticket> tickets, HashMap<String, String> users) {
            this.tickets = tickets;
            this.users = users;
            this.ticketsById = null;
            this.filter.setShowClosed(this.showClosed).filter(this.filterText);
        }

        /**
         * Does nothing when both the text and the flag match the stored values, even if doFilter
         * is true. Otherwise it stores them and only runs the filter when doFilter is set.
         */
        public void setFilter(String filterBy, boolean showClosed, boolean doFilter) {
            if (this.filterText.equals(filterBy) && this.showClosed == showClosed) {
                return;
            }

            this.filterText = filterBy;
            this.showClosed = showClosed;

            if (doFilter) {
                this.filter.setShowClosed(this.showClosed).filter(this.filterText);
            }
        }

        @Override
        public Filter getFilter() {
            return this.filter;
        }

        /**
         * Fresh views get the icon font, the activity as click listener for all four buttons, and
         * a swipe-manager registration. Recycled views get only updateConvertView. Each row then
         * hides and untags every button and shows only the ones that fit the ticket's state, so a
         * recycled row never keeps the previous ticket's id on a button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView btnClose = null;
            TextView btnReopen = null;
            TextView btnReply = null;
            TextView btnDelete = null;

            // The listeners and font are set only at inflate time. Which ticket a button acts on
            // comes later from the tag set per bind.
            if (null == view) {
                view = this.home.getLayoutInflater().inflate(R.layout.ticket_item, parent, false);
                Typeface fontIconTypeface = FontUtils.loadTypeface(this.home.getApplicationContext(), "fonts/FontAwesome.otf");

                View v = view.findViewById(R.id.helpdesk_list_item_from_icon);
                if (null != v) {
                    FontUtils.applyTypeface(v, fontIconTypeface);
                }

                v = view.findViewById(R.id.helpdesk_list_item_created_icon);
                if (null != v) {
                    FontUtils.applyTypeface(v, fontIconTypeface);
                }

                v = view.findViewById(R.id.helpdesk_list_item_assigned_icon);
                if (null != v) {
                    FontUtils.applyTypeface(v, fontIconTypeface);
                }

                v = view.findViewById(R.id.helpdesk_list_item_location_icon);
                if (null != v) {
                    FontUtils.applyTypeface(v, fontIconTypeface);
                }

                btnClose = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_close);
                if (null != btnClose) {
                    btnClose.setOnClickListener(this.home);
                }

                btnReopen = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_reopen);
                if (null != btnReopen) {
                    btnReopen.setOnClickListener(this.home);
                }

                btnReply = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_reply);
                if (null != btnReply) {
                    btnReply.setOnClickListener(this.home);
                }

                btnDelete = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_delete);
                if (null != btnDelete) {
                    btnDelete.setOnClickListener(this.home);
                    FontUtils.applyTypeface(btnDelete, fontIconTypeface);
                }

                this.swipeManager.initialize(view, position);
            } else {
                this.swipeManager.updateConvertView(convertView, position);
            }

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.helpdesk_list_item);
            TextView subject = (TextView) view.findViewById(R.id.helpdesk_list_item_subject);
            TextView from = (TextView) view.findViewById(R.id.helpdesk_list_item_from_field);
            TextView created = (TextView) view.findViewById(R.id.helpdesk_list_item_created_field);
            TextView assigned = (TextView) view.findViewById(R.id.helpdesk_list_item_assigned_field);
            LinearLayout assignedLayout = (LinearLayout) view.findViewById(R.id.helpdesk_list_item_assigned);
            TextView location = (TextView) view.findViewById(R.id.helpdesk_list_item_location_field);
            LinearLayout locationLayout = (LinearLayout) view.findViewById(R.id.helpdesk_list_item_location);

            // For recycled views the buttons were not found above, so they are looked up here
            // before being reset.
            if (null == btnClose) {
                btnClose = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_close);
            }

            if (null == btnReopen) {
                btnReopen = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_reopen);
            }

            if (null == btnReply) {
                btnReply = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_reply);
            }

            if (null == btnDelete) {
                btnDelete = (TextView) view.findViewById(R.id.helpdesk_list_item_btn_delete);
            }

            LinearLayout details = (LinearLayout) view.findViewById(R.id.helpdesk_list_details);
            TextView detailsTicketNumber = (TextView) view.findViewById(R.id.helpdesk_list_details_ticketnumber);
            TextView detailsStatus = (TextView) view.findViewById(R.id.helpdesk_list_details_ticketstatus);
            TextView detailsPriority = (TextView) view.findViewById(R.id.helpdesk_list_details_ticketpriority);

            // The position indexes the filtered rows shown by the adapter, not the full tickets
            // list.
            Ticket ticket = this.getItem(position);
            Resources resources = this.home.getResources();

            // A null item still gets a fully cleared row, so nothing is left over from a recycled
            // view.
            if (null == ticket) {
                if (null != linearLayout) {
                    linearLayout.setTag(null);
                }

                view.setBackgroundColor(InputUtil.getColor(this.home, R.color.helpdesk_list_read_item_background));

                if (null != subject) {
                    subject.setTypeface(null, Typeface.NORMAL);
                    subject.setTextColor(InputUtil.getColor(this.home, R.color.helpdesk_list_read_subject));
                    subject.setText("");
                }

                if (null != from) {
                    from.setText("");
                }

                if (null != created) {
                    created.setText("");
                }

                if (null != assigned) {
                    assigned.setText("");
                }

                if (null != locationLayout) {
                    locationLayout.setVisibility(View.GONE);
                }

                if (null != location) {
                    location.setText("");
                }

                // Clears the detail group's tint for a blank row; ticket rows pass their priority
                // colour instead.
                HelpdeskUtil.tintGroup(details, -1);

                if (null != detailsTicketNumber) {
                    detailsTicketNumber.setText("");
                }

                if (null != detailsStatus) {
                    detailsStatus.setText("");
                }

                if (null != detailsPriority) {
                    detailsPriority.setText("");
                }

                // A blank row has no state stamp.
                this.clearStamp(view);

                if (null != btnClose) {
                    btnClose.setVisibility(View.GONE);
                    btnClose.setTag(null);
                }

                if (null != btnReopen) {
                    btnReopen.setVisibility(View.GONE);
                    btnReopen.setTag(null);
                }

                if (null != btnReply) {
                    btnReply.setVisibility(View.GONE);
                    btnReply.setTag(null);
                }

                if (null != btnDelete) {
                    btnDelete.setVisibility(View.GONE);
                    btnDelete.setTag(null);
                }
            } else {
                Integer ticketId = ticket.getId();

                // The row's tag holds the ticket id.
                if (null != linearLayout) {
                    linearLayout.setTag(ticketId);
                }

                // Every button is first hidden and its tag cleared. The state branches below turn
                // on only the ones that apply, and the delete button stays hidden in every state.
                if (null != btnClose) {
                    btnClose.setVisibility(View.GONE);
                    btnClose.setTag(null);
                }

                if (null != btnReopen) {
                    btnReopen.setVisibility(View.GONE);
                    btnReopen.setTag(null);
                }

                if (null != btnReply) {
                    btnReply.setVisibility(View.GONE);
                    btnReply.setTag(null);
                }

                if (null != btnDelete) {
                    btnDelete.setVisibility(View.GONE);
                    btnDelete.setTag(null);
                }

                // Read styling is the default. The closed, merged and unread branches below
                // override it.
                view.setBackgroundColor(InputUtil.getColor(this.home, R.color.helpdesk_list_read_item_background));

                if (null != subject) {
                    subject.setTypeface(null, Typeface.NORMAL);
                    subject.setTextColor(InputUtil.getColor(this.home, R.color.helpdesk_list_read_subject));
                    subject.setText(Ticket.valueOrDefault(ticket.getSubject(), ""));
                }

                if (null != from) {
                    from.setText(Ticket.valueOrDefault(ticket.getCreatedUserName(), ""));
                }

                // A missing date or one at epoch zero shows as blank. Otherwise it is shown with a
                // medium date and short time in the default locale.
                if (null == ticket.getCreated() || 0 == ticket.getCreated().getTime()) {
                    if (null != created) {
                        created.setText("");
                    }
                } else {
                    if (null != created) {
                        final java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
                        created.setText(format.format(ticket.getCreated()));
                    }
                }

                // The assigned-user and location rows are hidden when their text is empty, rather
                // than shown blank.
                String assignedText = Ticket.valueOrDefault(ticket.getUserName(), "");
                if (assignedText.isEmpty()) {
                    if (null != assignedLayout) {
                        assignedLayout.setVisibility(View.GONE);
                    }
                    if (null != assigned) {
                        assigned.setText("");
                    }
                } else {
                    if (null != assignedLayout) {
                        assignedLayout.setVisibility(View.VISIBLE);
                    }
                    if (null != assigned) {
                        assigned.setText(assignedText);
                    }
                }

                String locationText = Ticket.valueOrDefault(ticket.getLocation(), "");
                if (locationText.isEmpty()) {
                    if (null != locationLayout) {
                        locationLayout.setVisibility(View.GONE);
                    }
                    if (null != location) {
                        location.setText("");
                    }
                } else {
                    if (null != locationLayout) {
                        locationLayout.setVisibility(View.VISIBLE);
                    }
                    if (null != location) {
                        location.setText(locationText);
                    }
                }

                HelpdeskUtil.tintGroup(details, ticket.getPriorityColor());

                // Missing ticket number, status or priority labels show the localized unknown
                // text.
                String unknown = resources.getString(R.string.helpdesk_field_unknown);

                if (null != detailsTicketNumber) {
                    detailsTicketNumber.setText(Ticket.nonEmptyOrDefault(ticket.getTicketNumber(), unknown));
                }

                if (null != detailsStatus) {
                    detailsStatus.setText(Ticket.nonEmptyOrDefault(ticket.getStatusLabel(), unknown));
                }

                if (null != detailsPriority) {
                    detailsPriority.setText(Ticket.nonEmptyOrDefault(ticket.getPriorityLabel(), unknown));
                }

                // The state is checked in this order: closed, then merged, then open. A closed
                // ticket gets the closed stamp, bold subject and fixed closed status, and offers
                // reopen only.
                if (ticket.isClosed()) {
                    this.showStamp(view, InputUtil.getColor(this.home, R.color.helpdesk_list_closed_stamp_foreground), resources.getString(R.string.helpdesk_list_closed_stamp));
                    view.setBackgroundColor(InputUtil.getColor(this.home, R.color.helpdesk_list_closed_item_background));
                    if (null != subject) {
                        subject.setTypeface(null, Typeface.BOLD);
                        subject.setTextColor(InputUtil.getColor(this.home, R.color.helpdesk_list_closed_subject));
                    }

                    if (null != detailsStatus) {
                        detailsStatus.setText(R.string.helpdesk_field_status_closed);
                    }

                    if (null != btnReopen) {
                        btnReopen.setVisibility(View.VISIBLE);
                        btnReopen.setTag(ticketId);
                    }
                } else if (null != ticket.getMergedWith()) {
                    this.showStamp(view, InputUtil.getColor(home, R.color.helpdesk_list_merged_stamp_foreground), resources.getString(R.string.helpdesk_list_merged_stamp));
                    view.setBackgroundColor(InputUtil.getColor(home, R.color.helpdesk_list_merged_item_background));

                    if (null != subject) {
                        subject.setTypeface(null, Typeface.NORMAL);
                        subject.setTextColor(InputUtil.getColor(home, R.color.helpdesk_list_merged_subject));
                    }

                    if (null != detailsTicketNumber) {
                        detailsTicketNumber.setText(R.string.helpdesk_list_merged_field_ticketnumber);
                    }

                    if (null != detailsStatus) {
                        detailsStatus.setText(R.string.helpdesk_list_merged_field_ticketstatus);
                    }

                    if (null != detailsPriority) {
                        detailsPriority.setText(Ticket.nonEmptyOrDefault(ticket.getMergedTicketNumber(), resources.getString(R.string.helpdesk_field_unknown)));
                    }
                } else {
                    // Open tickets show no stamp. Unread ones get bold unread styling, and every
                    // open ticket offers close and reply.
                    this.clearStamp(view);
                    if (!ticket.hasRead()) {
                        view.setBackgroundColor(InputUtil.getColor(this.home, R.color.helpdesk_list_unread_item_background));
                        if (null != subject) {
                            subject.setTypeface(null, Typeface.BOLD);
                            subject.setTextColor(InputUtil.getColor(this.home, R.color.helpdesk_list_unread_subject));
                        }
                    }

                    if (null != btnClose) {
                        btnClose.setVisibility(View.VISIBLE);
                        btnClose.setTag(ticketId);
                    }

                    if (null != btnReply) {
                        btnReply.setVisibility(View.VISIBLE);
                        btnReply.setTag(ticketId);
                    }
                }
            }

            return view;
        }

        /**
         * Copies the returned ticket's fields into each ticket in the full list with the same id,
         * keeping the object in place, and redraws the list for each match. The filter is not
         * rerun, so the shown subset is not rebuilt.
         */
        public void updateTicket(Ticket ticket) {
            for (Ticket t : this.tickets) {
                if (t.getId() == ticket.getId()) {
                    t.copyFrom(ticket);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the server to mark every ticket read for this account and device, then reloads the
     * list.
     */
    static class MarkAllReadTask extends HelpdeskTask {
        public MarkAllReadTask(final HelpDeskHome home, final String accountKey) {
            super(home, accountKey);
        }

        @Override
        Result runRequest(final Activity activity, final XMLRPCClient httpClient) throws XMLRPCException, XMLRPCFault {
            this.publishProgress(R.string.helpdesk_progress_stage_markallread);
            // The request header is set to the name of the method being called, as in the other
            // tasks.
            httpClient.setHeader("X-Parago", "parago.mobile.helpdesk.markAllTicketsRead2");
            final Object response = httpClient.call("parago.mobile.helpdesk.markAllTicketsRead2", this.accountKey, this.deviceId);

            // Anything other than a Boolean reply counts as an invalid response, and false maps to
            // its own failure message.
            if (!(response instanceof Boolean)) {
                return new Result(R.string.helpdesk_error_invalid_response);
            }

            if (false == (Boolean) response) {
                return new Result(R.string.helpdesk_error_markallread_failed);
            }

            return new Result();

        }

        @Override
        void onSuccess(final Activity activity, final Result result) {
            // Only a HelpDeskHome can be reloaded; any other activity is ignored.
            if (false == activity instanceof HelpDeskHome) {
                return;
            }

            ((HelpDeskHome) activity).startLoad();
        }
    }

    /**
     * Fetches the ticket map and users map from the server and turns them into Ticket objects,
     * noting whether any ticket is closed.
     */
    static class LoadTicketsTask extends HelpdeskTask {

        /**
         * Either an error built from a message id, or the parsed tickets, the user-name map and
         * the hasClosed flag.
         */
        static class LoadResult extends Result {
            public List<Ticket> tickets = null;
            public boolean hasClosed = false;
            public HashMap<String, String> users = null;

            public LoadResult(int errorMsgId) {
                super(errorMsgId);
            }

            public LoadResult(List<Ticket> tickets, HashMap<String, String> users, boolean hasClosed) {
                this.tickets = tickets;
                this.hasClosed = hasClosed;
                this.users = users;
            }
        }

        public LoadTicketsTask(final HelpDeskHome home, final String accountKey) {
            super(home, accountKey);
        }

        @Override
        Result runRequest(final Activity activity, final XMLRPCClient httpClient) throws XMLRPCException, XMLRPCFault {
            this.publishProgress(R.string.helpdesk_progress_stage_gettickets);
            httpClient.setHeader("X-Parago", "parago.mobile.helpdesk.getNewUserTickets2");
            Object response = httpClient.call("parago.mobile.helpdesk.getNewUserTickets2", this.accountKey, this.deviceId);

            // Only a map, or an empty array meaning no tickets, is accepted; anything else is
            // rejected as an invalid response.
            if (!(response instanceof Map) && !((response instanceof Object[]) && 0 == ((Object[]) response).length)) {
                return new LoadResult(R.string.helpdesk_error_invalid_response);
            }

            @SuppressWarnings("unchecked")
            Map<Object, Object> ticketsMap = (response instanceof Map) ? (Map<Object, Object>) response : null;

            final ArrayList<Ticket> tickets = new ArrayList<>((null == ticketsMap) ? 0 : ticketsMap.size());
            final HashMap<String, String> users = new HashMap<>();

            // An empty-array reply gives an empty list with no users and hasClosed false.
            if (null == ticketsMap) {
                return new LoadResult(tickets, users, false);
            }

            // The users entry is taken out of the map so the ticket loop below never sees it.
            Object usersObj = ticketsMap.remove("users");
            if (null != usersObj) {
                // The users value follows the same rule: a map, or an empty array meaning no
                // users. Each name must be a String, or the whole load fails.
                if (!(usersObj instanceof Map) && !((usersObj instanceof Object[]) && 0 == ((Object[]) usersObj).length)) {
                    return new LoadResult(R.string.helpdesk_error_invalid_response);
                }

                @SuppressWarnings("unchecked")
                Map<Object, Object> usersMap = (usersObj instanceof Map) ? (Map<Object, Object>) usersObj : null;
                if (null != usersMap) {
                    for (Map.Entry<Object, Object> e : usersMap.entrySet()) {
                        String name = null;
                        if (e.getValue() instanceof String) {
                            name = (String) e.getValue();
                        } else {
                            return new LoadResult(R.string.helpdesk_error_invalid_response);
                        }
                        users.put((String) e.getKey(), name);
                    }
                }
            }

            tickets.ensureCapacity(ticketsMap.size());

            boolean hasClosed = false;

            // Tickets are added in the map's iteration order. Keys that are not numbers are
            // skipped, and the ticket's own id comes from fromMap, not from the key.
            for (Map.Entry<Object, Object> entry : ticketsMap.entrySet()) {
                try {
                    // entries whose key is not a numeric ticket id are skipped
                    Integer.parseInt((String) entry.getKey());
                } catch (NumberFormatException e) { continue; }

                // One entry that Ticket.fromMap cannot turn into a ticket fails the whole load,
                // rather than being skipped.
                Ticket ticket = Ticket.fromMap(entry.getValue());
                if (null == ticket) {
                    return new LoadResult(R.string.helpdesk_error_invalid_response);
                }

                tickets.add(ticket);

                // hasClosed later decides whether the closed-ticket switch is shown.
                if (ticket.isClosed()) {
                    hasClosed = true;
                }
            }

            return new LoadResult(tickets, users, hasClosed);
        }

        /**
         * On failure the list is left as it was. If the config needs a reload, a config load
         * starts with this activity as callback and the spinner is left running for onResult to
         * stop; otherwise the spinner stops here.
         */
        @Override
        void onFailure(final Activity activity, final Result result) {
            if (false == activity instanceof HelpDeskHome) {
                return;
            }

            HelpDeskHome hdh = (HelpDeskHome) activity;

            if (HelpdeskConfig.getInstance().needsReload(hdh.accountToken)) {
                new HelpdeskConfig.ConfigLoadTask(hdh, hdh.accountToken, hdh)
                        .execute();
                return;
            }

            if (hdh.refreshLayout.isRefreshing()) {
                hdh.refreshLayout.setRefreshing(false);
            }
        }

        @Override
        void onSuccess(final Activity activity, final Result result) {
            if (!(result instanceof LoadResult)) {
                return;
            }

            final LoadResult loadResult = (LoadResult) result;

            if (!(activity instanceof HelpDeskHome)) {
                return;
            }

            HelpDeskHome hdh = (HelpDeskHome) activity;

            // The switch's visibility is set before applyFilter, because applyFilter reads it to
            // decide whether closed tickets are forced in. With no closed tickets the control is
            // hidden and the filter shows everything.
            if (null != hdh.closedControl) {
                hdh.closedControl.setVisibility(
                        (loadResult.hasClosed)
                                ?
                                View.VISIBLE
                                :
                                View.GONE
                );
            }

            // applyFilter(false) only stores the current search text and closed flag.
            // updateTickets then runs the filter once with them over the new list.
            hdh.applyFilter(false);
            hdh.adapter.updateTickets(loadResult.tickets, loadResult.users);
            hdh.loaded = true;

            // A pending config reload takes over here too. Its onResult stops the spinner and
            // checks whether the user is allowed to use the helpdesk.
            if (HelpdeskConfig.getInstance().needsReload(hdh.accountToken)) {
                new HelpdeskConfig.ConfigLoadTask(hdh, hdh.accountToken, hdh)
                        .execute();
                return;
            }

            if (hdh.refreshLayout.isRefreshing()) {
                hdh.refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Starts a load only when none exists or the last one has finished. A pull-to-refresh during a
     * running load starts nothing, and that load's result ends the spinner.
     */
    private void startLoad() {
        if (null == this.loadTask || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.loadTask = new LoadTicketsTask(this, this.accountToken);
            this.loadTask.execute();
        }
    }

    /**
     * Reads the trimmed search text and the closed switch; a missing search field gives empty text
     * and a missing switch includes closed tickets. force only decides whether the filter runs
     * now; an unchanged text and flag still does nothing, as setFilter returns early.
     */
    public void applyFilter(boolean force) {
        String searchTerm = (null != this.searchField)
                ? this.searchField.getText().toString().trim()
                : "";
        boolean closedInclude = (null == this.closedSwitch) ? true : this.closedSwitch.isChecked();

        if (null != this.closedControl && View.VISIBLE != this.closedControl.getVisibility()) {
            closedInclude = true;
        }

        this.adapter.setFilter(searchTerm, closedInclude, force);
    }

    /**
     * Closes or reopens one ticket on the server and reloads the list on success.
     */
    static class OpenCloseTask extends HelpdeskTask {

        int ticketId = 0;
        boolean close = true;

        public OpenCloseTask(final HelpDeskHome home, final String accountKey, int ticketId, boolean close) {
            super(home, accountKey);
            this.ticketId = ticketId;
            this.close = close;
        }

        @Override
        Result runRequest(final Activity activity, final XMLRPCClient httpClient) throws XMLRPCException, XMLRPCFault {
            this.publishProgress(this.close ? R.string.helpdesk_progress_stage_closing : R.string.helpdesk_progress_stage_reopening);
            httpClient.setHeader("X-Parago", "parago.mobile.helpdesk.openCloseTicket2");
            // The ticket id is sent as a decimal string, and the verb "close" or "reopen" comes
            // from the close flag.
            Object response = httpClient.call("parago.mobile.helpdesk.openCloseTicket2",
                    this.accountKey,
                    this.deviceId,
                    Integer.valueOf(this.ticketId).toString(),
                    this.close ? "close" : "reopen");

            if (!(response instanceof Boolean)) {
                return new Result(R.string.helpdesk_error_invalid_response);
            }

            // False from the server gives a close or reopen failure message, matching the request.
            if (!((Boolean) response)) {
                return new Result(this.close ? R.string.helpdesk_error_close_failed : R.string.helpdesk_error_reopen_failed);
            }

            return new Result();

        }

        @Override
        void onSuccess(final Activity activity, final Result result) {
            if (false == activity instanceof HelpDeskHome) {
                return;
            }

            ((HelpDeskHome) activity).startLoad();
        }
    }

    /**
     * Filtering is driven from onTextChanged alone, so this TextWatcher hook and the next one are
     * empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Row buttons carry their ticket id as an Integer tag set in getView. A null tag, or an id not
     * found in the full list, makes the click do nothing.
     */
    @Override
    public void onClick(final View view) {
        Object o = view.getTag();
        Integer ticketId = (o instanceof Integer) ? (Integer) o : null;

        Intent intent;

        switch (view.getId()) {
            // A new ticket is opened in TicketReply with a null ticket, under the same request
            // code as replies, so onActivityResult treats both alike.
            case R.id.helpdesk_list_btn_create:
                intent = new Intent(HelpDeskHome.this, TicketReply.class);
                intent.putExtra("ticket", (Serializable) null);
                intent.putExtra("users", this.adapter.users);
                intent.putExtra("ticketChange", false);
                intent.putExtra("asset_id", HelpDeskHome.this.assetId);
                intent.putExtra("account_token", HelpDeskHome.this.accountToken);
                this.startActivityForResult(intent, 5351);
                return;
            case R.id.helpdesk_list_btn_markallread:
                // Mark-all-read asks for confirmation first; cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(HelpDeskHome.this);
                builder.setTitle(R.string.helpdesk_list_warning_markallread_title);
                builder.setMessage(R.string.helpdesk_list_warning_markallread_message);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> new MarkAllReadTask(HelpDeskHome.this, HelpDeskHome.this.accountToken).execute());
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            case R.id.helpdesk_list_item_btn_reply:
                if (null == ticketId) {
                    return;
                }

                Ticket ticket = this.adapter.getTicket(ticketId);

                if (null == ticket) {
                    return;
                }

                intent = new Intent(HelpDeskHome.this, TicketReply.class);
                intent.putExtra("ticket", ticket);
                intent.putExtra("users", this.adapter.users);
                intent.putExtra("ticketChange", false);
                intent.putExtra("asset_id", HelpDeskHome.this.assetId);
                intent.putExtra("account_token", HelpDeskHome.this.accountToken);
                this.startActivityForResult(intent, 5351);
                return;
            case R.id.helpdesk_list_item_btn_close:
                if (null == ticketId) {
                    return;
                }

                // Open swipe rows are closed before a close request, and the list refreshes by
                // reloading once the task succeeds.
                HelpDeskHome.this.adapter.closeAllItems();
                new OpenCloseTask(HelpDeskHome.this, HelpDeskHome.this.accountToken, ticketId, true).execute();
                return;
            case R.id.helpdesk_list_item_btn_reopen:
                if (null == ticketId) {
                    return;
                }

                HelpDeskHome.this.adapter.closeAllItems();
                new OpenCloseTask(HelpDeskHome.this, HelpDeskHome.this.accountToken, ticketId, false).execute();
                return;
            // Any other view id, such as the hidden show/hide-closed button, does nothing.
            default:
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain swiperefresh, the search field, the closed control and the
        // switch, because these are used below without null checks.
        this.setContentView(R.layout.help_desk_home);

        ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.abs_layout_helpdesk);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout btnMarkAllRead = (LinearLayout) findViewById(R.id.helpdesk_list_btn_markallread);
        if (null != btnMarkAllRead) {
            btnMarkAllRead.setOnClickListener(this);
        }

        ImageButton btnCreate = (ImageButton) findViewById(R.id.helpdesk_list_btn_create);
        if (null != btnCreate) {
            btnCreate.setOnClickListener(this);
        }

        // This button is registered as a click target but hidden at once, and onClick has no case
        // for it.
        ImageButton showHideClosedTicketButton = (ImageButton) this.findViewById(R.id.showHideClosedTicketButton);
        if (null != showHideClosedTicketButton) {
            showHideClosedTicketButton.setOnClickListener(this);
            showHideClosedTicketButton.setVisibility(View.GONE);
        }

        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        // Pull-to-refresh goes through startLoad, so it cannot start a second load while one is
        // running.
        this.refreshLayout.setOnRefreshListener(this::startLoad);

        String iconsFile = "fonts/FontAwesome.otf";

        Typeface fontIconTypeface = FontUtils.loadTypeface(this.getApplicationContext(), iconsFile);

        View v = this.findViewById(R.id.helpdesk_list_from_icon);
        if (null != v) {
            FontUtils.applyTypeface(v, fontIconTypeface);
        }

        v = this.findViewById(R.id.helpdesk_list_created_icon);
        if (null != v) {
            FontUtils.applyTypeface(v, fontIconTypeface);
        }

        v = this.findViewById(R.id.helpdesk_list_assigned_icon);
        if (null != v) {
            FontUtils.applyTypeface(v, fontIconTypeface);
        }

        v = this.findViewById(R.id.helpdesk_list_location_icon);
        if (null != v) {
            FontUtils.applyTypeface(v, fontIconTypeface);
        }

        // A restored state takes priority over the launch intent for the asset id and account
        // token.
        Bundle bundle = (null == savedInstanceState) ? this.getIntent().getExtras() : savedInstanceState;
        if (null != bundle) {
            this.assetId = bundle.getInt("asset_id");
            this.accountToken = bundle.getString("account_token");
        }

        // The adapter writes the ticket totals into total_ticket_text each time its filter
        // finishes.
        this.adapter = new HelpDeskHome.TicketListAdapter(this, (TextView) this.findViewById(R.id.total_ticket_text));

        ListView ticketList = (ListView) findViewById(R.id.ticketList);
        if (null != ticketList) {
            ticketList.setAdapter(this.adapter);
            ticketList.setOnItemClickListener(this);

            View emptyView = this.findViewById(android.R.id.empty);
            if (null != emptyView) {
                ticketList.setEmptyView(emptyView);
            }
        }

        this.searchField = (EditText) this.findViewById(R.id.helpdesk_list_search_term);
        this.searchField.addTextChangedListener(this);
        this.searchField.setOnEditorActionListener(this);

        this.closedControl = this.findViewById(R.id.helpdesk_list_search_closed_control);
        this.closedControl.setVisibility(View.GONE); // only shown once loaded tickets include a closed one

        this.closedSwitch = (Switch) this.findViewById(R.id.helpdesk_list_search_closed);
        // Flipping the switch forces a refilter with the new closed flag.
        this.closedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HelpDeskHome.this.applyFilter(true);
            }
        });

        // Stores the initial empty search and closed flag in the adapter without filtering, since
        // nothing has been loaded yet.
        this.applyFilter(false);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The editor action is masked so only the action bits are compared. The search or done
        // action, or an Enter key-down, counts as submitting.
        int action = actionId & EditorInfo.IME_MASK_ACTION;
        boolean handled = (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE);
        if (!handled && null != event && KeyEvent.ACTION_DOWN == event.getAction() && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
            handled = true;
        }

        if (handled) {
            InputUtil.hideKeyboard(this);

            // Only the search field reacts, by refiltering. The keyboard is hidden for any submit.
            switch (v.getId()) {
                case R.id.helpdesk_list_search_term:
                    this.applyFilter(true);
                    break;
            }
        }

        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the filtered rows, so the ticket opened is the one shown at that
        // row.
        Ticket ticket = this.adapter.getItem(position);

        if (null == ticket) {
            return;
        }

        Intent intent = new Intent(HelpDeskHome.this, TicketView.class);
        intent.putExtra("ticket", ticket);
        intent.putExtra("users", this.adapter.users);
        intent.putExtra("asset_id", HelpDeskHome.this.assetId);
        intent.putExtra("account_token", HelpDeskHome.this.accountToken);
        // Request code 5350 comes back to onActivityResult, which handles it the same way as the
        // reply code.
        startActivityForResult(intent, 5350);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // A running load is cancelled and dropped so the next startLoad creates a fresh one.
        // loaded is cleared, so onResume loads again.
        if (null != this.loadTask && AsyncTask.Status.FINISHED != this.loadTask.getStatus()) {
            this.loadTask.cancel(true);
            this.loadTask = null;
            this.loaded = false;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume loads because loaded starts false, and a resume after onPause cancelled
        // a load reloads. A resume after a finished load keeps the current list.
        if (!this.loaded) {
            this.startLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads back from a restored state.
        super.onSaveInstanceState(outState);
        outState.putInt("asset_id", HelpDeskHome.this.assetId);
        outState.putString("account_token", HelpDeskHome.this.accountToken);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke refilters, but setFilter skips the run when the trimmed text and closed
        // flag are unchanged.
        this.applyFilter(true);
    }

    @Override
    public void onResult(boolean allowed) {
        // Ends the refresh spinner that the load callbacks leave running while a config load is
        // pending.
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }

        HelpdeskConfig hdc = HelpdeskConfig.getInstance();
        AppSettings appSettings = AppSettings.getInstance(HelpDeskHome.this);
        // Allowed access is checked from the shared config for the stored user id. A refused user
        // gets a dialog that cannot be cancelled, and its OK button closes this screen.
        if (!hdc.isUserAllowed(appSettings.getUserId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.helpdesk_list_warning_permission_title);
            builder.setMessage(R.string.helpdesk_list_warning_permission_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> HelpDeskHome.this.finish());
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int requestResult, Intent intent) {
        super.onActivityResult(requestCode, requestResult, intent);

        // Both child screens return the same way: a returned Ticket is copied into the list in
        // place, and a true "refresh" extra reloads everything from the server.
        switch (requestCode) {
            case 5350:
            case 5351:
                Serializable s = (null != intent) ? intent.getSerializableExtra("ticket") : null;
                if (s instanceof Ticket) {
                    Ticket ticket = (Ticket) s;

                    this.adapter.updateTicket(ticket);
                }

                boolean refresh = (null != intent) && intent.getBooleanExtra("refresh", false);
                if (refresh) {
                    this.startLoad();
                }
                break;
        }
    }

}
