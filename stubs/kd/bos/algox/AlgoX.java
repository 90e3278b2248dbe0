// Stand-in for the platform's AlgoX: creates a job session over the in-memory engine.
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String algoKey, String name) {
        return new JobSession();
    }
}
