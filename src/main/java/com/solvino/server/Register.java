/*
 * Talks to the registration server: it builds XML payloads from session variables, sends them by
 * POST or GET, and parses the reply into an XmlObject. createRegistration and updateRegistration
 * post URL-encoded XML under the form field xmlfile. reserveTunnelUsername sends its values in a
 * query string, and checkTunnelUsername validates locally without any network call. Host, protocol
 * and port are read through getDomain, getProtocol and getPort on each request, so PWS_DOMAIN or
 * the port system properties redirect every later call. Each network call runs on a ThreadCaller
 * with a 30000 ms limit and reports failures as a response element with status "error" and a
 * StatusMessage.
 */
package com.solvino.server;

import com.solvino.proxy.util.AutomaticInputStream;
import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.SetupSSL;
import com.solvino.util.process.ThreadCaller;
import com.solvino.xml.Expression;
import com.solvino.xml.XmlObject;
import javax.net.ssl.HttpsURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

public class Register     		  
{
     /**
      * This field is not final: main reassigns it, and getDomain reads it on every request, so the
      * change reaches later calls. A PWS_DOMAIN system property set at class load replaces the
      * default host.
      */
     static String PWS_DOMAIN = System.getProperty("PWS_DOMAIN", "signup.vendor.example");
     static String LOCALHOST_DOMAIN = "127.0.0.1";
	 public final static String SSL_SERVER_PROTOCOL = "https";
	 public final static int SSL_SERVER_PORT = 8443;
	 public final static String STD_SERVER_PROTOCOL = "http";
	 public final static int STD_SERVER_PORT = 1977;
	 public final static String SSL_PWSCERT = "pwscertsreg";
	 /**
	  * Passed as the WithSSL argument. Both registration posts and the reservation get use
	  * WITH_SSL.
	  */
	 public final static boolean WITH_SSL = true;
	 public final static boolean WITHOUT_SSL = false;
	 
	 /**
	  * Sends the user and version session variables, wrapped in a data element, to the create
	  * path. The result is either the parsed server reply or an error response built by doPost.
	  */
	 public static XmlObject createRegistration(Session s)
	 {
		 XmlObject Response = null;
		 String 	sendPostRequest = "/powa/register/create";
		 String 	data = "xmlfile=";
		 
		 Message.trace("initialising SSL");
		 SetupSSL.init();
		 
		 XmlObject markeddata = new XmlObject("data", null);
		 markeddata.add( s.getVariableObject("user") );
		 
		 s.getVariableObject("user");
		 
		 markeddata.add( s.getVariableObject("version") );
		 
		 String freshIns = markeddata.toString();
		 // The one-argument URLEncoder.encode uses the platform default charset, so '<' becomes
		 // %3C and a space becomes '+'. The encoded text is appended after "xmlfile=" to form the
		 // request body.
		 data += URLEncoder.encode(freshIns);
		 
		 Response = doPost(sendPostRequest, data, WITH_SSL);
		 
		 return Response;
	 }
	 
	 /**
	  * Follows the same flow as createRegistration but posts four variables to the update path, in
	  * the order user, devices, pim, version.
	  */
	 public static XmlObject updateRegistration(Session s)
	 {		
		 HttpsURLConnection conn = null;
		 XmlObject Response = null;
		 String sendPostRequest = "/powa/register/update";
		 String data = "xmlfile=";
		  
		 Message.trace("initialising SSL");
		 SetupSSL.init();
		 
		 XmlObject markeddata = new XmlObject("data", null);
		 markeddata.add( s.getVariableObject("user") );
		 markeddata.add( s.getVariableObject("devices") );
		 markeddata.add( s.getVariableObject("pim") );
		 markeddata.add( s.getVariableObject("version") );
		 
		 String freshIns = markeddata.toString();
		 data += URLEncoder.encode(freshIns);
		     
		 Response = doPost(sendPostRequest, data, WITH_SSL);
		 
		 return Response;
	 }

