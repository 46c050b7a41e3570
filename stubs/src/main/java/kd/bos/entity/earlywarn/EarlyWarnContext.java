// Stand-in for the host platform: the context handed to an early-warning data source.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {
}
