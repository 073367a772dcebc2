package com.solvino.proxy.relay;

import com.solvino.proxy.util.AutomaticInputStream;
import com.solvino.proxy.util.LineInputStreamTimed;
import com.solvino.proxy.util.Logger;
import com.solvino.proxy.util.Relay;
import com.solvino.proxy.util.TunnelMessageException;
import com.solvino.util.General;
import com.solvino.util.PwpInterruptedException;
import com.solvino.util.process.ThreadCaller;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
the home relay proxy.

control tunnel
registers at the exchange, then keeps a control tunnel open to it.
failed attempts are retried with growing delays between them.
--
data tunnels
for every request for a new relay channel received on the control tunnel,
a new data tunnel is opened.
*/
public class HomeRelay implements Runnable {

	protected String serverName = null;
	protected int serverPort = 0;
	protected String exchangeName = null;
	protected int exchangePort = 0;
	protected int privateExchangePort = 0; //only known when connected to exchange
	
	Relay[] relays;

	
	public static final int NUMBER_OF_RELAYS = 6;

	
	public String userName = "";
	public String tunnelKey = "";	
	
	
	
	private String currentName;
	private int currentPort;
	public Thread myThread=null;
	public boolean interruptPwpHomeRelay=false;
	
	protected HomeRelay() {}
	
	public HomeRelay(String serverName, int serverPort,	String exchangeName, int exchangePort, String userName, String tKey) {
		// All three names are lower-cased; the user name echoed back at registration is compared
		// against this lower-cased form. Null arguments throw here.
		this.serverName = serverName.toLowerCase();
		this.serverPort = serverPort;
		this.exchangeName = exchangeName.toLowerCase();
		this.exchangePort = exchangePort;
		this.userName = userName.toLowerCase();
		this.tunnelKey = tKey;
	}
	
	int failedAttempts = 0;
	
	public void run()  {
		Logger.log("Home relay proxy: starting");
		
		//let's save ourselves some trouble
		General.turnOffDnsCaching();

		
		try {
			while (true) { //won't die, until Java stops working
				
				try { //main loop: register, make control tunnel, receive relayed messages. restart upon Exception (catch)
					
					if (failedAttempts>0) {
						Logger.log("Home relay proxy: waiting before retry (attempt number "+ failedAttempts+")");
						// Backoff by attempt count: attempts 1 to 4 wait 500, 1000, 1500 and 2000
						// ms; attempts 5 to 62 wait 5 s; attempts 63 to 242 wait 1 min; after that
						// 15 min. The count goes back to 0 once a control tunnel has started.
						if (failedAttempts<=4) Thread.sleep(500*failedAttempts);
						else if (failedAttempts<=62) Thread.sleep(5000);
						else if (failedAttempts<=242) Thread.sleep(1 * 60 * 1000);
						else Thread.sleep(15 * 60 * 1000);
					}
					
					//register at exchange; afterwards we clean up or will have the private exchange port
					register();
					
					try {
						// The control tunnel runs on its own ThreadCaller thread. Anything that
						// thread throws comes back wrapped in RuntimeExceptionWrapper and is
						// unwrapped below, so the catch clauses see the original type.
						new ThreadCaller(new ThreadCaller.Callable() { //this is split into seperate caller function that can be shut-off by pwp
							public Object run(Object[] o) throws Exception {
								//NOTE: TunnelControl must climb out of this function before any other proxy can shut it down
								TunnelControl trc = null;							
								try {
									trc = makeTunnelControl();
									
									//now we reset the failed attempts counter
									failedAttempts=0;
		
									//listen for relay channels
									trc.call();
		
									return null;
								}
								finally {
									if (trc!=null) trc.release();
								}

							}
						},"HomeRelay-Control-Thread").call(0);
					} catch (ThreadCaller.RuntimeExceptionWrapper e) {
						//pass on what the control thread threw
						throw e.getParent();
					}
					
					
				}
				catch (RegistrationException e) {
					Logger.log("Home relay proxy: "+e.getMessage());
				}
				catch (TunnelControlException e) { //control tunnel interrupted				
					Logger.log("Home relay proxy: control tunnel interrupted ("+e.getMessage()+")");
				}
				catch (IOException e) {
					Logger.log("Home relay proxy: "+e.getMessage());
				}
				catch (TunnelMessageException e) {
					Logger.log("Home relay proxy: message problem--"+e.getMessage());
				}
				
				catch (PwpInterruptedException e){ //pwpShutdown impacts here
					//only leave the loop if we are asked to
					Logger.log("Home relay proxy: thread interrupted");
					// An interruption without interruptPwpHomeRelay set counts as a failed attempt
					// and the loop retries.
					if (this.interruptPwpHomeRelay){
						throw e;
					}
				}
				
				catch (InterruptedException e) {
					//only leave the loop if we are asked to
					Logger.log("Home relay proxy: thread interrupted");
					if (this.interruptPwpHomeRelay){
						throw e;
					}
					
				}
				
				catch (Throwable t) {
					//we can't tell for sure what threw the error,
					//but if we get here we try again.
					Logger.log("Home relay proxy: connection problem--"+t.getMessage());
					// Any other Throwable, Errors included, also ends in a retry.
					t.printStackTrace();
				}
				finally {
					// lastTunnelControl is null until a tunnel has been made, and it stays set
					// after a failure. Every exception, including a NullPointerException, is
					// swallowed here. A tunnel already released on the control thread gets
					// release() a second time.
					try {getLastTunnelControl().release();
					} catch (Exception e) {}
					
					Logger.log("Home relay proxy: finished");
				}
				// Every pass ends here, including one whose tunnel started and later dropped. Such
				// a pass reset the count to 0 inside the control thread, so the next retry waits
				// only 500 ms.
				failedAttempts++;
			}
		} catch (PwpInterruptedException e1) { //rethrown on pwpShutdown
			//we might need to do something here
		} catch (InterruptedException e1) { //pwpShutdown throws this
			//do nothing we are about to shutdown			
		}			
	}

