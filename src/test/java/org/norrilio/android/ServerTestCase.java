/*
 * Starts a new StubServer before each test and stops it afterwards, giving subclasses the server
 * and the Head Office account record it holds.
 */
package org.norrilio.android;

import org.junit.After;
import org.junit.Before;
import org.norrilio.stub.Store;
import org.norrilio.stub.StubServer;

/**
 * The tests that talk to the stub server: each starts it on a free loopback port.
 */
public abstract class ServerTestCase extends AppTestCase {

	StubServer server;
	/** Head Office, the account AccountFixture opens, as the server holds it. */
	Store.Account account;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port.
		server = StubServer.start(0);
		account = server.state().account(AccountFixture.TOKEN);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
