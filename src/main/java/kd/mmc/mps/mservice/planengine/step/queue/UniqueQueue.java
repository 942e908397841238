/*
 * A first-in first-out queue that holds each element at most once: offering an element that is
 * already waiting leaves it in its first place. pollAll empties the queue and returns what it
 * held in arrival order, so an element can be offered again after it has been taken.
 */
package kd.mmc.mps.mservice.planengine.step.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class UniqueQueue<E> {

    private final LinkedHashSet<E> elements = new LinkedHashSet<>();

    /**
     * 批量入队，已在队列中的元素不重复加入
     */
    public void offerAll(Collection<? extends E> items) {
        elements.addAll(items);
    }

    /**
     * 全部出队，按入队顺序返回；队列为空时返回空列表
     */
    public List<E> pollAll() {
        List<E> ret = new ArrayList<>(elements);
        elements.clear();
        return ret;
    }
}
