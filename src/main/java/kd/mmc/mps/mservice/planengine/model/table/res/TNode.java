/*
 * Node in a graph of material ids that keeps a low-level code: every child must sit at least one
 * level below each of its parents. addChild links both directions and pushes nodes down through
 * sink, failing past level 99. isAncestor detects cycles by walking parent links, and deepCopy
 * clones the child graph reachable from a root. Equality and hashing use only mId, so sets and
 * maps treat nodes with the same id as one.
 */
package kd.mmc.mps.mservice.planengine.model.table.res;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;

public class TNode {
    private Set<TNode> parents = new HashSet<>();
    private Set<TNode> children = new HashSet<>();
    private String mId;
    private int level = 0;

    public TNode(String mId) {
      this.mId = mId;
  }

  public TNode(String mId, int level) {
      this.mId = mId;
      this.level = level;
  }

  /**
   * Only reached from addChild. If the parent is at the same level or deeper, this node and its
   * subtree sink. For example, parent level 3 and this level 3 give a delta of 1, moving this node
   * to 4.
   */
  private void addParent(TNode parent) {
      if (parent.level >= level) {
          sink(parent.level - level + 1, this);
      }
      parents.add(parent);
  }

  public void addChild(TNode child) {
      // An existing child returns at once, so repeated links never sink it again.
      if (children.contains(child))
          return;
      // For example, this node at level 2 and a child at level 1 give a delta of 2, putting the
      // child at 3.
      if (child.level <= level) {
          sink(level - child.level + 1, child);
      }
      children.add(child);
      // 同时把this登记为child的父节点
      if (!child.parents.contains(this)) {
          child.addParent(this);
      }
  }

  /**
   * Adds delta to the node, then recursively pushes each child that is no longer strictly deeper.
   * A cycle keeps raising levels until the 99 limit throws.
   */
  public static void sink(int delta, TNode node) {
      node.level += delta;
      if (node.level > 99) {
          throw new MPSBizException(new ErrorCode("OVERFLOW_MAX_LLC", ResManager.loadKDString("低位码计算超过99层。物料ID：%1$s，层级：%2$s", "TNode_0", "mmc-mps-mservice", new Object[0])),
                  node.mId, node.level);
      }
      for (TNode child : node.children) {
          // 避免层间交叉
          if (child.level > node.level)
              continue;
          sink(node.level - child.level + 1, child);
      }
  }

  public Set<TNode> getParents() {
      return parents;
  }

  public Set<TNode> getChildren() {
      return children;
  }

  public int getLevel() {
      return level;
  }

  @Override
  public String toString() {
      return mId;
  }

  /**
   * 判断child是否是parent的祖先节点
   *
   * @param parent
   * @param child
   * @param cycleChecker
   * @return
   */
  public static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker) {
      Set<String> visited = new HashSet<>();
      visited.add(parent.mId);
      return isAncestor(parent, child, cycleChecker, visited);
  }

  /**
   * visited holds the ids already seen, so shared ancestors are walked only once. On a hit,
   * cycleChecker collects the path from the node whose parent is child back up to the starting
   * node, innermost first.
   */
  private static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker, Set<String> visited) {
      if (parent.parents.contains(child)) {
          cycleChecker.add(parent);
          return true;
      } else {
          for (TNode p : parent.parents) {
              if (!visited.add(p.mId))
                  continue;
              if (isAncestor(p, child, cycleChecker, visited)) {
                  cycleChecker.add(parent);
                  return true;
              }
          }
          return false;
      }
  }

  @Override
  public int hashCode() {
      return Objects.hashCode(this.mId);
  }

  @Override
  public boolean equals(Object obj) {
      if (obj instanceof TNode) {
          return Objects.equals(this.mId, ((TNode) obj).mId);
      }
      return false;
  }
  /**
   * 深度复制树状结构，使用栈代替递归
   *
   * @param root
   *            根节点
   * @param visited
   *            已访问的节点集合
   * @return 复制后的树状结构的根节点
   */
  public static TNode deepCopy(TNode root, Map<String, TNode> visited) {
      // visited is shared and may be pre-filled. A node already in it is linked to its new parent
      // but not expanded again. Links are added directly rather than through addChild, so levels
      // are copied unchanged with no sinking. The returned node is whatever visited holds for the
      // root's id.
      if (root == null) {
          return null;
      }
      Stack<Tuple2<TNode, TNode>> stack = new Stack<>();
      stack.push(new Tuple2<>(null, root));
      while (!stack.isEmpty()) {
          Tuple2<TNode, TNode> tuple2 = stack.pop();
          TNode current = tuple2.t2;
          TNode newParent = tuple2.t1;
          TNode newNode = visited.get(current.mId);
          if (newNode == null) {
              newNode = new TNode(current.mId, current.level);
          }
          if (newParent != null) {
              newParent.getChildren().add(newNode);
              newNode.getParents().add(newParent);
          }
          if (visited.get(current.mId) != null) {
              continue;
          }
          visited.put(current.mId, newNode);
          for (TNode child : current.children) {
              if (child != null) {
                  stack.push(new Tuple2<>(newNode, child));
              }
          }
      }
      return visited.get(root.mId);
  }

}
