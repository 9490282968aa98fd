/*
 * Holds a contact's name, phone number and kind, all set once in the constructor. toString returns
 * the name, so list widgets that render items through toString show it directly.
 */
package sedi.android.utils;

public class DialContact {
    private String mPhone;
    private String mName;
    private Type mType;

    public DialContact(String name, String phone, Type type){
        mPhone = phone;
        mName = name;
        mType = type;
    }

    public String getPhone(){
        return mPhone;
    }

    public String getName(){
        return mName;
    }

    public Type getType(){
        return mType;
    }

    @Override
    public String toString() {
        return getName();
    }

    public enum Type {
        Customer (),
        Dispatcher (),
        DriverDispatcher (),
        WhatsApp (),
        PhoneAgent()
    }
}
