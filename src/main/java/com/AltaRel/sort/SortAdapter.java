/*
 * Adapts a list of SortModel entries into rows that show name and artist. The first row of each
 * run sharing a leading sort-letter character shows that letter and a divider. Sections are
 * identified by that character's code. Headers therefore mark groups only when the list is already
 * ordered by sort letter. One selected position is drawn in a different text colour.
 */
package com.AltaRel.sort;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.AltaRel.application.R;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	/**
	 * Held by reference, so later edits to the caller's list appear after notifyDataSetChanged.
	 */
	private List<SortModel> list = null;
	private int selectedPosition = -1;

	public SortAdapter(Context context, List<SortModel> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Redraws only when the selection actually changes; -1 selects nothing.
	 */
	public void setSelectedPosition(int newPosition) {
		if (selectedPosition != newPosition) {
			selectedPosition = newPosition;
			notifyDataSetChanged();
		}
	}

	public SortModel getModel(int position) {
		return list.get(position);
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return getModel(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder viewHolder;
		final SortModel model = list.get(position);
		// Rows are inflated once and their subviews cached in a ViewHolder tag. Because recycled
		// rows keep old state, every branch below sets both visibility and colour.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.third_music_player_list_item, null);
			viewHolder.nameView = (TextView) view.findViewById(R.id.music_name);
			viewHolder.artistView = (TextView) view.findViewById(R.id.music_artist);
			viewHolder.letterView = (TextView) view.findViewById(R.id.music_name_letter);
			viewHolder.dividerView = (TextView) view.findViewById(R.id.music_name_letter_dividing_line);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);
		// 如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			// With sort letters A, A, B: position 1 has section 65, whose first position is 0, so
			// its header hides. Position 2 has section 66, whose first position is 2, so its
			// header shows.
			viewHolder.letterView.setVisibility(View.VISIBLE);
			viewHolder.letterView.setText(model.getSortLetter());
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.letterView.setVisibility(View.GONE);
			viewHolder.dividerView.setVisibility(View.GONE);
		}

		if (position == selectedPosition) {
			viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.music_item_text_color_selected));
			viewHolder.artistView.setTextColor(context.getResources().getColor(R.color.music_item_text_color_selected));
		} else {
			viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.music_item_text_color_default));
			viewHolder.artistView.setTextColor(context.getResources().getColor(R.color.music_item_text_color_default));
		}
		viewHolder.nameView.setText(this.list.get(position).getName());
		viewHolder.artistView.setText(this.list.get(position).getArtist());
		return view;

	}

	final static class ViewHolder {
		TextView letterView;
		TextView nameView;
		TextView artistView;
		TextView dividerView;
	}

	/**
	 * Scans from the top and returns the first row whose upper-cased leading character equals the
	 * section code, or -1. Every sort letter must be non-empty, since charAt(0) throws otherwise.
	 */
	@SuppressLint("DefaultLocale")
	public int getPositionForSection(int sectionIndex) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetter();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return i;
			}
		}

		return -1;
	}

	public int getSectionForPosition(int position) {
		// Returns the raw character code, e.g. "B" gives 66.
		return list.get(position).getSortLetter().charAt(0);
	}

	public Object[] getSections() {
		return null;
	}

}
