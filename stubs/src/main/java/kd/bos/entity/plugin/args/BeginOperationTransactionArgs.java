// Stand-in for the host platform: operation event arguments at the start of the operation transaction.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
