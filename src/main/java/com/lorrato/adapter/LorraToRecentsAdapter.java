/*
 * Adapter that turns each recent broadcast into a list row showing its date and title. A view
 * passed in is reused only if it already carries a holder tag; otherwise a new row is inflated and
 * its two text views are looked up.
 */
package com.lorrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrato.R;
import com.lorrato.model.BTVRecent;
import com.quavilio.commons.util.DateFormatUtils;

public class LorraToRecentsAdapter extends ArrayAdapter<BTVRecent> {

	public LorraToRecentsAdapter(Context context) {
		super(context, R.layout.recent_item_view);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Create the view holder
    	RecentCellView cellViewHolder;
		// A row is inflated when there is no view to reuse, or when the view has no holder tag.
		if (convertView == null || convertView.getTag() == null) {
			
			// Inflate the view
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.recent_item_view, null);
			
			// Create the view holder
			cellViewHolder = new RecentCellView();
			cellViewHolder.date = (TextView)convertView.findViewById(R.id.recent_date);
			cellViewHolder.title = (TextView)convertView.findViewById(R.id.recent_title);
			
		}
		else {
			cellViewHolder = (RecentCellView)convertView.getTag();
		}
		
		// Get the data
    	BTVRecent recentItem = getItem(position);
    	
    	// Update date
    	if (cellViewHolder.date != null && recentItem.getDate() != null) {
    		// The pattern gives a two-digit day and month and a four-digit year, separated by
    		// dots.
    		cellViewHolder.date.setText(DateFormatUtils.dateToString(recentItem.getDate(), "dd.MM.yyyy"));
    	}
    	
    	// UpdateTitle
    	if (cellViewHolder.title != null && recentItem.getTitle() != null) {
    		cellViewHolder.title.setText(recentItem.getTitle());
    	}
    	
    	return convertView;
    	
    }

    // Simple object to store the views on each cell
    private static class RecentCellView {
    	
    	public TextView date;
    	public TextView title;
    	
    }
    
}