	 /**
	  * Returns a response element holding status (success or error), a StatusMessage, and the
	  * username echoed back as value.
	  */
	 public static XmlObject checkTunnelUsername(Session s, String username)
	 {
		 // The length limits are inclusive, so 2 to 16 characters pass. "a" gets the too-short
		 // message and a 17-character name gets the too-long one.
		 if(username.length() < 2 || username.length() > 16)
		 {
			 XmlObject checkTunnelResponse = new XmlObject("response", null);
			 checkTunnelResponse.add(new XmlObject("status", "error"));
			 if(username.length() < 2)
			 {
				 checkTunnelResponse.add(new XmlObject("StatusMessage", "The User Name does not have enough characters.  It must be between 2 and 16 characters long."));
			 } else {
			 	checkTunnelResponse.add(new XmlObject("StatusMessage", "The User Name has too many characters.  It must be between 2 and 16 characters long."));
			 }
			 checkTunnelResponse.add(new XmlObject("value", username));
			 return checkTunnelResponse;
		 } else {
		 	boolean nameIsValid = true;
		 	// First filter: any character that URLEncoder changes makes the encoded text differ
		 	// from the input. For example, "a@b" becomes "a%40b" and "a b" becomes "a+b", so both
		 	// are rejected.
		 	String urlCheck = URLEncoder.encode(username);
		 	if(!urlCheck.equalsIgnoreCase(username))
		    {
		    	nameIsValid = false;
		    }
		 // Second filter, an explicit whitelist. It catches characters that URLEncoder leaves as
		 // they are but the rule refuses, such as '.' and '*': "a.b" passes the encode check and
		 // fails here. The loop stops as soon as nameIsValid turns false.
		 for(int i = 0; i < username.length() && nameIsValid; i++)
		    {
		       char validator = username.charAt(i);
		       if( !((validator >= 'A') && (validator <= 'Z')) && !((validator >= 'a') && (validator <= 'z')) && !((validator >= '0') && (validator <= '9')) && (validator!='-') && (validator!='_') ) 
		       {
		           nameIsValid=false;
		       }
		    }
		    if(nameIsValid)
		    {
				 XmlObject checkTunnelResponse = new XmlObject("response", null);
				 checkTunnelResponse.add(new XmlObject("status", "success"));
				 checkTunnelResponse.add(new XmlObject("StatusMessage", "Value was clean"));
				 checkTunnelResponse.add(new XmlObject("value", username));
				 return checkTunnelResponse;
		    } else {
		    	XmlObject checkTunnelResponse = new XmlObject("response", null);
				 checkTunnelResponse.add(new XmlObject("status", "error"));
				 checkTunnelResponse.add(new XmlObject("StatusMessage", "Your User Name contained characters we do not support [@#/] - Please try again.\n We support 'a'-'z', 'A'-'Z', '0'-'9', '-', '_'"));
				 checkTunnelResponse.add(new XmlObject("value", username));
				 return checkTunnelResponse;
		    }
		 }
	 }
	 
