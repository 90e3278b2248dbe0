// Stand-in for the platform's AlgoExceedAllowMaxRows4SortException.
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

public class AlgoExceedAllowMaxRows4SortException extends AlgoException {

    public AlgoExceedAllowMaxRows4SortException(String message) {
        super(message);
    }
}
