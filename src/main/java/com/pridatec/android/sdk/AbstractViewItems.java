/*
 * Holds a set of item strings, which drops duplicates, and a list of suggestions; reset swaps both
 * for new empty collections rather than clearing them.
 */
package com.pridatec.android.sdk;

import com.pridatec.android.sdk.models.AbstractViewSuggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AbstractViewItems {
    public HashSet<String> items = new HashSet<>();
    public List<AbstractViewSuggestion> suggestions = new ArrayList<>();

    public void reset() {
        this.suggestions = new ArrayList<>();
        this.items = new HashSet<>();
    }
}
