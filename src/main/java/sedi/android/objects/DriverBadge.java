/*
 * Holds what a driver's badge shows: a full name split into three parts, a photo as raw bytes, the
 * group's name and phones, and the name, address and phones of the control agencies. Every field
 * has a plain getter and setter. getControlOrgs joins the three agency fields into one
 * comma-separated line.
 */
package sedi.android.objects;

public class DriverBadge
{
	String Name;
	String Surname;
	String MiddleName;
	/**
	 * Raw image bytes; the getter and setter pass the same array in and out, not a copy.
	 */
	byte[] Photo;
	String GroupName;
	String GroupPhones;
	String ControlAgenciesName;
	String ControlAgenciesAddress;
	String ControlAgenciesPhones;


	/**
	 * Leaves every field null until a setter assigns it.
	 */
	public DriverBadge()
	{

	}

	public DriverBadge(String name, String surname, String middleName, byte[] photo, String groupName, String groupPhones, String controlAgenciesName, String controlAgenciesAddress, String controlAgenciesPhones)
	{
		Name = name;
		Surname = surname;
		MiddleName = middleName;
		Photo = photo;
		GroupName = groupName;
		GroupPhones = groupPhones;
		ControlAgenciesName = controlAgenciesName;
		ControlAgenciesAddress = controlAgenciesAddress;
		ControlAgenciesPhones = controlAgenciesPhones;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}

	public String getSurname()
	{
		return Surname;
	}

	public void setSurname(String surname)
	{
		Surname = surname;
	}

	public String getMiddleName()
	{
		return MiddleName;
	}

	public void setMiddleName(String middleName)
	{
		MiddleName = middleName;
	}

	public byte[] getPhoto()
	{
		return Photo;
	}

	public void setPhoto(byte[] photo)
	{
		Photo = photo;
	}

	public String getGroupName()
	{
		return GroupName;
	}

	public void setGroupName(String groupName)
	{
		GroupName = groupName;
	}

	public String getGroupPhones()
	{
		return GroupPhones;
	}

	public void setGroupPhones(String groupPhones)
	{
		GroupPhones = groupPhones;
	}

	public String getControlAgenciesName()
	{
		return ControlAgenciesName;
	}

	public void setControlAgenciesName(String controlAgenciesName)
	{
		ControlAgenciesName = controlAgenciesName;
	}

	public String getControlAgenciesAddress()
	{
		return ControlAgenciesAddress;
	}

	public void setControlAgenciesAddress(String controlAgenciesAddress)
	{
		ControlAgenciesAddress = controlAgenciesAddress;
	}

	public String getControlAgenciesPhones()
	{
		return ControlAgenciesPhones;
	}

	public void setControlAgenciesPhones(String controlAgenciesPhones)
	{
		ControlAgenciesPhones = controlAgenciesPhones;
	}

	public String getControlOrgs()
	{
		// Example: name A, address B and phones C give "A, B, C"; a null field appears as the text
		// null.
		return String.format("%s, %s, %s", ControlAgenciesName, ControlAgenciesAddress, ControlAgenciesPhones);
	}
}
