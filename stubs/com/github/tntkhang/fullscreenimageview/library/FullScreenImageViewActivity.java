// Stand-in for com.github.tntkhang.fullscreenimageview.library.FullScreenImageViewActivity
// (com.github.tntkhang:full-screen-image-view-library is not served).
package com.github.tntkhang.fullscreenimageview.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the images of the "URI_LIST_DATA" extra (a list of url/uri strings) full screen, one per
 * page, starting at "IMAGE_FULL_SCREEN_CURRENT_POS"; the title shows "position/count".
 * Subclasses may read the list through {@link #uriList} and the page through {@link #currentPosition}.
 */
public class FullScreenImageViewActivity extends AppCompatActivity {

    public static final String URI_LIST_DATA = "URI_LIST_DATA";
    public static final String IMAGE_FULL_SCREEN_CURRENT_POS = "IMAGE_FULL_SCREEN_CURRENT_POS";

    protected List<String> uriList = new ArrayList<>();
    protected int currentPosition;
    protected ViewPager2 viewPager;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Object list = getIntent().getSerializableExtra(URI_LIST_DATA);
        if (list instanceof List) {
            for (Object uri : (List<Object>) list) {
                if (uri != null) {
                    uriList.add(uri.toString());
                }
            }
        }
        currentPosition = getIntent().getIntExtra(IMAGE_FULL_SCREEN_CURRENT_POS, 0);
        if (currentPosition < 0 || currentPosition >= uriList.size()) {
            currentPosition = 0;
        }

        viewPager = new ViewPager2(this);
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new ImageAdapter());
        setContentView(viewPager, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.setCurrentItem(currentPosition, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateTitle();
            }
        });
        updateTitle();
    }

    private void updateTitle() {
        setTitle(uriList.isEmpty() ? "" : (currentPosition + 1) + "/" + uriList.size());
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Glide.with(FullScreenImageViewActivity.this).load(uriList.get(position)).into((ImageView) holder.itemView);
        }

        @Override
        public int getItemCount() {
            return uriList.size();
        }
    }
}
