/*
 * Holds two values together with their declared classes so the pair can travel through an Android
 * Parcel. writeToParcel writes the two Class objects, then the first value and the second value,
 * each as a Parcelable or as a Serializable. CREATOR reads them back in exactly that order. A
 * value that is neither kind reaches Assert.fail.
 */
package com.gardaza.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import junit.framework.Assert;

public class ParcelablePair<F,S> extends MutablePair<F,S> implements Parcelable
{
  Class<F> mFirstClass;
  Class<S> mSecondClass;

  public static final Parcelable.Creator<ParcelablePair<?,?>> CREATOR = new Parcelable.Creator<ParcelablePair<?,?>>() 
  {
    @Override
    public ParcelablePair<?,?> createFromParcel(Parcel in) 
    {
      // Class objects are Serializable, which is how writeToParcel stores them, and they must be
      // read in the order they were written.
      Class firstClass = (Class) in.readSerializable();
      Class secondClass = (Class) in.readSerializable();
      try
      {
        // The stored class alone decides how each value is read; no instance of it is built.
        Object first;
        // The declared class must fall into the same branch that the runtime value took in
        // writeToParcel, otherwise the format read here does not match the one written.
        if (Parcelable.class.isAssignableFrom(firstClass))
        {
          first = in.readParcelable(firstClass.getClassLoader());
        }
        else if (Serializable.class.isAssignableFrom(firstClass))
        {
          first = in.readSerializable();
        }
        else
        {
          Assert.fail();
          first = null;
        }
        Object second;
        if (Parcelable.class.isAssignableFrom(secondClass))
        {
          second = in.readParcelable(secondClass.getClassLoader());
        }
        else if (Serializable.class.isAssignableFrom(secondClass))
        {
          second = in.readSerializable();
        }
        else
        {
          Assert.fail();
          second= null;
        }
        return new ParcelablePair(first,firstClass,second,secondClass);
      }
      catch (Exception e)
      {
        // Any exception while reading is logged, and the creator returns null instead of a pair.
        GardaZaLog.logError("PIA3", "", e);
      }
      return null;
    }

    @Override
    public ParcelablePair<?, ?>[] newArray(int size)
    {
      return new ParcelablePair[size];
    }
  };

  public ParcelablePair(F left, Class<F> classLeft, S right, Class<S> classRight)
  {
    super(left, right);
    mFirstClass = classLeft;
    mSecondClass = classRight;
  }

  @Override
  public boolean equals(Object o)
  {
    boolean equals = false;
    // Only the two values are compared; the stored classes are ignored.
    if (o instanceof ParcelablePair)
    {
      ParcelablePair otherPair = (ParcelablePair) o;
      if (otherPair.first.equals(this.first) &&
          otherPair.second.equals(this.second))
      {
        equals = true;
      }
    }
    return equals;
  }

  @Override
  public int describeContents()
  {
    // Returns 0 because no contents need special marshalling flags.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeSerializable(mFirstClass);
    dest.writeSerializable(mSecondClass);
    if (this.first instanceof Parcelable)
    {
      dest.writeParcelable((Parcelable)this.first,flags);
    }
    else if (this.first instanceof Serializable)
    {
      dest.writeSerializable((Serializable)this.first);
    }
    else
    {
      Assert.fail();
    }

    if (this.second instanceof Parcelable)
    {
      dest.writeParcelable((Parcelable)this.second,flags);
    }
    else if (this.second instanceof Serializable)
    {
      dest.writeSerializable((Serializable)this.second);
    }
    else
    {
      Assert.fail();
    }
  }
}
