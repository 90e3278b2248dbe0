// Stand-in for the platform's AcquireFailedException: a scene's maximum of running queries is reached.
package kd.bos.limiter.exception;

public class AcquireFailedException extends RuntimeException {

    public AcquireFailedException(String message) {
        super(message);
    }
}
