/*
 * Full-screen image viewer that adds a Download action and an up button to the toolbar. Tapping
 * Download takes the first URL from the intent's URI_LIST_DATA list and passes it, with a
 * time-based file name, to DownloadImageWorker on a background executor. The home button goes
 * back.
 */
package com.pridatec.android.sdk.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.github.tntkhang.fullscreenimageview.library.FullScreenImageViewActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.DateUtilUTC;
import com.pridatec.android.sdk.workers.DownloadImageWorker;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomFullScreenImageViewActivity extends FullScreenImageViewActivity {
    /**
     * Item id shared by onPrepareOptionsMenu, which adds the Download item, and
     * onOptionsItemSelected, which matches it.
     */
    private final int MENU_DOWNLOAD = 1000;

    private void downloadImage(String imageUrl) {
        // A null or empty URL does nothing, so no executor is created.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The file name is IMAGE followed by the current time as formatted by DateUtilUTC.
            String fileName = "IMAGE" + DateUtilUTC.getTimeAsFileName();
            // The download runs on its own single-thread executor, off the UI thread. Each tap
            // creates a new executor, whose thread ends once the download is done.
            executor.execute(new DownloadImageWorker(this, imageUrl, fileName));
            executor.shutdown();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DOWNLOAD) {
            if (getIntent().getExtras() != null) {
                // Only the first entry of the list is downloaded, even when several images were
                // passed.
                ArrayList<String> uriList = (ArrayList<String>) getIntent().getSerializableExtra("URI_LIST_DATA");
                downloadImage(uriList.get(0));
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first so that each prepare pass leaves exactly one Download item
        // rather than adding another.
        menu.clear();
        menu.add(Menu.NONE, MENU_DOWNLOAD, 0, "Download").setIcon(R.drawable.icon_download)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }
}
