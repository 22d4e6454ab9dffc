/*
 * Plain public-field data holder for one subsidiary, filled and read field by field by
 * Subsidiary's JSON deserialization and serialization.
 */
package com.daldania.elas.dto;

public class DTOSubsidiary {

	public long ID;
	public long LastChange;
	public long Creation;
	public boolean Active;
	public float Latitude;
	public float Longitude;
	public String Email = null;
	public String Phone = null;
	public String Fax = null;
	public String Skype = null;
	public String Address = null;
	public String City = null;
	public String BusinessHours = null;
	public String Name = null;
	public String ShortName = null;

}
