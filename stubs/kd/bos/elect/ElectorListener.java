package kd.bos.elect;

/**
 * Stand-in for the platform's election listener.
 */
public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
