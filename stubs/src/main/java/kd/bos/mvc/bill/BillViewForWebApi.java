// Stand-in for the host platform: the bill view used when a bill is driven through the web API.
package kd.bos.mvc.bill;

public abstract class BillViewForWebApi extends BillView {
}
