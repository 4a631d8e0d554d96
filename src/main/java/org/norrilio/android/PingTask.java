/*
 * Tests an XML-RPC server in the background by posting a ping method call that carries a random
 * integer to url+path, through a client from HttpClientManager that uses the proxy settings when
 * given. The server passes only if it returns a methodResponse whose single string param equals
 * the MD5 hex of that integer. onPreExecute shows a cancellable WaitDialog. doInBackground turns
 * each outcome, including faults and exceptions, into a PingResult holding a string resource id
 * and optional detail text, or returns null when cancelled. onPostExecute closes the wait dialog
 * and shows the result in an ExtraMessageDialog. The activity is held weakly, and if it is gone
 * the task aborts or skips its dialogs.
 */
package org.norrilio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * A task to execute in the background to test a connection to an
 * XML-RPC server.  It displays a dialog if the test
 * succeeded or failed, and what the problem is if known.
 *
 */
public class PingTask extends AsyncTask<Void, Void, PingTask.PingResult> {
    /** The URL of the host to resolve **/
    private String url = null;
    /**
     * Joined to url by plain concatenation with no separator, so one of the two must supply the
     * slash between host and path.
     */
    private String path = null;

    /** Optional proxy configuration **/
    public static class ProxyConfig {
        public String host, port;
        public String username, password;
    }
    /**
     * When null, the client is created with all proxy arguments null.
     */
    ProxyConfig config;

    /** The results of the test and possible error detail. **/
    public static class PingResult {
        public boolean success;
        /**
         * Left 0 by the success constructor; onPostExecute falls back to ping_error_unknown when a
         * failure carries 0.
         */
        public int messageResId;
        /**
         * All three constructors leave this null; onPostExecute shows it in preference to
         * messageResId when it has been set.
         */
        public String message;
        public String detail;
        public PingResult() { success = true;  }
        public PingResult(int perrorres) {
            success = false;  message = null;  messageResId = perrorres;  detail = null;
        }
        public PingResult(int perrorres, String pdetail) {
            success = false;  message = null;  messageResId = perrorres;  detail = pdetail;
        }
    }

    /** The activity doing the ping. **/
    private WeakReference<Activity> activityRef = null;

    /** The dialog displayed while waiting for the test to complete. **/
    private WaitDialog progressDialog = null;

    /**
     * Create a new ping task for the specified URL.
     *
     * @param pactivity The running activity to get the context.
     * @param purl      The URL of the host to resolve.
     */
    public PingTask(Activity pactivity, String purl, String ppath, ProxyConfig pconfig) {
        super();
        activityRef = new WeakReference<>(pactivity);
        url = purl;
        path = ppath;
        config = pconfig;
    }

    /**
     * Hashes the decimal text of rnd, sign included (for example "-42"), and prints the digest as
     * a positive BigInteger padded to 32 lowercase hex digits, so leading zero bytes of the hash
     * are kept.
     */
    public String md5Hex (int rnd) throws NoSuchAlgorithmException
    {
    	String rndstr = Integer.toString(rnd);
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest( rndstr.getBytes() );
        BigInteger bi = new BigInteger(1, hash);
        return String.format("%032x", bi);
    }

    /**
     * Builds a one-parameter XML-RPC methodCall that carries rnd as an i4; a negative rnd is
     * written with its minus sign.
     */
    private String buildRequestBody (int rnd) {
    	StringBuilder body = new StringBuilder();
    	body.append("<?xml version=\"1.0\"?>\n");
    	body.append("<methodCall><methodName>parago.mobile.test.ping</methodName>");
    	body.append("<params><param><value><i4>");
    	body.append(rnd);
    	body.append("</i4></value></param></params></methodCall>");
    	return body.toString();
    }