	TunnelControl lastTunnelControl = null;

	
	public TunnelControl getLastTunnelControl() {
		return lastTunnelControl;
	}

	
	/**
	 * Needs privateExchangePort from register(). Only a ConnectException on the first connect gets
	 * a second try, after 400 ms. Every failure comes back as TunnelControlException, so the
	 * caller registers again.
	 */
	public TunnelControl makeTunnelControl() throws TunnelControlException, InterruptedException {
		//first, we make the control tunnel and start it
		TunnelControl trc=null; Socket control = null; boolean started = false;
		try {

			//we actually make 2 tries, in case the exchange server is not responding.
			//even though we usually wait at least 500ms between connects on the PC,
			//we still get "connection refused" errors sometimes.
			Logger.log("Home relay proxy: starting control to "+exchangeName+":"+privateExchangePort);
			try {
				control = new Socket(exchangeName, privateExchangePort);
			}
			catch (ConnectException e) {
				Logger.log("Home relay proxy: couldn't connect on first try ("+e+"), retrying");
				Thread.sleep(400);
				control = new Socket(exchangeName, privateExchangePort);
			}
			//ok, we have maybe waited for a reconnect, now we got it
			trc =new TunnelControl(this, control, new LineInputStreamTimed(new AutomaticInputStream(control.getInputStream())));
			
			trc.start();
			started = true;
			
	  } catch (ConnectException e) {
			//in this case the exchangeServer is probably not up, or
			//we got a new, wrong privateExchangePort
			//we'll try a registration again
			throw new TunnelControlException("Home relay proxy: couldn't connect to "+exchangeName+":"+privateExchangePort+" ("+e+")");
		  
			
		} catch (IOException e) {
			//we'll try a registration again (see comments above)
			throw new TunnelControlException("Home relay proxy: error starting control tunnel ("+e+")");
		
			
		} catch (TunnelControlException e) {
			Logger.log(e.getMessage());
			//we'll try a registration again (see comments above)
			throw new TunnelControlException("Home relay proxy: error starting control tunnel");
			
			
		} finally {
			//a control tunnel that did not start gives its socket up
			if (!started && control != null) {
				try {control.close();} catch (IOException e) {}
			}
		}
		
		// Only reached after start() succeeded, so lastTunnelControl only ever holds a started
		// tunnel.
		lastTunnelControl = trc;
		return trc;		

	}

	
	
	
	public static class TunnelControlException extends Exception {
		public TunnelControlException(String s) {
			super(s);
		}

	}
	
