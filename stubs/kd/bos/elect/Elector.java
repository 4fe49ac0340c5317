package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's elector. The cluster's election service is not rebuilt: this process
 * is the only node, so a started elector is master and tells its listeners so.
 */
public class Elector {

    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean master;

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void start() {
        master = true;
        listeners.forEach(ElectorListener::notifyMaster);
    }

    public boolean isMaster() {
        return master;
    }
}
