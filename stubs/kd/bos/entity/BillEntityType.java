/* Stand-in for the platform's BillEntityType: the type of a bill ("kind": "bill" in its metadata). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String number) {
        super(number);
    }
}
