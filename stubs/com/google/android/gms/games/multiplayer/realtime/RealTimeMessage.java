/*
 * Stand-in for a Play Games real-time message: the sender's participant id and the bytes sent.
 */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {

    final String senderParticipantId;
    final byte[] messageData;

    public RealTimeMessage(String senderParticipantId, byte[] messageData) {
        this.senderParticipantId = senderParticipantId;
        this.messageData = messageData;
    }

    public String getSenderParticipantId() {
        return senderParticipantId;
    }

    public byte[] getMessageData() {
        return messageData;
    }
}
