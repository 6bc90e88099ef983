/*
 * Holds one app's entry for the host's list and orders apps for display. The fields are public and
 * mirrored by getters and setters, and compareTo carries the ordering rule.
 */
package com.zalderia.blueprint.apppackage.model;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * One app of a user, as the host's app list shows it. Sorting puts pinned apps first (latest
 * pin first), then the others by their latest message time, newest first.
 */
@WithoutProguard
public class BpApp implements Comparable<BpApp> {
    /**
     * appIdWithDomainServer
     */
    public String appId;
    public String name;
    public int version;
    /**
     * Bit 0 set hides the app from the host's visible list.
     */
    public int isHidden;
    public boolean isTop;
    public long topTime;
    /**
     * AppInfoDB.getApps leaves this field and the two below at their defaults.
     */
    public int unreadCount;
    public long updateTime;
    public String lastMessageDesc;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(int isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getLastMessageDesc() {
        return lastMessageDesc;
    }

    public void setLastMessageDesc(String lastMessageDesc) {
        this.lastMessageDesc = lastMessageDesc;
    }

    /**
     * Example: an app pinned at topTime 200, then one pinned at 100, then unpinned apps with
     * updateTime 500 and 300 sort in that order. Pin state is checked first, so a pinned app comes
     * before any unpinned one whatever its updateTime.
     */
    @Override
    public int compareTo(BpApp other) {
        if (isTop != other.isTop) {
            return isTop ? -1 : 1;
        }
        // topTime decides only between two pinned apps; for unpinned ones it is ignored even if
        // set.
        if (isTop && topTime != other.topTime) {
            return topTime > other.topTime ? -1 : 1;
        }
        // Among pinned apps with equal topTime, this also breaks the tie, newest update first.
        if (updateTime != other.updateTime) {
            return updateTime > other.updateTime ? -1 : 1;
        }
        // Ties give 0 without looking at appId or name, so a stable sort such as Collections.sort
        // keeps their input order.
        return 0;
    }

    @Override
    public String toString() {
        // lastMessageDesc is left out of the text.
        return "BpApp{" +
                "appId='" + appId + '\'' +
                ", name='" + name + '\'' +
                ", version=" + version +
                ", isHidden=" + isHidden +
                ", isTop=" + isTop +
                ", topTime=" + topTime +
                ", unreadCount=" + unreadCount +
                ", updateTime=" + updateTime +
                '}';
    }
}
