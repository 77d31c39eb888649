package com.pridatec.android.sdk.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pridatec.android.sdk.helpers.LogUtils;

import java.util.ArrayList;

/**
 * Bound service that speaks through a Messenger. Clients register their replyTo Messenger and
 * receive every MSG_SET_VALUE update.
 */
public class MessengerService extends Service {
  private static final String TAG = "MessengerService";

  /** Keeps track of all current registered clients. */
  public ArrayList<Messenger> mClients = new ArrayList<>();

  /** Holds last value set by a client. */
  public int mValue = 0;

  /** Command to the service to register a client, receiving callbacks from the service. The
   * Message's replyTo field must be a Messenger of the client where callbacks should be sent.  */
  public static final int MSG_REGISTER_CLIENT = 1;

  /** Command to the service to unregister a client, or stop receiving callbacks from the service.
   * The Message's replyTo field must be a Messenger of the client as previously given with  MSG_REGISTER_CLIENT.  */
  public static final int MSG_UNREGISTER_CLIENT = 2;

  /** Command to service to set a new value.   * This can be sent to the service to supply a new value, and will be sent by the service to any registered clients with the new value.  */
  public static final int MSG_SET_VALUE = 3;

  /** Target we publish for clients to send messages to IncomingHandler. */
  public final Messenger mMessenger = new Messenger(new IncomingHandler());

  /** Notification manager obtained when the service is created. */
  public NotificationManager mNM;

  /**
   * Handler of incoming messages from clients.
   */
  public class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {

      LogUtils.d(TAG, "message received: " + msg.toString());

      switch (msg.what) {
        case MSG_REGISTER_CLIENT:
          // Registering the same Messenger twice adds it twice, so it then receives each value
          // twice. One unregister removes only one entry.
          mClients.add(msg.replyTo);
          break;
        case MSG_UNREGISTER_CLIENT:
          mClients.remove(msg.replyTo);
          break;
        case MSG_SET_VALUE:
          // arg1 becomes the stored value and is sent to every registered client, including the
          // sender if it registered.
          mValue = msg.arg1;
          for (int i=mClients.size()-1; i>=0; i--) {
            try {
              mClients.get(i).send(Message.obtain(null, MSG_SET_VALUE, mValue, 0));
            } catch (RemoteException e) {
              // The client is dead.  Remove it from the list;
              // we are going through the list from back to front so this is safe to do inside the loop.
              mClients.remove(i);
            }
          }
          break;
        default:
          // Codes other than these three go to Handler's default handling.
          super.handleMessage(msg);
      }
    }
  }

  /**
   * When binding to the service, we return an interface to our messenger  for sending messages to the service.  */
  @Override
  public IBinder onBind(Intent intent) {
    // Every bind returns the same Messenger, so all clients share one handler and one client list.
    return mMessenger.getBinder();
  }

  @Override
  public void onCreate() {
    LogUtils.d(TAG, "starting messenger service");
    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
  }

  @Override
  public void onDestroy() {
  }

}