	 /**
	  * Reserves a name on the server through a GET to the reserve path. The key values are read
	  * from the user variable before the null checks. username and CustomerID are required, while
	  * first, last, LicenceKey and ProductKey may be null.
	  */
	 public static XmlObject reserveTunnelUsername(Session s, String username)
	 {
		 XmlObject Response = null;
		 String sendGetRequest = "/powa/register/reserve";
		 
		 // Each result is cast to String, so each expression must evaluate to text or null.
		 String productKey = (String)Expression.evaluate("$user/ProductKey",s,1024);
	     String licenceKey = (String)Expression.evaluate("$user/LicenceKey",s,1024);
	     String customerID = (String)Expression.evaluate("$user/CustomerID",s,1024);
	     String first = s.getVariableObject("user").getChildText("registration/general/name/first");
	     String last = s.getVariableObject("user").getChildText("registration/general/name/last");
	            
	     // Both checks return an error response without opening any connection.
	     if(username == null)
	     {
	         XmlObject reserveResponse = new XmlObject("response", null);
	         reserveResponse.add(new XmlObject("status", "error"));
	         reserveResponse.add(new XmlObject("StatusMessage", "Cannot register empty username."));
	         return reserveResponse;
	     }
	     
	     if(customerID == null)
	     {
	         XmlObject reserveResponse = new XmlObject("response", null);
	         reserveResponse.add(new XmlObject("status", "error"));
	         reserveResponse.add(new XmlObject("StatusMessage", "Cannot reserve username without valid Customer ID."));
	         return reserveResponse;
	     }
	         
	     Message.trace("initialising SSL");
	     SetupSSL.init();
	         
	     // Each value is URL-encoded on its own. Optional parameters are always sent, with an
	     // empty value when missing, so a null last name yields "&last=&LicenceKey=...".
	     sendGetRequest += "?UserName="+URLEncoder.encode(username);
	     sendGetRequest += "&CustomerID="+URLEncoder.encode(customerID);
	     sendGetRequest += "&first=";
	     if(first!=null)
	     {
	     	sendGetRequest += URLEncoder.encode(first);
	     }
	     sendGetRequest += "&last=";
	     if(last!=null)
	     {
	     	sendGetRequest += URLEncoder.encode(last);
	     }
	 	sendGetRequest += "&LicenceKey=";
	     if(licenceKey!=null)
	     {
	     	sendGetRequest += URLEncoder.encode(licenceKey);
	     }
	     sendGetRequest += "&ProductKey=";
	     if(productKey!=null)
	     {
	     	sendGetRequest += URLEncoder.encode(productKey);
	     }
	        
	     Response = doGet(sendGetRequest,  WITH_SSL);
	         
	     return Response;
	 }

    /**
     * Builds the path of the certificate store named by SSL_PWSCERT under server/jre/lib/security
     * in the home directory. No separator is inserted between the getPwpHome value and "server",
     * so that value must already end with one.
     */
    public static String pathToCertFile()
    {
      // get system separator character
      String fs = System.getProperty("file.separator");

      // get pwp core Home directory
      return General.getPwpHome() + "server" + fs + "jre" + fs + "lib" + fs + "security" + fs + SSL_PWSCERT;
    }
    
    /**
     * Both branches return PWS_DOMAIN, so the flag does not change the host. Only the protocol and
     * port depend on it.
     */
    public static String getDomain(boolean WithSSL)
    {
    	if (WithSSL) {
    		return PWS_DOMAIN;
    	} else {
    		return  PWS_DOMAIN;
    	}
    }
    
    /**
     * Together with getPort, this picks the scheme and port used for the one shared host.
     */
    public static String getProtocol(boolean WithSSL)
    {
    	if (WithSSL) {
    		return SSL_SERVER_PROTOCOL;
    	} else {
    		return STD_SERVER_PROTOCOL;
    	}
    }

    /**
     * Integer.getInteger reads a system property, not an environment variable. A missing or
     * non-numeric PWS_SSL_PORT or PWS_PORT falls back to 8443 or 1977.
     */
    public static int getPort(boolean WithSSL)
    {
    	if (WithSSL) {
    		return Integer.getInteger("PWS_SSL_PORT", SSL_SERVER_PORT).intValue();
    	} else {
    		return Integer.getInteger("PWS_PORT", STD_SERVER_PORT).intValue();
    	}
    }
        
