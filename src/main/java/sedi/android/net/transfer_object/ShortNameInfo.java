/*
 * Holds an id, a display name and a key. toString returns Name, so the object can be shown
 * directly wherever text is needed, and copy duplicates all three fields into a new object.
 */
package sedi.android.net.transfer_object;

public class ShortNameInfo {

	public int Id;
	public String Name;
	public String Key;

	public ShortNameInfo()
	{
	}

	public ShortNameInfo(int id, String name, String key)
	{
		Id = id;
		Name = name;
		Key = key;
	}

	@Override
	public String toString() {
		// Returns null while Name is unset.
		return Name;
	}

	public ShortNameInfo copy()
	{
		return new ShortNameInfo(this.Id, this.Name, this.Key);
	}

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		this.Key = key;
	}
}
