package com.solvino.proxy.relay;

import com.solvino.proxy.util.LineInputStreamTimed;
import com.solvino.proxy.util.Logger;
import com.solvino.proxy.util.TunnelMessageException;
import com.solvino.proxy.util.TunnelSocket;

import java.io.IOException;
import java.net.Socket;

public class TunnelControl extends TunnelSocket {

	HomeRelay main;

	public TunnelControl(HomeRelay main, Socket socket, LineInputStreamTimed in) throws IOException {
		super(socket, in);
		this.main = main;
	}
	
	/**
	 * The handshake is "control" out, then "okay" within 45 s. An empty read means a timeout; any
	 * other reply fails the tunnel.
	 */
	public void start() throws IOException, HomeRelay.TunnelControlException, InterruptedException {
		//the other side has to okay the control request within 45 seconds
		send("control");
		
		
		String msg = super.in.readLine(45000);
		if (msg.length() == 0) { //we have timed out
			throw new HomeRelay.TunnelControlException(this+": control did not get okay'd, no response from server port "+main.privateExchangePort);
		}
	
		try {
			msg = cleanMessage(msg); //this throws a TunnelMessageException
		} catch (TunnelMessageException e) {
			throw new HomeRelay.TunnelControlException(this+": control did not get okay'd, invalid message ("+msg+")");
		}
		if (!"okay".equals(msg)) { //_if_ everything else works out, then the other side will have sent an okay
			throw new HomeRelay.TunnelControlException(this+": control did not get okay'd ("+msg+")");			
		}
	
		Logger.log(this+": started");		
		//everything's 	fine
	}
	
	/**
	 * Only "new" is handled here; every other message goes to TunnelSocket.
	 */
	public boolean processMessage(String msg) throws IOException, InterruptedException {
		if ("new".equals(msg)) {
			Logger.log(this+": received request for new relay channel");
			newTunnelTargetRelay();
			return true;
		} else {
			return super.processMessage(msg);
		}
	}
	
	
	/**
	 * opens a new relay between the exchange and the PocketHub server.
	 */
	public void newTunnelTargetRelay() throws InterruptedException {
		// Failures other than interruption are logged and dropped, so one channel that cannot open
		// leaves the control tunnel running. Interruption is passed up and stops listening.
		TunnelTargetRelay ttr = null;
		
		try {
			ttr = new TunnelTargetRelay(main, this);
			
			if (ttr.setup()) {
				ttr.start();
			}
			else {
				// Even after all setup tries failed, the relay is still handed to
				// startAndExitImmediately.
				ttr.startAndExitImmediately();
			}
		} catch (InterruptedException e) {
			Logger.log(this+": relay start was interrupted");
			throw e;
		} catch (Exception e) {
			Logger.log(this+": relay couldn't start ("+e.getMessage()+")");
		}
	}
	
	public String toString() {
		return "Relay control tunnel";
	}
	
	///////////
	//when a hello message is received, we start a new timer with a new timeout.
	//this timeout is set to a default value plus/minus a random value, as to
	//prevent clients from hitting a PwpProxy at the same time
	
	public static int defaultHelloFrequency = 10 * 60 * 1000; //10 minutes
	public static int defaultHelloVariance = 1 * 60 * 1000; //plus/minus 1 minutes from this
	
	
	public int helloFrequency() {
		// Math.random() is in [0, 1), so the factor is in (-1, 1] and the result falls between
		// 540000 and 660000 ms. The 1 to 2 s fallback applies only if the defaults are changed so
		// the sum is not positive.
		int ms = defaultHelloFrequency + (int) (defaultHelloVariance * (1 - 2*Math.random()));
		if (ms>0) return ms;
		else return (int) (1000 + 1000*Math.random());
	}

	/**
	 * Releases the tunnel when it is garbage collected without an explicit release.
	 */
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
