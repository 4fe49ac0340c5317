/*
 * Callback that MasterStatusManage runs on the elected node before it marks master as working
 * again.
 */
package kd.bos.cache.bigkey.store;

/**
 * master中未同步的key通过slave恢复master
 */
public interface RestoreMaster {
    void restoreMaster();
}
