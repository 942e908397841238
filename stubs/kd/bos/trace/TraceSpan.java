/* Stand-in for the platform's trace span: it only closes. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    TraceSpan() {
    }

    @Override
    public void close() {
    }
}
