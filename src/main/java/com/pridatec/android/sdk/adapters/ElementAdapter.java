package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Element;

import java.util.ArrayList;
import java.util.List;

public class ElementAdapter extends RecyclerView.Adapter<ElementAdapter.ElementViewHolder> {

    private List<Element> elements = new ArrayList<>();

    private LayoutInflater inflater;

    public RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

    public ElementAdapter(Context context, List<Element> elements) {
        this.inflater = LayoutInflater.from(context);
        this.elements = elements;
    }

    public ElementAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_custom_incoming_element_card, parent, false);
        return new ElementViewHolder(view);
    }

    public void setData(List<Element> data) {
        this.elements = data;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ElementViewHolder holder, int position) {
        Element current = elements.get(position);
        holder.title.setText(current.getTitle());
        holder.subTitle.setText(current.getSubtitle());
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    public class ElementViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subTitle;

        public ElementViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.cardTitle);
            subTitle = itemView.findViewById(R.id.cardSubTitle);

        }
    }

}
