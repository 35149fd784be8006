package com.bradano.command2;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Implements PacketListener to process all XMPP packets received
 *
 */
final class ReceiverListener implements PacketListener {

	/**
	 * Instance of the receiver using this listener
	 */
	private XmppReceiver receiver = null;
	
	/**
	 * Constructor
	 * @param r is the XMPP receiver for which this instance listens to messages
	 */
	ReceiverListener(XmppReceiver r) {
		receiver = r;
	}
	
	/*
	 * On non-null packet determines what class it is, and calls it in turn
	 */
	@Override 
	public final void processPacket(Packet packet) {
		if (packet == null)
			return;
		
		// To getting the messages for processing, we have to accept chat and normal types
		if (packet instanceof Message) {
			Message message = (Message) packet;
			if (message.getType() == Message.Type.chat || message.getType() == Message.Type.normal) {
				receiver.handleMessage(message);
			} else {
				XmppReceiver.log.warn("XMPPRX got an unusable message of type: "+message.getType().toString());
			}
		}
	}
}
