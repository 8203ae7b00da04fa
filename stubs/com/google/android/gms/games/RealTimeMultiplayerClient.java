/*
 * Stand-in for Play Games' real-time multiplayer client: no server here, so the clients of this
 * process that joined share one room, and a reliable message goes straight to the recipient's
 * listener.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RealTimeMultiplayerClient {

    static final LinkedHashMap<String, OnRealTimeMessageReceivedListener> room = new LinkedHashMap<>();

    String participantId;

    public void join(String participantId, OnRealTimeMessageReceivedListener listener) {
        this.participantId = participantId;
        synchronized (room) {
            room.put(participantId, listener);
        }
    }

    public void leave() {
        synchronized (room) {
            room.remove(participantId);
        }
    }

    public List<String> getParticipantIds() {
        synchronized (room) {
            return new ArrayList<>(room.keySet());
        }
    }

    public void sendReliableMessage(byte[] messageData, String recipientParticipantId) {
        OnRealTimeMessageReceivedListener listener;
        synchronized (room) {
            listener = room.get(recipientParticipantId);
        }
        // The listener runs here on the sender's thread; Play Games delivers asynchronously.
        if (listener != null)
            listener.onRealTimeMessageReceived(new RealTimeMessage(participantId, messageData));
    }
}
