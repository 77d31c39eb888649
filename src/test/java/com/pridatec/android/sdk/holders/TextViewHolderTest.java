package com.pridatec.android.sdk.holders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J18 text message buttons: a choice whose options repeat a title sends the option that was
 * shown at the picked row (M42), and a postback button sends its payload.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewHolderTest {

    private AppCompatActivity activity;
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Pridatec.getSharedPreferences(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("send.message"));
    }

    private ViewGroup bind(Button... buttons) {
        FrameLayout parent = new FrameLayout(activity);
        View row = LayoutInflater.from(activity).inflate(R.layout.chat_incoming_text_message, parent, false);
        TextViewHolder holder = new TextViewHolder(row);
        Message message = new Message("m1");
        message.setAuthor(new Author("bot-token"));
        message.setText("Pick a colour");
        message.setCreatedAt(new Date());
        message.setButtons(Arrays.asList(buttons));
        holder.onBind(message);
        return holder.textButtonView;
    }

    private static Option option(String title, String payload) {
        Option option = new Option();
        option.setTitle(title);
        option.setPayload(payload);
        return option;
    }

    private static Button button(String title, String type, String payload) {
        Button button = new Button();
        button.setTitle(title);
        button.setType(type);
        button.setPayload(payload);
        return button;
    }

    @Test
    public void choiceWithRepeatedTitlesSendsTheOptionShownAtThePickedRow() {
        Button choice = button("Colour", "choice", "color_");
        choice.setOptions(Arrays.asList(option("Red", "red"), option("Red", "crimson"), option("Blue", "blue")));
        ViewGroup buttons = bind(choice);

        buttons.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        assertEquals("Blue", sent.get(0).getStringExtra("text"));
        assertEquals("color_blue", sent.get(0).getStringExtra("payload"));
    }

    @Test
    public void postbackButtonSendsItsPayload() {
        ViewGroup buttons = bind(button("Say hello", "postback", "HELLO"));

        buttons.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        assertEquals("HELLO", sent.get(0).getStringExtra("payload"));
        assertEquals("Say hello", sent.get(0).getStringExtra("text"));
    }
}
