package com.AltaRel.sort;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class SortComparator implements Comparator {

	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetter().equals(o2.getSortLetter())) {
			return 0;
		} else if (o1.getSortLetter().equals("@") || o2.getSortLetter().equals("#")) {
			return -1;
		} else if (o1.getSortLetter().equals("#") || o2.getSortLetter().equals("@")) {
			return 1;
		} else {
			return o1.getSortLetter().compareTo(o2.getSortLetter());
		}
	}

	@Override
	public int compare(Object first, Object second) {
		return compare((SortModel) first, (SortModel) second);
	}
}
