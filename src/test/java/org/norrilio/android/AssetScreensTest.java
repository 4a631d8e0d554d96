package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.norrilio.stub.StubServer;
import org.norrilio.stub.Store;

public class AssetScreensTest extends AppTestCase {
	StubServer server;
	Store.Account account;
	AccountDetails details;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		account = server.state().account(AccountFixture.TOKEN);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Asset)
				out.append(((Asset) item).name).append('|');
		}
		return out.toString();
	}

	@Test
	public void probe() throws Exception {
		details = AccountFixture.loginAndRefresh(server);
		details.findViewById(R.id.viewAccountLinearLayout).performClick();
		AssetView view = AccountFixture.start(details, AssetView.class);
		ListView list = view.findViewById(R.id.assetListView);
		System.out.println("ROWS " + rows(list));
		System.out.println(texts(view.getWindow().getDecorView()));
		view.findViewById(R.id.action_button).performClick();
		waitFor(() -> true);
		System.out.println("DIALOG " + texts(waitForDialog().getWindow().getDecorView()));
	}
}