    @Override
    protected PingTask.PingResult doInBackground(Void... params) {
    	cz.msebera.android.httpclient.client.methods.CloseableHttpResponse response = null;
    	try {
    		Activity activity = activityRef.get();
    		// The activity supplies the client's context, so without it no request is made.
    		if (activity == null)
    			return new PingResult(R.string.ping_abort);

    		cz.msebera.android.httpclient.impl.client.CloseableHttpClient client = null;
    		if (config != null)
    			client = HttpClientManager.createProxyClient(activity,
    														 config.host, config.port,
    														 config.username, config.password,
    														 true);
    		else
    			client = HttpClientManager.createProxyClient(activity, null, null, null, null, true);

    		Random r = new Random();
    		cz.msebera.android.httpclient.client.methods.HttpPost httppost =
    				new cz.msebera.android.httpclient.client.methods.HttpPost(new URI(url+path));

    		httppost.setHeader("Content-Type", "text/xml");
    		httppost.setHeader("Accept-Encoding", "gzip");
    		httppost.addHeader("X-Parago", "parago.mobile.test.ping");
    		// The same rnd goes into the request body and into md5Hex when the reply is checked,
    		// so both must use this one value.
    		int rnd = r.nextInt();
    		httppost.setURI(URI.create(url+path));
    		httppost.setEntity(new cz.msebera.android.httpclient.entity.StringEntity(buildRequestBody(rnd)));

    		response = client.execute(httppost);
    		// A null result tells onPostExecute to show nothing.
    		if (isCancelled())
    			return null;
    		int statuscode = response.getStatusLine().getStatusCode();
    		// For any non-2xx status: 401, 407 and 450 report a proxy error with text such as
    		// "Proxy Authentication Required (HTTP 407)". A 500 whose Content-Type starts with
    		// text/xml falls through so that an XML-RPC fault body can be read. Every other status
    		// reports an HTTP error.
    		if (statuscode < 200 || statuscode > 299) {
    			String fullmsg = response.getStatusLine().getReasonPhrase() + " (HTTP " +
    				statuscode + ")";
    			if (statuscode == 401 ||
    					statuscode == 407
    					|| statuscode == 450)
    				return new PingResult(R.string.ping_error_proxy, fullmsg);
    			// if status is anything but INTERNAL_SERVER_ERROR or it is
    			// INTERNAL_SERVER_ERROR and content is not XML.
    			String contentTypeVal = null;
    			if (response.getFirstHeader("Content-Type") != null)
    				contentTypeVal = response.getFirstHeader("Content-Type").getValue();
    			if (statuscode != 500 ||
    					(contentTypeVal == null || !contentTypeVal.startsWith("text/xml"))) {
    				return new PingResult(R.string.ping_error_http, fullmsg);
    			}
    		}

    		// Verify what was downloaded.
    		org.xmlpull.v1.XmlPullParser parser =
    				org.xmlpull.v1.XmlPullParserFactory.newInstance().newPullParser();

    		cz.msebera.android.httpclient.HttpEntity resEntity = response.getEntity();
    		parser.setInput(new java.io.InputStreamReader(
    				new java.io.BufferedInputStream(resEntity.getContent())));
    		// nextTag moves to the first start tag; anything other than methodResponse means the
    		// server is not speaking XML-RPC.
    		parser.nextTag();
    		if (parser.getEventType() != org.xmlpull.v1.XmlPullParser.START_TAG ||
    				!parser.getName().equals("methodResponse"))
    			return new PingResult(R.string.ping_error_not_xmlrpc);

    		// Read and verify the response method.
    		parser.nextTag();
    		String tagname = parser.getName ();

    		// A params reply is accepted only with a non-500 status; a 500 carrying params ends in
    		// the invalid-response result below.
    		if (tagname.equals("params") && statuscode != 500) {
    			parser.nextTag();
    			// Each require throws XmlPullParserException on a mismatch, which becomes a
    			// parse-error result; the only accepted shape is
    			// methodResponse/params/param/value/string.
    			parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "param");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "value");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "string");
    			String val = parser.nextText();
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "value");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "param");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "params");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "methodResponse");

    			// Free the entity and compare the returned hash with the expected one.
    			cz.msebera.android.httpclient.util.EntityUtils.consume(resEntity);
    			// The comparison ignores case, so a server that sends uppercase hex still matches.
    			if (val.equalsIgnoreCase(md5Hex(rnd)))
    				return new PingResult();
    			else
    				return new PingResult(R.string.ping_error_invalid_hash);
    		} else if (tagname.equals("fault")) {
    			// Check to see if the incoming document is a fault.  If so, report
    			// the fault.
    			String faultText = null;
    			Integer faultCode = null;

    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "value");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "struct");
    			parser.nextTag();

    			// Walks each struct member, taking name and value in either order. The inner loop
    			// stops at the member end tag or at any other unexpected tag, and the require
    			// after it then enforces that the member is closed. A value that is not int, i4 or
    			// string throws.
    			while (parser.getName().equals("member")) {
    				Object objval = null;
    				String name = null;
    				for (;;) {
    					parser.nextTag();
    					String tag = parser.getName();
    					if (parser.getEventType() == org.xmlpull.v1.XmlPullParser.END_TAG &&
    							tag.equals("member"))
    						break;
    					else if (tag.equals("name"))
    						name = parser.nextText();
    					else if (tag.equals("value")) {
    						parser.nextTag();
    						tag = parser.getName();
    						if (tag.equals("int") || tag.equals("i4"))
    							objval = Integer.parseInt(parser.nextText());
    						else if (tag.equals("string"))
    							objval = parser.nextText();
    						else
    							throw new org.xmlpull.v1.XmlPullParserException("expected int or string " +
    								parser.getPositionDescription());
    						parser.nextTag();
    						parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "value");
    					} else
    						break;
    				}
    				// Only an integer faultCode and a string faultString are kept; other members
    				// are ignored, and a later duplicate replaces an earlier one.
    				if (name != null && objval != null) {
    					if (name.equals("faultCode") && objval instanceof Integer)
    						faultCode = (Integer)objval;
    					else if (name.equals("faultString") && objval instanceof String)
    						faultText = (String)objval;
    				}
    				parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "member");
    				parser.nextTag();
    			}

    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "struct");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "value");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "fault");
    			parser.nextTag();
    			parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "methodResponse");

    			// Free the entity and set up the message.
    			cz.msebera.android.httpclient.util.EntityUtils.consume(resEntity);
    			// For example, faultString "No such method" with faultCode 3 gives "No such method
    			// (fault code 3)", code alone gives "Fault code 3", and neither gives null, which
    			// leaves only the resource text.
    			String messageBuffer = null;
    			if (faultText != null) {
    				if (faultCode != null) {
    					messageBuffer = faultText + " (fault code " + faultCode + ")";
    				} else
    					messageBuffer = faultText;
    			} else {
    				if (faultCode == null)
    					messageBuffer = null;
    				else
    					messageBuffer = "Fault code " + faultCode;
    			}

    			return new PingResult(R.string.ping_error_xmlrpc_fault, messageBuffer);
    		}

    		// Reached when the tag after methodResponse is neither params nor fault, or is params
    		// with status 500.
    		return new PingResult(R.string.ping_error_xmlrpc_invalid, null);
    	} catch (org.xmlpull.v1.XmlPullParserException e) {
    		return new PingResult(R.string.ping_error_xmlrpc_parse, e.getMessage());
    	} catch (UnknownHostException e) {
    		// UnknownHostException is an IOException, so it must be caught before the general
    		// IOException handler to get its own message.
    		return new PingResult(R.string.ping_error_unknown_host,
    								"Unable to resolve hostname " + url);
    	} catch (NoSuchAlgorithmException e) {
    		return new PingResult(R.string.ping_error_no_algorithm);
    	} catch (ConnectTimeoutException e) {
    		// Both timeout types are IOExceptions as well and must come before that handler;
    		// connect and read timeouts give the same message.
    		return new PingResult(R.string.ping_error_timeout);
    	} catch (SocketTimeoutException e) {
    		return new PingResult(R.string.ping_error_timeout);
    	} catch (IOException e) {
    		return new PingResult(R.string.ping_error_io, e.getMessage());
    	} catch (URISyntaxException e) {
    		return new PingResult(R.string.ping_error_uri_syntax);
    	} catch (HttpClientManager.ProxyException e) {
    		return new PingResult(R.string.ping_error_proxy_invalid, e.getMessage());
    	} catch (Exception e) {
    		// Catches anything not matched above, such as runtime exceptions from building the
    		// client or parsing an integer.
    		return new PingResult(R.string.ping_error_unknown, e.getMessage());
    	} finally {
    		// The early returns leave the body unread; closing releases the connection.
    		cz.msebera.android.httpclient.client.utils.HttpClientUtils.closeQuietly(response);
    	}
    }

    @Override
    protected void onPostExecute(PingResult results) {
        // The user may already have closed the wait dialog by cancelling it, so it is dismissed
        // only while still showing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;

        if (results == null)
            return;

        // Show the results from the resolution.  If there is a message, then
        // show it, otherwise display the success.  If there is no activity,
        // we can't display the dialog so just exit.
        Activity activity = activityRef.get();
        if (activity == null)
            return;
        ExtraMessageDialog action = new ExtraMessageDialog(activity);
        if (results.success) {
            action.setTitleResource(R.string.ping_success);
            action.setMessageResource(R.string.ping_success_text);
        } else {
            action.setTitleResource(R.string.ping_failure);

            // An explicit message takes precedence over the resource id, and detail text is added
            // as the dialog's extra message.
            if (results.message != null)
                action.setMessage(results.message);
            else
                action.setMessageResource(results.messageResId != 0 ?
                                             results.messageResId : R.string.ping_error_unknown);

            if (results.detail != null)
                action.setExtraMessage(results.detail);
        }
        action.addOkButton();
        action.show();
    }

    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();
        if (activity == null) {
            // No wait dialog is shown; a cancelled AsyncTask reports through onCancelled instead
            // of onPostExecute.
            cancel(true);
            return;
        }
        progressDialog = WaitDialog.showProgress(activity,
                                                   activity.getString(R.string.ping_title),
                                                   activity.getString(R.string.ping_testing),
                                                   true, true,
                                                   new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  // Backing out of the wait dialog interrupts the running request unless the task
                  // has already finished.
                  if (getStatus() != Status.FINISHED)
                      cancel(true);
              }
          });
    }

}
