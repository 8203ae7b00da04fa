/*
 * Sends one serialized PacketMessage per SEND_FILE intent to the host and port in its extras,
 * waiting at most 10 seconds for the connection. The first failure cancels game timers, keeps the
 * message in pendingMessage and toggles the connect button; sendFailed stays set, so later
 * failures leave that state alone.
 */
package app.ixteria.com.android.wifidirect;

import android.app.IntentService;
import android.content.Intent;

import app.ixteria.com.objects.PacketMessage;

import game.MultiplayerGameScreen2;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SendIntentService extends IntentService {

    public static PacketMessage pendingMessage;
    public static boolean sendFailed;

    public SendIntentService() {
        super("SendIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String intentAction = intent.getAction();

        if ( ! intentAction.equals("com.ixteria.game.android.SEND_FILE")) return;

        String host = intent.getExtras().getString("host");
        Socket socket = new Socket();
        int port = intent.getExtras().getInt("port");
        PacketMessage message = (PacketMessage) intent.getSerializableExtra("message");

        try {
            // Binding to null picks any free local port and address before connecting.
            socket.bind(null);
            socket.connect( new InetSocketAddress(host, port), 10000);
            ObjectOutputStream outputStream = new ObjectOutputStream(socket.getOutputStream());
            outputStream.writeObject(message);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ex) {
            if (!sendFailed) {
                sendFailed = true;
                MultiplayerGameScreen2.cancelTimers();
                pendingMessage = message;
                MultiplayerGameScreen2.toggleConnectButton();
            }
        } finally {
            // Closing the object stream already closes the socket on success; this covers the
            // failure paths.
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
