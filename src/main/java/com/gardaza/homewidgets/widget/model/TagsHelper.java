/*
 * Holds two maps keyed by long ids: one to sets of longs, one to ItemTagDetail.TagInfo. The
 * getters return the live maps, so callers' changes show here. copy builds new maps and new sets,
 * and puts each TagInfo's own copy() in the result, so adding to or removing from the copy's sets
 * leaves this instance unchanged.
 */
package com.gardaza.homewidgets.widget.model;

import com.gardaza.data.model.ItemTagDetail;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TagsHelper
{
	HashMap<Long,HashSet<Long>> mTags = new HashMap<Long,HashSet<Long>>();
	HashMap<Long,ItemTagDetail.TagInfo> mTagsDetails = new HashMap<Long,ItemTagDetail.TagInfo>();

	public HashMap<Long, HashSet<Long>> getTags()
	{
		return mTags;
	}

	public HashMap<Long, ItemTagDetail.TagInfo> getTagsDetails()
	{
		return mTagsDetails;
	}

	public TagsHelper copy()
	{
		TagsHelper res = new TagsHelper();
		res.mTags = copyTags();
		res.mTagsDetails = copyTagsDetails();

		return res;
	}

	private HashMap<Long, HashSet<Long>> copyTags()
	{
		HashMap<Long, HashSet<Long>> res = new HashMap<Long, HashSet<Long>>();

		for (Map.Entry<Long, HashSet<Long>> entry: mTags.entrySet())
		{
			res.put(entry.getKey(), new HashSet<Long>(entry.getValue()));
		}

		return res;
	}

	private HashMap<Long, ItemTagDetail.TagInfo> copyTagsDetails()
	{
		HashMap<Long, ItemTagDetail.TagInfo> res = new HashMap<Long, ItemTagDetail.TagInfo>();

		for (Map.Entry<Long, ItemTagDetail.TagInfo> entry: mTagsDetails.entrySet())
		{
			res.put(entry.getKey(), entry.getValue().copy());
		}

		return res;
	}
}
