/*
 * Plays a fixed remote audio clip with one play/pause button and a seek bar, all through the
 * static PlayAudioManager. A tap either pauses the current playback or starts a fresh stream.
 * Starting also spawns a thread that copies the player position into the bar once a second while
 * playback runs. Dragging the bar seeks and resumes only when paused, and destroying either the
 * view or the fragment stops playback.
 */
package com.pridatec.android.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.PlayAudioManager;

public class AudioSample extends Fragment implements Runnable{

    private SeekBar seekBar;
    private FloatingActionButton fab;
    /**
     * Set only during a single playSong call, to keep the pause branch from falling into the start
     * branch; it is reset to false before the call returns normally.
     */
    private boolean wasPlaying = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_custom_incoming_audio, container,false);

        fab = view.findViewById(R.id.button);
        seekBar = view.findViewById(R.id.seekbar);
        return view;
    }

    @Override
    public void onDestroy() {
        // Stopping in both onDestroyView and onDestroy covers the case where only the view is torn
        // down.
        PlayAudioManager.stopIfPlaying();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        PlayAudioManager.stopIfPlaying();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                playSong();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Reaching the end while nothing plays releases the player and resets the button
                // and bar. The setProgress(0) call re-enters this listener with 0, which is below
                // the end, so it does not loop.
                if (progress>0 && progress>=seekBar.getMax() && !PlayAudioManager.isPlaying())
                {
                    PlayAudioManager.killMediaPlayer();
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_media_play));
                    seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag while playing changes nothing; while paused, it seeks to the dropped
                // position, in the same units as getDuration, and resumes.
                if (!PlayAudioManager.isPlaying()){
                    PlayAudioManager.seekTo(seekBar.getProgress());
                    PlayAudioManager.resumePlay();

                }
            }
        });
    }

    public void playSong()
    {
        try
        {
            if (PlayAudioManager.isPlaying()) {
                PlayAudioManager.pauseIfPlaying();
                wasPlaying = true;
                fab.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_media_play));
            }

            // For example, a tap while playing pauses and sets wasPlaying, so this block is
            // skipped, while a tap when not playing starts a new stream.
            if (!wasPlaying)
            {

                fab.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_stop_black_24dp));
                PlayAudioManager.playAudio(getContext(), "https://www.learningcontainer.com/wp-content/uploads/2020/02/Kalimba.mp3");
                // The bar's maximum equals the clip duration, so progress values map directly onto
                // player positions.
                seekBar.setMax(PlayAudioManager.getDuration());
                // Each start launches a new polling thread that uses this fragment's run method.
                new Thread(this).start();
            }

            wasPlaying=false;
        }
        catch (Exception e) {
            e.printStackTrace();
            fab.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_media_play));
            Toast.makeText(getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void run() {

        int currentPosition= PlayAudioManager.getCurrentPosition();
        int total = PlayAudioManager.getDuration();

        // Polling ends once playback stops or the position reaches the duration read at the start;
        // an interrupted sleep ends the thread at once.
        while (PlayAudioManager.isPlaying() && currentPosition<total) {
            try {
                Thread.sleep(1000);
                currentPosition= PlayAudioManager.getCurrentPosition();

            } catch (Exception e) {
                return;
            }

            seekBar.setProgress(currentPosition);

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
