/*
 * Holds the tags shown in a tag picker, with their selected flags exposed as label and checked
 * arrays indexed like the list. init must run first, since it sets the list and marks each tag
 * that equals one in selectedTags.
 */
package com.sf.sp.utils;

import com.sf.sp.entities.Tag;

import java.util.List;

public class PositionTagSelectionHelper {
	public List<Tag> tags;
	
	public void init(List<Tag> tagsToDisplay, List<Tag> selectedTags) {
		tags=tagsToDisplay;
		for(Tag selectedTag:selectedTags){
			for(Tag tagIn: tags){
				if(tagIn.equals(selectedTag)){
					tagIn.selected=true;
				}
			}
		}
	}
	public CharSequence[] getTagNames() {
		CharSequence filter_items_temp[]=new CharSequence[tags.size()];
		for(int i=0;i<filter_items_temp.length;i++){
			Tag tag = tags.get(i);
			filter_items_temp[i]=tag.presentation;
		}
		return filter_items_temp;
	}
	
	public boolean[] getSelectedTags() {
		boolean[] checkedItems=new boolean[tags.size()];
		for(int i=0;i<checkedItems.length;i++){
			checkedItems[i]=tags.get(i).selected;
		}
		return checkedItems;
	}
	/**
	 * Maps a dialog item index back to that tag's id.
	 */
	public int getTagId(int itemSelectedCode){
		return tags.get(itemSelectedCode).id;
		
	}
	public void reset(){
        for(Tag tag: tags){
            tag.selected=false;
        }
    }
    public void setItemValue(int position, boolean value) {
        tags.get(position).selected=value;
    }
}
