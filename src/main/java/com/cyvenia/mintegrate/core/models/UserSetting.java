/*
 * Describes one named setting with an enabled flag, a type and subtype, an untyped value and an
 * editable flag, and round-trips all six through a Parcel. Type and subtype start as UNKNOW, so a
 * setting built without calling those setters still parcels non-null enums. CREATOR reads the
 * fields in exactly the order writeToParcel writes them.
 */
package com.cyvenia.mintegrate.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a user setting.
 */
public class UserSetting implements Parcelable {
    public enum Type {
        NUMERIC, BOOLEAN, TEXT, UNKNOW
    }

    public enum SubType {
        PERCENTAGE, AMOUNT, UNKNOW
    }

    private String property;
    private boolean enabled;
    private Type type = Type.UNKNOW;
    private SubType subType = SubType.UNKNOW;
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

    public void setEnabled(boolean enabled) {this.enabled = enabled;}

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

    public boolean isEditAllowed() {return editAllowed;}

    public void setEditAllowed(boolean editAllowed) {this.editAllowed = editAllowed;}


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(property);
        // Booleans travel as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        // Enum constants are Serializable, so each is written by name and read back as the same
        // constant.
        dest.writeSerializable(type);
        dest.writeSerializable(subType);
        // writeValue accepts only types Parcel knows, such as strings, boxed numbers, Booleans and
        // Parcelables, and it throws at write time for any other value type.
        dest.writeValue(value);
        dest.writeByte((byte) (editAllowed ? 1 : 0));
    }

    public static final Parcelable.Creator<UserSetting> CREATOR = new Creator<UserSetting>() {
        @Override
        public UserSetting createFromParcel(Parcel source) {
            UserSetting userSetting = new UserSetting();
            userSetting.setProperty(source.readString());
            userSetting.setEnabled(source.readByte() != 0);
            userSetting.setType((Type) source.readSerializable());
            userSetting.setSubType((SubType) source.readSerializable());
            userSetting.setValue(source.readValue(Object.class.getClassLoader()));
            userSetting.setEditAllowed(source.readByte() != 0);
            return userSetting;
        }

        @Override
        public UserSetting[] newArray(int size) {
            return new UserSetting[size];
        }
    };

}
