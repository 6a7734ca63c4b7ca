/*
 * Splits a remaining duration in milliseconds into whole days, hours and minutes for display, and
 * carries it through an Android Parcel.
 */
package app.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public class TtrTime implements Parcelable {
    public final int days;
    public final int hours;
    public final int minutes;
    /**
     * Holds the duration as passed in, before the extra minute is added.
     */
    private long timestamp;

    public TtrTime(long ttr) {
        timestamp = ttr;
        // One minute is added before splitting. For example, 90,061,000 ms becomes 90,121,000,
        // which gives 1 day, hours 25-24=1, and minutes 1502-1500=2.
        ttr += 60 * 1000;
        days = (int) TimeUnit.MILLISECONDS.toDays(ttr);
        hours = (int) (TimeUnit.MILLISECONDS.toHours(ttr) - days * 24);
        minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(ttr) - TimeUnit.MILLISECONDS.toHours(ttr) * 60);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Long) {
            long secondTimestamp = (Long) obj;
            return timestamp == secondTimestamp;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return days + " : " + hours + " : " + minutes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order, and the Parcel constructor must read them in the same
        // order.
        dest.writeInt(this.days);
        dest.writeInt(this.hours);
        dest.writeInt(this.minutes);
        dest.writeLong(this.timestamp);
    }

    protected TtrTime(Parcel in) {
        this.days = in.readInt();
        this.hours = in.readInt();
        this.minutes = in.readInt();
        this.timestamp = in.readLong();
    }

    public static final Parcelable.Creator<TtrTime> CREATOR = new Parcelable.Creator<TtrTime>() {
        @Override
        public TtrTime createFromParcel(Parcel source) {
            return new TtrTime(source);
        }

        @Override
        public TtrTime[] newArray(int size) {
            return new TtrTime[size];
        }
    };
}
