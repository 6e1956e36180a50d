/*
 * Holds one named user setting and passes it between Android components as a Parcelable: an on/off
 * flag, a type and subtype tag, an untyped value, and whether the user may edit it. writeToParcel
 * and the CREATOR's readSetting go through the six fields in the same order, so any change to one
 * must be made in the other.
 */
package com.cyvenia.mintegrate.core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserSetting implements Parcelable {

    private String property;

    private boolean enabled;

    public enum Type { NUMERIC, BOOLEAN, TEXT, UNKNOW }
    /**
     * Starts as UNKNOW so that a newly built setting has a non-null type, but a null set later
     * still travels and reads back as null.
     */
    private Type type = Type.UNKNOW;

    public enum SubType { PERCENTAGE, AMOUNT, UNKNOW }
    private SubType subType = SubType.UNKNOW;

    /**
     * Untyped so that one setting can hold a number, a flag or text. Whatever is stored must be a
     * type Parcel.writeValue can marshal, or writeToParcel throws a RuntimeException.
     */
    private Object value;

    private boolean editAllowed;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SubType getSubType() {
        return subType;
    }

    public void setSubType(SubType subType) {
        this.subType = subType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isEditAllowed() {
        return editAllowed;
    }

    public void setEditAllowed(boolean editAllowed) {
        this.editAllowed = editAllowed;
    }

    @Override
    /**
     * {@inheritDoc}
     **/
    public int describeContents() {
        return 0;
    }

    @Override
    /**
     * {@inheritDoc}
     **/
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.property);
        // Each boolean travels as one byte, 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        out.writeByte((byte) (this.enabled ? 1 : 0));
        // The enums go through Java serialization, so a null type or subType comes back as null
        // rather than UNKNOW.
        out.writeSerializable(this.type);
        out.writeSerializable(this.subType);
        out.writeValue(this.value);
        out.writeByte((byte) (this.editAllowed ? 1 : 0));
    }

    public static final Creator<UserSetting> CREATOR = new Creator<UserSetting>() {
        public UserSetting readSetting(Parcel in) {
            UserSetting s = new UserSetting();
            s.setProperty(in.readString());
            s.setEnabled(in.readByte() != 0);
            s.setType((UserSetting.Type) in.readSerializable());
            s.setSubType((UserSetting.SubType) in.readSerializable());
            // readValue needs a class loader to rebuild values such as nested Parcelables, so
            // UserSetting's own loader is passed.
            s.setValue(in.readValue(UserSetting.class.getClassLoader()));
            s.setEditAllowed(in.readByte() != 0);
            return s;
        }

        public UserSetting[] createArray(int s) {
            return new UserSetting[s];
        }

        @Override
        public UserSetting[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public UserSetting createFromParcel(Parcel in) {
            return readSetting(in);
        }

    };
}
