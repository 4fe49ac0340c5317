package kd.bos.elect;

/**
 * Stand-in for the platform's elector factory: a new single-node elector per call.
 */
public class ElectFactory {

    public static Elector getElector(String name) {
        return new Elector();
    }
}