    /**
     * Posts data as the request body to the path url and returns the parsed XML reply. The work
     * runs inside a ThreadCaller callable, and its parameters go through an Object array in the
     * order path, body, SSL flag. run unpacks that array by index, so a change to one side needs
     * the same change to the other.
     */
    public static XmlObject doPost(String url, String data, boolean WithSSL)
    {
        Object returnObj = new ThreadCaller(new ThreadCaller.Callable()
        {
            public Object run(Object[] params) throws Exception
            {
                String sendPostRequest = (String)params[0];
                String data = (String)params[1];
                // The flag travels boxed as a Boolean because the parameters share one Object
                // array.
                boolean doSSL = ((Boolean)params[2]).booleanValue();
                
                HttpsURLConnection connSSL = null;
                HttpURLConnection conn = null;
                AutomaticInputStream myInput = null;
                XmlObject Response = null;
                
                try
                {
                    // URL(protocol, host, port, file) uses the last argument as the file part, so
                    // url must begin with '/', as every caller's path does.
                    URL u = new URL(Register.getProtocol(doSSL), Register.getDomain(doSSL), Register.getPort(doSSL), sendPostRequest);
                    Message.trace("Sending registration post, "+u.toString());
                    
                    if (doSSL == true)
                    {
                        // now get the URL so we can have a connection
                        connSSL = (HttpsURLConnection) u.openConnection();
                        // setDoOutput(true) makes HttpURLConnection send the request as a POST
                        // once its output stream is used.
                        connSSL.setDoOutput(true);
                        
                        // get the output stream so we can write the request
                        PrintWriter out = new PrintWriter(connSSL.getOutputStream());
                        
                        // now we can disconnect
                        connSSL.disconnect();
                        
                        out.print(data);
                        out.close();
                        
                        myInput = new AutomaticInputStream(connSSL.getInputStream());
                    }
                    else
                    {
                        // Now run this through a clear channel
                        conn = (HttpURLConnection) u.openConnection();
                        // The plain HTTP branch mirrors the SSL branch step for step; only the
                        // connection type differs.
                        conn.setDoOutput(true);
                        
                        // get the output stream so we can write the request
                        PrintWriter out = new PrintWriter(conn.getOutputStream());
                        
                        // now we can disconnect
                        conn.disconnect();
                        
                        out.print(data);
                        out.close();
                        
                        myInput = new AutomaticInputStream(conn.getInputStream());
                    }
                    
                    Message.message("Registration post sent ("+data.length()+" characters)");
                    
                    byte[] b = new byte[4096];
                    int read = 0;
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    
                    // allow 15 seconds for each part of the data from the server
                    while ((read = myInput.read(15000, b)) > 0) all.write(b, 0, read);
                    myInput.close();
                    
                    // An empty body becomes a PwpException, so it takes the same catch path as
                    // other failures and ends as status error with this message.
                    if(all.size() == 0)
                    {
                        throw new PwpException("No data was received.");
                    }
                    
                    // toString decodes the collected bytes with the platform default charset
                    // before parsing.
                    String s = all.toString();
                    Response = XmlObject.fromString(s);
                }
                catch(MalformedURLException ex)
                {
                    // The three specific catches must come before the IOException catch.
                    // MalformedURLException, UnknownServiceException and UnknownHostException are
                    // subclasses of IOException, and the compiler rejects them if they follow it.
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", "Malformed URL request: "+ex));
                }
                catch(UnknownServiceException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", "UnknownServiceException during HTTP request: "+ex));
                }
                catch(UnknownHostException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", "UnknownHostException during HTTP request: "+ex));
                }
                catch(IOException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", "IOException during HTTP request: "+ex));
                }
                catch(PwpException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", ex));
                }
                finally
                {
                    if (connSSL != null)
                    {
                        connSSL.disconnect();
                    }
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                    
                    // Response is still null only when an exception that none of the catches
                    // handle escaped the try, such as a runtime error while parsing. Returning
                    // from finally discards that exception and reports it as an unknown error.
                    if (Response == null)
                    {
                        Response = new XmlObject("response", null);
                        Response.add(new XmlObject("status", "error"));
                        Response.add(new XmlObject("StatusMessage", "Unknown error occurred: no further information."));
                    }
                    
                    String NiceOutput = Response.toFormattedString();
                    Message.trace("Register.doPost() returned: "+NiceOutput);
                    
                    // always answer with a response, whatever was thrown
                    return Response;
                }
            }
        }).call(new Object[]{url,data,new Boolean(WithSSL)},30000);

        // allow 30 seconds for the server to respond
        if (returnObj != null)
            return (XmlObject)returnObj;
        
        // A null result from ThreadCaller.call, which was given 30000 as its limit, is reported as
        // a timeout. run itself never returns null, because its finally block always supplies a
        // response.
        XmlObject Response = new XmlObject("response", null);
        Response.add(new XmlObject("status", "error"));
        Response.add(new XmlObject("StatusMessage", "No response from server (timeout)."));
        return Response;
    }    
    
