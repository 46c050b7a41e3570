// Stand-in for the host platform: the view of a bill form (its members come from IFormView; the engine is later).
package kd.bos.mvc.bill;

import kd.bos.form.IFormView;

public abstract class BillView implements IFormView {
}
