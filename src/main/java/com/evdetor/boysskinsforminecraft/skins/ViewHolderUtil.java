/*
 * Looks up a child view by id once and keeps it in a SparseArray stored as the container's tag, so
 * later lookups on a recycled tile skip findViewById.
 */
package com.evdetor.boysskinsforminecraft.skins;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a view in its tag.
 */
public class ViewHolderUtil {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View container, int id){
        SparseArray<View> tagHolder = (SparseArray<View>)container.getTag();
        if(tagHolder == null){
                tagHolder = new SparseArray<View>();
                container.setTag(tagHolder);
        }
        View childView = tagHolder.get(id);
        if(childView == null){
            childView = container.findViewById(id);
            // A null result is stored as well, so a missing id is searched again on the next call.
            tagHolder.put(id, childView);
        }
        return (T) childView;
    }
}