    /**
     * GET counterpart of doPost: the whole request, query string included, is in url, and
     * openStream sends it. The parameters are path, then SSL flag. Only MalformedURLException is
     * caught separately here; UnknownHostException and other I/O failures fall into the
     * IOException branch and its message.
     */
    public static XmlObject doGet(String url, boolean WithSSL)
    {
        Object returnObj = new ThreadCaller(new ThreadCaller.Callable()
        {
            public Object run(Object[] params) throws Exception
            {
                String sendGetRequest = (String)params[0];
                boolean doSSL = ((Boolean)params[1]).booleanValue();
                XmlObject Response = null;
                AutomaticInputStream myInput = null;
                
                try
                {
                    URL u = new URL(Register.getProtocol(doSSL), Register.getDomain(doSSL), Register.getPort(doSSL), sendGetRequest);
                    Message.trace("Sending registration get, "+u.toString());
                    
                    String s = "";
                    
                    myInput = new AutomaticInputStream(u.openStream());
                    byte[] b = new byte[4096];
                    int read = 0;
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    
                    // allow 15 seconds for each part of the data from the server
                    while ((read = myInput.read(15000, b)) > 0) all.write(b, 0, read);
                    myInput.close();
                    
                    if(all.size() == 0)
                    {
                        throw new PwpException("No data was received.");
                    }

                    s = all.toString();
                    
                    // A runtime error from parsing is not caught here; the finally block replaces
                    // it with the generic unknown-error response.
                    Response = XmlObject.fromString(s);
                }
                catch(MalformedURLException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", "Malformed URL request: "+ex));
                }
                catch(IOException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", "IOException during HTTP request: "+ex));
                }
                catch(PwpException ex)
                {
                    Response = new XmlObject("response", null);
                    Response.add(new XmlObject("status", "error"));
                    Response.add(new XmlObject("StatusMessage", ex));
                }
                finally
                {
                    if (myInput != null)
                    {
                        // After a normal read myInput is already closed. This close covers paths
                        // where an exception left it open, and any failure here is ignored.
                        try { myInput.close(); } catch(IOException ex) {}
                    }
                    if (Response == null)
                    {
                        Response = new XmlObject("response", null);
                        Response.add(new XmlObject("status", "error"));
                        Response.add(new XmlObject("StatusMessage", "Unknown error occurred: no further information."));
                    }
                    
                    String NiceOutput = Response.toFormattedString();
                    Message.trace("Register.doGet() returned: "+NiceOutput);
                    
                    // always answer with a response, whatever was thrown
                    return Response;
                }
            }
        }).call(new Object[]{url,new Boolean(WithSSL)},30000);
        
        // A null result from call is treated as a timeout, as in doPost.
        if (returnObj != null)
            return (XmlObject)returnObj;
        
        XmlObject Response = new XmlObject("response", null);
        Response.add(new XmlObject("status", "error"));
        Response.add(new XmlObject("StatusMessage", "No response from server (timeout)."));
        return Response;
    }

	public static void main(String arg[]) throws Exception
	{
		Session s= Session.createDummyEmptySession("testReg");
		PWS_DOMAIN = LOCALHOST_DOMAIN;
        Register.updateRegistration(s);
	}
}
