/*
 * Drives the help-desk screens end to end against the stub server of ServerTestCase. A helper logs
 * in, refreshes the account and taps its help-desk row; the list, ticket view and reply or create
 * screens are then started and checked. Every user action that reaches the server is followed by
 * settle, which runs the main looper until no WaitDialog shows, so the assertions read state only
 * after the request has finished. Tests change the stub's tickets while holding the lock on
 * server.state(), and read back what the app sent under the same lock. List rows are read only
 * after a forced measure and layout, since a ListView creates no child views without one.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.norrilio.android.helpdesk.HelpDeskHome;
import org.norrilio.android.helpdesk.HelpdeskConfig;
import org.norrilio.android.helpdesk.Ticket;
import org.norrilio.android.helpdesk.TicketReply;
import org.norrilio.android.helpdesk.TicketUpdateDialog;
import org.norrilio.android.helpdesk.TicketView;
import org.norrilio.stub.Store;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class HelpDeskTest extends ServerTestCase {
	/**
	 * Subjects of the three stub tickets used to look up rows: 501 is the projector ticket, 502
	 * the chair ticket and 503 the kettle ticket.
	 */
	static final String PROJECTOR = "Projector in Room 101 flickers", CHAIR = "New chair for reception",
			KETTLE = "Kettle failed PA test";

	/** Logs in as alice, refreshes Head Office and taps its help-desk row; the list once loaded. */
	private HelpDeskHome openHelpDesk() throws Exception {
		return openHelpDesk(AccountFixture.loginAndRefresh(server));
	}

	/**
	 * Tapping the row only records an activity start. AccountFixture.start turns that start into
	 * the HelpDeskHome instance, and settle waits out the ticket load so that callers get a filled
	 * list.
	 */
	private static HelpDeskHome openHelpDesk(AccountDetails details) {
		details.findViewById(R.id.helpDeskLinearLayout).performClick();
		HelpDeskHome home = AccountFixture.start(details, HelpDeskHome.class);
		settle();
		return home;
	}

	/** Runs the main looper until no help-desk request shows its progress dialog. */
	private static void settle() {
		// A WaitDialog that exists but is no longer showing counts as settled.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof WaitDialog && d.isShowing()));
	}

	private static ListView list(HelpDeskHome home) {
		// Measures and lays out the list at 1080 by 8000 pixels so that every row of the short
		// list becomes a child view; without this, getChildCount stays 0. Each lookup repeats the
		// layout, so the rows reflect any adapter change made since the last call.
		ListView list = home.findViewById(R.id.ticketList);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		return list;
	}

	/** The list row showing the subject, or null. */
	private static View row(HelpDeskHome home, String subject) {
		// Scans the laid-out child views rather than the adapter items, so it checks rows as they
		// are drawn. A subject that no row shows returns null instead of failing.
		ListView list = list(home);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.helpdesk_list_item_subject).equals(subject))
				return list.getChildAt(i);
		}
		return null;
	}

	private static int position(HelpDeskHome home, String subject) {
		ListView list = list(home);
		// Walks adapter positions, which is what performItemClick takes. A subject missing from
		// the adapter fails the test at once.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Ticket) list.getItemAtPosition(i)).getSubject().equals(subject))
				return i;
		}
		throw new AssertionError("no ticket " + subject);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static boolean bold(View row) {
		Typeface face = ((TextView) row.findViewById(R.id.helpdesk_list_item_subject)).getTypeface();
		// The subject counts as bold only when its typeface carries the BOLD bit; a null typeface
		// is treated as not bold.
		return face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}

	private static void pressPositive(Dialog dialog) {
		// Dialogs come from either the AndroidX or the platform AlertDialog class, which share no
		// button accessor, hence the two casts. settle then waits for any request the button
		// started.
		if (dialog instanceof androidx.appcompat.app.AlertDialog)
			((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Pulls the list down, as the user does to reload it; the reload runs on. */
	private static SwipeRefreshLayout startPull(HelpDeskHome home) throws Exception {
		SwipeRefreshLayout swipe = home.findViewById(R.id.swiperefresh);
		// SwipeRefreshLayout has no public way to fire its listener, so the private mListener
		// field is read by reflection and called the way a pull gesture would call it.
		// setRefreshing(true) comes first, so the spinner is in the state a real pull leaves it
		// in.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		return swipe;
	}

	/** Pulls the list down and waits for the reload. */
	private static void pull(HelpDeskHome home) throws Exception {
		SwipeRefreshLayout swipe = startPull(home);
		settle();
		// The spinner must be off once the reload ends; a reload that never clears it fails here.
		assertFalse(swipe.isRefreshing());
	}

	/** Taps the ticket's row and waits for its messages. */
	private static TicketView openTicket(HelpDeskHome home, String subject) {
		// Clicks the ticket's adapter position, then picks up the TicketView that the click
		// started.
		shadowOf(list(home)).performItemClick(position(home, subject));
		TicketView view = AccountFixture.start(home, TicketView.class);
		settle();
		return view;
	}

	/** Installs an app whose activity answers the action (a camera, a gallery). */
	private static void installApp(String activity, String action) throws Exception {
		// The package is everything before the last dot: "org.example.camera.Capture" gives
		// "org.example.camera". CATEGORY_DEFAULT is needed because implicit activity intents
		// resolve only to filters that carry it.
		ComponentName component = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private static void select(Dialog dialog, int spinnerId, String label) {
		Spinner spinner = dialog.findViewById(spinnerId);
		// Matches each item's toString against the label. A label that is not offered fails the
		// test instead of leaving the previous selection in place.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(label)) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no " + label + " to choose");
	}

	private static Date utc(String time) {
		// Parses an ISO local date-time and pins it to UTC. The list test then formats that
		// instant with a DateFormat in the default zone to predict the date the row shows.
		return Date.from(java.time.LocalDateTime.parse(time).toInstant(java.time.ZoneOffset.UTC));
	}

	private Store.Ticket ticket(int id) {
		// Takes the lock on server.state(), which the reload test shows the stub server also needs
		// before it answers, so a read never interleaves with a request being served.
		synchronized (server.state()) {
			return account.ticket(id);
		}
	}

	@Test
	public void theListShowsTheUsersTickets() throws Exception {
		// Merging 503 into 501 makes the kettle row show a MERGED stamp and 501's number where the
		// priority would be.
		synchronized (server.state()) {
			account.ticket(503).mergedWith = 501;
		}
		HelpDeskHome home = openHelpDesk();
		// With no search term the count shows only the total.
		assertEquals("3 tickets", text(home, R.id.total_ticket_text));

		View projector = row(home, PROJECTOR);
		assertEquals("Bob Builder", text(projector, R.id.helpdesk_list_item_from_field));
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(utc("2024-03-04T08:15:00")),
				text(projector, R.id.helpdesk_list_item_created_field));
		assertEquals("Alice Admin", text(projector, R.id.helpdesk_list_item_assigned_field));
		assertEquals("Room 101", text(projector, R.id.helpdesk_list_item_location_field));
		assertEquals("High", text(projector, R.id.helpdesk_list_details_ticketpriority));
		// High priority is drawn on an orange details background, read here as the color of the
		// row's ColorDrawable.
		assertEquals(Color.parseColor("#FF9800"),
				((ColorDrawable) projector.findViewById(R.id.helpdesk_list_details).getBackground()).getColor());
		// The logged-in user has not read 501 yet, so its subject is bold.
		assertTrue("unread", bold(projector));
		assertFalse(projector.findViewById(R.id.helpdesk_list_stamp_frame).isShown());

		View chair = row(home, CHAIR);
		assertTrue(chair.findViewById(R.id.helpdesk_list_stamp_frame).isShown());
		assertEquals("CLOSED", text(chair, R.id.helpdesk_list_stamp_line2));
		assertEquals("Closed", text(chair, R.id.helpdesk_list_details_ticketstatus));

		View kettle = row(home, KETTLE);
		assertEquals("MERGED", text(kettle, R.id.helpdesk_list_stamp_line2));
		assertEquals("HD-000501", text(kettle, R.id.helpdesk_list_details_ticketpriority));
		// 503 has no assignee, so the assigned line is hidden rather than left blank.
		assertFalse("no assignee", kettle.findViewById(R.id.helpdesk_list_item_assigned).isShown());
	}

	@Test
	public void typingAndTheClosedSwitchFilterTheList() throws Exception {
		HelpDeskHome home = openHelpDesk();
		ListView list = list(home);
		((EditText) home.findViewById(R.id.helpdesk_list_search_term)).setText("  KETTLE ");
		// Filtering may finish after setText returns, so the test waits for the count instead of
		// checking it at once.
		waitFor(() -> list.getCount() == 1);
		assertEquals("1 of 3 tickets", text(home, R.id.total_ticket_text));
		((EditText) home.findViewById(R.id.helpdesk_list_search_term)).setText("bob");
		waitFor(() -> list.getCount() == 3);

		// The closed switch shows while a closed ticket exists. One click hides the closed chair
		// ticket, which leaves 2 rows; a second click brings it back to 3.
		assertTrue(home.findViewById(R.id.helpdesk_list_search_closed_control).isShown());
		home.findViewById(R.id.helpdesk_list_search_closed).performClick();
		waitFor(() -> list.getCount() == 2);
		assertNull(row(home, CHAIR));
		home.findViewById(R.id.helpdesk_list_search_closed).performClick();
		waitFor(() -> list.getCount() == 3);
	}

	@Test
	public void pullingTheListReloadsIt() throws Exception {
		HelpDeskHome home = openHelpDesk();
		// Changes made on the stub after the first load appear only after a reload.
		synchronized (server.state()) {
			account.ticket(501).subject = "Projector replaced";
			account.ticket(502).closed = false;
		}
		pull(home);
		assertNull(row(home, PROJECTOR));
		assertTrue(row(home, "Projector replaced") != null);
		// With 502 reopened no ticket is closed, so the closed switch disappears.
		assertFalse("no closed ticket left", home.findViewById(R.id.helpdesk_list_search_closed_control).isShown());
	}

	@Test
	public void aReloadCutShortByLeavingRunsAgainOnReturn() throws Exception {
		HelpDeskHome home = openHelpDesk();
		SwipeRefreshLayout swipe;
		synchronized (server.state()) { // the server holds the reload until the screen is back
			account.ticket(501).subject = "Projector replaced";
			// Both the pull and returnTo run while the lock is held, so the first reload cannot
			// complete before the screen is back. The new subject seen afterwards shows that a
			// reload ran on return.
			swipe = startPull(home);
			AccountFixture.returnTo(home);
		}
		waitFor(() -> !swipe.isRefreshing());
		assertTrue(row(home, "Projector replaced") != null);
	}

	@Test
	public void markAllReadAsksThenTheTicketsAreRead() throws Exception {
		HelpDeskHome home = openHelpDesk();
		home.findViewById(R.id.helpdesk_list_btn_markallread).performClick();
		// Nothing is marked before the warning is confirmed; 501 is still unread for user 101
		// while the dialog shows.
		Dialog ask = waitForDialog(home.getString(R.string.helpdesk_list_warning_markallread_message));
		assertFalse(ticket(501).readBy.contains(101));
		pressPositive(ask);
		// Confirming marks all three tickets read on the stub, and the rows drop their bold
		// subjects.
		for (int id : new int[] { 501, 502, 503 })
			assertTrue(ticket(id).readBy.contains(101));
		assertFalse(bold(row(home, PROJECTOR)));
		assertFalse(bold(row(home, KETTLE)));
	}

	@Test
	public void aRowsCloseAndReopenChangeTheTicket() throws Exception {
		HelpDeskHome home = openHelpDesk();
		View projector = row(home, PROJECTOR);
		((com.daimajia.swipe.SwipeLayout) projector).open();
		assertTrue(projector.findViewById(R.id.helpdesk_list_item_btn_close).isShown());
		projector.findViewById(R.id.helpdesk_list_item_btn_close).performClick();
		settle();
		assertTrue(ticket(501).closed);
		// The row is looked up again because the list rebuilds its views after the change.
		assertEquals("CLOSED", text(row(home, PROJECTOR), R.id.helpdesk_list_stamp_line2));

		View chair = row(home, CHAIR);
		// A closed ticket offers reopen in place of close; reopening removes its stamp.
		assertFalse(chair.findViewById(R.id.helpdesk_list_item_btn_close).isShown());
		chair.findViewById(R.id.helpdesk_list_item_btn_reopen).performClick();
		settle();
		assertFalse(ticket(502).closed);
		assertFalse(row(home, CHAIR).findViewById(R.id.helpdesk_list_stamp_frame).isShown());
	}

	@Test
	public void theTicketViewShowsTheTicketAndClosesAndReopensIt() throws Exception {
		// The server's logins are e-mail addresses; the app tells its own messages by them.
		synchronized (server.state()) {
			server.state().users.get(101).login = "alice@example.com";
		}
		// Logs in with the same login as user 101 so that the app's own user matches that author
		// of messages.
		AccountDetails details = AccountFixture.open(server, "alice@example.com", AccountFixture.PASSWORD, AccountFixture.TOKEN);
		AccountFixture.refresh(details);
		TicketView view = openTicket(openHelpDesk(details), PROJECTOR);

		// The title carries the ticket number, zero-padded to six digits after a prefix.
		assertEquals("Ticket HD-000501", view.getSupportActionBar().getTitle());
		assertEquals(PROJECTOR, text(view, R.id.helpdesk_ticket_subject));
		assertEquals("High", text(view, R.id.helpdesk_ticket_priority_field));
		assertEquals("Open", text(view, R.id.helpdesk_ticket_status_field));
		assertEquals("Fault", text(view, R.id.helpdesk_ticket_type_field));
		assertEquals("IT", text(view, R.id.helpdesk_ticket_section_field));
		assertEquals("Alice Admin", text(view, R.id.helpdesk_ticket_assigned_field));
		assertEquals("Room 101", text(view, R.id.helpdesk_ticket_location_field));
		// No time has been spent on 501 yet, so the time-spent row is hidden.
		assertFalse(view.findViewById(R.id.helpdesk_ticket_timespent_row).isShown());

		ViewGroup messages = view.findViewById(R.id.helpdesk_ticket_messages);
		assertEquals(2, messages.getChildCount());
		// Messages are listed newest first: the user's own reply is at 0, above the original
		// report. A later summary also lands at index 0.
		ViewGroup own = (ViewGroup) messages.getChildAt(0), bobs = (ViewGroup) messages.getChildAt(1);
		assertEquals("Thanks, I will have a look this afternoon.", text(own, R.id.helpdesk_ticket_message));
		assertEquals("The projector in Room 101 flickers every few minutes.", text(bobs, R.id.helpdesk_ticket_message));
		// The badge shows the author's initials. The own message places the badge after the text
		// and other messages place it before, which is what the indexOfChild checks compare.
		assertEquals("BB", text(bobs, R.id.helpdesk_ticket_message_shortname_text));
		assertEquals("own message: badge on the right", 1, own.indexOfChild(own.findViewById(R.id.helpdesk_ticket_message_shortname)));
		assertEquals(0, bobs.indexOfChild(bobs.findViewById(R.id.helpdesk_ticket_message_shortname)));

		view.findViewById(R.id.helpdesk_ticket_btn_close).performClick();
		settle();
		assertTrue(ticket(501).closed);
		assertEquals("Closed", text(view, R.id.helpdesk_ticket_status_field));
		// A closed ticket hides reply; reopening brings close back.
		assertFalse(view.findViewById(R.id.helpdesk_ticket_btn_reply).isShown());
		view.findViewById(R.id.helpdesk_ticket_btn_reopen).performClick();
		settle();
		assertFalse(ticket(501).closed);
		assertTrue(view.findViewById(R.id.helpdesk_ticket_btn_close).isShown());
	}

	@Test
	public void updateChangesTheTicketAndSendsTheSummary() throws Exception {
		TicketView view = openTicket(openHelpDesk(), PROJECTOR);
		view.findViewById(R.id.helpdesk_ticket_btn_update).performClick();
		Dialog dialog = waitForDialog();
		assertTrue(dialog instanceof TicketUpdateDialog);
		select(dialog, R.id.assignedUserSpinner, "Bob Builder");
		select(dialog, R.id.prioritySpinner, "Urgent");
		select(dialog, R.id.statuSpinner, "In Progress");
		select(dialog, R.id.typeSpinner, "Request");
		select(dialog, R.id.sectionSpinner, "Facilities");
		select(dialog, R.id.timeSpentSpinner, "1 h");
		((EditText) dialog.findViewById(R.id.totalCostEditText)).setText("12.5");
		dialog.findViewById(R.id.update_button).performClick();
		settle();

		Store.Ticket t = ticket(501);
		// The stub receives ids rather than labels: the new assignee is user 102, Urgent is
		// priority 4, and "1 h" arrives as 3600 seconds.
		assertEquals(102, t.assigneeId);
		assertEquals(4, t.priorityId);
		assertEquals(2, t.statusId);
		assertEquals(2, t.typeId);
		assertEquals(2, t.sectionId);
		assertEquals(3600, t.totalTime);
		assertEquals(12.5, t.totalCost, 0.001);
		// The last stored message is the change summary. Each change is a list item giving the old
		// value, then the new one in bold; time spent is reported as added rather than as a
		// change.
		String summary = t.messages.get(t.messages.size() - 1).text;
		for (String change : new String[] { "Assigned to: Alice Admin → <b>Bob Builder</b>", "Priority: High → <b>Urgent</b>",
				"Status: Open → <b>In Progress</b>", "Type: Fault → <b>Request</b>", "Section: IT → <b>Facilities</b>",
				"Time spent: <b>1 h</b> added" })
			assertTrue(summary, summary.contains("<li>" + change));

		assertFalse(dialog.isShowing());
		assertEquals("Urgent", text(view, R.id.helpdesk_ticket_priority_field));
		assertEquals("Bob Builder", text(view, R.id.helpdesk_ticket_assigned_field));
		assertEquals("1 h", text(view, R.id.helpdesk_ticket_timespent_field));
		// The cost is shown in the default locale's currency format.
		assertEquals(NumberFormat.getCurrencyInstance().format(12.5), text(view, R.id.helpdesk_ticket_cost_field));
		ViewGroup messages = view.findViewById(R.id.helpdesk_ticket_messages);
		// The summary arrives as a third message and is shown first.
		assertEquals(3, messages.getChildCount());
		assertTrue(text(messages.getChildAt(0), R.id.helpdesk_ticket_message).startsWith("Ticket changed:"));
	}

	@Test
	public void aTicketWithoutTypeOrSectionIsUpdated() throws Exception {
		synchronized (server.state()) {
			// Zero stands for no type and no section. The dialog must still submit, and it stores
			// Urgent as priority 4.
			account.ticket(501).typeId = 0;
			account.ticket(501).sectionId = 0;
		}
		TicketView view = openTicket(openHelpDesk(), PROJECTOR);
		view.findViewById(R.id.helpdesk_ticket_btn_update).performClick();
		Dialog dialog = waitForDialog();
		select(dialog, R.id.prioritySpinner, "Urgent");
		dialog.findViewById(R.id.update_button).performClick();
		settle();
		assertEquals(4, ticket(501).priorityId);
	}

	@Test
	public void aCostWithACommaIsTakenByUpdateAndSet() throws Exception {
		TicketView view = openTicket(openHelpDesk(), PROJECTOR);
		view.findViewById(R.id.helpdesk_ticket_btn_update).performClick();
		Dialog update = waitForDialog();
		((EditText) update.findViewById(R.id.totalCostEditText)).setText("12,5");
		update.findViewById(R.id.update_button).performClick();
		settle();
		assertEquals(12.5, ticket(501).totalCost, 0.001);

		view.findViewById(R.id.helpdesk_ticket_btn_reply).performClick();
		TicketReply reply = AccountFixture.start(view, TicketReply.class);
		settle();
		reply.findViewById(R.id.helpdesk_ticket_btn_update).performClick();
		Dialog set = waitForDialog();
		((EditText) set.findViewById(R.id.totalCostEditText)).setText("2,5");
		set.findViewById(R.id.set_button).performClick();
		NumberFormat money = NumberFormat.getCurrencyInstance();
		// The reply screen's dialog uses a set button instead. Another "2,5" shows as the new
		// total of 12.5 + 2.5 = 15 together with the 2.5 added.
		assertEquals(reply.getString(R.string.helpdesk_ticket_cost_additional_pos, money.format(15), money.format(2.5)),
				text(reply, R.id.helpdesk_ticket_cost_field));
	}

	@Test
	public void aReplyWithAPhotoAndAScannedAssetIsSent() throws Exception {
		// A device with a camera for photos; codes are typed (the camera does not scan them).
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		installApp("org.example.camera.Capture", MediaStore.ACTION_IMAGE_CAPTURE);
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		AppSettings.getInstance(details).setCameraState(1);

		TicketView view = openTicket(openHelpDesk(details), PROJECTOR);
		view.findViewById(R.id.helpdesk_ticket_btn_reply).performClick();
		TicketReply reply = AccountFixture.start(view, TicketReply.class);
		settle();
		assertEquals(2, ((ViewGroup) reply.findViewById(R.id.helpdesk_ticket_messages)).getChildCount());

		reply.findViewById(R.id.helpdesk_ticket_btn_attach).performClick();
		// Attach first offers a list of sources; the camera item is picked from it and then
		// confirmed.
		android.app.AlertDialog sources = (android.app.AlertDialog) waitForDialog(reply.getString(R.string.imagecapture_source_camera));
		ListView choices = sources.getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			if (choices.getItemAtPosition(i).toString().equals(reply.getString(R.string.imagecapture_source_camera)))
				shadowOf(choices).performItemClick(i);
		}
		pressPositive(sources);
		// The capture intent is started for a result and carries the output URI the camera app
		// must fill.
		ShadowActivity.IntentForResult capture = shadowOf(reply).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera app writes the file behind the offered URI (the provider's images root); opening
		// the URI itself would need java.io opened to Robolectric's file descriptors.
		Uri offered = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://org.norrilio.android.fileprovider/images/capture.jpg", offered.toString());
		// Writes a 64 by 48 JPEG into the external pictures directory, where the offered URI
		// resolves. The result then comes back with no data, so the app reads the file it offered
		// and not the returned intent.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(reply.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture.jpg"));
		shadowOf(reply).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals("Attach image (1 attached)", text(reply, R.id.helpdesk_ticket_btn_attach_label));

		reply.findViewById(R.id.helpdesk_ticket_btn_scan).performClick();
		// Since codes are typed, scan opens a code entry dialog. "NL-000017" resolves to the asset
		// named on screen and is sent as linked asset 17.
		Dialog entry = waitForDialog();
		EditText code = find(entry.getWindow().getDecorView(), EditText.class);
		code.setText("NL-000017");
		pressPositive(entry);
		assertEquals("Printer 1st Floor", text(reply, R.id.helpdesk_ticket_attached_field));

		reply.findViewById(R.id.helpdesk_ticket_btn_update).performClick();
		Dialog set = waitForDialog();
		// Waiting is stored as status 3 and "30 min" as 1800 seconds, as the checks after sending
		// show.
		select(set, R.id.statuSpinner, "Waiting");
		select(set, R.id.timeSpentSpinner, "30 min");
		set.findViewById(R.id.set_button).performClick();
		assertEquals("Waiting", text(reply, R.id.helpdesk_ticket_status_field));

		((EditText) reply.findViewById(R.id.helpdesk_ticket_messages_new)).setText("Lamp replaced.\nPlease check it.");
		// Send posts the text, status, time, linked asset and image together, then finishes the
		// screen.
		reply.findViewById(R.id.helpdesk_ticket_btn_send).performClick();
		settle();
		assertTrue(reply.isFinishing());

		Store.Ticket t = ticket(501);
		String sent = t.messages.get(t.messages.size() - 1).text;
		// Both lines of text arrive, and the message holds no escaped "<".
		assertTrue(sent, sent.contains("Lamp replaced.") && sent.contains("Please check it.") && !sent.contains("&lt;"));
		assertEquals(3, t.statusId);
		assertEquals(1800, t.totalTime);
		assertEquals(17, t.linkedAssetId);
		assertEquals(1, t.attachments.size());
		assertEquals("image/jpeg", t.attachments.get(0).mime);
	}

	@Test
	public void aNewTicketIsCreatedAndShowsAfterARefresh() throws Exception {
		// An installed gallery makes attach resolve to a pick, and the app wraps that GET_CONTENT
		// request in a chooser.
		installApp("org.example.gallery.Pick", Intent.ACTION_GET_CONTENT);
		HelpDeskHome home = openHelpDesk();
		home.findViewById(R.id.helpdesk_list_btn_create).performClick();
		TicketReply reply = AccountFixture.start(home, TicketReply.class);
		assertEquals("New ticket", text(reply, R.id.abTitle));

		((EditText) reply.findViewById(R.id.helpdesk_ticket_subject_new)).setText("Printer jam");
		((EditText) reply.findViewById(R.id.helpdesk_ticket_messages_new)).setText("Paper <stuck> in tray 2");
		// The gallery hands back a content URI of its own.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Robolectric's content resolver serves the registered PNG bytes whenever the app opens
		// that URI.
		shadowOf(reply.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		reply.findViewById(R.id.helpdesk_ticket_btn_attach).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(reply).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		shadowOf(reply).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// A rotation before sending keeps the attached image.
		reply = AccountFixture.recreate(reply);
		assertEquals("Attach image (1 attached)", text(reply, R.id.helpdesk_ticket_btn_attach_label));
		reply.findViewById(R.id.helpdesk_ticket_btn_send).performClick();
		settle();
		assertTrue(reply.isFinishing());

		// The stub keeps the new ticket as 504, created by user 101.
		Store.Ticket created = ticket(504);
		assertEquals("Printer jam", created.subject);
		assertEquals(101, created.createdUserId);
		String message = created.messages.get(0).text;
		// "<" and ">" in the text are escaped exactly once; escaping twice would show "&amp;lt;".
		assertTrue(message, message.contains("Paper &lt;stuck&gt; in tray 2") && !message.contains("&amp;lt;"));
		assertEquals(1, created.attachments.size());
		assertEquals("image/png", created.attachments.get(0).mime);

		pull(home);
		// A pull then lists it as the fourth ticket, with the logged-in user as sender.
		assertEquals("4 tickets", text(home, R.id.total_ticket_text));
		assertEquals("Alice Admin", text(row(home, "Printer jam"), R.id.helpdesk_list_item_from_field));
	}

	@Test
	public void aUserWithoutHelpDeskRightsIsToldAndTheScreenCloses() throws Exception {
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		synchronized (server.state()) {
			// Rights are removed after the login has loaded its settings, so the app learns of it
			// only when it reloads them.
			account.helpdesk.rights.remove(101);
		}
		// Ten minutes on, the app asks the server for the help-desk settings again.
		Field loadedAt = HelpdeskConfig.class.getDeclaredField("loadedAt");
		loadedAt.setAccessible(true);
		// Backdates loadedAt by 11 × 60000 ms, i.e. 11 minutes, so opening the help desk reloads
		// the settings and finds no rights.
		loadedAt.set(HelpdeskConfig.getInstance(), new Date(System.currentTimeMillis() - 11 * 60000));

		HelpDeskHome home = openHelpDesk(details);
		Dialog told = waitForDialog(home.getString(R.string.helpdesk_list_warning_permission_message));
		// The screen stays until the warning is acknowledged, and pressing the positive button
		// finishes it.
		assertFalse(home.isFinishing());
		pressPositive(told);
		assertTrue(home.isFinishing());
	}

	@Test
	public void aServerFaultDuringTheTicketLoadIsShown() throws Exception {
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		// From here the stub answers with this fault.
		server.state().fault = "Down for maintenance";
		HelpDeskHome home = openHelpDesk(details);
		Dialog dialog = waitForDialog(home.getString(R.string.helpdesk_error_server_fault));
		// The details are behind a show button; once it is pressed, the dialog's texts include the
		// error title and the server's message.
		dialog.findViewById(R.id.extra_show_button).performClick();
		String shown = texts(dialog.getWindow().getDecorView());
		assertTrue(shown, shown.contains(home.getString(R.string.helpdesk_error_title)));
		assertTrue(shown, shown.contains("Down for maintenance"));
		// A failed load leaves the list empty, shows its empty view and turns the spinner off.
		assertEquals(0, list(home).getCount());
		assertTrue(home.findViewById(android.R.id.empty).isShown());
		assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swiperefresh)).isRefreshing());
	}
}
