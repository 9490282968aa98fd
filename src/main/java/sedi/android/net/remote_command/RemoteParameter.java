/*
 * Holds a named value and converts it on request to a given type, returning null when no value is
 * set.
 */
package sedi.android.net.remote_command;

public class RemoteParameter {
    public RemoteParameter()
    {
    }
    public RemoteParameter(String name, Object value)
    {
        this.Name = name;
        this.Value = value;
    }
    public Object Value;
    public String Name;

    public Object GetValue(Class<?> type)
    {
        if (Value == null)
            return null;
        return RemoteCommandHelper.DeserializeResult(Value, type);
    }
}
