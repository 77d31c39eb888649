package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Credits;

import java.util.List;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<Credits> credits;
    private CreditsAdapter.CreditsListener mListener;

    public CreditsAdapter(Context context, List<Credits> credits, CreditsListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.credits = credits;
        this.mListener = listener;
    }

    @Override
    public CreditsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bottom_sheet_recyclerview, parent, false);
        return new CreditsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CreditsAdapter.ViewHolder holder, int position) {
        Credits item = credits.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return  credits.size();
    }

    public void insertNewCredit(Credits credit) {
        credits.add(credit);
        notifyItemInserted(this.credits.size() -1);
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView subTitle;
        public MaterialButton buy;
        public Credits item;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            title = itemView.findViewById(R.id.title);
            subTitle = itemView.findViewById(R.id.subtitle);
            buy = itemView.findViewById(R.id.buy);
            buy.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }

        public void setData(Credits item) {
                this.item = item;

                String credits = (int)item.getValue() + " Credits";
                String overview =  item.getOverview();

                this.title.setText(credits);
                this.subTitle.setText(overview);

                this.buy.setTag(item.getDenomination() + ":" + item.getCurrency());
        }
    }

    public interface CreditsListener {
        void onItemClick(Credits item);
    }
}
