/*
 * Plain data holder for one news item, filled from JSON by NewsItem or from rows by
 * NewsItemRepository.
 */
package com.daldania.elas.dto;

public class DTONewsItem {

	public long ID;
	public long LastChange;
	public long Creation;
	public String ImageURL = null;
	public boolean Active;
	public int Type;
	public String Title = null;
	public String Intro = null;
	public String Content = null;
	public long Date;
	public boolean Read;

}
