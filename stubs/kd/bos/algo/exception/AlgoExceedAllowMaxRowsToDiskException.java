// Stand-in for the platform's AlgoExceedAllowMaxRowsToDiskException.
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

public class AlgoExceedAllowMaxRowsToDiskException extends AlgoException {

    public AlgoExceedAllowMaxRowsToDiskException(String message) {
        super(message);
    }
}
