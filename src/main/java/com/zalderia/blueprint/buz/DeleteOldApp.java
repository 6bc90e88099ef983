/*
 * Walks an app's directory and deletes every entry whose name, with any ".zip" suffix stripped,
 * parses as a version number below the one in use. Zip packages and unpacked folders of the same
 * version are matched by the same number.
 */
package com.zalderia.blueprint.buz;

import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;

import java.io.File;

/**
 * Removes the packages and unpacked folders of an app's versions older than the one in use.
 */
public class DeleteOldApp {

    public void deleteOldVersions(String userId, String appIdWithDomainServer, int currentVersion) {
        // Zero or a negative version gives no known current version, so nothing is deleted.
        if (currentVersion <= 0) {
            return;
        }
        File appDir = new File(LantuFileLocationConfig.newInstance().getApplicationDir(userId, appIdWithDomainServer));
        File[] files = appDir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // E.g. with currentVersion 5, "3.zip" and folder "3" both give 3 and are deleted,
            // while "5", "6.zip" and non-numeric names such as "tmp" are kept.
            String version = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
            try {
                if (Integer.parseInt(version) < currentVersion) {
                    LogUtil.info("BLUEPRINT", "delete old app file " + file);
                    AppUtil.deleteDir(file);
                }
            } catch (NumberFormatException e) {
                // not a version
            }
        }
    }
}
