// Stand-in for the platform's AlgoException.
package kd.bos.algo;

import kd.bos.exception.KDException;

public class AlgoException extends KDException {

    public AlgoException(String message) {
        super(message);
    }
}
