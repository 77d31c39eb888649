// Stand-in for ren.yale.android.cachewebviewlib.CacheType (ren.yale.android:cachewebviewlib is not served).
package ren.yale.android.cachewebviewlib;

/**
 * How the web view cache treats responses: NORMAL follows the HTTP cache headers, FORCE caches
 * regardless of them.
 */
public enum CacheType {
    NORMAL,
    FORCE
}
