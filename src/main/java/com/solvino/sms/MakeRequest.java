package com.solvino.sms;

import com.solvino.server.Register;
import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.SetupSSL;
import com.solvino.xml.XmlObject;

import java.net.URLEncoder;

public class MakeRequest {

	/** This method attempts to get SMS OTA configuration parameters from the server.
	 *
	 * The request posts the SendSMS parameters as URL-encoded XML over an SSL link.
	 *
	 * The following variables will be used:
	 * DEVICES room :: device/make, device/model
	 * USER room :: CustomerID, dial-up user name, password and modem number,
	 *              SMS connection name and number, access method, OS
	 *
	 * If a mandatory parameter is missing an error response is returned instead.
	 */

	public static XmlObject getSMS(Session s) {

		String requestString = "/powa/register/sms/config";
		String postString = "SendSMS=";

		// (1) FROM DEVICES ROOM

		String make = s.getVariableObject("devices").getChildText("device/make");
		String model = s.getVariableObject("devices").getChildText("device/model");

		// (2) FROM USERS ROOM

		String customerID = s.getVariableObject("user").getChildText("CustomerID");

		String username = s.getVariableObject("user").getChildText("server/DialUp/UserName");

		String password = s.getVariableObject("user").getChildText("server/DialUp/password");

		String modemNumber = s.getVariableObject("user").getChildText("server/DialUp/modem/number");

		String connectionName = s.getVariableObject("user").getChildText("sms/ConnectionName");

		String mobileNumber = s.getVariableObject("user").getChildText("sms/number");

		String bearer = s.getVariableObject("user").getChildText("system/access/method");

		String os = s.getVariableObject("user").getChildText("system/os/filename");

		String bookmark = null;
		// Only the tunnel and static access methods, matched case-insensitively, supply a bookmark
		// address; any other method leaves it null, and a null bookmark element is still sent.
		if ("tunnel".equalsIgnoreCase(bearer))
			bookmark = s.getVariableObject("user").getChildText("server/tunnel/address");
		else if ("static".equalsIgnoreCase(bearer))
			bookmark = s.getVariableObject("user").getChildText("server/static/address");

		// Only these five values are mandatory; user name, password, modem number, connection
		// name, os and bookmark may be null and are still put in the request.
		if (customerID == null || mobileNumber == null || make == null || model == null || bearer == null) {
			// return error response
			XmlObject response = new XmlObject("response", null);
			response.add(new XmlObject("status", "error"));
			response.add(new XmlObject("StatusMessage", "One or more mandatory parameters were missing in request."));
			// The error response echoes each mandatory value, nulls included, so the caller can
			// see which one was missing.
			response.add(new XmlObject("CustomerID", customerID));
			response.add(new XmlObject("number", mobileNumber));
			response.add(new XmlObject("make", make));
			response.add(new XmlObject("model", model));
			response.add(new XmlObject("method", bearer));

			return (response);
		}

		XmlObject data = new XmlObject("SendSMS", null);
		data.add(new XmlObject("CustomerID", customerID));
		data.add(new XmlObject("ConnectionName", connectionName));
		data.add(new XmlObject("MobileNumber", mobileNumber));
		data.add(new XmlObject("ModemNumber", modemNumber));
		data.add(new XmlObject("DeviceMake", make));
		data.add(new XmlObject("DeviceModel", model));
		data.add(new XmlObject("bookmark", bookmark));
		data.add(new XmlObject("bearer", bearer));
		data.add(new XmlObject("os", os));
		data.add(new XmlObject("UserName", username));
		data.add(new XmlObject("password", password));

		// The whole SendSMS document is URL-encoded as the value of one form field; the
		// one-argument URLEncoder.encode uses the platform default charset.
		postString = postString + URLEncoder.encode(data.toString());
        // SSL is set up before every post, not once per session.
        SetupSSL.init();

		Message.message("SMS OTA configuration: trying SSL link to server...");
		return Register.doPost(requestString, postString, true);
	}

	public static void main(String[] args) {
   }
}
