// Stand-in for ExpansionPanel's com.github.florent37.expansionpanel.viewgroup.ExpansionLayoutCollection
// (com.github.florent37:expansionpanel is not served).
package com.github.florent37.expansionpanel.viewgroup;

import com.github.florent37.expansionpanel.ExpansionLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups ExpansionLayouts so that, by default, opening one collapses the others.
 */
public class ExpansionLayoutCollection {

    private final List<ExpansionLayout> expansions = new ArrayList<>();
    private boolean openOnlyOne = true;

    private final ExpansionLayout.Listener listener = new ExpansionLayout.Listener() {
        @Override
        public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
            if (expanded && openOnlyOne) {
                for (ExpansionLayout other : expansions) {
                    if (other != expansionLayout) {
                        other.collapse(true);
                    }
                }
            }
        }
    };

    public ExpansionLayoutCollection add(ExpansionLayout expansion) {
        if (expansion != null && !expansions.contains(expansion)) {
            expansions.add(expansion);
            expansion.addListener(listener);
        }
        return this;
    }

    public ExpansionLayoutCollection addAll(Collection<ExpansionLayout> expansions) {
        for (ExpansionLayout expansion : expansions) {
            add(expansion);
        }
        return this;
    }

    public ExpansionLayoutCollection remove(ExpansionLayout expansion) {
        if (expansion != null && expansions.remove(expansion)) {
            expansion.removeListener(listener);
        }
        return this;
    }

    public ExpansionLayoutCollection openOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
        return this;
    }
}
