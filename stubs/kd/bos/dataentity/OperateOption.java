/* Stand-in for the platform's OperateOption: options passed to an operation (none are used). */
package kd.bos.dataentity;

public class OperateOption {

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
