// Stand-in for the host platform: one row of a business-flow link record.
package kd.bos.entity.botp.runtime;

public class BFRow {
}
