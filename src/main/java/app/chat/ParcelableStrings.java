/*
 * Carries five nullable strings across an Android Parcel. writeToParcel and the Parcel constructor
 * handle the fields in the same fixed order, and CREATOR lets the platform rebuild instances
 * through that constructor.
 */
package app.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableStrings implements Parcelable
{
    public String primaryText;
    public String secondaryText;
    public String tertiaryText;
    public String quaternaryText;
    public String quinaryText;

    public ParcelableStrings()
    {
    }

    @Override
    public String toString()
    {
        // Null fields print as "null" through string concatenation.
        return "[" + primaryText + " " + secondaryText + " " + tertiaryText + " " + quaternaryText + " " + quinaryText + " ]";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the reads in the Parcel constructor. Parcel strings carry no names,
        // so swapping two lines here would swap their values on the other side.
        dest.writeString(primaryText);
        dest.writeString(secondaryText);
        dest.writeString(tertiaryText);
        dest.writeString(quaternaryText);
        dest.writeString(quinaryText);
    }

    protected ParcelableStrings(Parcel in)
    {
        primaryText = in.readString();
        secondaryText = in.readString();
        tertiaryText = in.readString();
        quaternaryText = in.readString();
        quinaryText = in.readString();
    }

    public static final Parcelable.Creator<ParcelableStrings> CREATOR = new Parcelable.Creator<ParcelableStrings>()
    {
        @Override
        public ParcelableStrings createFromParcel(Parcel source)
        {
            return new ParcelableStrings(source);
        }

        @Override
        public ParcelableStrings[] newArray(int size)
        {
            return new ParcelableStrings[size];
        }
    };
}
