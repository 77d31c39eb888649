/*
 * Shows a list of FAQs read from a JSON file in the app's assets. onCreate takes the file name
 * from the FaqFileDataKey argument, and onCreateView finds the RecyclerView. onViewCreated then
 * parses the file with Gson into Faq objects, sets up the vertical list with a divider and hands
 * the items to FaqAdapter.
 */
package com.pridatec.android.sdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.FaqAdapter;
import com.pridatec.android.sdk.models.Faq;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class FaqListFragment extends Fragment {

    private static final String FAQ_FILE_DATA_KEY = "FaqFileDataKey";
    private RecyclerView rvFaqs;
    private FaqAdapter adapter;
    /**
     * Stays empty unless a non-empty name comes in the arguments. Opening an empty asset name
     * fails, which ends in the exception thrown from onViewCreated.
     */
    private String faqFileName = "";
    private ArrayList<Faq> faqsList;

    /**
     * Any failure is rethrown as FileNotFoundException. A missing file is one case:
     * getJsonFromAssets returns null, Gson returns null for null input, and addAll then throws.
     * Malformed JSON is another.
     */
    private void initData(String fileName) throws FileNotFoundException {
        try {
            faqsList = new ArrayList<>();
            String jsonFileString = getJsonFromAssets(requireContext(), fileName);

            Gson gson = new Gson();
            Type listUserType = new TypeToken<List<Faq>>() { }.getType();

            List<Faq> faqs = gson.fromJson(jsonFileString, listUserType);
            faqsList.addAll(faqs);
        } catch (Exception e) {
            throw new FileNotFoundException("File named: " + fileName +" does not exist in your assets folder");
        }
    }

    private void initRecyclerView() {
       adapter = new FaqAdapter(requireContext());
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL,
                false);
        rvFaqs.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecor = new DividerItemDecoration(rvFaqs.getContext(), linearLayoutManager.getOrientation());
        itemDecor.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.line_divider));
        rvFaqs.addItemDecoration(itemDecor);
        rvFaqs.setAdapter(adapter);
    }

    /**
     * Reads the whole asset as UTF-8 in a single read sized by available(). Returns null when the
     * asset cannot be opened or read.
     */
    public String getJsonFromAssets(Context context, String fileName) {
        String jsonString;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jsonString;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String fileName =  getArguments().getString(FAQ_FILE_DATA_KEY);
            if (fileName != null && !fileName.isEmpty()) faqFileName = fileName;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_faq_list, container, false);
        rvFaqs = view.findViewById(R.id.rvFaqList);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            initData(faqFileName);
        } catch (FileNotFoundException e) {
            // A failed load is rethrown unchecked, so the fragment fails rather than showing an
            // empty list.
            throw new RuntimeException(e);
        }
        initRecyclerView();
        // Runs only after initData has succeeded and the adapter is attached to the list.
        adapter.addAll(faqsList);
    }
}
