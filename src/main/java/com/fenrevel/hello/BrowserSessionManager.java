/*
 * Keeps the browser's open GeckoView sessions in tab order, with each session's title, URL,
 * security info, preview bitmap and load progress, plus the index of the selected tab. All of it
 * lives in one process-wide instance returned by getInstance. Adding, inserting and removing
 * sessions keep currentSessionIndex on a valid entry, or at -1 once the list is empty. Only
 * getInstance and the preview and progress methods are synchronized; the list, title, URL and
 * security methods are not.
 */
package com.fenrevel.hello;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.geckoview.GeckoSession;

public class BrowserSessionManager {
  private static BrowserSessionManager   instance;
  private final List<GeckoSession>       sessions          = new ArrayList<>();
  /**
   * Title, URL and security maps look sessions up by equals/hashCode, while previews and progress
   * use IdentityHashMap and match only the same session object.
   */
  private final Map<GeckoSession, String>          titles           = new HashMap<>();
  private final Map<GeckoSession, String>          urls             = new HashMap<>();
  private final Map<GeckoSession, GeckoSession.ProgressDelegate.SecurityInformation> securityInfos = new HashMap<>();
  private final IdentityHashMap<GeckoSession, Bitmap> tabPreviews = new IdentityHashMap<>();
  private final IdentityHashMap<GeckoSession, Integer> sessionProgress = new IdentityHashMap<>();
  /**
   * -1 means no tab is selected; otherwise it is an index into sessions.
   */
  private int currentSessionIndex = -1;

  private BrowserSessionManager() {}

  public static synchronized BrowserSessionManager getInstance() {
    if (instance == null) {
      instance = new BrowserSessionManager();
    }
    return instance;
  }

  /**
   * Appends with an empty title and about:blank, and always makes the new session the selected
   * tab.
   */
  public void addSession(@NonNull GeckoSession session) {
    sessions.add(session);
    titles.put(session, "");
    urls.put(session, "about:blank");
    currentSessionIndex = sessions.size() - 1;
  }

  /**
   * Sessions not in the list are ignored and not closed; a known one loses all its stored state,
   * has its preview bitmap recycled and is closed.
   */
  public void removeSession(@NonNull GeckoSession session) {
    int index = sessions.indexOf(session);
    if (index != -1) {
      sessions.remove(index);
      titles.remove(session);
      urls.remove(session);
      securityInfos.remove(session);
      sessionProgress.remove(session);
      Bitmap preview = tabPreviews.remove(session);
      if (preview != null && !preview.isRecycled()) {
        preview.recycle();
      }
      session.close();
      // Moves the selection down when an earlier tab goes, so the same session stays selected:
      // with [A,B,C] and index 2 on C, removing A gives index 1, still C.
      if (index < currentSessionIndex) currentSessionIndex--;
      // If the selected tab was last and is removed, the selection falls back to the new last tab:
      // removing C from [A,B,C] leaves 2 >= size 2, so it becomes 1 (B); removing the only tab
      // gives -1.
      if (currentSessionIndex >= sessions.size()) {
        currentSessionIndex = sessions.size() - 1;
      }
    }
  }

  /**
   * Unlike addSession, this leaves the selected session unchanged unless the list was empty.
   */
  public void insertSessionAt(@NonNull GeckoSession session, int position) {
    // Clamps into 0..size: position 10 with three tabs appends at 3, and -5 inserts at 0.
    int safePosition = Math.max(0, Math.min(position, sessions.size()));
    sessions.add(safePosition, session);
    titles.put(session, "");
    urls.put(session, "about:blank");
    // An insert at or before the selected index pushes it up by one, e.g. selected 1 and insert at
    // 0 gives 2, still pointing at the same session.
    if (sessions.size() == 1) {
      currentSessionIndex = 0;
    } else if (safePosition <= currentSessionIndex && currentSessionIndex >= 0) {
      currentSessionIndex = currentSessionIndex + 1;
    }
  }

  public void setTitle(@NonNull GeckoSession session, String title) {
    // Null and empty titles are both stored as "".
    titles.put(session, title == null || title.isEmpty() ? "" : title);
  }

  public String getTitle(@NonNull GeckoSession session) {
    String title = titles.get(session);
    return title != null ? title : "";
  }

  public void setUrl(@NonNull GeckoSession session, String url) {
    // Null, empty or whitespace-only URLs become about:blank; other URLs are stored untrimmed.
    if (url != null && !url.trim().isEmpty()) {
      urls.put(session, url);
    } else {
      urls.put(session, "about:blank");
    }
  }

  public String getUrl(@NonNull GeckoSession session) {
    return urls.containsKey(session) ? urls.get(session) : "about:blank";
  }

  public void setSecurityInfo(@NonNull GeckoSession session, GeckoSession.ProgressDelegate.SecurityInformation info) {
    securityInfos.put(session, info);
  }

  public GeckoSession.ProgressDelegate.SecurityInformation getSecurityInfo(@NonNull GeckoSession session) {
    return securityInfos.get(session);
  }

  public GeckoSession getCurrentSession() {
    if (currentSessionIndex >= 0 && currentSessionIndex < sessions.size()) {
      return sessions.get(currentSessionIndex);
    }
    return null;
  }

  public void setCurrentSession(GeckoSession session) {
    int index = sessions.indexOf(session);
    if (index != -1) {
      currentSessionIndex = index;
    }
  }

  /**
   * Returns the internal list itself, not a copy, so changing it directly updates neither the maps
   * nor currentSessionIndex.
   */
  public List<GeckoSession> getSessions() {
    return sessions;
  }

  public synchronized void setTabPreview(@Nullable GeckoSession session, @Nullable Bitmap preview) {
    if (session == null) {
      return;
    }
    // The replaced bitmap is recycled unless the same object is passed again, so an old preview
    // must not be drawn after replacement; passing null stores null and still recycles the old
    // one.
    Bitmap previous = tabPreviews.put(session, preview);
    if (previous != null && previous != preview && !previous.isRecycled()) {
      previous.recycle();
    }
  }

  public synchronized Bitmap getTabPreview(@Nullable GeckoSession session) {
    return session == null ? null : tabPreviews.get(session);
  }

  public synchronized void setProgress(@Nullable GeckoSession session, int progress) {
    if (session != null) {
      sessionProgress.put(session, progress);
    }
  }

  /**
   * -1 marks a null session or one with no progress recorded, keeping it apart from a real 0.
   */
  public synchronized int getProgress(@Nullable GeckoSession session) {
    if (session == null) {
      return -1;
    }
    Integer progress = sessionProgress.get(session);
    return progress != null ? progress : -1;
  }
}
