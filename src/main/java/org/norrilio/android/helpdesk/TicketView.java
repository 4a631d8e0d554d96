/*
 * Activity showing one help desk ticket. It takes the Ticket from the saved state or the launching
 * intent, fills the detail fields and action buttons in refreshViews, and loads the message thread
 * in the background on resume through LoadMessagesTask, which draws it newest first. The close and
 * reopen buttons run UpdateStatusTask; on success it flips the ticket's closed flag, sets
 * ticketChanged and redraws. On back, ticketChanged and the possibly changed ticket go back to the
 * caller, and pausing cancels a pending load so the next resume starts a new one.
 */
package org.norrilio.android.helpdesk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.norrilio.android.R;
import org.norrilio.android.AppSettings;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class TicketView extends AppCompatActivity implements View.OnClickListener
{
	static class LoadMessagesTask extends HelpdeskTask
	{
		/**
		 * Carries either the parsed message list or, through the base constructor, an error string
		 * resource.
		 */
		static class MessagesResult extends Result
		{
			public List<TicketMessage> messages = null;
			
			public MessagesResult(List<TicketMessage> messages)
			{
				super();
				this.messages = messages;
			}

			public MessagesResult(int errorMessage)
			{
				super(errorMessage);
			}
		}
		
		/**
		 * Server id of the ticket whose messages are fetched; it is sent as a decimal string.
		 */
		int ticketId = 0;
		public LoadMessagesTask(TicketView activity, String account, int ticketId)
		{
			super(activity, account);
			this.ticketId = ticketId;
		}
		
		@Override
		void onSuccess(Activity activity, Result result)
		{
			if (!(result instanceof MessagesResult))
				return;
			
			MessagesResult r = (MessagesResult)result;
			
			if (!(activity instanceof TicketView))
				return;
			
			TicketView ticketActivity = (TicketView)activity;
			
			ViewGroup grpMessages = (ViewGroup)ticketActivity.findViewById(R.id.helpdesk_ticket_messages);
			if (grpMessages != null)
			{
				grpMessages.removeAllViews();
				
				// Lower-cased once so each message's email can be compared without regard to case;
				// a missing username becomes "" so no email can match it.
				String myUsername = AppSettings.getInstance(activity).getUsername();
				if (myUsername == null)
					myUsername = "";
				else
					myUsername = myUsername.toLowerCase();
				
				// Sorts newest first, with undated messages last: for 1 March against 5 March,
				// d2.compareTo(d1) is positive, so the 5 March message comes first; a null d1
				// returns 1 and moves behind any dated message.
				Collections.sort(r.messages, new Comparator<TicketMessage>()
				{
					public int compare(TicketMessage o1, TicketMessage o2)
					{
						Date d1 = o1.getTimestamp();
						Date d2 = o2.getTimestamp();
						
						if (d2 == null)
							return (d1 == null) ? 0 : -1;
						
						if (d1 == null)
							return 1;
						
						return d2.compareTo(d1);
					}
				});
				
				for (TicketMessage msg : r.messages)
				{
					// A message counts as outgoing only when its email equals the signed-in
					// username, ignoring case; the choice selects the outgoing or incoming layout.
					boolean outgoing = (msg.getEmail() != null && myUsername.equals(msg.getEmail().toLowerCase()));
					
					View vwMessage = ticketActivity.getLayoutInflater().inflate(outgoing ? R.layout.ticket_message_outgoing : R.layout.ticket_message_incoming, grpMessages, false);
					
					TextView textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message);
					if (textView != null)
					{
						// Message bodies are treated as HTML; an empty or missing body is replaced
						// by an italic placeholder.
						String html = TicketMessage.nonEmptyOr(msg.getMessage(), "<i>No message text</i>");
						Spanned formatted = androidx.core.text.HtmlCompat.fromHtml(html, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT);

						/* Strip trailing line breaks left by the HTML conversion */
						if (formatted instanceof SpannableStringBuilder) 
						{
						    SpannableStringBuilder spannableBuilder = (SpannableStringBuilder)formatted;
						    // Drops every trailing newline, so "Hello\n\n" ends up as "Hello"; the
						    // length check stops the loop on an empty result.
						    while (true)
						    {
						    	int l = spannableBuilder.length();
						    	if (l <= 0 || spannableBuilder.charAt(l - 1) != '\n')
						    		break;
						    	spannableBuilder.delete(l - 1, l);
						    }
						}
						
						textView.setText(formatted);
					}
					
					textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message_date);
					if (textView != null)
					{
						String strDate = null;
						
						Date dt = msg.getTimestamp();
						if (dt != null)
						{
							// Long date with short time in the device's default locale; the date
							// view is hidden when the message has no timestamp.
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
							strDate = df.format(dt);
						}
						
						if (strDate != null)
						{
							textView.setText(strDate);
							textView.setVisibility(View.VISIBLE);
						}
						else
							textView.setVisibility(View.GONE);
					}
					
					// Becomes true when the name or email is non-empty, and decides whether
					// tapping the initials badge may toggle the user details block.
					boolean hasUserDetails = false;
					
					if ((textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message_username)) != null)
					{
						String name = TicketMessage.coalesce(msg.getUserName(), "");
						
						textView.setText(name);
						textView.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
						
						hasUserDetails = !name.isEmpty();
					}
					
					if ((textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message_email)) != null)
					{
						String email = TicketMessage.coalesce(msg.getEmail(), "");
						
						textView.setText(email);
						textView.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);
						
						hasUserDetails = hasUserDetails || !email.isEmpty();
					}
					
					View vwShortName = vwMessage.findViewById(R.id.helpdesk_ticket_message_shortname);
					textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message_shortname_text);
					
					if (vwShortName != null && textView != null)
					{
						String fullName = TicketMessage.coalesce(msg.getUserName(), "");
						
						// Initials and badge colour both come from the full name, so the same name
						// always gets the same colour.
						String initials = HelpdeskUtil.initialsOf(fullName);
						if (initials.isEmpty())
						{
							vwShortName.setVisibility(View.GONE);
							textView.setText("");
						}
						else
						{
							textView.setText(initials);

							int color = HelpdeskUtil.colorFor(fullName);

							// The badge background may be any of three drawable kinds; each one is
							// tinted through its own API, and any other kind keeps its colour
							// while the text colour still changes.
							Drawable bg = vwShortName.getBackground();
							if (bg instanceof ShapeDrawable)
								((ShapeDrawable)bg).getPaint().setColor(color);
							else if (bg instanceof GradientDrawable)
								((GradientDrawable)bg).setColor(color);
							else if (bg instanceof ColorDrawable)
								((ColorDrawable)bg).setColor(color);

							textView.setTextColor(HelpdeskUtil.contrastColor(color));
							
							vwShortName.setVisibility(View.VISIBLE);
						}
						
						if (hasUserDetails)
						{
							final View vwUserDetails = vwMessage.findViewById(R.id.helpdesk_ticket_message_userdetails);
							if (vwUserDetails != null)
							{
								// Tapping the badge shows or hides the user details section; no
								// listener is set when there is nothing to show.
								vwShortName.setOnClickListener(v ->
								{
									vwUserDetails.setVisibility((vwUserDetails.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
								});
							}
						}
					}

					grpMessages.addView(vwMessage);
				}
			}
		}
		
		@Override
		Result runRequest(Activity activity, XMLRPCClient client) throws XMLRPCException, XMLRPCFault
		{
			publishProgress(R.string.helpdesk_progress_stage_getmessages);
			
			client.setHeader("X-Parago", "parago.mobile.helpdesk.getTicketMessages2");
			Object response = client.call("parago.mobile.helpdesk.getTicketMessages2", accountKey, deviceId, Integer.valueOf(ticketId).toString());
			
			// The call must return an array; anything else is reported as an invalid response.
			if (!(response instanceof Object[]))
				return new MessagesResult(R.string.helpdesk_error_invalid_response);
			
			Object[] arr = (Object[])response;
			List<TicketMessage> messages = new ArrayList<>(arr.length);
			
			// A single element that cannot be parsed fails the whole load rather than showing a
			// partial thread; an empty array gives an empty list.
			for (Object obj : arr)
			{
				TicketMessage message = TicketMessage.parse(obj);
				if (message == null)
					return new MessagesResult(R.string.helpdesk_error_invalid_response);
				messages.add(message);
			}
			
			return new MessagesResult(messages);
		}
	}
	
	static class UpdateStatusTask extends HelpdeskTask
	{
		int ticketId = 0;
		/**
		 * true sends "close" and false sends "reopen"; it also picks the progress text and the
		 * failure message.
		 */
		boolean closing = true;
		
		public UpdateStatusTask(TicketView activity, String account, int ticketId, boolean closing)
		{
			super(activity, account);
			this.ticketId = ticketId;
			this.closing = closing;
		}

		@Override
		void onSuccess(Activity activity, Result result)
		{
			if (!(activity instanceof TicketView))
				return;
			
			TicketView ticketActivity = (TicketView)activity;
			
			ticketActivity.ticket.setClosed(closing);
			ticketActivity.ticketChanged = true;
			ticketActivity.refreshViews();
		}
		
		@Override
		Result runRequest(Activity activity, XMLRPCClient client) throws XMLRPCException, XMLRPCFault
		{
			publishProgress(closing ? R.string.helpdesk_progress_stage_closing : R.string.helpdesk_progress_stage_reopening);
			
			client.setHeader("X-Parago", "parago.mobile.helpdesk.openCloseTicket2");
			Object response = client.call("parago.mobile.helpdesk.openCloseTicket2", accountKey, deviceId, Integer.valueOf(ticketId).toString(), closing ? "close" : "reopen");
			
			// The server answers with a Boolean; a non-Boolean is an invalid response and false
			// means the server refused the change.
			if (!(response instanceof Boolean))
				return new Result(R.string.helpdesk_error_invalid_response);
			
			if (!(Boolean)response)
				return new Result(closing ? R.string.helpdesk_error_close_failed : R.string.helpdesk_error_reopen_failed);
			
			return new Result();
		}
	}
	
	/**
	 * Asset id and account token come from the launching intent, which Android hands back when the
	 * activity is recreated.
	 */
	int assetId = 0;
	String accountToken = null;
	Ticket ticket = null;
	/**
	 * Tells the caller, on back, whether to refresh its list and take the updated ticket.
	 */
	boolean ticketChanged = false;
	ActionBar actionBar = null;
	/**
	 * Holds at most one message load; onPause cancels and clears it.
	 */
	LoadMessagesTask loadTask = null;
	public boolean loaded = false;
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_view);
		
		actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			
			// Cleared here; refreshViews sets the title from the ticket number.
			actionBar.setTitle("");
		}
		
		Intent intent = getIntent();
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			assetId = extras.getInt("asset_id");
			accountToken = extras.getString("account_token");
		}
		
		// A saved state wins over the intent, so a ticket closed or reopened before a rotation
		// keeps that state.
		if (savedInstanceState != null)
		{
			Serializable obj = savedInstanceState.getSerializable("ticket");
			ticket = (obj instanceof Ticket) ? (Ticket)obj : null;
			ticketChanged = savedInstanceState.getBoolean("ticketChanged");
		}
		else
		{
			Serializable obj = intent.getSerializableExtra("ticket");
			ticket = (obj instanceof Ticket) ? (Ticket)obj : null;
			ticketChanged = false;
		}

		// Without a ticket the screen cannot work; the dialog cannot be dismissed and its button
		// ends the activity with RESULT_CANCELED and refresh=false.
		if (ticket == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(TicketView.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("Ticket Error");
			builder.setMessage("Error while loading the ticket.");
			builder.setPositiveButton("Ok", (dialog, which) -> {
				Intent ret = new Intent();
				ret.putExtra("refresh", false);
				setResult(RESULT_CANCELED, ret);
				finish();
			});
			builder.setCancelable(false);
			builder.show();
		}
		
		// Safe to call when the ticket is null because refreshViews returns at once.
		refreshViews();
	}
	
	private void loadMessages()
	{
		if (ticket == null)
			return;
		
		// Starts a new load only when none is running, so repeated resumes do not run parallel
		// requests.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			loadTask = new LoadMessagesTask(this, accountToken, ticket.getId());
			loadTask.execute();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (!loaded)
			loadMessages();
	}
	
	@Override
	public void onPause()
	{
		// A running load is cancelled and dropped so its result is not applied after pause; the
		// next onResume starts a new one.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		Intent ret = new Intent();
		// The ticket is attached only when changed, so the caller gets a new copy only after a
		// status change.
		ret.putExtra("refresh", ticketChanged);
		
		if (ticketChanged)
			ret.putExtra("ticket", ticket);
		
		setResult(RESULT_OK, ret);
		
		super.onBackPressed();
	}
	
	/**
	 * Adds one message, always with the outgoing layout, at index 0 so it appears on top in
	 * keeping with the newest-first order; message must not be null because isEmpty is called on
	 * it.
	 */
	public void addMessageView(String message, Date date)
	{
		
		ViewGroup grpMessages = (ViewGroup)findViewById(R.id.helpdesk_ticket_messages);				
		View vwMessage = getLayoutInflater().inflate(R.layout.ticket_message_outgoing, grpMessages, false);

		TextView textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message);
		if (textView != null)
		{
			String html = message.isEmpty() ? "<i>No message text</i>" : message;
			Spanned formatted = androidx.core.text.HtmlCompat.fromHtml(html, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT);
			
			/* Strip trailing line breaks left by the HTML conversion */
			if (formatted instanceof SpannableStringBuilder) 
			{
			    SpannableStringBuilder spannableBuilder = (SpannableStringBuilder)formatted;
			    while (true)
			    {
			    	int l = spannableBuilder.length();
			    	if (l <= 0 || spannableBuilder.charAt(l - 1) != '\n')
			    		break;
			    	spannableBuilder.delete(l - 1, l);
			    }
			}
			
			textView.setText(formatted);
		}
		
		textView = (TextView)vwMessage.findViewById(R.id.helpdesk_ticket_message_date);
		if (textView != null)
		{
			String strDate = null;
			
			if (date != null)
			{
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
				strDate = df.format(date);
			}
			
			if (strDate != null)
			{
				textView.setText(strDate);
				textView.setVisibility(View.VISIBLE);
			}
			else textView.setVisibility(View.GONE);
		}
		
		grpMessages.addView(vwMessage, 0);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Opens the update dialog for the current ticket.
			case R.id.helpdesk_ticket_btn_update:
			{
				TicketUpdateDialog dialog = new TicketUpdateDialog(this, ticket);
				dialog.show();
				break;
			}
			
			case R.id.helpdesk_ticket_btn_reply:
			{
				// TicketReply replaces this screen; FLAG_ACTIVITY_FORWARD_RESULT passes its result
				// to this activity's caller, so the reply screen reports back in place of this
				// one.
				Intent intent = new Intent(this, TicketReply.class);
				intent.putExtra("ticket", ticket);
				intent.putExtra("ticketChange", ticketChanged);
				intent.putExtra("asset_id", assetId);
				intent.putExtra("account_token", accountToken);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				
				finish();
				break;
			}
			
			case R.id.helpdesk_ticket_btn_close:
			{
				if (ticket != null)
				{
					// Set before the request so that a failed request still asks the caller to
					// refresh.
					ticketChanged = true;
					UpdateStatusTask task = new UpdateStatusTask(this, accountToken, ticket.getId(), true);
					task.execute();
				}
				break;
			}
			
			case R.id.helpdesk_ticket_btn_reopen:
			{
				if (ticket != null)
				{
					ticketChanged = true;
					UpdateStatusTask task = new UpdateStatusTask(this, accountToken, ticket.getId(), false);
					task.execute();
				}
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Asset id and token are saved here too, though onCreate reads them only from the intent
		// extras.
		outState.putInt("asset_id", assetId);
		outState.putString("account_token", accountToken);
		outState.putSerializable("ticket", ticket);
		outState.putBoolean("ticketChanged", ticketChanged);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar's up arrow takes the back path so the result extras are set the same way.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills every field from the ticket and sets which buttons show; it is called again after each
	 * status change, so each field is written fresh each time.
	 */
	public void refreshViews()
	{
		if (ticket == null)
			return;
		
		View btnUpdate = findViewById(R.id.helpdesk_ticket_btn_update);
		btnUpdate.setOnClickListener(this);
		
		View btnReply = findViewById(R.id.helpdesk_ticket_btn_reply);
		btnReply.setOnClickListener(this);
		
		View btnClose = findViewById(R.id.helpdesk_ticket_btn_close);
		btnClose.setOnClickListener(this);
		
		View btnReopen = findViewById(R.id.helpdesk_ticket_btn_reopen);
		btnReopen.setOnClickListener(this);
		
		ViewGroup ticketTable = (ViewGroup)findViewById(R.id.helpdesk_ticket_detail_table);
		TextView txtSubject = (TextView)findViewById(R.id.helpdesk_ticket_subject);
		TextView txtTicketNumber = (TextView)findViewById(R.id.helpdesk_ticket_ticketnumber);
		
		TextView txtPriority = (TextView)findViewById(R.id.helpdesk_ticket_priority_field);
		TextView txtStatus = (TextView)findViewById(R.id.helpdesk_ticket_status_field);
		
		TextView txtType = (TextView)findViewById(R.id.helpdesk_ticket_type_field);
		TextView txtSection = (TextView)findViewById(R.id.helpdesk_ticket_section_field);
		TextView txtAssigned = (TextView)findViewById(R.id.helpdesk_ticket_assigned_field);

		View vwLocationRow = findViewById(R.id.helpdesk_ticket_location_row);
		TextView txtLocation = (TextView)findViewById(R.id.helpdesk_ticket_location_field);
		View vwAssetRow = findViewById(R.id.helpdesk_ticket_attached_row);
		TextView txtAsset = (TextView)findViewById(R.id.helpdesk_ticket_attached_field);
		View vwTimeRow = findViewById(R.id.helpdesk_ticket_timespent_row);
		TextView txtTimeSpent = (TextView)findViewById(R.id.helpdesk_ticket_timespent_field);
		View vwCostRow = findViewById(R.id.helpdesk_ticket_cost_row);
		TextView txtCost = (TextView)findViewById(R.id.helpdesk_ticket_cost_field);
		
		AppSettings settings = AppSettings.getInstance(this);
		
		// Placeholder for any empty label; the ticket number also goes into the action bar title.
		String strUnknown = getString(R.string.helpdesk_field_unknown);
		
		if (txtSubject != null)
			txtSubject.setText(Ticket.nonEmptyOrDefault(ticket.getSubject(), "Subject not set"));
		
		String strTicketNumber = Ticket.nonEmptyOrDefault(ticket.getTicketNumber(), strUnknown);
		if (txtTicketNumber != null)
			txtTicketNumber.setText(strTicketNumber);
		if (actionBar != null)
			actionBar.setTitle(getString(R.string.helpdesk_ticket_title, strTicketNumber));
		
		if (txtPriority != null)
			txtPriority.setText(Ticket.nonEmptyOrDefault(ticket.getPriorityLabel(), strUnknown));
		
		if (txtStatus != null)
		{
			String status = Ticket.nonEmptyOrDefault(ticket.getStatusLabel(), strUnknown);
			// A closed ticket always shows the local closed label, whatever status label the
			// server sent.
			if (ticket.isClosed())
				status = getString(R.string.helpdesk_field_status_closed);
			
			txtStatus.setText(status);
		}
		
		if (txtType != null)
			txtType.setText(Ticket.nonEmptyOrDefault(ticket.getTypeLabel(), strUnknown));
		if (txtSection != null)
			txtSection.setText(Ticket.nonEmptyOrDefault(ticket.getSectionLabel(), strUnknown));
		
		if (txtAssigned != null)
		{
			String assigned = null;
			
			// No user id means unassigned; an id with an empty name shows a text that includes the
			// id.
			if (ticket.getUserId() == null)
			{
				assigned = getString(R.string.helpdesk_ticket_assigned_unassigned);
			}
			else
			{
				assigned = ticket.getUserName();
				if (assigned == null || assigned.isEmpty())
				{
					if (ticket.getUserId() != null)
						assigned = getString(R.string.helpdesk_ticket_assigned_unknownid, ticket.getUserId().toString());
					else
						assigned = getString(R.string.helpdesk_ticket_assigned_unknown);
				}
			}
			
			txtAssigned.setText(assigned);
		}

		if (txtLocation != null)
		{
			String location = Ticket.valueOrDefault(ticket.getLocation(), "");
			txtLocation.setText(location);
			// The location row is hidden when the location is empty.
			vwLocationRow.setVisibility(location.isEmpty() ? View.GONE : View.VISIBLE);
		}
		if (txtAsset != null)
		{
			String asset = Ticket.valueOrDefault(ticket.getLinkedAssetName(), "");
			txtAsset.setText(asset.isEmpty() ? strUnknown : asset);
			// The asset row follows the linked asset id, not the name, so a linked asset without a
			// name shows the unknown placeholder.
			vwAssetRow.setVisibility((ticket.getLinkedAssetId() == null) ? View.GONE : View.VISIBLE);
		}
		if (txtTimeSpent != null)
		{
			int time = ticket.getTotalTime();
			
			txtTimeSpent.setText(HelpdeskUtil.formatTimeSpan(this, time));
			// Zero time hides the row; any other value is formatted by HelpdeskUtil.
			vwTimeRow.setVisibility((time == 0) ? View.GONE : View.VISIBLE);
		}
		if (txtCost != null)
		{
			double cost = ticket.getTotalCost();
			
			String strCost = null;
			// A setting of 0 gives the default locale's currency format (12.5 becomes "$12.50" in
			// a US locale); any other value gives a bare two-decimal number such as "12.50", with
			// the locale's decimal separator.
			if (settings.getLocaliseCosts() == 0)
			{
				NumberFormat nf = NumberFormat.getCurrencyInstance();
				strCost = nf.format(cost);
			}
			else
			{
				strCost = String.format(Locale.getDefault(), "%.2f", cost);
			}
			
			txtCost.setText(strCost);
			// The cost row is hidden only when the total is exactly zero.
			vwCostRow.setVisibility((cost == 0) ? View.GONE : View.VISIBLE);
		}
		
		// The detail table is tinted with the ticket's priority colour.
		HelpdeskUtil.tintGroup(ticketTable, ticket.getPriorityColor());
		
		// A closed ticket offers only reopen; an open ticket merged into another offers no action;
		// any other open ticket offers update, reply and close.
		if (ticket.isClosed())
		{
			btnUpdate.setVisibility(View.GONE);
			btnReply.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			btnReopen.setVisibility(View.VISIBLE);
		}
		else
		{
			if (ticket.getMergedWith() != null)
			{
				btnUpdate.setVisibility(View.GONE);
				btnReply.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);
			}
			else
			{
				btnUpdate.setVisibility(View.VISIBLE);
				btnReply.setVisibility(View.VISIBLE);
				btnClose.setVisibility(View.VISIBLE);
			}
			btnReopen.setVisibility(View.GONE);
		}
	}
}