	public static class RegistrationException extends Exception {
		public RegistrationException(String s) {
			super(s);
		}

	}
	
	
	/**
	 * Registration exchange: send "register <user> <key>\n". Answer "hello?\n" with "hello.\n".
	 * Echo "goodbye\n" and stop. On "use ..." take the private port, send "goodbye\n" and stop. A
	 * plain goodbye leaves privateExchangePort at its previous value, which is 0 before any
	 * successful registration. Anything else fails.
	 */
	public void register() throws RegistrationException, InterruptedException {
		Socket exchange = null;
		boolean goodbye = false;
		try {
			Logger.log("Home relay proxy: registering "+userName+" to "+exchangeName+":"+exchangePort+" (with "+serverName+":"+serverPort+") (tunnel key: ***)");
			//connect, and register
			//NOTE: under Java, at least, it is necessary to pass the InetAddress of the server.hostname--
			//otherwise, we get unknown hostexceptions when connecting to a DNS name.
			//otherwise getByName() is called inside of the socket constructor at
			//different times and the 2nd lookup fails. may be a bug, may not=>
			
			exchange = new Socket(InetAddress.getByName(exchangeName), exchangePort);
			OutputStream out = (exchange.getOutputStream());
			String regCmd = "register "+userName+" "+tunnelKey+"\n";
			out.write(regCmd.getBytes());
			out.flush();					
			Logger.log("Home relay to "+exchangeName+":"+exchangePort+": register "+userName+" ***\n");
			
			//read responses until we are registered or error
			LineInputStreamTimed in = new LineInputStreamTimed(new AutomaticInputStream(exchange.getInputStream()));
			
			while (!goodbye) {
				String result = in.readLine(30000); //wait for data max 30s
				// An empty line is read as a timeout after 30 s.
				if (result.length()==0) //we must have timed out, not getting response
					throw new RegistrationException("Registration failed: no response from server "+exchangeName+":"+exchangePort);
				// A line without a trailing newline is a partial reply and is rejected.
				if (!result.endsWith("\n"))
					throw new RegistrationException("Registration failed: invalid response '"+result+"'");

				Logger.log("Home relay from "+exchangeName+":"+exchangePort+": "+result);

				// Example: "use 40123 x alice\n" gives port "40123". The second field is skipped
				// without a check. The user name is the text from after the second space up to the
				// newline, so it may contain spaces. It must equal the lower-cased userName.
				if (result.startsWith("use ")) {
					//registered
					int startIndex = 4; //"use "
					int spaceIndex = result.indexOf(" ", startIndex);
					if (spaceIndex==-1)
						throw new RegistrationException("Registration failed: invalid 'use' response--"+result);
					String privateExchangePortString = result.substring(startIndex, spaceIndex);
					startIndex = spaceIndex + 1;
					spaceIndex = result.indexOf(" ", startIndex);
					if (spaceIndex==-1)
						throw new RegistrationException("Registration failed: invalid 'use' response--"+result);
					startIndex = spaceIndex + 1;
					String verifyUserName = result.substring(startIndex, result.length()-1);
					if (!userName.equals(verifyUserName)) {
						throw new RegistrationException("Registration failed: wrong username '"+verifyUserName+"'");				
					}
					try {
						// The port is stored only after the user name matched, so a rejected reply
						// never changes it.
						privateExchangePort = Integer.parseInt(privateExchangePortString);
					} catch (NumberFormatException e) {
						throw new RegistrationException("Registration failed: invalid port '"+privateExchangePortString+"'");				
					}

					final String msg = "goodbye\n";
					out.write(msg.getBytes());
					out.flush(); 
					goodbye = true;
				} else {
					if (result.equals("goodbye\n")) {
						final String msg = "goodbye\n";
						out.write(msg.getBytes());
						out.flush();
						goodbye = true;
					} else {
						if (result.equals("hello?\n")) {
							final String msg = "hello.\n";
							out.write(msg.getBytes());
							out.flush(); 
						} else {
							throw new RegistrationException("Registration failed: unrecognised response--"+result);
						}
					}
				}
			}			
		} catch (ConnectException e) {
			throw new RegistrationException("Registration failed: cannot connect to "+exchangeName+":"+exchangePort+" ("+e+")");
		} catch (UnknownHostException e) {
			throw new RegistrationException("Registration failed: unknown host "+exchangeName+":"+exchangePort);
		} catch (IOException e) {
			throw new RegistrationException("Registration failed: socket I/O error ("+e+")");
		} finally {
			Logger.log("Home relay proxy: finishing registration");
			// The registration connection is always closed. The control tunnel opens a fresh
			// connection to privateExchangePort.
			if (exchange != null) {
				try {
					exchange.close();
				} catch (Exception e) {
					Logger.log("Registration warning: couldn't close connection ("+e+")");		
				}
				exchange = null;
			}
		}
	}
	
	

	
	/**
	 * Six arguments run the relay, which returns only when interrupted with interruptPwpHomeRelay
	 * set. Three arguments send argv[0] to the exchange as given, with no newline added.
	 */
	public static void main(String[] argv) {
		try {
			if (argv.length == 6) {		
				String serverName = argv[0];
				int serverPort = Integer.parseInt(argv[1]);
				String exchangeName = argv[2];
				int exchangePort = Integer.parseInt(argv[3]);
				String userName = argv[4];
				String tKey = argv[5];
				HomeRelay homeRelay = new HomeRelay(serverName, serverPort, exchangeName, exchangePort, userName, tKey);
				homeRelay.run();
			} else {
				if (argv.length == 3) {	//registration
					String mapping = argv[0];
					String exchangeName = argv[1];
					int exchangePort = Integer.parseInt(argv[2]);
					Socket from = new Socket(exchangeName, exchangePort);
					final OutputStream stream = from.getOutputStream();
					stream.write(mapping.getBytes());
					stream.flush();
				} else {
					Logger.log("usage: java Main serverName serverPort exchangeName exchangePort userName tunnelKey");
				}
			}
		} catch (Exception e) {
			Logger.log("Error in command-line HomeRelay call: "+e);
		}
		// Reached in every branch, including after run() returns.
		System.exit(0);
	}
	
	public synchronized void println(String s) {
	    Logger.log(s);	
	}

}
