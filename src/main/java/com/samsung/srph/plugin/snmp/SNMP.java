/*
 * Runs one SNMPv1 GET for a single OID against a UDP agent through SNMP4J, exposed as the Cordova
 * action "get". A background thread builds a community target and PDU from four positional
 * JavaScript arguments and sends the request. It answers through the callback context: on success
 * with a JSON object whose "value" holds the response bindings as text, otherwise with an error
 * message prefixed "[get]".
 */
package com.samsung.srph.plugin.snmp;

import android.util.Log;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMP extends CordovaPlugin {
	private static final String LOG_TAG = "js SnmpPlugin";

	/**
	 * Positions in the JavaScript argument array: IP, port, OID and community string, in that
	 * order.
	 */
	private static final int INPUT_IP = 0;
	private static final int INPUT_PORT = 1;
	private static final int INPUT_OID = 2;
	private static final int INPUT_COMMUNITY = 3;

	// Options
	private static final String ACTION_GET = "get";

	private static final String EXTRA_VALUE = "value";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(LOG_TAG, "Plugin execute called - " + this.toString());

		boolean isSuccess = false;

		if (action.equals(ACTION_GET)) {
			get(args, callbackContext);
			isSuccess = true;
		}

		return isSuccess;
	}

	private void get(final JSONArray args, final CallbackContext cb) {

		// A new thread per call keeps the blocking network wait off the thread that called
		// execute.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject extras = new JSONObject();
				// Set on each error path so the success callback at the end is skipped once an
				// error has been sent.
				boolean hasError = false;
				DefaultUdpTransportMapping transport = null;
				Snmp snmp = null;
				try {
					String ip = args.getString(INPUT_IP);
					String port = args.getString(INPUT_PORT);
					String oid = args.getString(INPUT_OID).replaceAll(",", ".");
					String community = args.getString(INPUT_COMMUNITY);
					int version = SnmpConstants.version1;
					OctetString comm = new OctetString(community);

					// UdpAddress parses the "host/port" form, so ip "host" and port "161" give
					// "host/161".
					String Dsttarget = ip + "/" + port;

					Address tHost = new UdpAddress(Dsttarget);
					transport = new DefaultUdpTransportMapping();
					// The transport must be listening before the request is sent, or the reply
					// could not be received.
					transport.listen();

					CommunityTarget comtarget = new CommunityTarget();
					comtarget.setCommunity(comm);
					comtarget.setVersion(version);
					comtarget.setAddress(tHost);
					// Two retries at 5000 ms each allow up to three sends, about 15 seconds,
					// before a silent agent counts as a timeout.
					comtarget.setRetries(2);
					comtarget.setTimeout(5000);

					PDU pdu = new PDU();
					pdu.add(new VariableBinding(new OID(oid)));
					pdu.setType(PDU.GET);

					snmp = new Snmp(transport);
					// Blocks this worker thread until a reply arrives or the retries are used up.
					ResponseEvent response = snmp.get(pdu, comtarget);

					if (response != null) {
						Log.d(LOG_TAG, "Got Response from Agent  " + response.getResponse());
						PDU responsePDU = response.getResponse();

						if (responsePDU != null) {
							if (responsePDU.getErrorStatus() == PDU.noError) {
								// The whole binding list is rendered as one string, so each
								// binding's OID appears alongside its value.
								String value = responsePDU.getVariableBindings().toString();
								extras.put(EXTRA_VALUE, value);
								Log.d(LOG_TAG, "Snmp Get Response = " + value);
							} else {
								Log.d(LOG_TAG, "Error: Response PDU is null");
								snmp.close();
								hasError = true;
								cb.error("[get] Error: Response PDU is null");
							}
						} else {
							// SNMP4J signals a timeout with a response event whose PDU is null.
							Log.d(LOG_TAG, "Error: Agent Timeout... ");
							snmp.close();
							hasError = true;
							cb.error("[get] Error: Agent Timeout... ");
						}

						snmp.close();
					}
				} catch (Exception e) {
					Log.d(LOG_TAG, "Exception e=" + e.getLocalizedMessage());
					e.printStackTrace();
					hasError = true;
					cb.error("[get] Exception e=" + e.getLocalizedMessage());
					// Closing Snmp also closes its transport, so the transport is closed directly
					// only when Snmp was never created.
					try {
						if (snmp != null) {
							snmp.close();
						} else if (transport != null) {
							transport.close();
						}
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}

				if (!hasError) {
					cb.success(extras);
				}
			}
		});

		thread.start();
	}
}
