package com.zalderia.blueprint.db;

public class ClearCacheUtil {

    public void clearCache(String userId) {
    }
}
