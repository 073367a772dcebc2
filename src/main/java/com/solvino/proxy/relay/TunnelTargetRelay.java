/*
 * Builds one relay channel by connecting first to the server at serverName:serverPort and then to
 * the exchange's private port learned during registration. It passes both sockets to the Relay
 * base. setup retries on failure and returns false once every try has failed, and run releases the
 * channel when relaying ends.
 */
package com.solvino.proxy.relay;

import com.solvino.proxy.util.Logger;
import com.solvino.proxy.util.Relay;

import java.net.Socket;

/**
 * relays one channel between the exchange and the PocketHub server.
 */
public class TunnelTargetRelay extends Relay {
	HomeRelay main;	
	TunnelControl control;
	public static final int MAX_SETUP_TRIES = 5;
	
	public TunnelTargetRelay(HomeRelay main, TunnelControl control) {
		this.main = main;
		this.control = control;
	}
	
	
	public boolean setup() throws InterruptedException
	{	
		Socket sB=null, sA=null; 
		int tries=0;
		while (tries < MAX_SETUP_TRIES) {
			try {
				try {
					sB = new Socket(main.serverName, main.serverPort);
					Logger.log(this+": opened "+main.serverName+":"+main.serverPort+" on "+sB.getLocalPort());
				} catch (Exception e) {
					Logger.log(this+": PocketHub server "+main.serverName+":"+main.serverPort+" not responding ("+e.getMessage()+")");
					throw e;
				}
				try {
					// privateExchangePort is set only by a successful register, so a new port
					// after re-registration is picked up here.
					sA = new Socket(main.exchangeName, main.privateExchangePort);
					Logger.log(this+": opened "+main.exchangeName+":"+main.privateExchangePort+" on "+sA.getLocalPort());
				} catch (Exception e) {
					//if the second part fails, we try to clean up the first part here.
					//this responsibility remains with the caller above, but just so we don't get 
					//leftover connections to PocketHub, we try here
					try { 
						// Closes the already open server socket so that a failed exchange connect
						// leaves no half-open channel behind.
						sB.shutdownInput();
					} catch (Throwable t) {
					}
					try {
						sB.shutdownOutput();
					} catch (Throwable t) { 
					}
					try {
						sB.close();
					} catch (Exception exc) {
					}
					Logger.log(this+": exchange server "+main.exchangeName+":"+main.exchangePort+" not responding ("+e.getMessage()+")");
					throw e;
				}
				setup(sA, sB);
				setBufferSize(8192);
				return true;
			} catch(Throwable e) {
				// Interruption is passed up at once rather than counted as a failed try.
				if (e instanceof InterruptedException) throw (InterruptedException) e;
				tries++;
				// The fifth failure logs a stack trace and ends the loop without sleeping, so
				// setup returns false.
				if (tries==MAX_SETUP_TRIES) {
					Logger.log(this+": couldn't start ("+e+")--tried "+tries+" times");
					e.printStackTrace();
				} else {
					Logger.log(this+": couldn't start ("+e+"), trying again");
					Thread.sleep(300);
				}
			}
		}		
		return false;
	}

	
	public synchronized void run() {
		try {
			super.run();
		}
		finally {
			// Releases the sockets however super.run ends.
			release();
		}
	}
	public String toString() {
		// "wait" marks a side whose socket is not yet connected.
		return
				"Tunnel target relay "
			+	((socketA!=null) ? ""+socketA.getLocalPort() : "wait")
			+	"-"
			+	((socketB!=null) ? ""+socketB.getLocalPort() : "wait");
	}

}
