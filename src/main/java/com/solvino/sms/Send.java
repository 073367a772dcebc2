package com.solvino.sms;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;

public class Send {
	String operatorName;
	String destinationNumber;
	XmlObject operator;
	/**
	 * Sample message for main; process replaces it. sendmessage reads its to and text children.
	 */
	XmlObject message= XmlObject.fromString("<message><to>07700900123</to><text>All your texts are belong to us</text></message>");
	Writer modemWriter;
	Reader modemReader;

	public static void main(String args[]) {

		Send smsSender=new Send(new PrintWriter(System.out),new InputStreamReader(System.in));// todo - this will be built into an object that manages the SMS modem etc. not a PrintWriter

		try {
			// The operator file path comes from the sms.operators system property, with a fixed
			// fallback; only the first operator element is used.
			XmlObject operatorList = new XmlObject(new FileReader(System.getProperty("sms.operators", "c:/pocketwatch/digital/sms/operators.xml")));
			smsSender.operator=operatorList.getChild("smsconfiglist").getChild("operator");// String search here at some stage

			smsSender.dialupOperator();
			smsSender.sendmessage();


		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public Send(Writer _modemWriter, Reader _modemReader) {
		modemWriter=_modemWriter;
		modemReader=_modemReader;
	}

	public static XmlObject process(XmlObject message, Session s) {
		// The null writer is replaced by a StringWriter below, so everything dialled and sent is
		// captured and returned as text. The empty reader makes reads in them packets return -1 at
		// once instead of blocking.
		Send sender=new Send(null,new StringReader(""));
		sender.operator=s.getVariableObject("smsconfiglist").getChild("operator");
		sender.modemWriter=new StringWriter();
		sender.message=message;
		sender.dialupOperator();
		sender.sendmessage();
		return(new XmlObject(null,sender.modemWriter.toString()));
	}

	// this needs to wait for something from the modem - how?
	public void dialupOperator() {
		String terminalNumber=operator.getChildText("number");
		try {
			modemWriter.write("+++ATDT");
				// if number starts with +, replace the + by 00
			if (terminalNumber.indexOf('+')==0) terminalNumber="00"+terminalNumber.substring(1);
			modemWriter.write(terminalNumber+"\n");
			modemWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void hangup() {
		try {
			modemWriter.write("+++");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** Sends the message to the operator using the operator protocol.
	 @todo handle timout if we don't get hte blocking flow we were expecting. Needs better exception tracking mechanism that needs to be rolles into the whole of PWP
	 */
	public boolean sendmessage() {
		// Each sequence child names another child of operator. That child's us and them packets
		// are processed in document order.
		XmlObject sequence=operator.getChild("sequence");
		Enumeration e=sequence.getChildrenEnumeration();
		while(e.hasMoreElements()) {
			Object seqTag=e.nextElement();
			if (seqTag instanceof XmlObject) {
				// get the sequence details
				seqTag=operator.getChild(((XmlObject) seqTag).getTag());
				Enumeration packetTags=((XmlObject) seqTag).getChildrenEnumeration();
				while(packetTags.hasMoreElements()) {
					try {
						seqTag=packetTags.nextElement();
						if (seqTag instanceof XmlObject ) {
							XmlObject packet = ((XmlObject) seqTag);
							// Text is written as-is; cr becomes a newline; numbertosendto and
							// messagetosend insert the message's to and text; other tags are
							// ignored. The writer is flushed after every item.
							if (packet.getTag().equalsIgnoreCase("us")) {
								// flows to operator
								Enumeration flow=packet.getChildrenEnumeration();
								while(flow.hasMoreElements()) {
									seqTag=flow.nextElement();
									if (seqTag instanceof String) {
										modemWriter.write(seqTag.toString());
									} else if (seqTag instanceof XmlObject) {
										XmlObject dataTag=(XmlObject) seqTag;
										if (dataTag.getTag().equalsIgnoreCase("cr")) {
											modemWriter.write("\n");// todo detmine the type of line termination required
										} else if (dataTag.getTag().equalsIgnoreCase("numbertosendto")) {
											modemWriter.write(message.getChildText("to"));
										} else if (dataTag.getTag().equalsIgnoreCase("messagetosend")) {
											modemWriter.write(message.getChildText("text"));
										}

									}
									modemWriter.flush();
								}
							} else if (packet.getTag().equalsIgnoreCase("them")) {
								// char data from the operater
								Enumeration flow=packet.getChildrenEnumeration();
								while(flow.hasMoreElements()) {
									seqTag=flow.nextElement();
									if (seqTag instanceof String) {
										// Reads up to the expected text's length into a throwaway
										// buffer. The reply is consumed, never compared.
										modemReader.read(seqTag.toString().toCharArray());
									} else if (seqTag instanceof XmlObject) {
										XmlObject dataTag=(XmlObject) seqTag;
										if (dataTag.getTag().equalsIgnoreCase("cr")) {
											modemReader.read();
										}
									}
								}
							}
						}
					} catch (IOException exception) {
						// A failure affects only this packet; the loop goes on, and sendmessage
						// returns true regardless.
						exception.printStackTrace();
					}
				}
			}
		}
		return(true);
	}
}
