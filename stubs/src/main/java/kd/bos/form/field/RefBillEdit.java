// Stand-in for the host platform: an edit control for a field that references a bill.
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
