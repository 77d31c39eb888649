/*
 * Runnable that closes the drawer of the HomeActivity it holds, so the close can be posted to run
 * later.
 */
package messenger.x.chat.bot.messenger;

public class CloseDrawerTask implements Runnable {

    public final HomeActivity homeActivity;

    public CloseDrawerTask(HomeActivity activity) {
        this.homeActivity = activity;
    }

    @Override
    public void run() {
        homeActivity.drawerLayout.close();
    }
}
