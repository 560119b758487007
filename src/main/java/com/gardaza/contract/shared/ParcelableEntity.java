/*
 * Parcelable holder of a row's main ContentValues plus an ordered list of URI-tagged sub-row
 * values. Equality compares main values exactly and matches sub-rows regardless of order.
 * writeToParcel emits the values, the sub-row count, then URI/values pairs, and the private Parcel
 * constructor reached through CREATOR reads them back in that same order.
 */
package com.gardaza.contract.shared;

import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public final class ParcelableEntity implements Parcelable {

    /**
     * The constructor stores the given ContentValues without copying, and both getters return the
     * live objects, so edits made through them change this entity.
     */
    private final ContentValues mValues;
    private final ArrayList<NamedContentValues> mSubValues;
    
    public ParcelableEntity(ContentValues contentValues) {
        mValues = contentValues;
        mSubValues = new ArrayList<NamedContentValues>();
    }
    
    public ParcelableEntity() {
        this(new ContentValues());
    }
    
    /**
     * The main values and the list are copied, but the NamedContentValues elements are shared, so
     * editing a sub-row's values in the copy also changes the original.
     */
    public ParcelableEntity(ParcelableEntity copy) {
    	this.mValues = new ContentValues(copy.getEntityValues());
    	this.mSubValues = new ArrayList<NamedContentValues>(copy.getSubValues());
    }

    @Override
    public boolean equals(Object other) {
    	if(!(other instanceof ParcelableEntity)) {
    		return false;
    	}
    	final ParcelableEntity pe = (ParcelableEntity)other;
    	// Sub-row order is ignored: with equal counts, each sub-row here must find one in the
    	// other entity with the same URI and equal values.
    	if(!compareCV(mValues, pe.mValues)) {
    		return false;
    	}
    	if(mSubValues.size() != pe.mSubValues.size()) {
    		return false;
    	}
    	for(NamedContentValues ncv : mSubValues) {
    		boolean foundCV = false;
    		for(NamedContentValues ncv2 : pe.mSubValues) {
    			if(ncv.uri.equals(ncv2.uri)) {
    				if(compareCV(ncv.values, ncv2.values)) {
    					foundCV = true;
    					break;
    				}
    			}
    		}
    		if(!foundCV) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * The sizes must match and each key must exist in both. Null matches only null, and other
     * values compare with equals, so Integer 1 and Long 1 count as different.
     */
    private static boolean compareCV(ContentValues cv1, ContentValues cv2) {
    	if(cv1.size() != cv2.size()) {
    		return false;
    	}
    	for(Map.Entry<String, Object> kv : cv1.valueSet()) {
    		if(!cv2.containsKey(kv.getKey())) {
    			return false;
    		}
    		Object v1 = kv.getValue();
    		Object v2 = cv2.get(kv.getKey());
    		if(v1 == null && v2 == null) {
    			continue;
    		} else if(v1 == null != (v2 == null)) {
    			return false;
    		}
    		if(!v1.equals(v2)) {
    			return false;
    		}
    	}
    	return true;
    }

    public ContentValues getEntityValues() {
        return mValues;
    }

    public ArrayList<NamedContentValues> getSubValues() {
		return mSubValues;
	}
    
    /**
     * URIs are matched with equals.
     */
    public boolean hasSubValues(Uri uri) {
    	for(NamedContentValues ncv : mSubValues) {
    		if(ncv.uri.equals(uri)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public ArrayList<ContentValues> getSubValues(Uri uri) {
    	final ArrayList<ContentValues> values = new ArrayList<ContentValues>();
    	for(NamedContentValues ncv : this.mSubValues) {
    		if(ncv.uri.equals(uri)) {
    			values.add(ncv.values);
    		}
    	}
    	return values;
    }
    
    public void setSubValues(ArrayList<NamedContentValues> values) {
		this.mSubValues.clear();
		this.mSubValues.addAll(values);
	}
    
    public void setSubValues(Uri uri, ArrayList<ContentValues> values) {
    	// Iterating backwards keeps removal from skipping the element that shifts into the freed
    	// index. Sub-rows of other URIs keep their order, and the new ones are appended at the
    	// end.
    	for(int i=this.mSubValues.size() - 1; i >= 0; i--) {
    		if(this.mSubValues.get(i).uri.equals(uri)) {
    			this.mSubValues.remove(i);
    		}
    	}
    	for(ContentValues value : values) {
    		addSubValue(uri, value);
    	}
    }
    
    public void addSubValue(Uri uri, ContentValues values) {
        this.mSubValues.add(new Entity.NamedContentValues(uri, values));
    }
    
    public void removeSubValue(ContentValues values) {
    	// Matches by reference, not content, and removes only the last such occurrence.
    	for(int i=this.mSubValues.size() - 1; i >= 0; i--) {
    		if(this.mSubValues.get(i).values == values) {
    			this.mSubValues.remove(i);
    			return;
    		}
    	}
    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("Entity: ");
        builder.append(getEntityValues());
        for (NamedContentValues namedValue : getSubValues()) {
            builder.append("\n  ");
            builder.append(namedValue.uri);
            builder.append("\n  -> ");
            builder.append(namedValue.values);
        }
        return builder.toString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must stay identical to the read order in the private Parcel
		// constructor.
		dest.writeParcelable(this.mValues, 0);
		dest.writeInt(mSubValues.size());
		for(NamedContentValues ncv : mSubValues) {
			dest.writeParcelable(ncv.uri, 0);
			dest.writeParcelable(ncv.values, 0);
		}
        
	}
	
	public static final Parcelable.Creator<ParcelableEntity> CREATOR
    		= new Parcelable.Creator<ParcelableEntity>() {
		@Override
		public ParcelableEntity createFromParcel(Parcel source) {
			return new ParcelableEntity(source);
		}

		@Override
		public ParcelableEntity[] newArray(int size) {
			return new ParcelableEntity[size];
		}
    };
    
    private ParcelableEntity(Parcel in) {
    	// A null class loader falls back to the default loader, which is enough for the framework
    	// ContentValues and Uri classes.
    	this.mValues = in.readParcelable(null);
    	this.mSubValues = new ArrayList<NamedContentValues>();
    	int svSize = in.readInt();
    	for(int i=0; i < svSize; i++) {
    		Uri uri = in.readParcelable(null);
    		ContentValues cv = in.readParcelable(null);
    		this.mSubValues.add(new Entity.NamedContentValues(uri, cv));
    	}
    }

}
