/* Stand-in for the platform's SqlTreeNode: a query plan as a tree, one statement per table (header, then entries). */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class SqlTreeNode {

    private final SqlRequest value;
    private final List<SqlTreeNode> children = new ArrayList<>();

    public SqlTreeNode(SqlRequest value) {
        this.value = value;
    }

    public SqlRequest getValue() {
        return value;
    }

    public List<SqlTreeNode> getChildren() {
        return children;
    }
}
