/*
 * Provides static helpers that read an installed app package's JSON and script files from disk
 * into models or JSON strings. loadAppJson, loadCustomConfig and loadDataModel each read one file
 * and deserialize it with JsonUtil. The two script readers gather NativeScript files or the script
 * config and emit JSON text again. No state is shared, each read is logged with the file path and
 * its full content, and failures are passed to the shared ExceptionHandler.
 */
package com.zalderia.blueprint.apppackage;

import android.text.TextUtils;

import com.zalderia.blueprint.apppackage.model.AppCustomConfig;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.database.AppJson;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppFileUtil {

    /**
     * Returns null when the file is missing or not a regular file, and also when reading or
     * parsing throws. The argument must be non-null because exists() is called outside the try. On
     * success, the AppJson is given the file's parent directory as its package path, so
     * /x/app/app.json gives /x/app.
     */
    public static AppJson loadAppJson(File appJsonFile) {
        AppJson appJson = null;
        if (appJsonFile.exists() && appJsonFile.isFile()) {
            try {
                String appJsonString = FileUtil.readFile(appJsonFile.getAbsolutePath());
                LogUtil.log("BLUEPRINT", "AppFileUtil:initAppSimpleInfoFromAppFile:" +
                        appJsonFile + ";" + appJsonString);
                appJson = JsonUtil.fromJson(appJsonString, AppJson.class);
                // If fromJson yields null, this call throws, and the catch turns that into a null
                // result.
                appJson.setAppPackagePath(appJsonFile.getParent());
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
                return null;
            }
        }
        return appJson;
    }

    /**
     * A null or non-file argument returns null without logging. Any read or parse failure is
     * handed to ExceptionHandler and also ends in null.
     */
    public static AppCustomConfig loadCustomConfig(File customConfigFile) {
        if (customConfigFile != null && customConfigFile.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(customConfigFile);
                String sourceString = IoUtils.readString(fis);
                LogUtil.log("BLUEPRINT", "AppFileUtil:initCustomConfig:" +
                        customConfigFile + ";" + sourceString);
                return JsonUtil.fromJson(sourceString, AppCustomConfig.class);
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
        return null;
    }

    /**
     * Follows the same flow as loadCustomConfig but parses into AppDataModelInfo.
     * ApplicationResManager passes it the package's dataModel.json.
     */
    public static AppDataModelInfo loadDataModel(File dataModelFile) {
        if (dataModelFile != null && dataModelFile.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(dataModelFile);
                String sourceString = IoUtils.readString(fis);
                LogUtil.log("BLUEPRINT", "AppFileUtil:initDataModel:" +
                        dataModelFile + ";" + sourceString);
                return JsonUtil.fromJson(sourceString, AppDataModelInfo.class);
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
        return null;
    }

    /**
     * Resolves the "source" subfolder of the per-user, per-app, per-version directory from
     * LantuFileLocationConfig. The folder is neither checked for existence nor created here.
     */
    public static File getSourceDir(String userId, String appIdWithDomainServer, int version) {
        File appDir = LantuFileLocationConfig.newInstance().getApplicationDirFile(
                userId, appIdWithDomainServer, version);
        return new File(appDir, "source");
    }

    /**
     * Reads one named file from the NativeScript folder of the versioned app directory and returns
     * null if it is not a regular file. Only FileNotFoundException is caught, so other exceptions
     * from the directory lookup or IoUtils reach the caller.
     */
    public static String readNativeScript(String userId, String appIdWithDomainServer,
                                          int version, String nativeScriptFileName) {
        String nativeScript = null;
        try {
            File appDir = LantuFileLocationConfig.newInstance().getApplicationDirFile(
                    userId, appIdWithDomainServer, version);
            File nativeScriptFolder = new File(appDir, "NativeScript");
            File nativeScriptFile = new File(nativeScriptFolder, nativeScriptFileName);
            if (nativeScriptFile.isFile()) {
                InputStream inputStream = new FileInputStream(nativeScriptFile);
                String content = IoUtils.readString(inputStream);

                nativeScript = content;
                LogUtil.log("BLUEPRINT", "AppFileUtil:getNativeScript:" +
                        nativeScriptFile + ";" + content);
            }
        } catch (FileNotFoundException e) {
            ExceptionHandler.getInstance().handle(e);
        }
        return nativeScript;
    }

    /**
     * Collects the regular files in packageFolder/NativeScript into a map from file name to
     * content and returns that map as one JSON string. It returns null if either folder is
     * missing, the listing fails, or any exception occurs. An existing folder with no usable files
     * yields the JSON of an empty map.
     */
    public static String readNativeScripts(File packageFolder) {
        if (packageFolder == null || !packageFolder.isDirectory()) {
            return null;
        }
        try {
            File nativeScriptFolder = new File(packageFolder, "NativeScript");
            if (!nativeScriptFolder.isDirectory()) {
                return null;
            }
            File[] nativeScriptFiles = nativeScriptFolder.listFiles();
            if (nativeScriptFiles == null) {
                return null;
            }
            Map<String, String> nativeScriptMap = new HashMap<>();
            for (File nativeScriptFile : nativeScriptFiles) {
                // Subdirectories are skipped, not searched, so only files directly inside
                // NativeScript are read.
                if (!nativeScriptFile.isFile()) {
                    continue;
                }
                String sourceString = IoUtils.readString(new FileInputStream(nativeScriptFile));
                LogUtil.log("BLUEPRINT", "AppFileUtil:initNativeScript:" +
                        nativeScriptFile + ";" + sourceString);
                // Empty files are left out, so a folder holding only empty files serializes to an
                // empty object.
                if (!TextUtils.isEmpty(sourceString)) {
                    // Keys are bare file names, so a.js maps to its text. Names are unique within
                    // one folder, so no entry overwrites another.
                    nativeScriptMap.put(nativeScriptFile.getName(), sourceString);
                }
            }
            return JsonUtil.toJson(nativeScriptMap);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            return null;
        }

    }

    /**
     * Reads nativeScriptConfig.json from the given folder and returns it re-serialized by JsonUtil
     * rather than as raw text. The result is null for a missing folder or file, empty content,
     * content that parses to null, or any exception.
     */
    public static String readJsScriptConfig(File jsScriptConfigFolder) {
        if (jsScriptConfigFolder == null || !jsScriptConfigFolder.isDirectory()) {
            return null;
        }
        try {
            File jsScriptConfigFile = new File(jsScriptConfigFolder, "nativeScriptConfig.json");
            if (!jsScriptConfigFile.isFile()) {
                return null;
            }
            String jsScriptConfigFileContent = IoUtils.readString(new FileInputStream(jsScriptConfigFile));
            LogUtil.log("BLUEPRINT", "AppFileUtil:initJsScript:" +
                    jsScriptConfigFile + ";" + jsScriptConfigFileContent);
            if (TextUtils.isEmpty(jsScriptConfigFileContent)) {
                return null;
            }
            // Parsing and then re-encoding requires the content to be valid JSON. A parse failure
            // lands in the catch and yields null.
            Object jsScriptConfig = JsonUtil.parse(jsScriptConfigFileContent);
            return jsScriptConfig == null ? null : JsonUtil.toJson(jsScriptConfig);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
        }
        return null;
    }
}
