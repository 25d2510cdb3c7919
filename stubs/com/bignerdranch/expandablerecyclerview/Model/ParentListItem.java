// Stand-in for bignerdranch expandable-recycler-view's ParentListItem (the library is not served on Maven Central).
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/**
 * A parent row of an ExpandableRecyclerAdapter and the child items shown under it.
 */
public interface ParentListItem {

    List<?> getChildItemList();

    boolean isInitiallyExpanded();
}
