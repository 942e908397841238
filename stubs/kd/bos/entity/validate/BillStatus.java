/* Stand-in for the platform's BillStatus: the status of a bill (A = saved). */
package kd.bos.entity.validate;

public enum BillStatus {
    A
}
