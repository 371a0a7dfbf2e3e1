/*
 * Keeps the tag list behind a position filter dialog. init loads user and default tags from the
 * DAO. The getters turn that list into parallel arrays of labels and checked flags, and
 * setItemValue and reset change the selection by index. hasSelected records whether any tag is
 * selected, and getSelectedTags relies on it.
 */
package com.sf.sp.utils;

import android.util.Log;

import com.sf.sp.dao.PositionDbDao;
import com.sf.sp.entities.SortBy;
import com.sf.sp.entities.Tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PositionFilterHelper {
    private final String TAG=getClass().getSimpleName();
    public List<Tag> tags;
    public boolean hasSelected=false;
    /**
     * When filterSettingsChanged is true and an earlier list exists, selected flags are copied
     * onto equal tags in the fresh list, so selections survive a reload; otherwise the new list
     * keeps whatever flags the DAO returned.
     */
    public void init(PositionDbDao dao, boolean filterSettingsChanged){
        Log.d(TAG,"Initing");
        // User tags come first, then default tags; this order fixes the indexes used by the array
        // getters and setItemValue.
        List<Tag> tagsTemp=dao.getUserTags();
        tagsTemp.addAll(dao.getDefaultTags());
        if(filterSettingsChanged){
            Log.d(TAG,"Refreshing filter");
            if(tags!=null){
                for(Tag tag:tags){

                    for(Tag tagTmp: tagsTemp){
                        if(tag.equals(tagTmp)){
                            if(tag.selected){
                                Log.d(TAG,"Found selected tag:"+tag);
                                tagTmp.selected=tag.selected;
                                hasSelected=true;
                            }
                        }
                    }
                }
            }
        }
        tags=tagsTemp;
    }
    public PositionFilterHelper(){
        Log.d(TAG, "Instantiating");
    }
    public CharSequence[] getFilterItems() {
        CharSequence filter_items_temp[]=new CharSequence[tags.size()];
        for(int i=0;i<filter_items_temp.length;i++){
            Tag tag = tags.get(i);
            filter_items_temp[i]=tag.presentation;
        }
        return filter_items_temp;
    }

    public boolean[] getSelectedFilterItems() {
        boolean[] checkedItems=new boolean[tags.size()];
        for(int i=0;i<checkedItems.length;i++){
            checkedItems[i]=tags.get(i).selected;
        }
        return checkedItems;
    }
    public CharSequence[] getSortByItems(){
        return SortBy.getTitles();
    }
    public void reset(){
        for(Tag tag: tags){
            tag.selected=false;
        }
        hasSelected=false;
    }
    public void setItemValue(int position, boolean value) {
        tags.get(position).selected=value;
        // The flag is recomputed over the whole list, so clearing the last selected tag turns it
        // off.
        hasSelected=false;
        for(Tag tag: tags){
            if(tag.selected){
                hasSelected=true;
            }
        }
    }

    public List<Tag> getSelectedTags() {
        final List<Tag> selectedTags;
        // Returns null rather than an empty list when nothing is selected.
        if(!hasSelected){
            selectedTags=null;
        }else{
            selectedTags = new ArrayList<>();
            Iterator<Tag> iterator=tags.iterator();
            while(iterator.hasNext()){
                Tag tag = iterator.next();
                if(tag.selected){
                    selectedTags.add(tag);
                }
            }
        }
        return selectedTags;
    }
}
