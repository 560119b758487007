/*
 * Loads notes through the activity's loader, filters them by the activity's tag selection, groups
 * them by a preference-selected mode, sorts groups and items, and binds each item to a
 * NoteListItem view. Data goes from reloadData into NoteLoadRequest.processRequest, which fills
 * local collections and then hands them to a UI-thread runnable that swaps the tag maps, rebuilds
 * mGroups and notifies the list. The adapter also tracks at most one note being played as audio,
 * clearing that state when a matching playback-finished broadcast arrives. It reacts to
 * data-change and refresh-display events from CalendarController.
 */
package com.gardaza.mainview.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.View;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.audio.Audio;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelNote;
import com.gardaza.mainview.listitems.NoteListItem;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.sort.NoteSortOrderInfo;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class NoteListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {

   /**
    * Filter handed to every load request; setActiveFilter compares it with equals, so an equal
    * filter skips the reload.
    */
   ModelNote.NoteFilter mActiveFilter;
   /**
    * Cached icon for mActiveFilter, cleared whenever the filter changes and rebuilt lazily by
    * getActiveFilterIcon.
    */
   Drawable mActiveFilterIcon = null;
   /**
    * Grouping mode read from preferences: 0 none, 1 modification day, 2 folder, 3 tag, as labelled
    * in arrangeModelsByGroups.
    */
   int mGroupMode;
   /**
    * Re-read from preferences on every notifyDataSetChanged, so a changed cell mode shows on the
    * next refresh.
    */
   int mCellMode;
   ModelNote mActiveModel;
   /**
    * Sort keys in priority order; the first key that tells two notes apart decides their order.
    */
   ArrayList<NoteSortOrderInfo> mSortOrder;
   MainActivity mParent;
   /**
    * Note id to the ids of its tags; a note with no entry gets null passed to its view and, when
    * grouping by tag, lands in the "none" group.
    */
   HashMap<Long, HashSet<Long>> mNoteTags = new HashMap<Long, HashSet<Long>>();
   HashMap<Long, ItemTagDetail.TagInfo> mTagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
   /**
    * Julian day captured once in the constructor and used to name day groups.
    */
   int mJdToday;
   /**
    * Uri of the note currently playing, or null when nothing plays.
    */
   String mPlayedNoteUri;
   ThemePrefs mTheme;
   
   public class NoteLoadRequest implements ModelLoader.LoadRequest {

      ModelNote.NoteFilter mFilter;

      public NoteLoadRequest(ModelNote.NoteFilter filter) {
         mFilter = filter;
      }

      @Override
      public void processRequest(ModelLoader loader) {
         // Models and tag maps are built in local collections and only published to the adapter
         // inside the UI-thread runnable below.
         final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
         ModelNote.loadNotes(mParent, models, mFilter);

         final HashMap<Long, HashSet<Long>> noteTags = new HashMap<Long, HashSet<Long>>();
         final HashMap<Long, ItemTagDetail.TagInfo> tagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
         ItemTagDetail.loadNoteTagDetails(mParent, models, noteTags, tagDetails);
         
         // Filter by selected tags and tag filter mode
         MainActivityUtils.filterByTags(models, noteTags, mParent.getTagFilter(), mParent.getTagFilterMode());
         
         // The tag maps, the groups and mGroups are all replaced inside this runnable on the UI
         // thread.
         mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // The tag maps are swapped first because arrangeModelsByGroups reads mNoteTags and
               // mTagDetails when grouping by tag.
               mNoteTags = noteTags;
               mTagDetails = tagDetails;
               
               final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListGroup>();
               arrangeModelsByGroups(groups, models);
               
               sortGroups(groups);
               
               // mGroups is cleared and refilled in place rather than replaced.
               mGroups.clear();
               if(groups.size() != 0) {
                  for(GroupedListGroup group : groups) {
                     mGroups.add(group);
                  }
               } else {
                  // empty group for label displaying
                  GroupedListGroup group = new GroupedListGroup(NoteListAdapter.this, null, null, false, false, null, null);
                  mGroups.add(group);
               }
               // Sorts the items inside each group; the groups themselves were already ordered by
               // sortGroups.
               sortData();
               notifyDataSetChanged();
            }
         });
      }

      @Override
      public void skipRequest(ModelLoader loader) {
      }
      
   }

   public NoteListAdapter(MainActivity parent) {
      super(parent, null, "fontNoteP");
      mTheme = ThemePrefs.getInstance(parent);
      mParent = parent;
      mSortOrder = NoteSortOrderInfo.stringToArray(parent.getPrefs().getString("appNoteSortOrder2"));
      mJdToday = UtilsDate.getTodayJulianDay();
      mCellMode = mParent.getPrefs().getInt("appNoteCellMode");
      mGroupMode = mParent.getPrefs().getInt("appNoteGroup");

      // Register event handler
      CalendarController controller = CalendarController.getInstance(parent);
      // After registration handleEvent receives the event types returned by
      // getSupportedEventTypes.
      controller.registerEventHandler(11, this);
   }
   
   /**
    * Returns false and does nothing for a null uri. The receiver unregisters itself on the first
    * finish broadcast it gets, and clears the playing state only when that broadcast's uri equals
    * the current one.
    */
   public boolean playNote(String uri) {
      if(uri != null) {
         mPlayedNoteUri = uri;
         mParent.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               mParent.unregisterReceiver(this);
               
               // Check which note has ended playing
               if(intent.getStringExtra("uri").equals(mPlayedNoteUri)) {
                  mPlayedNoteUri = null;
                  NoteListAdapter.this.notifyDataSetChanged();                  
               }
            }
         }, new IntentFilter("com.gardaza.audio.Audio.ACTION_PLAYBACK_FINISH"));
         // Plays the uri stored just above, so isPlayedNote already reports it as playing.
         Audio.play(mParent, mPlayedNoteUri, 0);
         return true;
      }
      return false;
   }
   
   /**
    * Toggling the playing uri stops it. Any other uri stops the current note first and then starts
    * the new one; for example, with A playing, toggle(B) stops A, clears it, refreshes and plays
    * B. A null uri only stops what is playing.
    */
   public void toggleNotePlayback(String uri) {
      if(mPlayedNoteUri != null && uri != null && mPlayedNoteUri.equals(uri)) {
         Audio.stop(mParent);
         mPlayedNoteUri = null;
         notifyDataSetChanged();
      } else {
         if(mPlayedNoteUri != null) {
            // reset previous playback
            Audio.stop(mParent);
            mPlayedNoteUri = null;
            notifyDataSetChanged();
         }
         playNote(uri);
      }
   }
   
   public boolean isPlayedNote(String uri) {
      return mPlayedNoteUri != null && uri != null && mPlayedNoteUri.equals(uri);
   }
   
   /**
    * After the normal refresh, the content view is invalidated again 100 ms later through the
    * activity's handler.
    */
   public void notifyDataSetChanged() {
      mCellMode = mParent.getPrefs().getInt("appNoteCellMode");
      super.notifyDataSetChanged();
      
      // invalidate content view after a short delay
      mParent.mHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            mParent.mContentView.invalidate();   
         }
      }, 100);
   }
   
   /**
    * Grouping is rebuilt during loading, so a new mode needs a full reload rather than a resort.
    */
   public void updateGroupMode() {
      mGroupMode = mParent.getPrefs().getInt("appNoteGroup");
      reloadData();
   }
   
   public ModelNote.NoteFilter getActiveFilter() {
      return mActiveFilter;
   }
   
   /**
    * Changing the filter drops the cached icon and clears the active note before reloading. Two
    * null filters still reload, because the early return needs a non-null current filter.
    */
   public void setActiveFilter(ModelNote.NoteFilter filter) {
      if(mActiveFilter != null && mActiveFilter.equals(filter)) {
         return;
      }
      
      mActiveFilterIcon = null;
      mActiveFilter = filter;
      setActiveModel(null);
      reloadData();
   }
   
   public Drawable getActiveFilterIcon() {
      if(mActiveFilterIcon == null && mActiveFilter != null) {
         mActiveFilterIcon = makeActiveFilterIcon(mActiveFilter);
      }

      return mActiveFilterIcon;
   }
   
   /**
    * Type 2 filters are tinted with the colour stored for the tag whose id is the filter's
    * details, left untinted when that colour is 0 or no row is found. Type 6 filters keep their
    * own colours; every other type gets the theme icon colour.
    */
   public Drawable makeActiveFilterIcon(ModelNote.NoteFilter filter) {
      
      FilteredDrawable drawable = new FilteredDrawable(mParent, filter.getIcon());
      
      // Fetch filter color
      if(filter.getType() == 2) {
         Cursor cursor = mParent.getContentResolver()
            .query(PIContract.PITags.CONTENT_URI.buildUpon()
               .appendPath(Long.toString(filter.getDetails()))
               .build(), new String[] {"tag_color"},
                  null, null, null);
         
         if(cursor != null) {
            if(cursor.moveToFirst()) {
               int color = cursor.getInt(0);
               if(color != 0) {
                  drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
               }
            }
            cursor.close();
         }
      } else if(filter.getType() != 6) {
         drawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
      }
      
      return drawable;
   }
   
   /**
    * Each comparison walks mSortOrder and stops at the first nonzero result. For boolean keys,
    * true sorts after false when ascending. Example with keys [Pinned desc, Title asc]: pinned
    * against unpinned gives 1, negated to -1, so the pinned note comes first; two unpinned notes
    * tie and fall through to the title. An empty sort order returns 0 and keeps the existing
    * order.
    */
   public void sortData() {
      // Sort all groups
      for(GroupedListGroup group : mGroups) {
         Collections.sort(group, new Comparator<GroupedListItem>() {
            @Override
            public int compare(GroupedListItem lhs, GroupedListItem rhs) {
               ModelNote n1 = (ModelNote)lhs.mCookie;
               ModelNote n2 = (ModelNote)rhs.mCookie;
               int dir = 0;
               for(NoteSortOrderInfo sortInfo : mSortOrder) {
                  switch(sortInfo.mFieldIndex) {
                     case 0: // Title
                        dir = n1.getTitle().toString().compareToIgnoreCase(n2.getTitle().toString());
                        break;
                        
                     case 1: // Starred
                        if(n1.isStarred() == n2.isStarred()) {
                           dir = 0;
                        } else if(n1.isStarred()) {
                           dir = 1;
                        } else {
                           dir = -1;
                        }
                        break;
                        
                     case 2: // Date
                     {
                        long date1 = n1.getDate();
                        long date2 = n2.getDate();
                        if(date1 > date2) {
                           dir = 1;
                        } else if(date1 < date2) {
                           dir = -1;
                        } else {
                           dir = 0;
                        }
                        break;
                     }
                     
                     case 3: // Completion
                        if(n1.isCompleted() == n2.isCompleted()) {
                           dir = 0;
                        } else if(n1.isCompleted()) {
                           dir = 1;
                        } else {
                           dir = -1;
                        }
                        break;
                        
                     case 4: // Modification date
                     {
                        long date1 = n1.getModifiedDate();
                        long date2 = n2.getModifiedDate();
                        if(date1 > date2) {
                           dir = 1;
                        } else if(date1 < date2) {
                           dir = -1;
                        } else {
                           dir = 0;
                        }
                        break;
                     }

                     case 5: // Pinned
                        if(n1.isPinned() == n2.isPinned()) {
                           dir = 0;
                        } else if(n1.isPinned()) {
                           dir = 1;
                        } else {
                           dir = -1;
                        }
                        break;

                     case 6: // Pinned date
                        long date1 = n1.getPinDate();
                        long date2 = n2.getPinDate();
                        if(date1 > date2) {
                           dir = 1;
                        } else if(date1 < date2) {
                           dir = -1;
                        } else {
                           dir = 0;
                        }
                        break;
                  }
                  
                  // Descending keys flip the sign after the field comparison, so each case only
                  // needs to compute ascending order.
                  if(!sortInfo.mAsc) {
                     dir = -dir;
                  }
                  
                  // A tie on this key moves on to the next key; a non-tie ends the loop.
                  if(dir != 0) {
                     break;
                  }
               }
               return dir;
            }
      
         });
      }
   }
   
   /**
    * Items and groups are resorted in memory without reloading; groups need it too because day
    * groups follow the modification-date key's direction.
    */
   public void sortOrderUpdated() {
      mSortOrder = NoteSortOrderInfo.stringToArray(mParent.getPrefs().getString("appNoteSortOrder2"));
      
      sortData();
      sortGroups(mGroups);
      notifyDataSetChanged();
   }
   
   /**
    * The result is applied later by NoteLoadRequest on the UI thread, not on return.
    */
   public void reloadData() {
      mParent.getLoader().loadCustomRequest(new NoteLoadRequest(mActiveFilter));
   }
   
   public ModelNote getActiveModel() {
      return mActiveModel;
   }
   
   /**
    * Every change triggers a refresh so the marked item is redrawn.
    */
   public void setActiveModel(ModelNote note) {
      mActiveModel = note;
      notifyDataSetChanged();
   }
   
   /**
    * Returns 0 when no note is active.
    */
   public int getActivePosition() {
      return mActiveModel != null ? getModelPosition(mActiveModel) : 0;
   }
   
   public int getModelPosition(ModelNote model) {
      return super.getPositionByCookie(1, model);
   }
   
   @Override
   protected View createItemView() {
      NoteListItem view = (NoteListItem)mLayoutInflater.inflate(R.layout.list_item_note, null);
      // The adapter font size is passed as a ratio of 16.
      view.init(ITEM_FONT_SIZE / 16.0f);
      view.setAdapter(this);
      return view;
   }
   
   @Override
   protected void configureItemView(View convertView, GroupedListItem item, int position) {
      ModelNote note = (ModelNote)item.mCookie;
      NoteListItem view = (NoteListItem)convertView;
      // The tag set can be null for notes without tags; the full tag detail map is passed for
      // title and colour lookups.
      view.setNote(note, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), mCellMode, mNoteTags.get(note.mId), mTagDetails);
      view.setItem(item);
      // In multiselect mode every selected note is marked; otherwise only the note whose id
      // matches the active note.
      if(mParent.isMultiselect()) {
         view.setMarked(mParent.isMultiselected(note));
      } else {
         view.setMarked(mActiveModel != null && mActiveModel.mId == note.mId);
      }
   }
   
   /**
    * Mode 0 collects every note in one untitled group that is appended only when non-empty. Other
    * modes add notes through addToGroup into dst. With an unknown mode nothing is added, so the
    * runnable falls back to the empty placeholder group.
    */
   private void arrangeModelsByGroups(ArrayList<GroupedListGroup> dst, ArrayList<BaseModel> notes) {
      GroupedListGroup def = new GroupedListGroup(this, null, null, false, false, null, null);
      
      for(BaseModel model : notes) {
         ModelNote note = (ModelNote)model;
         switch(mGroupMode) {
            case 0: // No grouping
               def.add(new GroupedListItem(0, note.getTitle().toString(), note));
               break;
               
            case 1: // By modification day
               addToGroup(dst, note, null, UtilsDate.getJulianDay(note.getModifiedDate()));
               break;
               
            case 2: // By folder
               addToGroup(dst, note, note.getFolderTitle(), note.getFolderId());
               break;
               
            case 3: // By tag
            {
               // A note with several tags is added once to each tag's group, so it can appear more
               // than once in the list.
               if(mNoteTags.containsKey(note.mId)) {
                  for(long tagId : mNoteTags.get(note.mId)) {
                     // Expects every tag id in the note's set to have an entry in mTagDetails.
                     addToGroup(dst, note, mTagDetails.get(tagId).mTitle, tagId);
                  }
               } else {
                  // Untagged notes share the group with cookie 0, which gets the "none" title and
                  // is sorted last.
                  addToGroup(dst, note, null, 0L);
               }
               break;
            }
         }
      }
      if(def.size() != 0) {
         dst.add(def);
      }
   }
   
   /**
    * Finds an existing group by comparing cookies with equals, which also compares the boxed
    * types: mode 1 uses an Integer Julian day, mode 3 a Long tag id. A new group is created only
    * for modes 1 to 3 and appended at the end of dst.
    */
   private void addToGroup(ArrayList<GroupedListGroup> dst, ModelNote note,
      Object groupTitle, Object cookie) {
      GroupedListGroup addTo = null;
      Time t = new Time();

      for(GroupedListGroup group : dst) {
         if(group.mCookie.equals(cookie)) {
            addTo = group;
            break;
         }
      }

      // Create new group
      if(addTo == null) {
         switch(mGroupMode) {
            case 1:
            {
               int jd = (Integer)cookie;
               String title;
               if(jd == 0) {
                  title = mParent.getString((Integer)groupTitle);
                  addTo = new GroupedListGroup(this, title, cookie, false, true, null, null);
               } else {
                  // Day groups are titled with the weekday name relative to mJdToday, a tab and
                  // the medium date string.
                  String dayName = UtilsDate.formatDayName(mParent, jd, mJdToday, UtilsDate.WEEKDAY_FULL);
                  UtilsDate.jdToTime(jd, t);
                  String dateString = UtilsDate.dateToMediumString(mParent, t.toMillis(true));
                  
                  title = dayName + "\t" + dateString; 
  
                  addTo = new GroupedListGroup(this, title, cookie, false, true, null, null);
               }
               break;
            }
            
            case 2:
            case 3:
               // A null folder or tag title is replaced by the "none" label.
               if(groupTitle == null) {
                  groupTitle = mParent.getString(R.string.label_none);
               }
               addTo = new GroupedListGroup(this, (String)groupTitle, cookie, false, true, null, null);
         }

         if(addTo != null) {
            dst.add(addTo);
         }
      }
      
      // Stays null only for a mode without a case here, in which case the note is not listed.
      if(addTo != null) {
         addTo.add(new GroupedListItem(0, note.getTitle().toString(), note));
      }
   }
   
   /**
    * Mode 0 gets no comparator, so its single group keeps its place.
    */
   private void sortGroups(ArrayList<GroupedListGroup> groups) {
      Comparator<GroupedListGroup> comp = null;

      boolean asc = true;
      switch(mGroupMode) {
         case 2:
         case 3:
            // Default group goes last, others by title
            comp = new Comparator<GroupedListGroup>() {
               @Override
               public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
                  // Cookies are cast to Long here, so folder and tag groups must carry boxed long
                  // cookies.
                  long gid1 = (Long)lhs.mCookie;
                  long gid2 = (Long)rhs.mCookie;
                  // A group with id 0 always goes after the others; for example, ids 0 and 5 give
                  // 1, so 5 comes first. Other groups compare their titles case-sensitively.
                  if(gid1 == 0 || gid2 == 0) {
                     if(gid1 == 0 && gid2 == 0) {
                        return 0;
                     }
                     if(gid1 == 0) {
                        return 1;
                     }
                     return -1;
                  }
                  return lhs.getTitle().compareTo(rhs.getTitle());
               }
            };
            break;
            
         case 1:
         {
            // Day groups follow the direction of the modification-date sort key, or ascending when
            // that key is absent.
            for(NoteSortOrderInfo sortInfo : mSortOrder) {
               if(sortInfo.mFieldIndex == 4) {
                  asc = sortInfo.mAsc;
                  break;
               }
            }

            final int finalSortDirection = asc ? 1 : -1;

            comp = new Comparator<GroupedListGroup>() {
               @Override
               public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
                  Integer key1 = (Integer)lhs.mCookie,
                     key2 = (Integer)rhs.mCookie;
                  // Day 0 becomes Integer.MAX_VALUE so that group goes last when ascending and
                  // first when descending. With descending order, days 2460000 and 2460001 give -1
                  // * -1 = 1, so the later day comes first.
                  if(key1 == 0) {
                     key1 = Integer.MAX_VALUE;
                  }
                  if(key2 == 0) {
                     key2 = Integer.MAX_VALUE;
                  }
                  return finalSortDirection * key1.compareTo(key2);
               }
            };
            break;
         }
      }
      if(comp != null) {
         Collections.sort(groups, comp);
      }
   }

   @Override
   public void handleEvent(CalendarController.EventInfo info) {
      // Changed data needs a full reload; a display refresh only rebinds the current views.
      if(info.eventType == CalendarController.EventType.DATA_CHANGED) {
         reloadData();
      } else if(info.eventType == CalendarController.EventType.REFRESH_DISPLAY) {
         notifyDataSetChanged();
      }
   }

   @Override
   public long getSupportedEventTypes() {
      return CalendarController.EventType.DATA_CHANGED | CalendarController.EventType.REFRESH_DISPLAY;
   }

   @Override
   protected int getEmptyGroupLabel(GroupedListGroup group) {
      return R.string.label_no_notes;
   }

}
