/*
 * Times and logs one operation on a large cache key: create() records the start time, and close(),
 * typically reached through try-with-resources, writes a warning with the caller's stack, method,
 * elapsed milliseconds, size and key.
 */
package kd.bos.cache.bigkey;

import java.io.Closeable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BigKeyInspect implements Closeable {

    private String key;
    private long size;
    private String method;

    private long curTime;

    private static Log logger = LogFactory.getLog(BigKeyInspect.class);

    private BigKeyInspect(String key, long size, String method) {
        this.key = key;
        this.size = size;
        this.method = method;
        this.curTime = System.currentTimeMillis();
    }

    public static BigKeyInspect create(String key, long size, String method) {
        return new BigKeyInspect(key, size, method);
    }


    @Override
    public void close() {

        StringBuilder sb = new StringBuilder("BigKeyInspect: \r\n");
        // Size is divided by 1024 with integer division, so 1500 bytes prints as 1kb and anything
        // under 1024 as 0kb.
        sb.append(getStack()).append(" -------\r\n")
                .append(" method ").append(method)
                .append(", cost ").append(System.currentTimeMillis() - curTime).append("ms")
                .append(", size ").append(size / 1024).append("kb ")
                .append(", key ").append(key);
        logger.warn(sb.toString());

    }

    private String getStack() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        //跳过 getStackTrace、getStack、close 三帧
        int depth = Integer.getInteger("bigkey.inspect.stack.depth", 15) + 3;

        // With the default depth of 15 the loop prints indices 3 to 17, fifteen frames in all; the
        // property is reread on each close.
        for (int i = 3; i < stackTrace.length && i < depth; i++) {
            sb.append("  at  ").append(stackTrace[i]).append("\r\n");
        }
        return sb.toString();
    }


}
