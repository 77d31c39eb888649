package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Faq;

import java.util.ArrayList;
import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<Faq> faqItems;
    private static final String TAG = "FaqAdapter";

    public FaqAdapter(Context context) {
        this.context = context;
        faqItems = new ArrayList<>();
    }

    public void addAll(List<Faq> faqs) {
        for (Faq faq : faqs) {
            addFaq(faq);
        }
    }

    public void addFaq(Faq faq) {
        faqItems.add(faq);
        notifyItemInserted(faqItems.size() - 1);
    }

    public void clear() {
        int size = this.faqItems.size();
        faqItems.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Faq faq = faqItems.get(position);
        FaqListViewHolder faqListViewHolder = (FaqListViewHolder) holder;
        faqListViewHolder.title.setText(faq.getQuestion());
        faqListViewHolder.content.setText(faq.getAnswer());
        boolean isExpanded = faq.isExpanded();
        if (isExpanded) {
            faqListViewHolder.icon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_keyboard_arrow_up_black_24dp));
        } else {
            faqListViewHolder.icon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_keyboard_arrow_down_black_24dp));
        }
        faqListViewHolder.expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq, parent, false);
        return new FaqListViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return faqItems == null ? 0 : faqItems.size();
    }

    public void setFaqList(List<Faq> faqItems) {
        this.faqItems = faqItems;
    }


    public class FaqListViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView content;
        private final LinearLayout expandableLayout;
        private final ImageView icon;

        private final ConstraintLayout clFaq;

        public FaqListViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvFaqTitle);
            content = itemView.findViewById(R.id.tvFaqContent);
            expandableLayout = itemView.findViewById(R.id.llExpandableView);
            icon = itemView.findViewById(R.id.ivIcon);
            clFaq = itemView.findViewById(R.id.clFaq);

            clFaq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Faq faqItem = faqItems.get(getAdapterPosition());
                    faqItem.setExpanded(!faqItem.isExpanded());
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }
}
