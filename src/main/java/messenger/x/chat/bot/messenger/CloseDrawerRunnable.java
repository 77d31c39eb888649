/*
 * Closes the activity's navigation drawer when run; handleNavigationItem posts it so the drawer
 * closes after the click is handled.
 */
package messenger.x.chat.bot.messenger;

public class CloseDrawerRunnable
implements Runnable {
public final MyBotsActivity activity;

public CloseDrawerRunnable(MyBotsActivity activity) {
this.activity = activity;
}

@Override
public void run() {
this.activity.drawerLayout.close();
}
}
