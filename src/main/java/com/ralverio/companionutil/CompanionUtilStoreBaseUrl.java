/*
 * Caches string values by key in a ConcurrentHashMap held by a lazily created single instance.
 */
package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilStoreBaseUrl {
    private static CompanionUtilStoreBaseUrl instance = null;
    private Map<String,String> cache;
    
    private CompanionUtilStoreBaseUrl(){
        cache = new ConcurrentHashMap<String,String>();
    }
    
    public static CompanionUtilStoreBaseUrl getInstance(){
        if(instance == null){
            initialize();
        }
        return instance;
    }
    private static void initialize(){
        instance = new CompanionUtilStoreBaseUrl();
    }
    
    /**
     * clear swaps in a new map, while clearCache empties the current one; either way, later
     * lookups return null.
     */
    protected void clear(){
        cache = new ConcurrentHashMap<String,String>();
    }
    protected void clearCache(){
        cache.clear();
    }
    
    public String getCache(String key) {
        return cache.get(key);
    }
    protected void removeCache(String key){
        cache.remove(key);
    }
    /**
     * ConcurrentHashMap rejects null keys and values, so a null here throws NullPointerException;
     * getCache and removeCache with a null key throw as well.
     */
    public void setCache(String key, String value){
        cache.put(key,value);
    }
}
