/*
 * Plain data holder for one music entry. SortAdapter displays its name and artist and groups rows
 * by the first character of sortLetter, and SortComparator orders entries by sortLetter.
 */
package com.AltaRel.sort;

public class SortModel {
	private long id;
	private String name;
	private String artist;
	private String sortLetter;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getArtist() {
		return this.artist;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public String getSortLetter() {
		return this.sortLetter;
	}

}
