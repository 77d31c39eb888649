package messenger.x.chat.bot.messenger;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;

import messenger.x.chat.bot.messenger.release.R;

import org.dizitart.no2.util.StringUtils;

/**
 * Rows of the toolbar search suggestions: name (suggest_text_1), description (suggest_text_2)
 * and the bot image loaded from the http URL in suggest_icon_1, which SearchView's own adapter
 * cannot load.
 */
public class SearchAdapter extends CursorAdapter {

    public SearchAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = view.findViewById(R.id.suggestion_title);
        TextView subtitle = view.findViewById(R.id.suggestion_subtitle);
        ImageView icon = view.findViewById(R.id.suggestion_icon);

        title.setText(column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
        subtitle.setText(column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2));

        String iconUrl = column(cursor, SearchManager.SUGGEST_COLUMN_ICON_1);
        if (StringUtils.isNullOrEmpty(iconUrl)) {
            icon.setImageResource(R.mipmap.ic_launcher);
        } else {
            Glide.with(icon).load(iconUrl).error(R.mipmap.ic_launcher).circleCrop().into(icon);
        }
    }

    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }
}
